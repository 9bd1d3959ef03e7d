/*
 * Holds an ordered list of tracks and a current index, and moves through them with next() and
 * previous(). It follows either the list order or a stored shuffled permutation of the indices.
 * PlaylistExpander gathers tracks, fetching podcast feeds into episodes, and build() turns them
 * into a Playlist, shuffling it when SHUFFLE is set. PlaylistLoader keeps a playlist as JSON in an
 * app-private file. save() writes it, open() reads the raw text and its timestamp, and
 * readPlaylist() parses that text back through an expander, so open() must come first. Both
 * helpers keep a volatile state that another thread can poll.
 */
package com.rensalia.sidhumoosewaladollar;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with its current track and its repeat and shuffle modes. The play
 * order follows the list, or a shuffled order of its indices in SHUFFLE mode.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL is a user's next; AUTOMATIC is the end of a track, which repeats under ONE_TRACK. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    private static final boolean DEBUG = false;

    public String id;
    public String name;
    /** The asset folder of the bundled tracks: the part of the name before its last '/'. */
    public String folder;
    public String ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public AudioService.State playerState = AudioService.State.Stopped;
    public String type, flags, format, options, description, author, category, source, artwork;

    /**
     * The tracks in list order. The constructor keeps the list it is given, which build() copies
     * first.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of 0..size-1. It starts in list order, is reordered only by shuffle(), and is
     * read only in SHUFFLE mode.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * This is -1 only for an empty playlist; setCurrentIndex keeps it in range.
     */
    private int currentIndex;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    public static boolean isDebug() {
        return DEBUG;
    }

    /** A playlist is expandable when one of its entries is a podcast feed. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.valueOf(types[i]) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing, so the current index
        // of an empty playlist is a safe argument.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        // A track's uri serves as its key.
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored and the current track stays.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps -1 from matching the -1 current index of an empty playlist.
        return index >= 0 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first track that isSame() as the given one, or -1.
            if (items.get(i).isSame(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches the first track
            // whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * SHUFFLE returns the live stored order, and other modes build a fresh identity list on each
     * call. The stored order survives a switch to SEQUENTIAL and is used again if SHUFFLE is set
     * later without shuffle().
     */
    private List<Integer> playOrder() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            return order;
        }
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /**
     * Moves to the next track of the play order. At the end it wraps under ALL_TRACKS, and it stays
     * otherwise; the end of a track under ONE_TRACK stays on it. Returns whether a track follows.
     */
    public boolean next(AdvanceType advanceType) {
        if (items.isEmpty()) {
            return false;
        }
        // At the end of a track under ONE_TRACK, the index is kept and true is returned so the
        // same track plays again. A MANUAL next still moves on.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        List<Integer> playOrder = playOrder();
        // Example with order [0,1,2] and current 2: position 3 is past the end, so OFF returns
        // false with current unchanged, while ALL_TRACKS wraps to 0. With a shuffled order [2,0,1]
        // and current 0, position 2 makes current 1.
        int position = playOrder.indexOf(currentIndex) + 1;
        if (position >= playOrder.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /** Moves to the previous track of the play order; before the first it wraps under ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> playOrder = playOrder();
        // Example: order [0,1,2] with current 0 gives position -1. ALL_TRACKS wraps to 2 and other
        // modes return false. Unlike next(), ONE_TRACK does not hold the track here.
        int position = playOrder.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = playOrder.size() - 1;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /** Makes a new shuffled order that starts with the current track. */
    public void shuffle() {
        // Example: current 2 with a shuffled [1,2,0] becomes [2,1,0], so the following next()
        // calls visit every other track once before reaching the end.
        Collections.shuffle(order);
        if (currentIndex >= 0) {
            // remove(Integer) removes by value, not by position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** The same logical playlist: the same id. */
    public boolean isSame(Playlist other) {
        // TextUtils.equals makes two playlists whose ids are both null count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist with the same tracks in the same play order. */
    public boolean isIdentical(Playlist other) {
        // The play orders are compared as lists. Two sequential playlists always pass this step,
        // so for them matches() alone decides.
        return other == this || (matches(other) && playOrder().equals(other.playOrder()));
    }

    /** The same playlist with the same tracks. */
    public boolean matches(Object other) {
        // A null or non-Playlist argument gives false. Tracks are then compared pairwise in list
        // order, not play order.
        if (!(other instanceof Playlist) || !isSame((Playlist) other)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        if (playlist.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSame(playlist.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from a screen's track arrays. A podcast feed entry is fetched and becomes
     * one remote track per episode; a feed that can't be fetched adds nothing. Another thread may
     * cancel it while it runs.
     */
    public static class PlaylistExpander {
        /**
         * The state moves from PENDING to RUNNING to DONE inside addTracks, or to CANCELLED from
         * any state through cancel().
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String type, flags, format, options, description, author, category, source, artwork;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel() made on another thread is seen by the loops in addTracks and
         * addEpisodes.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            // The four arrays are parallel: titles, descriptions and types must be at least as
            // long as files.
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call moves the state. A later call on a DONE expander still adds
            // tracks and keeps DONE, and a cancelled one adds nothing.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type trackType = AudioItem.Type.valueOf(types[i]);
                if (trackType == AudioItem.Type.PODCAST) {
                    // The feed is fetched on the calling thread, so this call blocks on network
                    // I/O.
                    addEpisodes(files[i]);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                }
            }
            // A cancel during the loop leaves CANCELLED in place instead of DONE.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        private void addEpisodes(String feedUrl) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take the encoding from the document itself.
                    parser.setInput(in, null);
                    AudioItem episode = null;
                    String tag = null;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                            && !isCancelled(); event = parser.next()) {
                        if (event == XmlPullParser.START_TAG) {
                            tag = parser.getName();
                            // Each item starts a new remote episode with no uri yet. Title and
                            // description text outside an item, such as the channel's own, is
                            // ignored because episode is null there.
                            if ("item".equals(tag)) {
                                episode = new AudioItem(null, "", "", AudioItem.Type.REMOTE_FILE);
                            } else if (episode != null && "enclosure".equals(tag)) {
                                // The enclosure's url attribute becomes the playable uri; a later
                                // enclosure in the same item replaces it.
                                episode.uri = parser.getAttributeValue(null, "url");
                            }
                        } else if (event == XmlPullParser.TEXT && episode != null) {
                            if ("title".equals(tag)) {
                                // Text can arrive in several events, so each trimmed piece is
                                // appended.
                                episode.title += parser.getText().trim();
                            } else if ("description".equals(tag)) {
                                episode.description += parser.getText().trim();
                            }
                        } else if (event == XmlPullParser.END_TAG) {
                            // Clearing the tag keeps text between elements from being added to the
                            // last title or description.
                            tag = null;
                            if ("item".equals(parser.getName()) && episode != null) {
                                // An item with no enclosure url is dropped.
                                if (episode.uri != null) {
                                    items.add(episode);
                                }
                                episode = null;
                            }
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                // Any failure, such as a malformed feed or a network error, is printed and
                // swallowed, and the episodes added before it stay.
                e.printStackTrace();
            }
        }

        public Playlist build() {
            // The tracks are copied, so later addTracks calls do not change the built playlist.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            // Without an id, the name serves as the id.
            playlist.id = id != null ? id : name;
            playlist.name = name;
            // Example: name 'tracks/rock/a' gives folder 'tracks/rock'. A name with no '/', or
            // only a leading one such as '/a', gives null.
            playlist.folder = name != null && name.lastIndexOf('/') > 0 ? name.substring(0, name.lastIndexOf('/')) : null;
            playlist.ownerClassName = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.type = type;
            playlist.flags = flags;
            playlist.format = format;
            playlist.options = options;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.source = source;
            playlist.artwork = artwork;
            // Shuffling here puts track 0, the new current track, first in the order.
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Writes a playlist to an app-private JSON file and reads it back. open() reads the file and
     * its timestamp; readPlaylist() makes the playlist of it.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * begin() moves only PENDING to RUNNING and end() moves only RUNNING onward. The state
         * therefore records the outcome of the loader's first open or save, and later calls leave
         * it unchanged.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was last written, in ms since the epoch. */
        public long timestamp;

        /**
         * The playlist that save() writes; it comes from the constructor or is set by
         * readPlaylist().
         */
        private Playlist playlist;
        /**
         * The raw file content stored by open() and parsed by readPlaylist().
         */
        private String text;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void open(Context context, String fileName) throws IOException {
            begin();
            // The file sits in the app's private files directory, the same place openFileOutput
            // writes in save().
            File file = context.getFileStreamPath(fileName);
            if (!file.exists()) {
                end(LoaderState.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            timestamp = file.lastModified();
            try (InputStream in = context.openFileInput(fileName)) {
                // The buffer is sized from the file length. The loop repeats because read can
                // return fewer bytes than asked, an early end of stream stops it, and only the
                // bytes read are decoded.
                byte[] buffer = new byte[(int) file.length()];
                int read = 0;
                while (read < buffer.length) {
                    int count = in.read(buffer, read, buffer.length - read);
                    if (count < 0) {
                        break;
                    }
                    read += count;
                }
                text = new String(buffer, 0, read, StandardCharsets.UTF_8);
            } catch (IOException e) {
                end(LoaderState.FAILED);
                throw e;
            }
            end(LoaderState.DONE);
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Needs a successful open() first, since it parses the text that open() stored.
                JSONObject json = new JSONObject(text);
                JSONArray tracks = json.getJSONArray("items");
                PlaylistExpander expander = new PlaylistExpander(json.optString("id", null), json.optString("name", null));
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // The fields uri, type, repeatMode, playlistMode and items are required. A
                    // missing one throws JSONException and an unknown enum name throws
                    // IllegalArgumentException, and both become IOException below.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
                    // Optional track fields read back as empty strings when absent. save() leaves
                    // null values out, so a null album, artist or year comes back as an empty
                    // string.
                    item.album = track.optString("album");
                    item.artist = track.optString("artist");
                    item.year = track.optString("year");
                    // Adding to the expander's list directly skips addTracks, so there is no state
                    // change and no feed fetch.
                    expander.items.add(item);
                }
                expander.ownerClassName = json.optString("ownerClassName", null);
                expander.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                expander.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                expander.type = json.optString("type", null);
                expander.flags = json.optString("flags", null);
                expander.format = json.optString("format", null);
                expander.options = json.optString("options", null);
                expander.description = json.optString("description", null);
                expander.author = json.optString("author", null);
                expander.category = json.optString("category", null);
                expander.source = json.optString("source", null);
                expander.artwork = json.optString("artwork", null);
                // The shuffled order is not stored in the file. A SHUFFLE playlist gets a new
                // order from build() before the saved index is set.
                playlist = expander.build();
                // A missing entry gives 0. An out-of-range saved index, such as -1 from an empty
                // playlist, is ignored by setCurrentIndex.
                playlist.setCurrentIndex(json.optInt("currentIndex", 0));
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a playlist file", e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            begin();
            // MODE_PRIVATE replaces any earlier file of that name. The writer closes before the
            // stream, flushing its buffered text.
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                 OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
                JSONArray tracks = new JSONArray();
                // Needs a playlist from the constructor or from readPlaylist(). Tracks are written
                // in list order, and the play order is not written.
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                // JSONObject.put drops keys whose value is null, so null fields are absent from
                // the file and readPlaylist gives them back as null.
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("playlistMode", playlist.playlistMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("type", playlist.type).put("flags", playlist.flags).put("format", playlist.format)
                        .put("options", playlist.options).put("description", playlist.description)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("source", playlist.source).put("artwork", playlist.artwork)
                        .put("items", tracks);
                writer.write(json.toString());
            } catch (JSONException e) {
                end(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                // This also catches failures while closing the writer, which happen before the
                // catch runs, so a failed flush marks the state FAILED.
                end(LoaderState.FAILED);
                throw e;
            }
            end(LoaderState.DONE);
        }

        private void begin() {
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
        }

        private void end(LoaderState newState) {
            if (state == LoaderState.RUNNING) {
                state = newState;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
