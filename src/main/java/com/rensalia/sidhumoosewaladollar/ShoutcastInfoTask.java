/*
 * Runs once per stream. doInBackground fetches and parses the status page off the main thread and
 * records the uri and an error code in fields. onPostExecute then reads those fields on the main
 * thread, so the listener hears any error before it always receives the metadata.
 */
package com.rensalia.sidhumoosewaladollar;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast v1 status line from its server's 7.html page. A page it can't
 * read is reported with onError(the stream's uri, -1), and a page that holds no status line with
 * onError(the stream's uri, -3); the listener then gets ShoutcastMetadata.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastMetadata> {

    public interface Listener {
        void onTrackInfoLoaded(ShoutcastMetadata metadata);

        void onError(String uri, int code);
    }

    private final Listener listener;
    private String uri;
    /**
     * Stays 0 on success; a task runs only once, so the field is never reset.
     */
    private int error;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            Uri stream = Uri.parse(uri);
            // Only the scheme and authority are kept, so a stream at host:8000 with any path is
            // queried at host:8000/7.html.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://"
                    + stream.getEncodedAuthority() + "/7.html").openConnection();
            // Each timeout is 10 seconds; reaching one throws an IOException, which is reported as
            // -1.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast v1 servers answer browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            error = -1;
            return ShoutcastMetadata.empty();
        }
        // <html><body>current,status,peak,max,unique,bitrate,song title</body></html>
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            ShoutcastMetadata metadata = new ShoutcastMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            error = -3;
            return ShoutcastMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        // onError comes first so the listener knows that the empty metadata which follows stands
        // for a failure.
        if (error != 0) {
            listener.onError(uri, error);
        }
        listener.onTrackInfoLoaded(metadata);
    }
}
