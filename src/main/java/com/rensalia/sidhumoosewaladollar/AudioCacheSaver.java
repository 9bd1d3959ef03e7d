/*
 * Writes a registered map to its app-private file on the IntentService worker thread. The service
 * runs in the foreground for the whole save, then broadcasts SAVED or ERROR locally and leaves the
 * foreground.
 */
package com.rensalia.sidhumoosewaladollar;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file name to that file, in the foreground, and reports
 * SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.rensalia.sidhumoosewaladollar.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification a cache helper shows while it runs in the foreground. */
    static Notification foregroundNotification(Context context) {
        // Shared with AudioCacheUpdater, so both helpers show the same download-icon notification
        // under the "audio_cache" channel id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // startForeground is called only once a non-null request arrives, and stopForeground at
        // the end undoes it on both the success and the error path.
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        String result = "SAVED";
        try {
            if (map == null) {
                // With no registered map, save is never called, so the file on disk is left
                // untouched and the result is ERROR.
                throw new IOException("No cache registered as " + fileName);
            }
            map.save(this, fileName);
        } catch (IOException e) {
            result = "ERROR";
        }
        // Only the file name is sent back, whereas the loader and the updater copy all of the
        // request's extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
        stopForeground(true);
    }
}
