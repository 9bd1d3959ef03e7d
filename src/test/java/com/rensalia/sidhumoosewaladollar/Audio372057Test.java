/*
 * Exercises the Audio372057 screen, whose list holds two bundled tones followed by the two
 * episodes of a served feed. It covers expansion on first start and on refresh, the
 * go-to-current-track menu and an episode download. It also covers a play that arrives while the
 * playlist file is missing, a one-shot auto-play extra, and the cache pass that runs when the
 * screen connects to the cache service. serve starts a fresh server for each test and close shuts
 * it down, so request counts start at zero in every test.
 */
package com.rensalia.sidhumoosewaladollar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio372057Test {

    /**
     * ONE is served and can finish downloading; TWO is never served, and the last test checks that
     * it stays uncached.
     */
    private static final String ONE = "http://localhost:8089/episodes/one.wav";
    private static final String TWO = "http://localhost:8089/episodes/two.wav";

    /**
     * Prefix of the intent extras that AudioService reads; names built from it must match the
     * service's exactly.
     */
    private static final String EXTRA = "com.rensalia.sidhumoosewaladollar.extra.";

    private final Host host = new Host();
    private TestHost server;

    @Before
    public void serve() throws Exception {
        server = new TestHost().serve("/feed.xml", "application/rss+xml", TestHost.feed("one", "two"))
                .serve("/episodes/one.wav", "audio/wav", "RIFF-one");
    }

    @After
    public void close() {
        server.close();
    }

    private static int listed(Audio372057 screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void expandsItsPodcastOnFirstStartAndOnRefresh() {
        Audio372057 screen = host.start(Audio372057.class).get();
        // Four rows means the feed was expanded; the saved status and the file come after that, so
        // each is awaited separately.
        assertTrue(host.settleUntil(() -> listed(screen) == 4));
        assertTrue(host.settleUntil(() -> Audio372057_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED));
        assertTrue(host.app.getFileStreamPath("Audio372057_playlist.json").exists());
        // A single feed fetch shows that the first start expanded only once.
        assertEquals(1, server.requests("/feed.xml"));

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded while the reload runs and collapses when
        // it ends, so the collapse marks completion; the second fetch shows that the refresh went
        // back to the network.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        assertTrue(host.settleUntil(() -> !MenuItemCompat.isActionViewExpanded(refresh)));
        assertEquals(2, server.requests("/feed.xml"));
        assertEquals(4, listed(screen));
    }

    @Test
    public void goesToTheCurrentTrackAndDownloadsAnEpisodeFromItsMenu() {
        Audio372057 screen = host.start(Audio372057.class).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(host.settleUntil(() -> listed(screen) == 4));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, the menu only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        Audio371916Test.row(list, 3).performClick();
        host.settle();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // After row 3 plays, the menu scrolls to that row without a second toast, so the toast
        // count stays at one.
        assertEquals(3, Audio371916Test.shown(list));
        assertEquals(1, ShadowToast.shownToastCount());

        // A pick on row 2, the episode ONE, starts its download; the test waits until the cache
        // reports ONE as cached.
        Host.pick(screen, list, 2, 12);
        assertTrue(host.settleUntil(() -> host.cache.isCached(ONE)));
    }

    @Test
    public void aPlayAwaitingItsUnsavedPlaylistPlaysOnceTheScreenExpandsIt() {
        // The service holds a different playlist, so a play aimed at this screen's playlist id has
        // to wait for its load intent.
        host.audio.setPlaylist(PlaylistManagersTest.template("Other/list"));
        Audio372057 screen = host.start(Audio372057.class).get();
        assertTrue(host.settleUntil(() -> Audio372057_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED));
        // Deleting the saved file makes the load fail, which is the case under test.
        assertTrue(host.app.getFileStreamPath("Audio372057_playlist.json").delete());
        Intent load = Audio372057_PlaylistManager.createLoadIntent(host.app, "Audio372057_playlist.json");
        // TRACK_INDEX 3 is the second episode, so the now-playing text "two" shows that the
        // re-expanded playlist and the right track were used.
        host.app.startService(new Intent(host.audio.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 3)
                .putExtra(EXTRA + "PLAYLIST_ID", Audio372057_PlaylistManager.getCurrentPlaylist().id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, 0)));
        // the load finds no file, and the screen expands its playlist again
        assertTrue(host.settleUntil(() -> host.audio.isPlaying()));
        assertEquals("two", host.audio.getNowPlayingText());
        Notification playing = shadowOf(host.audio).getLastForegroundNotification();
        assertEquals(Audio372057.class.getName(), shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void anAutoPlayTrackStartsOnceAndNotAgainAfterARotation() {
        // AutoPlayTrack comes from the launch intent; track 1 is the second bundled tone.
        Intent launch = new Intent(host.app, Audio372057.class).putExtra("AutoPlayTrack", 1);
        ActivityController<Audio372057> controller = Robolectric.buildActivity(Audio372057.class, launch).setup();
        assertTrue(host.settleUntil(() -> host.audio.isPlaying()));
        assertEquals("Tone G", host.audio.getNowPlayingText());
        // Stopping first means that a second auto-play would show up as playing again.
        host.app.startService(new Intent(host.audio.getStopAction(), null, host.app, AudioService.class));
        assertTrue(host.settleUntil(() -> host.audio.isStopped()));

        // recreate hands the screen the same launch intent again, so it must not consume
        // AutoPlayTrack twice; the service staying stopped proves that.
        controller.recreate();
        host.settle();
        assertTrue(host.audio.isStopped());
    }

    @Test
    public void cacheUpdateStartsQueuedDownloadsAndFollowsPlayback() {
        ActivityController<Audio372057> controller = host.start(Audio372057.class);
        Audio372057 screen = controller.get();
        assertTrue(host.settleUntil(() -> listed(screen) == 4));
        // Playing row 0 makes tone_c.wav the current track, which the pass is expected to mark
        // PLAYING.
        Audio371916Test.row(screen.findViewById(R.id.recycler), 0).performClick();
        host.settle();
        // Statuses are set directly for the pass to act on: the QUEUED item should start
        // downloading, and a PLAYING item that is not the current track should drop to STOPPED.
        host.cache.setItemStatus(ONE, CacheItem.Status.QUEUED);
        host.cache.setItemStatus(TWO, CacheItem.Status.PLAYING);

        // the pass runs each time the screen connects to the cache service
        controller.pause().stop().restart().start().resume();
        // ONE ends up downloaded, TWO is only stopped and never fetched, and the current tone is
        // marked PLAYING.
        assertTrue(host.settleUntil(() -> host.cache.isCached(ONE)));
        assertEquals(CacheItem.Status.STOPPED, host.cache.getCacheItem(TWO).status);
        assertEquals(CacheItem.Status.PLAYING, host.cache.getCacheItem("tone_c.wav").status);
        assertFalse(host.cache.isCached(TWO));
    }
}
