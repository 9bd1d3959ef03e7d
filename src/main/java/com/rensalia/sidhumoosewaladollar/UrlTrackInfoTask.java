/*
 * Loads the url into a MediaMetadataRetriever in the background and passes its tags, or null, to
 * the callback on the main thread.
 */
package com.rensalia.sidhumoosewaladollar;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback listener;

    public UrlTrackInfoTask(TrackInfoCallback listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A source that cannot be opened throws a RuntimeException, which becomes a null
            // result.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release runs on every path, and its own failure is only printed, so it cannot
                // replace the result.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }
}
