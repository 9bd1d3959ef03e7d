/*
 * Plain holder that ShoutcastInfoTask fills field by field; songTitle is package-private, so only
 * code in this package sets it.
 */
package com.rensalia.sidhumoosewaladollar;

/**
 * A Shoutcast v1 stream's status line: current listeners, status, peak, max and unique
 * listeners, bitrate and song title.
 */
public class ShoutcastMetadata {

    /**
     * Every empty() call returns this object, so callers can test for it with ==; its numbers are
     * 0 and its title is empty.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int currentListeners;
    /** Non-zero while the stream is online. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /** The one instance that stands for no metadata. */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
