/*
 * Keeps a cache of downloaded audio files keyed by source URL, held in an in-memory AudioCacheMap
 * that belongs to a named cache file. Callers reach it through start intents handled in
 * onStartCommand or through the AudioCacheControl methods of the bound instance. The work itself
 * is handed by intent to the FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater services. Their local broadcasts come back to four inner receivers registered
 * in onCreate, which update the current map and announce results under this service's own
 * BROADCAST_ actions. A static registry shares maps by cache file name. A job counter with a set
 * of queued URLs keeps the service in the foreground until the last download ends, and a pending
 * change is saved at that point.
 */
package com.rensalia.sidhumoosewaladollar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The start handler, the receivers and the AudioCacheControl methods all read and write the
 * instance fields below without locking; only the static registry of maps is a concurrent map.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Outgoing actions are sent through LocalBroadcastManager, so only receivers in this process
     * see them, and each carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.rensalia.sidhumoosewaladollar.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING = "com.rensalia.sidhumoosewaladollar.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.rensalia.sidhumoosewaladollar.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.rensalia.sidhumoosewaladollar.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.rensalia.sidhumoosewaladollar.AudioCache.broadcast.DELETED";

    /**
     * These extras carry the source URL key and the destination path, both on outgoing broadcasts
     * and on intents to and from FileDownloader.
     */
    public static final String EXTRA_TO_PATH = "com.rensalia.sidhumoosewaladollar.extra.TO_PATH";
    public static final String EXTRA_FROM_URI = "com.rensalia.sidhumoosewaladollar.extra.FROM_URI";

    public static final String BROADCAST_LOADED = "com.rensalia.sidhumoosewaladollar.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.rensalia.sidhumoosewaladollar.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.rensalia.sidhumoosewaladollar.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "com.rensalia.sidhumoosewaladollar.AudioCache.broadcast.SAVED";
    public static final String EXTRA_FILENAME = "com.rensalia.sidhumoosewaladollar.extra.FILENAME";
    /**
     * These are the actions onStartCommand tells apart.
     */
    public static final String ACTION_LOAD_CACHE = "com.rensalia.sidhumoosewaladollar.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.rensalia.sidhumoosewaladollar.AudioCache.action.SAVE_CACHE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.rensalia.sidhumoosewaladollar.extra.ONLY_IF_CHANGED";
    public static final String ACTION_START = "com.rensalia.sidhumoosewaladollar.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "com.rensalia.sidhumoosewaladollar.AudioCache.action.SET_ITEM";
    public static final String EXTRA_FILE = "com.rensalia.sidhumoosewaladollar.extra.FILE";
    public static final String ACTION_DOWNLOAD = "com.rensalia.sidhumoosewaladollar.AudioCache.action.DOWNLOAD";
    public static final String EXTRA_OVERWRITE = "com.rensalia.sidhumoosewaladollar.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.rensalia.sidhumoosewaladollar.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.rensalia.sidhumoosewaladollar.extra.AUTOPLAY_INTENT";
    public static final String ACTION_DELETE = "com.rensalia.sidhumoosewaladollar.AudioCache.action.DELETE";

    /**
     * EXTRA_KEY and EXTRA_PATH arrive from AudioCacheUpdater and the byte counts from
     * FileDownloader PROGRESS. EXTRA_AUDIO_CACHE_FILENAME tags a download with the cache file that
     * was current when it started.
     */
    public static final String EXTRA_STATUS = "com.rensalia.sidhumoosewaladollar.extra.STATUS";
    public static final String EXTRA_KEY = "com.rensalia.sidhumoosewaladollar.extra.KEY";
    public static final String EXTRA_PATH = "com.rensalia.sidhumoosewaladollar.extra.PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.rensalia.sidhumoosewaladollar.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.rensalia.sidhumoosewaladollar.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.rensalia.sidhumoosewaladollar.extra.ERROR_MESSAGE";
    public static final String EXTRA_MERGE_AND_DELETE = "com.rensalia.sidhumoosewaladollar.extra.MERGE_AND_DELETE";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.rensalia.sidhumoosewaladollar.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_ACCEPT_HEADER = "com.rensalia.sidhumoosewaladollar.extra.ACCEPT_HEADER";
    public static final String EXTRA_TIMESTAMP = "com.rensalia.sidhumoosewaladollar.extra.TIMESTAMP";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.rensalia.sidhumoosewaladollar.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Each receiver field is created and registered in onCreate and unregistered and nulled in
     * onDestroy; null means not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * This holds the name of the cache file a save is running for, or empty. startSaver will not
     * start a second save of the same name while it is set, and saver broadcasts for any other
     * name are ignored.
     */
    private String savingFileName;
    /**
     * The registry is static, so it outlives a destroyed service instance within the process. It
     * is created on the first registerCache and is null before that.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * This names the cache file the current map belongs to. It stays empty until the first
     * selectFile, and while it is empty saveIfChanged saves nothing.
     */
    private String currentFileName = "";
    /**
     * This names a cache file whose load is to follow the running save. The saver receiver starts
     * that load when the save ends in any way, and loadCache clears the field when it loads that
     * name.
     */
    private String pendingFileName = "";

    /**
     * Every map this service adopts gets this listener, so a deletion made by the map is reported
     * as DELETED or as an error carrying the localized unable-to-delete text.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleted(final String key, final String path, boolean delete) {
            if (delete) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * This is the map of the current cache file. onCreate replaces it when it is null or the
     * shared EMPTY map, switchCache and the loader receiver swap it, and onDestroy sets it to
     * null, after which the AudioCacheControl getters return empty results.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * This is set in onCreate. Every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * This holds the keys of downloads that have been started or reported as downloading and have
     * not yet ended. It is created on demand and set back to null once it empties, so null means
     * no download is queued.
     */
    private Set<String> queuedUrls;
    /**
     * The builder is created once and reused, so later progress updates only change its text and
     * bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * This counts open download jobs. It rises once per download call that gets past the queued
     * check and falls when a job ends, clamped at zero. Reaching zero saves if changed and leaves
     * the foreground state.
     */
    private int activeJobs;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * This holds the name being loaded, or empty. loadCache skips a name equal to it, and the
     * loader's CANCELLED, FILE_NOT_FOUND and ERROR results act only for that name.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * This optional listener is called by statusForwarder after its broadcast; while it is null,
     * only the broadcast goes out.
     */
    private StatusListener statusListener;

    /**
     * Sets a notfound_<name> flag in the private AudioCacheService preferences; prefetch reads the
     * flag and skips that name while it stays set. apply makes the value visible to later reads in
     * this process at once and writes it to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * All three are wall-clock milliseconds. A save is due only while the last change is newer
     * than the start of the last confirmed save.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Worked example: a save starts at 4000 ms and is confirmed, so lastSaveTime becomes 4000. A
     * status change at 5000 makes 5000 > 4000 true, and the cache counts as changed again.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * This listener is attached to each adopted map. Every status change it reports stamps
     * lastChangeTime, which is what makes a later saveIfChanged or ACTION_SAVE_CACHE with
     * only-if-changed actually save. It then broadcasts STATUS_CHANGE.
     */
    private StatusListener statusForwarder = new StatusListener() {

        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * The channel id must match the channel onCreate creates; on API 26 and later a notification
     * posted to a channel that does not exist is not shown.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String channelId = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name. startSaver ignores an empty name and a name that
     * is already being saved.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * The status travels as its enum name, and the key goes under EXTRA_FILE rather than
     * EXTRA_FROM_URI.
     */
    final void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error with no message and an empty EXTRA_FILE. It is used for failed loads and
     * saves, and for download errors that carry no message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ArraySet keeps one copy of each key, so queueing a key twice leaves a single entry.
     */
    private void queueUrl(String url) {
        if (queuedUrls == null) {
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(url);
    }

    /**
     * Announces a finished download with the source key and the local path.
     */
    void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads and saves only. A cancelled download just changes the item status.
     */
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error that carries a readable message and the item key.
     */
    void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(AudioCacheService.EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for a name unless that name is already loading. Its LOADED result is
     * applied only if the name is still current when it arrives. Clearing pendingFileName here
     * stops the saver receiver from starting the same load a second time.
     */
    void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                final Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                serviceIntent.putExtra(EXTRA_FILENAME, fileName);
                loadingFileName = fileName;
                startService(serviceIntent);
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * The intent carries only the file name, and the map is placed in the static registry under
     * that name just before it is sent. saveStartTime is stamped before the start, so a change
     * made while the save runs stays newer than it. startForegroundService on API 26 and later
     * requires the started service to call startForeground shortly.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (map != null) {
                if (!fileName.equals(savingFileName)) {
                    final Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
                    AudioCacheService.registerCache(fileName, map);
                    serviceIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                    savingFileName = fileName;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                }
            }
        }
    }

    /**
     * A null map removes the entry for the name, and an empty or null name does nothing.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for a registry not yet created, or when no map is registered
     * under that name.
     */
    public static AudioCacheMap findCache(String fileName) {
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(fileName);
            }
        }
        return map;
    }

    /**
     * Saves under currentFileName only when a change is newer than the last confirmed save. With
     * an empty current name, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            long now = System.currentTimeMillis();
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Makes the map registered for fileName the current one. If none is registered, a new empty
     * map is registered and a load from disk starts; the LOADED handler later calls this again
     * with save true, finds that map and keeps it. If one is found, it takes over the listeners,
     * and with save true it first calls merge on itself with the outgoing map, so items tracked
     * before the switch are kept.
     */
    private void switchCache(String fileName, boolean save) {
        AudioCacheMap foundCache = findCache(fileName);
        if (foundCache == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusForwarder;
            registerCache(fileName, cache);
            loadCache(fileName);
        } else {
            foundCache.deleteListener = deleteListener;
            foundCache.statusListener = statusForwarder;
            if (save && cache != null) {
                if (foundCache != cache) {
                    foundCache.merge(cache);
                }
            }
            cache = foundCache;
        }
        // Both branches set the current name. A LOADED result that arrives afterwards is accepted
        // only if its name still equals this value.
        currentFileName = fileName;
    }

    /**
     * Expects an intent that has an action. START_NOT_STICKY means the system does not recreate
     * the service with a null intent after it kills it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // An empty name falls back to the current cache file. If that is empty too, saveCache
            // receives an empty name and nothing is saved.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null) || (fileName.length() == 0)) {
                if (currentFileName != null) {
                    if (currentFileName.length() > 0) {
                        fileName = currentFileName;
                    }
                }
            }
            // With only-if-changed set, the save is skipped unless a change is newer than the last
            // confirmed save; without it, the save runs whenever the name is usable.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // The same fallback to the current name applies to loads.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null) || (fileName.length() == 0)) {
                if (currentFileName != null) {
                    if (currentFileName.length() > 0) {
                        fileName = currentFileName;
                    }
                }
            }
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The PendingIntent is passed through to FileDownloader so that playback can be
            // triggered once the file is ready.
            PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            // The returned flag is not used here; callers learn the outcome from the DELETED or
            // error broadcast.
            deleteCachedFile(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The receivers are unregistered first, so the SAVED result of the save started below never
     * reaches this instance and lastSaveTime is not moved by it. The map stays in the static
     * registry after cache is nulled. Its listeners are cleared so that later changes no longer
     * reach this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel is needed on API 26 and later for the audio_cache notifications. It has low
        // importance, is hidden on the lock screen and has no badge, light or vibration. Creating
        // a channel that already exists with the same id does not make a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map of the shared EMPTY instance is replaced so that changes never land in it.
        if (cache == null) {
            cache = new AudioCacheMap(deleteListener);
        } else if (cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        // The field initializer does not attach statusForwarder, so without this line status
        // changes would not be broadcast or counted as changes.
        cache.statusListener = statusForwarder;

        if (downloaderReceiver == null) {
            // Listens for FileDownloader's five actions: downloaded, downloading, progress,
            // cancelled and error.
            IntentFilter orientationChangeFilter = new IntentFilter("com.rensalia.sidhumoosewaladollar.FileDownloader.broadcast.DOWNLOADED");
            orientationChangeFilter.addAction("com.rensalia.sidhumoosewaladollar.FileDownloader.broadcast.DOWNLOADING");
            orientationChangeFilter.addAction("com.rensalia.sidhumoosewaladollar.FileDownloader.broadcast.PROGRESS");
            orientationChangeFilter.addAction("com.rensalia.sidhumoosewaladollar.FileDownloader.broadcast.CANCELLED");
            orientationChangeFilter.addAction("com.rensalia.sidhumoosewaladollar.FileDownloader.broadcast.ERROR");
            orientationChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, orientationChangeFilter);
            }
        }

        if (saverReceiver == null) {
            // Listens for AudioCacheSaver's saved, cancelled and error results; savingFileName
            // starts out empty.
            IntentFilter orientationChangeFilter = new IntentFilter("com.rensalia.sidhumoosewaladollar.AudioCacheSaver.broadcast.SAVED");
            orientationChangeFilter.addAction("com.rensalia.sidhumoosewaladollar.AudioCacheSaver.broadcast.CANCELLED");
            orientationChangeFilter.addAction("com.rensalia.sidhumoosewaladollar.AudioCacheSaver.broadcast.ERROR");
            orientationChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, orientationChangeFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // Listens for AudioCacheLoader's loaded, file-not-found, cancelled and error results;
            // loadingFileName starts out empty.
            IntentFilter orientationChangeFilter = new IntentFilter("com.rensalia.sidhumoosewaladollar.AudioCacheLoader.broadcast.LOADED");
            orientationChangeFilter.addAction("com.rensalia.sidhumoosewaladollar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            orientationChangeFilter.addAction("com.rensalia.sidhumoosewaladollar.AudioCacheLoader.broadcast.CANCELLED");
            orientationChangeFilter.addAction("com.rensalia.sidhumoosewaladollar.AudioCacheLoader.broadcast.ERROR");
            orientationChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, orientationChangeFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // Listens for AudioCacheUpdater's saved, cancelled and error results.
            IntentFilter orientationChangeFilter = new IntentFilter("com.rensalia.sidhumoosewaladollar.AudioCacheUpdater.broadcast.SAVED");
            orientationChangeFilter.addAction("com.rensalia.sidhumoosewaladollar.AudioCacheUpdater.broadcast.CANCELLED");
            orientationChangeFilter.addAction("com.rensalia.sidhumoosewaladollar.AudioCacheUpdater.broadcast.ERROR");
            orientationChangeFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, orientationChangeFilter);
            }
        }
    }

    /**
     * Applies AudioCacheSaver results only when the file name matches the save in progress. Each
     * outcome clears savingFileName, so the next save of that name can start, and then starts any
     * pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rensalia.sidhumoosewaladollar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a confirmed save moves lastSaveTime, to the time that save started, so
                    // a change made while it ran still counts. Cancelled or failed saves leave the
                    // cache counted as changed.
                    lastSaveTime = saveStartTime;
                    // Tells listeners in this process that the named cache file was written.
                    Intent outBroadcast = new Intent();
                    outBroadcast.setAction(AudioCacheService.BROADCAST_SAVED);
                    outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    outBroadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(outBroadcast);
                    savingFileName = "";
                    if ((pendingFileName != null)) {
                        if (pendingFileName.length() > 0) {
                            loadCache(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            } else if ("com.rensalia.sidhumoosewaladollar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ((pendingFileName != null)) {
                        if (pendingFileName.length() > 0) {
                            loadCache(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            } else if ("com.rensalia.sidhumoosewaladollar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((pendingFileName != null)) {
                        if (pendingFileName.length() > 0) {
                            loadCache(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load, told apart by EXTRA_MERGE_AND_DELETE: a plain load started by
     * loadCache, and a merge-and-delete load started by prefetch. Only plain loads use
     * loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rensalia.sidhumoosewaladollar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null) {
                    if (fileName.length() > 0) {
                        // This is a prefetched file other than the current one. If a map is
                        // registered under its name, that map calls merge on itself with the
                        // current map, becomes current, and is registered under the current name.
                        // The prefetched file is then deleted, flagged as not found, and removed
                        // from the registry under its own name.
                        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                        if (mergeAndDelete) {
                            if (!fileName.equals(currentFileName)) {
                                AudioCacheMap map = findCache(fileName);
                                if (map != null) {
                                    if (map != null) {
                                        map.deleteListener = deleteListener;
                                        map.statusListener = statusForwarder;
                                        if (map != cache) {
                                            if (cache != null) {
                                                map.merge(cache);
                                            }
                                        }
                                        cache = map;
                                        registerCache(currentFileName, cache);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, where the prefetched cache file is looked
                                    // for.
                                    final File file = getFileStreamPath(fileName);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleter fd = new FileDeleter(new FileDeleter.DeleteCallback() {
                                            @Override
                                            public void onFinished(boolean allSuccess) {
                                            }
                                        });
                                        fd.execute(path);
                                    }
                                    markNotFound(AudioCacheService.this, fileName);
                                    registerCache(fileName, null);
                                    // Stamping the change time makes the merged map count as
                                    // changed, so the next saveIfChanged writes it under the
                                    // current name.
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(fileName);
                                }
                            }
                        } else {
                            // A plain load is applied only if its name is still current when the
                            // result arrives; otherwise it is ignored.
                            if (fileName.equals(currentFileName)) {
                                switchCache(fileName, true);
                                if (fileName.equals(pendingFileName)) {
                                    pendingFileName = "";
                                }
                                // Worked example: the last confirmed save started at 1000 and the
                                // load lands at 3000. The cache then counts as changed, so the
                                // loaded and merged items are written back by the next
                                // saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                                // Clearing the field lets loadCache start this name again later.
                                loadingFileName = "";
                            }
                        }
                    }
                }
            } else if ("com.rensalia.sidhumoosewaladollar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null) {
                    if (fileName.equals(loadingFileName)) {
                        broadcastCancelled(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.rensalia.sidhumoosewaladollar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null) {
                        if (fileName.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.rensalia.sidhumoosewaladollar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    if (fileName != null) {
                        if (fileName.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * AudioCacheUpdater records a finished download in a cache file that is not current, then
     * reports back here. Its SAVED result fires the autoplay intent and the DOWNLOADED broadcast.
     * Any of its results ends the job if this service still has the key queued.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rensalia.sidhumoosewaladollar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null) {
                    if (key.length() > 0) {
                        String path = intent.getStringExtra(EXTRA_PATH);
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                // A PendingIntent that was cancelled is ignored, and the download
                                // still counts as finished.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }
                        boolean wasQueued = false;
                        // A download queued before the user switched cache files still has its key
                        // in queuedUrls, and its job ends here instead of in the downloader
                        // receiver.
                        if (isQueued(key)) {
                            wasQueued = true;
                            if (queuedUrls != null) {
                                queuedUrls.remove(key);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (wasQueued) {
                            activeJobs--;
                            if (activeJobs <= 0) {
                                activeJobs = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.rensalia.sidhumoosewaladollar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null) {
                    if (key.length() > 0) {
                        boolean wasQueued = false;
                        if (isQueued(key)) {
                            wasQueued = true;
                            if (queuedUrls != null) {
                                queuedUrls.remove(key);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                        }
                        if (wasQueued) {
                            activeJobs--;
                            if (activeJobs <= 0) {
                                activeJobs = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.rensalia.sidhumoosewaladollar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null) {
                    if (key.length() > 0) {
                        boolean wasQueued = false;
                        if (isQueued(key)) {
                            wasQueued = true;
                            if (queuedUrls != null) {
                                queuedUrls.remove(key);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                        }
                        if (wasQueued) {
                            activeJobs--;
                            if (activeJobs <= 0) {
                                activeJobs = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event is applied to the current map only when the download
     * was started for the current cache file, or when that map already tracks the key. Everything
     * else is ignored here, apart from the DOWNLOADED forwarding below and the end of a job that
     * this service queued.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String mergeCacheName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean mergeDuringDownload = ((mergeCacheName != null) && mergeCacheName.equals(currentFileName));
            if ("com.rensalia.sidhumoosewaladollar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null) {
                    if (key.length() > 0) {
                        // A key that download() did not queue is added here without raising
                        // activeJobs. The clamp to zero, where jobs end, keeps its later decrement
                        // from taking the count below zero.
                        if (mergeDuringDownload || cache.contains(key)) {
                            String path = intent.getStringExtra(EXTRA_TO_PATH);
                            cache.setStatus(key, CacheItem.Status.DOWNLOADING);
                            queueUrl(key);
                            broadcastDownloading(key, path);
                        }
                    }
                }
            }
            if ("com.rensalia.sidhumoosewaladollar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null) {
                    if (key.length() > 0) {
                        if (mergeDuringDownload || cache.contains(key)) {
                            String path = intent.getStringExtra(EXTRA_TO_PATH);
                            // The item is marked cached before its status changes, so a listener
                            // reacting to DOWNLOADED sees the cached flag already set.
                            cache.setCached(key, true);
                            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                            if (autoplay) {
                                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                                if (autoplayIntent != null) {
                                    try {
                                        autoplayIntent.send();
                                    } catch (PendingIntent.CanceledException ce) {
                                    }
                                }
                            }
                            // This is decided before the key leaves queuedUrls, because removing
                            // it first would make isQueued false.
                            boolean decreaseJobCount = (mergeDuringDownload || isQueued(key));
                            if (queuedUrls != null) {
                                queuedUrls.remove(key);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            broadcastDownloaded(key, path);
                            if (decreaseJobCount) {
                                activeJobs--;
                                if (activeJobs <= 0) {
                                    activeJobs = 0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                    if (!mergeDuringDownload) {
                        // The download belongs to another cache file: let the updater record it there
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Forwarding needs a non-empty cache name, key and path. A download with
                        // no cache tag is not forwarded.
                        if (mergeCacheName != null && !mergeCacheName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            final Intent serviceIntent = new Intent("com.rensalia.sidhumoosewaladollar.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the original extras are copied, so the autoplay flag and
                                // PendingIntent travel with the request. The three explicit extras
                                // then set the cache name, key and path.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, mergeCacheName);
                            serviceIntent.putExtra(EXTRA_KEY, key);
                            serviceIntent.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.rensalia.sidhumoosewaladollar.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null) {
                    if (key.length() > 0) {
                        if (mergeDuringDownload || cache.contains(key)) {
                            long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                            long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                            String path = intent.getStringExtra(EXTRA_TO_PATH);
                            // Takes the text after the last separator, and tries a backslash only
                            // when no slash is found. For example, "/data/audio/song.mp3" gives
                            // "song.mp3", and a path with no separator is used whole.
                            String fileName = "";
                            if (path != null) {
                                int sepPos = path.lastIndexOf('/');
                                if (sepPos < 0) {
                                    sepPos = path.lastIndexOf('\\');
                                }
                                fileName = (sepPos >= 0) ? path.substring(sepPos + 1) : path;
                            }
                            // The byte counts are cast to int for the progress bar. A missing
                            // total defaults to 0.
                            Notification notification = getNotificationBuilder()
                                    .setContentText(fileName)
                                    .setProgress((int)totalBytes, (int)progressBytes, false)
                                    .build();
                            // This uses the same id as startForeground in download, so the
                            // foreground notification is updated in place rather than a second one
                            // posted.
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                }
            } else if ("com.rensalia.sidhumoosewaladollar.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null) {
                    if (key.length() > 0) {
                        if (mergeDuringDownload || cache.contains(key)) {
                            // The status is set only when the current map tracks the key; the job
                            // bookkeeping below runs either way.
                            cache.setStatus(key, CacheItem.Status.CANCELLED);
                        }
                        // For a download of the current cache file the count is lowered even if
                        // the key is not in queuedUrls. A download queued before the user switched
                        // to another cache file lowers it too.
                        if (mergeDuringDownload || isQueued(key)) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(key);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            activeJobs--;
                            if (activeJobs <= 0) {
                                activeJobs = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.rensalia.sidhumoosewaladollar.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null) {
                    if (key.length() > 0) {
                        // The error is reported with the downloader's message when there is one,
                        // and as a generic error otherwise.
                        if (mergeDuringDownload || cache.contains(key)) {
                            cache.setStatus(key, CacheItem.Status.ERROR);
                            String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                            if (errorMessage != null && errorMessage.length() > 0) {
                                broadcastErrorMessage(key, errorMessage);
                            } else {
                                broadcastError();
                            }
                        }
                        if (mergeDuringDownload || isQueued(key)) {
                            if (queuedUrls != null) {
                                queuedUrls.remove(key);
                                if (queuedUrls.isEmpty()) {
                                    queuedUrls = null;
                                }
                            }
                            activeJobs--;
                            if (activeJobs <= 0) {
                                activeJobs = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file in merge-and-delete mode, so that its items
     * end up in the current map (see the loader receiver). It skips names flagged not found and
     * the current name. value must be non-null.
     */
    @Override
    public void prefetch(String value) {
        if (value.length() > 0) {
            boolean notfound = false;
            if (value.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + value, false);
                }
            }
            if (!notfound) {
                if (!value.equals(currentFileName)) {
                    final Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                    serviceIntent.putExtra(EXTRA_FILENAME, value);
                    serviceIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                    startService(serviceIntent);
                }
            }
        }
    }

    @Override
    public boolean downloadFile(String url) {
        // Starts a plain download with no overwrite and no autoplay.
        return download(url, false, false, null);
    }

    /**
     * Returns true if the key is already queued, if the file is already cached on disk, or if a
     * download was started. It returns false when there is no map, the URL is empty, or there is
     * no network.
     */
    @Override
    public boolean download(String srcUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        if (isQueued(srcUrl)) {
            return true;
        }
        NotificationCompat.Builder b = getNotificationBuilder();
        Notification n = b.setContentText("").build();
        // The job count is raised and the foreground state entered before the checks below run;
        // a request that queues no download (the file is cached, or no map, url or network) ends
        // its job at the end.
        activeJobs++;
        startForeground(R.id.audio_download_notification, n);
        if (cache != null) {
            if (srcUrl != null) {
                if (srcUrl.length() > 0) {
                    boolean download = true;
                    // The cached flag alone is not trusted. If the recorded file is missing, the
                    // request falls through and downloads it again.
                    if (!overwrite && cache.isCached(srcUrl)) {
                        final String destPath = cache.getPath(srcUrl);
                        File mapItem = new File(destPath);
                        if (mapItem != null) {
                            if (mapItem.exists()) {
                                download = false;
                            }
                        }
                        if (!download) {
                            // The item is set back to READY because its file is already present.
                            cache.setStatus(srcUrl, CacheItem.Status.READY);
                            broadcastAlreadyInCache(srcUrl, destPath);
                            if (autoplay && autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                            result = true;
                        }
                    }
                    // Without a network, a file that is not cached is not queued and the job ends
                    // below with a false result.
                    if (!result && NetworkUtils.isNetworkAvailable()) {
                        cache.setStatus(srcUrl, CacheItem.Status.QUEUED);
                        // mkdirs leaves an existing directory as it is, and its return value is
                        // not checked.
                        final File destDir = new File(cache.getDirectory());
                        if (destDir != null) {
                            destDir.mkdirs();
                            // A fresh destination path is created and stored in the map before the
                            // intent reads it back.
                            final String destPath = cache.createPath(srcUrl);
                            cache.setPath(srcUrl, destPath);
                            final Intent serviceIntent = new Intent(this, FileDownloader.class);
                            serviceIntent.putExtra(EXTRA_FROM_URI, srcUrl);
                            serviceIntent.putExtra(EXTRA_TO_PATH, cache.getPath(srcUrl));
                            serviceIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                            serviceIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                            // The download is tagged with the current cache file so that the
                            // receivers can tell, once it finishes, whether that file is still
                            // current.
                            serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                            serviceIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                            if (autoplayIntent != null) {
                                serviceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                            }
                            // The caller's overwrite flag only decides whether the cached-file
                            // check above is skipped; FileDownloader is sent false.
                            overwrite = false;
                            serviceIntent.putExtra(EXTRA_OVERWRITE, overwrite);
                            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                            unacceptableMimeTypes.add("text/html");
                            serviceIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                            startService(serviceIntent);
                            // The key is queued after the start, so the check below sees it and
                            // keeps the job open until a downloader result ends it.
                            queueUrl(srcUrl);
                            result = true;
                        }
                    }
                }
            }
        }
        // Worked example: with activeJobs at 0, a request for a file already on disk raises it to
        // 1, queues nothing, and drops back to 0 here, saving if changed and leaving the
        // foreground state.
        if (!isQueued(srcUrl)) {
            activeJobs--;
            if (activeJobs <= 0) {
                activeJobs = 0;
                saveIfChanged();
                stopForeground(true);
            }
        }
        return result;
    }

    /**
     * Null-safe membership test; a null URL or an empty queue gives false.
     */
    final boolean isQueued(String url) {
        return (queuedUrls != null && url != null && queuedUrls.contains(url));
    }

    /**
     * Asks FileDownloader to cancel only items in the QUEUED or DOWNLOADING state, and tags the
     * request with the current cache file. The job count changes only when a CANCELLED broadcast
     * comes back.
     */
    public void cancelDownload(String srcUrl) {
        if (cache != null) {
            if (srcUrl != null) {
                if (srcUrl.length() > 0) {
                    CacheItem.Status status = cache.getStatus(srcUrl);
                    if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                        final Intent serviceIntent = new Intent("com.rensalia.sidhumoosewaladollar.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                        serviceIntent.putExtra(EXTRA_FROM_URI, srcUrl);
                        serviceIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                        serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                        startService(serviceIntent);
                    }
                }
            }
        }
    }

    /**
     * Returns true once a deletion has been started for a cached key. The outcome of an existing
     * file is reported later by a DELETED or ERROR broadcast.
     */
    public boolean deleteCachedFile(final String key) {
        boolean result = false;
        if (this.cache != null) {
            if (key != null) {
                if (key.length() > 0) {
                    // Keys that are not marked cached return false and are left alone.
                    if (this.cache.isCached(key)) {
                        result = true;
                        final String path = this.cache.getPath(key);
                        if (path != null) {
                            if (path.length() > 0) {
                                File file = new File(path);
                                // A file that is already gone is unmarked at once, with no
                                // broadcast.
                                if (file.exists()) {
                                    FileDeleter fd = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onFinished(boolean allSuccess) {
                                            if (allSuccess) {
                                                cache.setCached(key, false);
                                                cache.setStatus(key, CacheItem.Status.READY);
                                                broadcastDeleted(key, path);
                                            } else {
                                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    });
                                    fd.execute(path);
                                } else {
                                    this.cache.setCached(key, false);
                                    this.cache.setStatus(key, CacheItem.Status.READY);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean isTracked(String key) {
        // Tracked means the current map has an entry for the key, whether or not its file is
        // cached.
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    @Override
    public boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    /**
     * The path of a file of the cache directory, by its name as a CacheItem gives it.
     */
    public String getFilePath(String fileName) {
        // With no map, the path is resolved against the directory of the shared EMPTY map.
        return new File(cache != null ? cache.getDirectory() : AudioCacheMap.EMPTY.getDirectory(), fileName).getPath();
    }

    @Override
    public String getCachedPath(String key) {
        // With no map, this returns an empty string rather than null.
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    @Override
    public void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                } else if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                } else {
                    // Registering keeps the outgoing map findable, so switching back to its name
                    // reuses it instead of loading from disk.
                    registerCache(currentFileName, cache);
                    saveCache(currentFileName);
                }
            }
            switchCache(fileName, false);
        }
    }

    /**
     * Announces that a requested file was already on disk, with its key and path.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent outBroadcast = new Intent();
        outBroadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        outBroadcast.putExtra(EXTRA_FROM_URI, key);
        outBroadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(outBroadcast);
    }

    /**
     * Announces that a download has begun, with its key and path.
     */
    private void broadcastDownloading(String key, String path) {
        Intent outBroadcast = new Intent();
        outBroadcast.setAction(BROADCAST_DOWNLOADING);
        outBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        outBroadcast.putExtra(EXTRA_FROM_URI, key);
        outBroadcast.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(outBroadcast);
    }

    @Override
    public void setItemSaved(String key, boolean saved) {
        // Sets the cached flag directly on the current map and is ignored when there is no map.
        if (cache != null) {
            cache.setCached(key, saved);
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.Status status) {
        // Sets a status on the current map. The map's status listener is statusForwarder, so the
        // change is broadcast and marks the cache as changed.
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public void setItemProgress(String key, int value) {
        // Sets the progress value of an item on the current map and is ignored when there is no
        // map.
        if (cache != null) {
            cache.setProgress(key, value);
        }
    }
}
