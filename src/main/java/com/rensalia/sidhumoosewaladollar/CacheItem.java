/*
 * Holds the changeable state of one cached url in public fields. empty() gives a blank record with
 * no file name, NONE status and zero progress.
 */
package com.rensalia.sidhumoosewaladollar;

/**
 * The cache's record of one url: whether its file is downloaded, the file's name in the cache
 * directory, its status and its progress.
 */
public class CacheItem {

    /** The status travels by name() in broadcasts and cache files. */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean cached;
    public String fileName = "";
    public Status status = Status.NONE;
    public int progress;

    /** The record of a url that the cache does not track. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Returns a field-by-field snapshot, so changing the copy leaves this record as it is.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.cached = cached;
        item.fileName = fileName;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
