/*
 * Holds one track's uri, title, description and type, plus album, artist and year, which default
 * to empty strings. Its predicates steer playback and caching: AudioService opens FILE items from
 * the assets and every other type by url, and only REMOTE_FILE items are looked up in the cache.
 * It is Parcelable so items can travel in intents, written and read in one fixed field order.
 */
package com.rensalia.sidhumoosewaladollar;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The type is named in a screen's track_types array.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        /** A bundled file, an asset under the playlist's folder. */
        FILE,
        /** A file on a server; it can be downloaded into the cache. */
        REMOTE_FILE,
        /** A Shoutcast stream. */
        LIVE_STREAM,
        /** An RSS feed; expanding a playlist turns it into its episodes. */
        PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * empty() returns this single instance, and its fields are public, so a change made through
     * one caller is seen by all.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String album = "";
    public String artist = "";
    public String year = "";
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for no item: it is the same as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.FILE;
    }

    public boolean isExternal() {
        return type != Type.FILE;
    }

    public boolean isCacheable() {
        return type == Type.REMOTE_FILE;
    }

    /** The same track: the same uri and type. */
    public boolean isSame(AudioItem other) {
        // Title and description play no part; TextUtils.equals counts two null uris as equal, so
        // two FILE items with null uri are the same.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // A null a gives false, even when b is null too.
        return a != null && a.isSame(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type travels as its name and comes back through valueOf, so the constant names must
        // match on both sides.
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads follow writeToParcel's order exactly: uri, title, description and type go to
            // the constructor, then album, artist and year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
