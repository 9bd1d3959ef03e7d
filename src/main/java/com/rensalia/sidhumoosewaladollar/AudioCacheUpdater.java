/*
 * Handles SET_DOWNLOADED requests. It uses the map registered under the given cache file name, or
 * else an unregistered copy loaded from disk. It records the downloaded file's path, cached flag
 * and DOWNLOADED status for the key, saves the file, and broadcasts SAVED or ERROR with the
 * original extras.
 */
package com.rensalia.sidhumoosewaladollar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one, in the foreground, and
 * reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.rensalia.sidhumoosewaladollar.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.rensalia.sidhumoosewaladollar.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            // Other actions and null intents return before startForeground, so they never post a
            // notification.
            return;
        }
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            if (map == null) {
                // The fresh map is never registered and only serves to rewrite the file, while a
                // registered map is changed in place and its statusListener fires.
                map = new AudioCacheMap(null);
                try {
                    map.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // a cache file that does not exist yet starts with this download
                }
            }
            // setPath runs first, and it deletes an earlier file of the key before the entry is
            // marked cached.
            map.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, fileName);
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
        stopForeground(true);
    }
}
