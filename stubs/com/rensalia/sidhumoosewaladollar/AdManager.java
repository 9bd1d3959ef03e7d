package com.rensalia.sidhumoosewaladollar;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (not the real one): it loads no ad and leaves the ad layout empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load an ad into the layout; the stand-in shows none. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would refresh the loaded ad; the stand-in has none. */
    public static void refresh() {
    }
}
