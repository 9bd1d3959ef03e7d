/*
 * Mutable tag holder whose fields start empty, not null.
 */
package com.rensalia.sidhumoosewaladollar;

/**
 * The tags of an audio file.
 */
public class TrackInfo {

    public String artist = "";
    public String album = "";
    public String year = "";
}
