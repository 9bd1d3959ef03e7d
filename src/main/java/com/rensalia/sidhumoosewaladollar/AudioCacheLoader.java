/*
 * Handles each request on the IntentService worker thread. It reads the cache file named in the
 * request into the map already registered under that name, or into a new map that it then
 * registers. It broadcasts the outcome locally with all of the request's extras copied.
 */
package com.rensalia.sidhumoosewaladollar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into the map registered under its name, registering a new map when there is
 * none, and reports LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The result word is appended, giving for example the action BROADCAST_PREFIX + "LOADED".
     */
    private static final String BROADCAST_PREFIX = "com.rensalia.sidhumoosewaladollar.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        try {
            if (map == null) {
                map = new AudioCacheMap(null);
                map.load(this, fileName);
                // Registration happens only after load succeeds, so a missing or unreadable file
                // leaves no new map registered.
                AudioCacheService.registerCache(fileName, map);
            } else {
                // An existing map keeps the keys that are absent from the file; load updates the
                // rest in place.
                map.load(this, fileName);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
