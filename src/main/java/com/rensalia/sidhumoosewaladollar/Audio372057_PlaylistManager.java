/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action. Load
 * reads a file through Playlist.PlaylistLoader and hands the playlist to AudioService. Expand
 * builds a larger playlist from string-array resources through Playlist.PlaylistExpander and may
 * then save it. Save writes the static current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so the static status queries work
 * without a service instance. Cancel requests arrive through onStartCommand on the main thread,
 * which sets flags and marks the active loader or expander cancelled for the worker to notice.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Helper methods are available for building intents that match the intent handlers in this service.
 */
public class Audio372057_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file in which setStatus stores the status and readStatus
     * reads it back.
     */
    private static final String PREFERENCES_NAME = "com.rensalia.sidhumoosewaladollar.Audio372057.PlaylistManager";
    private static final String ACTION_PLAYLIST_MANAGER_PREFIX = "com.rensalia.sidhumoosewaladollar.Audio372057.PlaylistManager.";
    static final String ACTION_LOAD = ACTION_PLAYLIST_MANAGER_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PLAYLIST_MANAGER_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus constant name on error and not-loaded broadcasts, so receivers
     * can tell why an operation did not succeed.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Broadcast actions nest under the service prefix, for example ACTION_BROADCAST_ERROR is the
     * prefix followed by "broadcast.ERROR".
     */
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PLAYLIST_MANAGER_PREFIX + "broadcast.";
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * Key under which the status enum's name is stored in the preferences file.
     */
    private static final String STATUS = "STATUS";

    /**
     * Static, so the playlist outlives a service instance between intents. It is written by
     * successful load and expand and by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread when ACTION_CANCEL arrives. It is checked after a load finishes and
     * before an expand starts.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates the service with the name of its worker thread.
     */
    public Audio372057_PlaylistManager() {
        super("Audio372057_PlaylistManager");
    }

    /**
     * Builds an intent that starts this service to perform action Load with the
     * given parameters. If the service is already performing a task this action
     * will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio372057_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 makes loadPlaylist accept a file of any age. Without this extra,
        // onHandleIntent would fall back to 24 hours.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        // Kept in a field so that onStartCommand and onDestroy can mark an in-progress load
        // cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the file's age is measured from when loading
                // began.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled or failed open leaves result null without changing the status, so
                // onHandleIntent then reports cancellation or NOT_LOADED.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long ageMillisecs = currentTimeMillis - loader.timestamp;
                    // Example: with a limit of 86,400,000 ms and a file timestamp 2 hours old, the
                    // age is 7,200,000 ms and the file is read as FRESH. A timestamp in the future
                    // gives a negative age and counts as STALE.
                    if ((maxAgeMillisecs <= 0) || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // A stale file returns null, and the handler broadcasts NOT_LOADED with
                        // status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is caught before its parent IOException so that a missing
                // file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * @param contextWrapper the context whose preferences hold the status.
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // A missing key yields UNKNOWN. A stored string that matches no constant makes valueOf
        // throw IllegalArgumentException.
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null
                && sharedPref.contains(STATUS)) {
            String statusString = sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PLAYLIST_MANAGER_PREFIX;
    }

    /**
     * @param playlist the playlist to set
     */
    static @SuppressWarnings("SameParameterValue")
    void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @param playlist the playlist to save
     */
    @SuppressWarnings("SameParameterValue")
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips writing and ends in ERROR_SAVING
        // with an error broadcast.
        boolean success = false;
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            success = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving. onDestroy checks for status SAVING so that it
            // does not cancel this write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    success = true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    success = false;
                }
            }
        }
        if (success) {
            // The saved broadcast carries the filename so receivers know which file was written.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keep the status in memory and write it to SharedPreferences, which
     * saves it with the app.
     *
     * @param newStatus the new status of the playlist management.
     */
    private void setStatus(@SuppressWarnings("SameParameterValue") PlaylistStatus newStatus) {
        // The field is updated first because broadcastError reads it to fill EXTRA_STATUS.
        status = newStatus;
        SharedPreferences sharedPref = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent as its name, for example CANCELLED_LOADING or ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries read the persisted status rather than the instance field, so callers only need
     * a context.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every result is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // Pending or running loads are marked cancelled on destroy, but a save in progress is left
        // alone so the file write is not interrupted.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expansion that is still queued or running is cancelled so it is reported as
        // CANCELLED_EXPANDING.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first so that isLoadingOrExpanding returns true while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default (86,400,000 ms) applies only when the extra is absent.
                // createLoadIntent always supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading, so a cancel that arrives during a
                    // load reports CANCELLED_LOADING even if a playlist was read.
                    if (cancelRequested
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before broadcasting so that receivers calling
                            // getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    } else {
                        // With no playlist, the status explains why: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING if the loader failed without an
                        // exception.
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The original id is kept for error broadcasts, because the result may be a
                    // different object.
                    String origPlaylistId = playlist.id;
                    // A missing extra leaves 0, and getStringArray throws
                    // Resources.NotFoundException for an id that names no resource.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the original id and name, copies the
                            // remaining metadata, and appends the four parallel resource arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] newFiles = resources.getStringArray(filesResourceId);
                                String[] newTitles = resources.getStringArray(titlesResourceId);
                                String[] newDescriptions = resources.getStringArray(descriptionsResourceId);
                                String[] newTypes = resources.getStringArray(typesResourceId);
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.ownerClassName = playlist.ownerClassName;

                                expandedPlaylist = expander.addTracks(newFiles, newTitles, newDescriptions, newTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while the expander builds marks it cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the pre-expansion playlist object, while the
                        // broadcast below carries the expanded playlist's id.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        if (saveAfterExpanding) {
                            // Saving runs within the same intent, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    // Without a current playlist, for example before any successful load,
                    // expansion fails with no id in the broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. A null current playlist or a missing filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is busy. The cancel intent itself is still queued and does nothing in
        // onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, and onDestroy then cancels any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
