/*
 * Sets up each screen in a fixed order. onCreate installs the subclass's layout, then hides the
 * support action bar or keeps it, and decides whether it shows Up. onPostCreate reports no toolbar
 * colours and posts the ad load to the decor view. The Up handler starts the first parent class
 * and finishes this screen.
 */
package com.rensalia.sidhumoosewaladollar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it installs the screen's layout through setContentView(), sets up
 * the action bar, with Up to the parent screen when one is reachable, and hands the screen its
 * toolbar colours and its delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether the app's theme is of a kind, by its name. */
    public static class ThemeChecker {

        /**
         * The theme's entry name is lower-cased but kind is not, so kind must be lower case to
         * match. An app with theme 0 has no entry to look up and is never of any kind.
         */
        public boolean hasTheme(Context context, String kind) {
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase().contains(kind);
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Installs the screen's layout. */
    protected abstract void setContentView();

    /** The bar's colours, -1 for none: the border and the menu items' colour. */
    protected void onToolbarSwatchReady(int borderColor, int menuColor) {
    }

    /** Loads the screen's ad once its content is shown. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            // Up shows only under the same test the menu handler applies before navigating. A
            // reachable parent with an empty class array would give a button whose tap falls
            // through to the superclass.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
        // Posting defers the ad load until after the work already queued on the main thread, so it
        // runs once creation has finished.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Finishes a screen's options menu, which the screen has inflated; this base adds no items, detail screen or not. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable() && getParentClassNamesArray().length > 0) {
            // Only the first parent class is used. CLEAR_TOP brings an existing instance forward
            // and drops the screens above it, and finish() removes this one.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
