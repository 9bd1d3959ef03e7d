/*
 * Gives the app's label as a resource id or as text; getText falls back to the package manager's
 * loaded label when the id is 0.
 */
package com.rensalia.sidhumoosewaladollar;

import android.content.Context;

/**
 * The app's label, for texts that name the app.
 */
public final class AppLabel {

    private AppLabel() {
    }

    /** The label's string resource, or 0 when the label is not a resource. */
    public static int getResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getText(Context context, int resId) {
        return resId > 0 ? context.getString(resId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
