/*
 * Drives the three screens' playlist managers by handing intents straight to their IntentService
 * handling, then checks the status each records, the local broadcasts it sends and the playlist it
 * holds or writes. listen records every broadcast of those screens in order, and broadcasts()
 * delivers the pending ones and reduces each to its last action segment. Feed expansion fetches
 * from a TestHost, and the cancel test runs the handler on its own thread so a cancel can arrive
 * mid-fetch.
 */
package com.rensalia.sidhumoosewaladollar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    private static final String EXTRA = "com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order; the tests compare whole lists, so an extra or reordered broadcast
     * fails them.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        // Drops the broadcast manager instance an earlier test registered with, so only this
        // test's receiver gets this test's broadcasts.
        TestHost.newProcess();
        IntentFilter filter = new IntentFilter();
        // With the default category listed, broadcasts that carry it still match; broadcasts with
        // no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String screen : new String[] {"Audio371916", "Audio372057", "Audio371944"}) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                // For example
                // com.rensalia.sidhumoosewaladollar.Audio371916.PlaylistManager.broadcast.PLAYLIST_LOADED.
                filter.addAction("com.rensalia.sidhumoosewaladollar." + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private List<String> broadcasts() {
        // LocalBroadcastManager hands broadcasts to receivers from the main looper, so idling it
        // first delivers what is pending.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // The example action above reduces to PLAYLIST_LOADED.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    static Playlist template(String name) {
        // Only a name is set here; the tracks come from the resource arrays that expandIntent
        // passes.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.name = name;
        return expander.build();
    }

    private Playlist saved(String fileName) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.name = "Audio371916/playlist";
        // Builds the Audio371916 tracks from its resource arrays and writes them to the app's file
        // fileName, so a load test has something to read.
        Playlist playlist = expander.addTracks(app, R.array.Audio371916_track_files,
                R.array.Audio371916_track_titles, R.array.Audio371916_track_descriptions, R.array.Audio371916_track_types).build();
        new Playlist.PlaylistLoader(playlist).save(app, fileName);
        return playlist;
    }

    private static Intent expandIntent(String prefix, String fileName) {
        // The action is the manager's prefix plus action.EXPAND, so one builder serves every
        // manager; it always adds the Audio372057 arrays and asks for a save after expanding.
        return new Intent(prefix + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio372057_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio372057_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio372057_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio372057_track_types)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadsASavedPlaylistAndReportsAMissingOne() throws Exception {
        Playlist playlist = saved("Audio371916_playlist.json");
        Robolectric.buildIntentService(Audio371916_PlaylistManager.class, Audio371916_PlaylistManager
                .createLoadIntent(app, "Audio371916_playlist.json")).create().handleIntent();
        assertEquals(PlaylistStatus.FRESH, Audio371916_PlaylistManager.getStatus(app));
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts());
        assertTrue(Audio371916_PlaylistManager.getCurrentPlaylist().matches(playlist));

        received.clear();
        Robolectric.buildIntentService(Audio372057_PlaylistManager.class, Audio372057_PlaylistManager
                .createLoadIntent(app, "missing.json")).create().handleIntent();
        assertEquals(PlaylistStatus.NOT_FOUND, Audio372057_PlaylistManager.readStatus(app));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts());
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aPlaylistOlderThanTheMaxAgeIsStale() throws Exception {
        saved("Audio371944_playlist.json");
        File file = app.getFileStreamPath("Audio371944_playlist.json");
        // Modified 2 × 86400000 ms ago against a max age of 86400000 ms, the file is one day past
        // the limit, so it is STALE rather than FRESH and is not loaded.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        Intent load = new Intent(Audio371944_PlaylistManager.ACTION_LOAD)
                .putExtra(Audio371944_PlaylistManager.EXTRA_FILENAME, "Audio371944_playlist.json")
                .putExtra(Audio371944_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
        Robolectric.buildIntentService(Audio371944_PlaylistManager.class, load).create().handleIntent();
        assertEquals(PlaylistStatus.STALE, Audio371944_PlaylistManager.readStatus(app));
        assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts());
    }

    @Test
    public void expandsAPodcastFeedAndSavesTheResult() throws Exception {
        // The feed's two items carry enclosure urls on localhost:8089, which the host's proxy
        // setting routes to this server; the host stays open only while the handler runs.
        try (TestHost host = new TestHost().serve("/feed.xml", "application/rss+xml", TestHost.feed("one", "two"))) {
            Audio372057_PlaylistManager.setCurrentPlaylist(template("Audio372057/playlist"));
            Robolectric.buildIntentService(Audio372057_PlaylistManager.class,
                    expandIntent(Audio372057_PlaylistManager.getActionPrefix(), "Audio372057_playlist.json")).create().handleIntent();
        }
        // Expanding is broadcast before saving, since the save follows the expansion.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
        assertEquals(PlaylistStatus.SAVED, Audio372057_PlaylistManager.readStatus(app));
        Playlist expanded = Audio372057_PlaylistManager.getCurrentPlaylist();
        // two bundled tones, then one remote track per episode
        assertEquals(4, expanded.size());
        assertEquals("two", expanded.getItem(3).title);
        assertEquals("About two", expanded.getItem(3).description);
        // The remote uri is the item's enclosure url exactly as the feed wrote it.
        assertEquals("http://localhost:8089/episodes/two.wav", expanded.getItem(3).uri);
        assertEquals(AudioItem.Type.REMOTE_FILE, expanded.getItem(3).type);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Reading the file back checks that what was saved matches the playlist held in memory.
        loader.open(app, "Audio372057_playlist.json");
        assertTrue(loader.readPlaylist(app).matches(expanded));
    }

    @Test
    public void aFeedThatCantBeFetchedAddsNothing() throws Exception {
        // No path is served, so the feed request gets the server's 404; expansion still ends as
        // EXPANDED with only the two bundled tracks, and with an empty file name no save is
        // broadcast.
        try (TestHost host = new TestHost()) {
            Audio371944_PlaylistManager.setSharedPlaylist(template("Audio371944/playlist"));
            Robolectric.buildIntentService(Audio371944_PlaylistManager.class,
                    expandIntent(Audio371944_PlaylistManager.getActionPrefix(), "")).create().handleIntent();
        }
        assertEquals(List.of("PLAYLIST_EXPANDED"), broadcasts());
        assertEquals(PlaylistStatus.EXPANDED, Audio371944_PlaylistManager.readStatus(app));
        assertEquals(2, Audio371944_PlaylistManager.getSharedPlaylist().size());
    }

    @Test
    public void savingWithoutAFileNameIsAnError() {
        Audio371944_PlaylistManager.setSharedPlaylist(template("Audio371944/playlist"));
        // A save intent with no file name extra; the manager records ERROR_SAVING and sends ERROR
        // carrying that status name as a string extra.
        Robolectric.buildIntentService(Audio371944_PlaylistManager.class,
                new Intent(Audio371944_PlaylistManager.ACTION_SAVE)).create().handleIntent();
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio371944_PlaylistManager.readStatus(app));
        assertEquals(List.of("ERROR"), broadcasts());
        assertEquals("ERROR_SAVING", received.get(0).getStringExtra(Audio371944_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // Holds the feed's answer until opened, so the expansion is still fetching when the cancel
        // arrives.
        CountDownLatch gate = new CountDownLatch(1);
        try (TestHost host = new TestHost().serve("/feed.xml", "application/rss+xml",
                TestHost.feed("one").getBytes("UTF-8"), gate)) {
            Audio371916_PlaylistManager.setCurrentPlaylist(template("Audio371916/playlist"));
            final Audio371916_PlaylistManager manager = Robolectric.buildService(Audio371916_PlaylistManager.class).create().get();
            final Intent expand = expandIntent(Audio371916_PlaylistManager.getActionPrefix(), "Audio371916_playlist.json");
            // onHandleIntent blocks on the gated fetch, so it runs on its own thread while this
            // thread sends the cancel through onStartCommand.
            Thread worker = new Thread(() -> manager.onHandleIntent(expand));
            worker.start();
            // Waits for the manager to report expanding, so the cancel meets an expansion that is
            // already running.
            while (!Audio371916_PlaylistManager.isExpanding(app)) {
                Thread.sleep(10);
            }
            manager.onStartCommand(new Intent(Audio371916_PlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 1);
            // Opened only after the cancel, so the fetch completes and the worker can see the
            // cancel and return.
            gate.countDown();
            worker.join(10000);
            assertFalse(worker.isAlive());
        }
        // Even with SAVE_AFTER_EXPANDING set, a cancelled expansion writes no file, sends only
        // ERROR and leaves a current playlist in place.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio371916_PlaylistManager.getStatus(app));
        assertEquals(List.of("ERROR"), broadcasts());
        assertFalse(app.getFileStreamPath("Audio371916_playlist.json").exists());
        assertNotNull(Audio371916_PlaylistManager.getCurrentPlaylist());
    }
}
