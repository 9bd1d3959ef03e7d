/*
 * Runs on an IntentService worker thread, one intent at a time. onHandleIntent checks the item,
 * and setSound picks the storage directory and media-store flags for the sound type. copy streams
 * the audio from the app's assets or the network, and the resulting media-store uri becomes the
 * system default for that type. Every failure ends as a local ERROR broadcast with the type and
 * the exception's message, and success sends RINGTONE_SET with the type.
 */
package com.rensalia.sidhumoosewaladollar;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track's audio to external storage, registers it with the media store and makes it the
 * default sound of a RingtoneManager type. The outcome is broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.rensalia.sidhumoosewaladollar.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no item, so it is dropped without any broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // Live streams have no file to copy, so they take the same error path as a missing
            // item or uri.
            if (item == null || item.uri == null || item.type.isLiveStream()) {
                throw new IOException("No audio file to set");
            }
            setSound(item, folder, type);
            result = new Intent(BROADCAST_RINGTONE_SET).putExtra(EXTRA_RINGTONE_TYPE, type);
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_RINGTONE_TYPE, type)
                    .putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types get their own directories; every other type, TYPE_RINGTONE
        // included, goes to the ringtones directory.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        // The MIME type is guessed from the extension of the uri's last path segment; an
        // unrecognised extension falls back to audio/mpeg.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag that matches the type is set; a type that is none of the three sets none
        // of them.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the media store owns the file: it is written through its uri.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the provider refuses the row, and that is turned into an
            // IOException so onHandleIntent reports it.
            if (uri == null) {
                throw new IOException("Unable to add " + name + " to the media store");
            }
            copy(item, folder, resolver.openOutputStream(uri));
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            File file = new File(dir, name);
            // Here the file is written before its row is inserted, so a failed copy throws before
            // anything is added to the media store.
            copy(item, folder, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("Unable to add " + file + " to the media store");
            }
        }
        // The default is set last, after the sound has a media-store uri; any exception thrown
        // here reaches onHandleIntent's catch.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** Copies the item's audio, a bundled asset or a remote file, to out and closes it. */
    private void copy(AudioItem item, String folder, OutputStream target) throws IOException {
        // target is the first resource, so it is closed even when opening the input fails. A
        // non-empty folder prefixes the asset path, so folder "Audio371916" with uri "tone_a.wav"
        // opens "Audio371916/tone_a.wav".
        try (OutputStream out = target;
             InputStream in = item.isAsset()
                ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream()) {
            byte[] buffer = new byte[8192];
            // read blocks until data arrives and returns -1 at the end, so the loop stops only at
            // the end of the stream.
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        }
    }
}
