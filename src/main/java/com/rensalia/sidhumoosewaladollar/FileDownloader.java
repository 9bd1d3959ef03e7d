/*
 * Runs as a started service that copies a url into a local file over HTTP, taking its source,
 * target path, Accept header and refused MIME types from the request's extras. Download requests
 * run one after another on a single worker thread. Cancel requests are handled at once in
 * onStartCommand and recorded per url with a time. The worker checks that record before connecting
 * and after each chunk. Every outcome is sent as a local broadcast whose action is the prefix plus
 * the event name.
 */
package com.rensalia.sidhumoosewaladollar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a url to a path, one request at a time, and reports DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR. Every broadcast carries the request's extras back. A CANCEL is
 * acted on at once: it stops a running or queued download of its url requested before it.
 */
public class FileDownloader extends Service {

    static final String ACTION_CANCEL = "com.rensalia.sidhumoosewaladollar.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.rensalia.sidhumoosewaladollar.FileDownloader.broadcast.";

    /** The time of the last cancel of each url. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without a timestamp is stamped with the current time, so it stops every
            // request of that url made before now.
            cancelled.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
        } else if (intent != null) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    // stopSelf(startId) ends the service only when no newer start request has
                    // arrived, so queued downloads keep it alive.
                    stopSelf(startId);
                }
            });
        }
        // Not sticky: if the process is killed, pending requests are not delivered again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Downloads already queued still run, but the executor takes no new ones.
        worker.shutdown();
        super.onDestroy();
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelled.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // Example: a request stamped 1000 and a cancel stamped 1500 give true, while a new request
        // stamped 2000 runs. A request with no timestamp compares as 0, so any recorded cancel of
        // its url stops it.
        return cancelTime != null && cancelTime >= request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
    }

    private void broadcast(Intent request, String name, String errorMessage, long progressBytes, long totalBytes) {
        // putExtras copies the request's extras, so receivers can tell which download the event
        // concerns.
        Intent intent = new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request)
                .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progressBytes)
                .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes);
        if (errorMessage != null) {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void download(Intent request) {
        if (isCancelled(request)) {
            broadcast(request, "CANCELLED", null, 0, 0);
            return;
        }
        File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type before any parameters is compared, trimmed and lowercased, so
            // 'Audio/MPEG; charset=utf-8' matches a refused 'audio/mpeg'.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Refused content type " + type);
            }
            // getContentLength gives -1 when the server sends no length, and receivers get that -1
            // as the total.
            long total = connection.getContentLength();
            broadcast(request, "DOWNLOADING", null, 0, total);
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                // Sends one PROGRESS broadcast per chunk of at most 16384 bytes.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // A cancel seen mid-stream stops before the chunk is written. The streams
                    // close before the file is deleted below.
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    broadcast(request, "PROGRESS", null, done, total);
                }
            }
            // Checked again here so a cancel that arrives after the last chunk still discards the
            // finished file.
            if (isCancelled(request)) {
                target.delete();
                broadcast(request, "CANCELLED", null, done, total);
            } else {
                broadcast(request, "DOWNLOADED", null, done, total);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, including a non-200 status or a refused type, removes the partial file
            // and reports zero bytes.
            target.delete();
            broadcast(request, "ERROR", e.getMessage(), 0, 0);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
