/*
 * Drives the Audio371916 screen through a Host: starting it, clicking rows, controls, indicators
 * and menu items, and picking context-menu entries with Host.pick. It settles the host until the
 * expected state shows. Robolectric shadows take the place of media playback, metadata, dialogs,
 * app ops and toasts, and TestHost serves local HTTP responses for given paths. Assertions read
 * playback state from host.audio and cache state from host.cache, so both must reflect what the
 * screen asked for.
 */
package com.rensalia.sidhumoosewaladollar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio371916Test {

    /**
     * The remote row's url, which is also the key of its cache entry.
     */
    private static final String REMOTE = "http://localhost:8089/audio/remote_tone.wav";

    /**
     * Each test gets its own Host, since JUnit creates a new instance per test.
     */
    private final Host host = new Host();

    static View row(RecyclerView list, int position) {
        // A MeasureSpec of 0 is UNSPECIFIED with size 0. The layout at 480 by 800 then binds the
        // rows so that a holder exists for the position; otherwise the lookup returns null and
        // itemView throws.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first row shown when the list is one pixel high: the row it was scrolled to. */
    static int shown(RecyclerView list) {
        // A height of one pixel leaves exactly one visible row, the one scrolled to the top.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1);
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsTracksAndPlaysATappedOneWithTheControls() {
        Audio371916 screen = host.start(Audio371916.class).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // There are four rows; row 3 is the live stream titled "Live radio".
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Live radio", ((TextView) row(list, 3).findViewById(R.id.row_title)).getText().toString());

        // Tapping row 1 starts "Tone E"; a total of 0:01 under TimeFormat means a duration between
        // 1000 and 1999 ms.
        row(list, 1).performClick();
        host.settle();
        assertTrue(host.audio.isPlaying());
        assertEquals("Tone E", text(screen, R.id.track_title));
        assertEquals("0:01", text(screen, R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(1000, seekBar.getMax());

        screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(host.audio.isPaused());
        screen.findViewById(R.id.play).performClick();
        host.settle();
        assertTrue(host.audio.isPlaying());

        // The listener is called with fromUser true, as if dragged, to seek to 600 ms, which
        // TimeFormat truncates to 0:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        host.settle();
        assertEquals(600, host.audio.getCurrentPosition());
        assertEquals("0:00", text(screen, R.id.time_current));

        // Next moves from row 1 to row 2, "Remote tone"; two prev clicks then go back two rows to
        // index 0, "Tone A".
        screen.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals("Remote tone", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        screen.findViewById(R.id.prev).performClick();
        host.settle();
        assertEquals("Tone A", text(screen, R.id.track_title));
        assertEquals(0, host.audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKept() {
        ActivityController<Audio371916> controller = host.start(Audio371916.class);
        Audio371916 screen = controller.get();
        // One click on each indicator gives SHUFFLE and ONE_TRACK; the menu items then set each
        // mode directly.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.audio.getPlaylistMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, host.audio.getPlaylistMode());
        // The first screen is destroyed before a second one starts, so the checks that follow show
        // that the modes outlive a screen instance.
        controller.pause().stop().destroy();

        Audio371916 again = host.start(Audio371916.class).get();
        Menu menu = shadowOf(again).getOptionsMenu();
        // Called by hand so that the menu's checked states are refreshed before they are read.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        // From ALL_TRACKS, one click on the repeat indicator gives OFF.
        again.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());
    }

    private String[] trackInfo(Audio371916 screen, int position) {
        // Robolectric prepares a managed dialog only when it creates it, where Android prepares it
        // on every show: the last track-info dialog is removed so the next one is prepared.
        screen.removeDialog(2);
        // Reset so that settleUntil waits for this pick's dialog instead of seeing the previous
        // dialog's true.
        screen.showingTrackInfo = false;
        Host.pick(screen, screen.findViewById(R.id.recycler), position, 6);
        assertTrue(host.settleUntil(() -> screen.showingTrackInfo));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns the title, artist, album and stream-status texts, in that order.
        return new String[] {text(dialog, R.id.title_text), text(dialog, R.id.artist_text),
                text(dialog, R.id.album_text), text(dialog, R.id.shoutcast_text)};
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTrackInfoOfABundledTrackARemoteFileAndALiveStream() throws Exception {
        // Metadata is keyed by the source the retriever is given: the bundled track's asset path
        // and the remote file's url.
        ShadowMediaMetadataRetriever.addMetadata(host.asset("Audio371916/tone_a.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bundled artist");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8089/audio/remote_tone.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote album");
        Audio371916 screen = host.start(Audio371916.class).get();
        assertEquals("Bundled artist", trackInfo(screen, 0)[1]);
        assertEquals("Remote album", trackInfo(screen, 2)[2]);

        // The page is served at /7.html, where ShoutcastInfoTask looks for it. The fields
        // 3,1,5,32,2,128 map to current, status, peak, max, unique and bitrate, and the song is
        // appended to the title after a blank line.
        try (TestHost server = new TestHost().serve("/7.html", "text/html", "<html><body>3,1,5,32,2,128,Night song</body></html>")) {
            String[] info = trackInfo(screen, 3);
            assertEquals("Live radio\n\nNight song", info[0]);
            assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMax listeners: 32\nBitrate: 128 kbps", info[3]);
        }
        // a status page that holds no status line is remembered, and the next request skips it
        try (TestHost server = new TestHost().serve("/7.html", "text/html", "<html><body>Not here</body></html>")) {
            // The failed page leaves only the row title, with no song appended.
            assertEquals("Live radio", trackInfo(screen, 3)[0]);
            assertEquals(1, server.requests("/7.html"));
            assertEquals("", trackInfo(screen, 3)[3]);
            assertEquals(1, server.requests("/7.html"));
        }
    }

    @Test
    public void setsSoundsFromTheContextMenuThroughThePermissionSteps() {
        Audio371916 screen = host.start(Audio371916.class).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes the write-settings check fail, so a sound pick opens a dialog whose
        // positive button leads to the system write-settings page.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);

        // the write-settings page is left without the grant: nothing stays pending
        Host.pick(screen, list, 0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The page is opened for this package only, through a package: data uri.
        assertEquals("package:com.rensalia.sidhumoosewaladollar", settings.intent.getDataString());
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // An OK result that arrives after the cancel asks for no storage permission, even though
        // the grant is now allowed.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // granted: the storage permission is asked for, then the ringtone set
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // This pick repeats the settings round trip, and this time it returns OK with the grant.
        Host.pick(screen, list, 0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        settings = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The test answers this request itself, with code 1 and a grant, after which the ringtone
        // default must be set.
        assertEquals(1, request.requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        // with both grants, notification and alarm sounds are set at once
        Host.pick(screen, list, 1, 2);
        Host.pick(screen, list, 1, 3);
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesFromTheContextMenuAndTheActionBarAndGoesToTheCurrentTrack() {
        Audio371916 screen = host.start(Audio371916.class).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, the go-to action only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        Host.pick(screen, list, 2, 4);
        // A remote track's share text holds its title and its url.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote tone http://localhost:8089/audio/remote_tone.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));

        row(list, 1).performClick();
        host.settle();
        // The toast count is taken before going to the current track, so an equal count afterwards
        // proves that no new toast was shown.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(1, shown(list));
        assertEquals(toasts, ShadowToast.shownToastCount());
        shadowOf(screen).clickMenuItem(R.id.share);
        // A bundled track is shared by its title alone, with no url.
        assertEquals("Listening to Tone E", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsCancelsAndRemovesARowFromItsMenu() throws Exception {
        // The latch is passed to TestHost with the 100000-byte body and is counted down only after
        // both picks have settled; the item is then expected to end CANCELLED rather than cached.
        CountDownLatch gate = new CountDownLatch(1);
        try (TestHost server = new TestHost().serve("/audio/remote_tone.wav", "audio/wav", new byte[100000], gate)) {
            Audio371916 screen = host.start(Audio371916.class).get();
            RecyclerView list = screen.findViewById(R.id.recycler);
            Host.pick(screen, list, 2, 12);
            host.settle();
            Host.pick(screen, list, 2, 13);
            host.settle();
            gate.countDown();
            assertTrue(host.settleUntil(() -> host.cache.getCacheItem(REMOTE).status == CacheItem.Status.CANCELLED));

            // Picking the same entry again downloads the file in full, since the gate is already
            // open.
            Host.pick(screen, list, 2, 12);
            assertTrue(host.settleUntil(() -> host.cache.isCached(REMOTE)));
            File file = new File(host.cache.getCachedPath(REMOTE));
            assertTrue(file.exists());
            // The later pick removes both the cache entry and its file.
            Host.pick(screen, list, 2, 19);
            assertTrue(host.settleUntil(() -> !host.cache.isCached(REMOTE)));
            assertFalse(file.exists());
        }
    }

    @Test
    public void playAndCachePlaysTheCachedFileAndEndsItsJob() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Every data source the player opens is recorded and given a duration of 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        try (TestHost server = new TestHost().serve("/audio/remote_tone.wav", "audio/wav", "RIFF-tone")) {
            Audio371916 screen = host.start(Audio371916.class).get();
            RecyclerView list = screen.findViewById(R.id.recycler);
            Host.pick(screen, list, 2, 11);
            assertTrue(host.settleUntil(() -> host.audio.isPlaying()));
            DataSource file = DataSource.toDataSource(host.cache.getCachedPath(REMOTE));
            // The only source played is the cached file's path, never the url.
            assertEquals(List.of(file), played);

            // already cached: it plays at once and the cache service leaves the foreground
            Host.pick(screen, list, 2, 11);
            assertTrue(host.settleUntil(() -> played.size() == 2));
            assertEquals(file, played.get(1));
            assertTrue(shadowOf(host.cache).isForegroundStopped());
            // A plain tap on the row also plays the cached file.
            row(list, 2).performClick();
            host.settle();
            assertEquals(file, played.get(2));
        }
    }

    @Test
    public void cacheSyncKeepsOnlyEntriesWhoseFilesExist() throws Exception {
        String remote = "http://localhost:8089/audio/remote_tone.wav";
        String stream = "http://localhost:8089/stream";
        // The cache map is built by hand. The remote entry claims to be cached, but the file at
        // its path is never created, while the stream entry has a real empty file and DOWNLOADED
        // status.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(remote, map.createPath(remote));
        map.setCached(remote, true);
        String kept = map.createPath(stream);
        new File(kept).getParentFile().mkdirs();
        new File(kept).createNewFile();
        map.setPath(stream, kept);
        map.setStatus(stream, CacheItem.Status.DOWNLOADED);
        // The map is registered under the cache file name before the screen starts, so the service
        // finds it when it starts.
        AudioCacheService.registerCache("audio_cache.dat", map);

        host.start(Audio371916.class);
        // The stream stays cached because its file exists, and the remote entry is dropped because
        // its file does not.
        assertTrue(host.settleUntil(() -> host.cache.isCached(stream)));
        assertFalse(host.cache.isCached(remote));
    }
}
