/*
 * Keeps one CacheItem per url in a HashMap and resolves each stored file name against a single
 * download directory. It persists the entries as JSON in an app-private file. Readers return
 * copies or defaults, never the stored items, and writers create entries on demand through item().
 * Status and delete callbacks run after the lock is released, so a listener can call back into the
 * map.
 */
package com.rensalia.sidhumoosewaladollar;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache's map of url to CacheItem, with the files under one download directory. Every status
 * change goes through statusListener. It is used from the main thread and the helper services'
 * threads, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        /** delete is whether the file at path is gone. */
        void onDeleted(String key, String path, boolean delete);
    }

    /**
     * Starts with no entries and no delete listener; its setters add entries like those of any
     * other map, and every holder of EMPTY sees them.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are volatile because setStatus and setPath read them outside the lock,
     * possibly on another thread than the one that set them.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the stored entry, creating a default one for a new key; every caller holds this
     * map's lock, which the HashMap needs.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Adds the other map's entries that this one lacks. */
    public synchronized void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // Other's entries are copied under its own lock, so the loop below never iterates its map
        // while another thread writes to it.
        synchronized (other) {
            others = new HashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
            // Keys already present keep this map's item, whatever other holds for them.
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue().copy());
            }
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key yields CacheItem.empty() rather than null; a known key yields
        // item.copy(), not the stored object.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        // Marking an unknown url adds an entry with its other fields at their defaults.
        item(key).cached = cached;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener is called after the lock is released and sees the status already stored.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int value) {
        item(key).progress = value;
    }

    /** The path of the key's file, or "" when it has none. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // Only a file name is stored, and it is joined to the directory on each call; for example
        // fileName "123_song.mp3" gives getDirectory() + "/123_song.mp3".
        return item != null && item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    /** Records the key's file; an earlier file of the key is deleted, and the listener told. */
    public void setPath(String key, String path) {
        // The old path is read before the name is overwritten, because afterwards getPath would
        // return the new one.
        String oldPath = getPath(key);
        synchronized (this) {
            // Only the last segment of path is kept, and getPath later joins it to getDirectory().
            item(key).fileName = new File(path).getName();
        }
        File oldFile = new File(oldPath);
        // A delete is tried only if there was an old path that differs from the new one and still
        // exists on disk; the listener hears every attempt together with its result.
        if (oldPath.length() > 0 && !oldPath.equals(path) && oldFile.exists()) {
            boolean deleted = oldFile.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(key, oldPath, deleted);
            }
        }
    }

    /** A new path under the download directory for the url's file. */
    public String createPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // The millisecond prefix keeps repeated downloads of one url apart, so ".../song.mp3"
        // becomes "<millis>_song.mp3" in the directory; a url without path segments uses "audio".
        return new File(getDirectory(), System.currentTimeMillis() + "_" + (name != null ? name : "audio")).getPath();
    }

    public String getDirectory() {
        Context context = AudioApplication.getContext();
        File music = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // getExternalFilesDir returns null when external storage is unavailable, and the
        // app-private filesDir/audio is used then.
        return (music != null ? music : new File(context.getFilesDir(), "audio")).getPath();
    }

    /** Adds the entries of the app-private cache file fileName. */
    public void load(Context context, String fileName) throws IOException {
        File file = context.getFileStreamPath(fileName);
        // A missing file gets its own FileNotFoundException, which AudioCacheLoader and
        // AudioCacheUpdater handle apart from other IOExceptions.
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        // The buffer is sized from the file length and filled until it is full or the stream ends;
        // a shorter read decodes only the bytes actually read.
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = context.openFileInput(fileName)) {
            int read = 0;
            for (int count; read < data.length && (count = in.read(data, read, data.length - read)) > 0; ) {
                read += count;
            }
            JSONObject json = new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
            synchronized (this) {
                // Entries from the file overwrite matching keys and leave other keys alone. A bad
                // field throws partway through, and the keys handled before it keep their new
                // values.
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    JSONObject entry = json.getJSONObject(key);
                    CacheItem item = item(key);
                    item.cached = entry.getBoolean("cached");
                    item.fileName = entry.getString("fileName");
                    item.status = CacheItem.Status.valueOf(entry.getString("status"));
                    item.progress = entry.getInt("progress");
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Malformed JSON and an unknown status name from valueOf both surface as one
            // IOException type.
            throw new IOException("Not a cache file: " + fileName, e);
        }
    }

    /** Writes the entries to the app-private cache file fileName. */
    public void save(Context context, String fileName) throws IOException {
        // The JSON, with cached, fileName, status and progress per url, is built under the lock
        // and written after the lock is released, so file I/O never blocks other threads' access.
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject().put("cached", item.cached).put("fileName", item.fileName)
                            .put("status", item.status.name()).put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces the whole file on each save.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
