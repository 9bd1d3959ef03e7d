/*
 * Tests AudioCacheService end to end against a local HTTP server and observes it only through the
 * local broadcasts it sends. start registers a receiver that keeps the last dot-separated segment
 * of each cache broadcast action, so tests wait on names such as DOWNLOADED or LOADED through
 * settleUntil. Every test first selects an empty cache file through select and waits for that load
 * to finish, so later waits don't match the load's own broadcasts. Downloads, HTML refusal,
 * cancelling, saving and reloading, and merging another cache file are covered, along with leaving
 * the foreground after every job ends.
 */
package com.rensalia.sidhumoosewaladollar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Served by the test server with a short body; tests use it for downloads that succeed.
     */
    private static final String URL = "http://localhost:8089/audio/remote_tone.wav";
    /**
     * Shared start of the service's action, broadcast and extra names.
     */
    private static final String PREFIX = "com.rensalia.sidhumoosewaladollar.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final Host host = new Host();
    private TestHost server;
    private AudioCacheService cache;

    @Before
    public void start() throws Exception {
        server = new TestHost().serve("/audio/remote_tone.wav", "audio/wav", "RIFF-tone")
                .serve("/page.html", "text/html", "<html></html>");
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot; for example, an action ending in
                // AudioCache.broadcast.SAVED is recorded as SAVED.
                received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // The host's bound cache service is the instance under test, so its broadcasts and the
        // services it starts are the ones observed.
        cache = host.cache;
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Builds a second instance apart from host.cache and unwraps it through its LocalBinder, the
     * way a client would; tests use it to show that state comes back from the saved file.
     */
    private AudioCacheService newService() {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) created.onBind(new Intent());
        return binder.serviceReference.get();
    }

    private void settleUntil(String awaited) {
        // The failure message lists every name recorded so far, which shows what arrived instead
        // of the awaited one.
        assertTrue(received + " lacks " + awaited, host.settleUntil(() -> received.contains(awaited)));
    }

    /** Selects an empty cache file and lets its load finish. */
    private void select(String fileName) throws Exception {
        // Writes an empty map first, so the selected file exists and its load can end in LOADED.
        new AudioCacheMap(null).save(app, fileName);
        cache.selectFile(fileName);
        settleUntil("LOADED");
        // Clearing drops that LOADED, so the next wait can't be satisfied by it.
        received.clear();
    }

    private void request(String action, String url) {
        // Calls onStartCommand directly, so this instance handles the request; the URL travels in
        // the FROM_URI extra.
        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action." + action)
                .putExtra(PREFIX + "extra.FROM_URI", url), 0, 1);
    }

    @Test
    public void downloadsIntoTheCacheAndDeletes() throws Exception {
        select("audio_cache.dat");
        request("DOWNLOAD", URL);
        settleUntil("DOWNLOADED");
        String path = cache.getCachedPath(URL);
        assertTrue(new File(path).exists());
        assertTrue(cache.isCached(URL));
        CacheItem item = cache.getCacheItem(URL);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(path, cache.getFilePath(item.fileName));

        // A second request for a cached URL is still accepted, but the service reports
        // ALREADY_IN_CACHE instead of downloading again.
        assertTrue(cache.downloadFile(URL));
        settleUntil("ALREADY_IN_CACHE");

        request("DELETE", URL);
        settleUntil("DELETED");
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(URL));
    }

    @Test
    public void refusesHtmlAndReportsAnUnreachableUrl() throws Exception {
        select("audio_cache.dat");
        // The request is accepted, and the refusal arrives later as an ERROR broadcast; the item
        // ends in ERROR and no file is left at its cached path.
        assertTrue(cache.downloadFile("http://localhost:8089/page.html"));
        settleUntil("ERROR");
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem("http://localhost:8089/page.html").status);
        assertFalse(new File(cache.getCachedPath("http://localhost:8089/page.html")).exists());

        received.clear();
        // A path the server doesn't serve ends the same way, in ERROR.
        cache.downloadFile("http://localhost:8089/nothing.wav");
        settleUntil("ERROR");
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem("http://localhost:8089/nothing.wav").status);
    }

    @Test
    public void cancelsADownload() throws Exception {
        // The gate holds the slow response open, so the cancel lands while the download is still
        // running.
        CountDownLatch gate = new CountDownLatch(1);
        server.serve("/slow.wav", "audio/wav", new byte[100000], gate);
        select("audio_cache.dat");
        String url = "http://localhost:8089/slow.wav";
        cache.downloadFile(url);
        // Runs the intents the service started in order: first the download, then the cancel.
        host.run(shadowOf(app).getNextStartedService());
        cache.cancelDownload(url);
        host.run(shadowOf(app).getNextStartedService());
        gate.countDown();
        // Polls the main looper for up to ten seconds, because the download ends on another thread
        // and can only report CANCELLED after the gate opens.
        long end = System.currentTimeMillis() + 10000;
        while (cache.getCacheItem(url).status != CacheItem.Status.CANCELLED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url).status);
        assertFalse(new File(cache.getCachedPath(url)).exists());
    }

    @Test
    public void everyDownloadJobEndsAndLeavesTheForeground() throws Exception {
        select("audio_cache.dat");
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo online = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // With no active network, downloadFile returns false at once, and the service must still
        // leave the foreground.
        connectivity.setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(URL));
        assertTrue(shadowOf(cache).isForegroundStopped());
        connectivity.setActiveNetworkInfo(online);

        // a download that fails or is cancelled after the user switched to another cache file
        CountDownLatch gate = new CountDownLatch(1);
        server.serve("/slow.wav", "audio/wav", new byte[100000], gate);
        String failing = "http://localhost:8089/nothing.wav";
        String cancelled = "http://localhost:8089/slow.wav";
        // Both downloads are accepted; the cancel and the switch to second.dat then happen while
        // they run, so both jobs end after the map has changed.
        assertTrue(cache.downloadFile(failing));
        assertTrue(cache.downloadFile(cancelled));
        cache.cancelDownload(cancelled);
        select("second.dat");
        gate.countDown();
        // Each job must leave the queue even though its item belonged to the previous file; the
        // foreground ends only once no job remains.
        assertTrue(host.settleUntil(() -> !cache.isQueued(failing) && !cache.isQueued(cancelled)));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void savesTheMapAndLoadsItInANewService() throws Exception {
        select("audio_cache.dat");
        cache.downloadFile(URL);
        settleUntil("DOWNLOADED");
        // a change made after the saver wrote the map, before its report arrives, is still due
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(5);
        cache.setItemStatus(URL, CacheItem.Status.PLAYING);
        settleUntil("SAVED");
        received.clear();
        // EXTRA_ONLY_IF_CHANGED saves only when something is unsaved; the second SAVED shows that
        // the PLAYING change was still counted as due.
        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 1);
        settleUntil("SAVED");

        // Registers null under this file name, so the new service has no map in hand and must read
        // the file: URL stays untracked until LOADED.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService next = newService();
        next.selectFile("audio_cache.dat");
        assertFalse(next.isTracked(URL));
        settleUntil("LOADED");
        assertTrue(next.isCached(URL));
    }

    @Test
    public void prefetchMergesAnotherCacheFileAndSelectFileSwitches() throws Exception {
        AudioCacheMap other = new AudioCacheMap(null);
        // The other file marks URL as downloaded; prefetch merges it into the current map, and the
        // test then expects the source file to be gone.
        other.setCached(URL, true);
        other.setStatus(URL, CacheItem.Status.DOWNLOADED);
        other.save(app, "Audio371916_cache.dat");
        select("audio_cache.dat");
        cache.prefetch("Audio371916_cache.dat");
        settleUntil("LOADED");
        assertTrue(cache.isCached(URL));
        assertFalse(app.getFileStreamPath("Audio371916_cache.dat").exists());

        // switching saves the current map and leaves it registered under its name
        new AudioCacheMap(null).save(app, "second.dat");
        cache.selectFile("second.dat");
        // The switch takes effect at once, leaving URL untracked, while the old map is saved and
        // the new file loads in the background.
        assertFalse(cache.isTracked(URL));
        settleUntil("SAVED");
        settleUntil("LOADED");
        // Selecting the first file again finds its map still registered, so URL is cached without
        // another load.
        cache.selectFile("audio_cache.dat");
        assertTrue(cache.isCached(URL));
    }
}
