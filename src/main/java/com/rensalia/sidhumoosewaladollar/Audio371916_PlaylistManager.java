/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread. It reports each outcome through local broadcasts and writes a status to
 * SharedPreferences, so the static helpers can read progress from any component. The current
 * playlist is kept in a static field, shared between the handler and callers of the static
 * accessors. Cancel requests are handled early on the main thread in onStartCommand, through
 * volatile fields that the worker checks after loading or expanding.
 */
package com.rensalia.sidhumoosewaladollar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio371916_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it outlives single service instances. It is replaced only after a successful load
     * or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    // set when a cancel request arrives so that pending playlist work is aborted
    private volatile boolean cancelled = false;

    // a reference to whatever is currently fetching the playlist, if anything. Just so it can be stopped.
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * In-memory copy of the status last passed to setStatus, used for the STATUS extra in
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio371916_PlaylistManager() {
        super("Audio371916_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. Without the extra,
     * onHandleIntent falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio371916_PlaylistManager.class);
        intent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, failure, staleness or an exception, with the status set to
     * match. If the loader reports cancelled or failed right after open, the status is left as the
     * caller set it, LOADING. The loader is stored in a field so onStartCommand and onDestroy can
     * cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        try {
            // The time is taken before open, so age is measured from when the request began.
            long start = System.currentTimeMillis();

            loader.open(this, filename);

            if (loader.isCancelled() || loader.hasFailed())
                return result;

            if (maxAgeMillisecs > 0) {
                long age = start - loader.timestamp;
                // A timestamp later than start gives a negative age, which also counts as stale.
                // Example: a max of 86,400,000 ms and a file stamped 90,000,000 ms before start is
                // stale.
                if ((age < 0) || (age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
            }

            result = loader.readPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService gets the playlist before the LOADED broadcast goes out in
            // onHandleIntent.
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this handler must come first
            // to report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Reads the status that setStatus persisted, so other components can check progress without
     * binding to the service. valueOf throws if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The preferences file name is the action prefix minus its trailing dot, the same name
        // setStatus writes to.
        SharedPreferences preferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Shared root for action names, broadcast names and the preferences file name.
     */
    public static String getActionPrefix() {
        return "com.rensalia.sidhumoosewaladollar.Audio371916.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * With a null playlist or a null or empty filename, it reports ERROR_SAVING and sends an error
     * broadcast without saving.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces any load loader. Because the status is SAVING, onDestroy will not cancel
        // this loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        }
    }

    /**
     * The field is set first, so broadcasts sent next carry this status. commit writes
     * synchronously, so a getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the in-memory field, so setStatus must be called before this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isBusyLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isBusySavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so broadcaster is set for every handler
        // path.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled, so the file write can finish while the service
        // shuts down.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD: the filename is required, and the outcome is broadcast as LOADED, NOT_LOADED
            // or an error.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                Playlist playlist = null;

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.FILENAME");
                // The default is one day in milliseconds, 86,400,000. createLoadIntent passes 0,
                // which turns off the age check.
                long maxAgeMillisecs = intent.getLongExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000));

                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading, because a cancel from the main thread can arrive while
                // the worker is busy. It overrides any result.
                if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;
                        intent1.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.FILENAME", filename);
                        intent1.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcaster.sendBroadcast(intent1);
                    }
                } else {
                    Intent intent1 = new Intent();
                    intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status tells why nothing loaded: NOT_FOUND, STALE, ERROR_LOADING, or
                    // still LOADING if the loader stopped early.
                    intent1.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.STATUS", status.name());
                    intent1.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.FILENAME", filename);

                    broadcaster.sendBroadcast(intent1);
                }

            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                Playlist playlist = null;

                // EXPAND builds a new playlist from the current one's id, name and metadata plus
                // tracks read from four string-array resources named in the extras.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = Audio371916_PlaylistManager.currentPlaylist;

                String playlistId = null;

                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                int filesResId = intent.getIntExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String filename = intent.getStringExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.FILENAME");
                boolean save = false;

                // Saving is requested only when the filename is not the empty string. A null
                // filename can still request it, and savePlaylist then reports ERROR_SAVING.
                if (!("".equals(filename)))
                    save = intent.getBooleanExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (currentPlaylist != null) {
                    Resources resources = getResources();

                    if (resources != null) {

                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copies the current playlist's metadata so the rebuilt playlist keeps
                            // the same properties.
                            expander.type = currentPlaylist.type;
                            expander.flags = currentPlaylist.flags;
                            expander.format = currentPlaylist.format;
                            expander.options = currentPlaylist.options;
                            expander.ownerClassName = currentPlaylist.ownerClassName;

                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if ((expander != null) && ((expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // This local still holds the playlist from before expansion, so AudioService
                    // gets the old playlist; the static field is replaced just below.
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    if (playlist != null) {
                        Intent intent1 = new Intent();
                        intent1.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);

                        Audio371916_PlaylistManager.currentPlaylist = playlist;
                        intent1.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcaster.sendBroadcast(intent1);
                    }

                    // Runs after the EXPANDED broadcast, so listeners get EXPANDED first and then
                    // SAVED or an error.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist. A null playlist or filename leads to
                // ERROR_SAVING in savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.FILENAME"));

            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // nothing else to do

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. onHandleIntent works on one intent
        // at a time, so a queued CANCEL would only be seen after the current work ended; setting
        // the flags here lets the running load or expansion notice sooner.
        if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
