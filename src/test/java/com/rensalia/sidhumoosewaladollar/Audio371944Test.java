/*
 * Drives the Audio371944 screen under Robolectric against a local server that serves a one-episode
 * feed and a status page at /7.html. The first start has no saved playlist, so the list must
 * expand to four rows and the playlist file must be saved. A tapped row must then play in the
 * foreground, and each row must show its own info dialog. trackInfo is the shared step that opens
 * a row's dialog and reads one text field from it, so it only works once the list is populated.
 */
package com.rensalia.sidhumoosewaladollar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class Audio371944Test {

    private final Host host = new Host();

    /**
     * Clears showingTrackInfo before picking, so the wait below succeeds only on a dialog opened
     * by this pick and not on one left from an earlier call; the latest dialog is then taken to be
     * that one.
     */
    private String trackInfo(Audio371944 screen, int position, int id) {
        screen.showingTrackInfo = false;
        Host.pick(screen, screen.findViewById(R.id.recycler), position, 6);
        assertTrue(host.settleUntil(() -> screen.showingTrackInfo));
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void expandsItsPlaylistPlaysATrackAndShowsTrackInfo() throws Exception {
        // The metadata is keyed by the bundled asset path, so row 0's dialog reads the year 2024
        // from the shadow retriever.
        ShadowMediaMetadataRetriever.addMetadata(host.asset("Audio371944/tone_d.wav"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        try (TestHost server = new TestHost().serve("/feed.xml", "application/rss+xml", TestHost.feed("first"))
                .serve("/7.html", "text/html", "<html><body>4,1,6,32,3,64,Live song</body></html>")) {
            Audio371944 screen = host.start(Audio371944.class).get();
            RecyclerView list = screen.findViewById(R.id.recycler);
            // no saved playlist: the manager expands the arrays, the feed into its episode
            assertTrue(host.settleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4));
            // The feed's only episode, "first", is the last row, at index 3.
            assertEquals("first", ((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(3)).title);
            // The playlist file is written after the list fills, so it gets a wait of its own.
            assertTrue(host.settleUntil(() -> host.app.getFileStreamPath("Audio371944_playlist.json").exists()));

            Audio371916Test.row(list, 1).performClick();
            host.settle();
            assertTrue(host.audio.isPlaying());
            assertEquals("Tone F", host.audio.getNowPlayingText());
            Notification playing = shadowOf(host.audio).getLastForegroundNotification();
            // The foreground notification must reopen this screen, the owner of the playing
            // playlist.
            assertEquals(Audio371944.class.getName(), shadowOf(playing.contentIntent).getSavedIntent().getComponent().getClassName());

            assertEquals("2024", trackInfo(screen, 0, R.id.year_text));
            // Row 2 is the live stream: its title is the row title, a blank line, and then the
            // song text that was read from /7.html.
            assertEquals("Live radio\n\nLive song", trackInfo(screen, 2, R.id.title_text));
            // startsWith leaves unchecked any text that follows the listener line.
            assertTrue(trackInfo(screen, 2, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 4 (3 unique)"));
        }
    }

    /**
     * When the status page holds no readable status, the title falls back to the row title alone.
     * A second open shows the same text without fetching the page again, as the single counted
     * request proves.
     */
    @Test
    public void aLiveStreamWhoseStatusPageFailedShowsItsTrackInfoLast() throws Exception {
        try (TestHost server = new TestHost().serve("/feed.xml", "application/rss+xml", TestHost.feed("first"))
                .serve("/7.html", "text/html", "<html><body>Not here</body></html>")) {
            Audio371944 screen = host.start(Audio371944.class).get();
            RecyclerView list = screen.findViewById(R.id.recycler);
            assertTrue(host.settleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4));
            assertEquals("Live radio", trackInfo(screen, 2, R.id.title_text));
            assertEquals("Live radio", trackInfo(screen, 2, R.id.title_text));
            assertEquals(1, server.requests("/7.html"));
        }
    }
}
