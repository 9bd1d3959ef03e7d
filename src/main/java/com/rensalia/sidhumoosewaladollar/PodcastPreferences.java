/*
 * Reads the player type from the default shared preferences, falling back to STREAM when none is
 * stored.
 */
package com.rensalia.sidhumoosewaladollar;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's player settings.
 */
public final class PodcastPreferences {

    private static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
