/*
 * Stores the application context in a static field during onCreate, where
 * AudioCacheMap.getDirectory reads it; getContext returns null before onCreate has run.
 */
package com.rensalia.sidhumoosewaladollar;

import android.app.Application;
import android.content.Context;

/**
 * The app. It keeps the application context for the helpers that are called without one.
 */
public class AudioApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
