/*
 * Declares the cache operations a client can call, keyed by url: starting downloads, reading an
 * entry, its tracked and cached state and its path, setting its saved flag, status and progress,
 * and choosing the current cache file.
 */
package com.rensalia.sidhumoosewaladollar;

import android.app.PendingIntent;

/**
 * What a client may ask of the audio cache: downloads, the state of each cached url, and which
 * cache file is current.
 */
public interface AudioCacheControl {

    void prefetch(String fileName);

    boolean downloadFile(String url);

    boolean download(String srcUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getCachedPath(String key);

    void selectFile(String fileName);

    void setItemSaved(String key, boolean saved);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String key, int value);
}
