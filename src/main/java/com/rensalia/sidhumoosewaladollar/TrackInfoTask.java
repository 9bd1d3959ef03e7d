/*
 * Abstract AsyncTask base for info fetchers. Subclasses such as UrlTrackInfoTask and
 * ShoutcastInfoTask implement doInBackground and onPostExecute, and readTags gives them one shared
 * way to copy tags from a prepared retriever.
 */
package com.rensalia.sidhumoosewaladollar;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A task that fetches the information shown in a track's info dialog and hands it to its listener
 * on the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** The file tags a retriever holds, with "" for each missing one. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata returns null for a tag the file lacks; that becomes "", so TrackInfo
        // fields are never null.
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
