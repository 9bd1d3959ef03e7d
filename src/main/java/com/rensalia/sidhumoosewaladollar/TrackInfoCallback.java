/*
 * Main-thread callback that receives a track-info task's result, or null.
 */
package com.rensalia.sidhumoosewaladollar;

/**
 * Told the tags a track-info task read, or null when it could read none.
 */
public interface TrackInfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
