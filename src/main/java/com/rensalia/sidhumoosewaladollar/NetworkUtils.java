/*
 * Asks the system connectivity service for the active network on each call, through the
 * application's context. It reports whether that network is connected and whether it is a mobile
 * one.
 */
package com.rensalia.sidhumoosewaladollar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the network, from the application context's connectivity.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) AudioApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // When there is no connectivity service, there is no network info, so both checks return
        // false.
        return connectivity != null ? connectivity.getActiveNetworkInfo() : null;
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    public static boolean isMobile() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
