/*
 * Tests AudioService playback, repeat modes and deferred playlist loading, plus
 * SetRingtoneService, all through their local broadcasts. bind makes every media source last one
 * second, records every broadcast and each STATE extra in order, and binds a service instance.
 * send delivers an action straight to onStartCommand and then drains the main looper, so asserts
 * that follow it see the finished state changes. The clock only moves through idleFor, so a track
 * ends only when a test advances time past its 1000 ms.
 */
package com.rensalia.sidhumoosewaladollar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of the extras that AudioService reads and broadcasts.
     */
    private static final String EXTRA = "com.rensalia.sidhumoosewaladollar.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * STATE extras in arrival order, used to check the exact state sequence.
     */
    private final List<String> states = new ArrayList<>();
    private final List<Intent> received = new ArrayList<>();
    private AudioService service;

    /** The host's part: every data source plays for a second. */
    static void registerMedia() {
        // Each source lasts 1000 ms with no preparation delay, so preparation completes as soon as
        // the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Builds the Audio371916 playlist from its resource arrays with that screen as owner, which is
     * why the notification intent opens Audio371916; item 3 is the live stream that the ringtone
     * test refuses.
     */
    static Playlist songs() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.name = "Audio371916/playlist_839706_681005_371916";
        expander.ownerClassName = "com.rensalia.sidhumoosewaladollar.Audio371916";
        return expander.addTracks(RuntimeEnvironment.getApplication(), R.array.Audio371916_track_files,
                R.array.Audio371916_track_titles, R.array.Audio371916_track_descriptions, R.array.Audio371916_track_types).build();
    }

    @Before
    public void bind() {
        TestHost.newProcess();
        registerMedia();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.rensalia.sidhumoosewaladollar.broadcast." + name);
        }
        filter.addAction(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
                if (intent.hasExtra(EXTRA + "STATE")) {
                    states.add(intent.getStringExtra(EXTRA + "STATE"));
                }
            }
        }, filter);
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        @SuppressWarnings("unchecked")
        LocalBinder<AudioService> binder = (LocalBinder<AudioService>) created.onBind(new Intent(AudioService.ACTION_START));
        service = binder.serviceReference.get();
    }

    private void send(String action, int track) {
        Intent intent = new Intent(action);
        // -1 means no track extra, for actions that work on the current track.
        if (track != -1) {
            intent.putExtra(EXTRA + "TRACK_INDEX", track);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling runs the preparation and the broadcasts posted by the command before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        service.setPlaylist(songs());
        send(service.getPlayAction(), 1);
        // Exactly two states arrive, Preparing and then Playing, with nothing else recorded.
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals("Tone E", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.rensalia.sidhumoosewaladollar.Audio371916", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // Advancing 400 ms means the pause captures a position at least that far into the track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();
        assertTrue(position >= 400);
        // Playing the paused track again resumes from the saved position instead of restarting it.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(position, service.getCurrentPosition());

        service.seekTo(700);
        shadowOf(Looper.getMainLooper()).idle();
        // The last broadcast carries the seek position, 700.
        assertEquals(700, received.get(received.size() - 1).getIntExtra(EXTRA + "SEEK_POSITION", 0));
        assertEquals(700, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // Stopping resets the position to -1 and clears the now-playing text.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void movesOnAsTheRepeatModeSays() {
        Playlist playlist = songs();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK plays the track again
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 1100 ms passes the 1000 ms end of track 0; under ONE_TRACK the index stays 0 and
        // playback starts again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // OFF stops after the last track, ALL_TRACKS wraps to the first
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track 3 is the last of four: ALL_TRACKS wraps to index 0 once it ends, while OFF stops.
        send(service.getPlayAction(), 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsForItsLoad() throws Exception {
        Playlist saved = songs();
        new Playlist.PlaylistLoader(saved).save(app, "Audio371916_playlist.json");
        // The service holds another playlist, so the play for saved.id can't start yet.
        Playlist other = PlaylistManagersTest.template("Other/list");
        service.setPlaylist(other);

        Intent load = Audio371916_PlaylistManager.createLoadIntent(app, "Audio371916_playlist.json");
        Intent play = new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", saved.id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        // Nothing plays until the manager started by the load intent has run.
        assertTrue(service.isStopped());

        // the host runs the manager that the load intent started
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        // Running the manager loads the saved file, and the waiting play then uses track 2 of the
        // loaded playlist.
        Robolectric.buildIntentService(Audio371916_PlaylistManager.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getPlaylist().matches(saved));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Remote tone", service.getNowPlayingText());
    }

    @Test
    public void setsABundledTrackAsEachSoundAndRefusesALiveStream() throws Exception {
        Playlist playlist = songs();
        // Each of the three sound types is set from bundled item 0 and its folder; the error
        // message, if any, becomes the assert message when the result is not
        // BROADCAST_RINGTONE_SET.
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            Intent intent = new Intent(app, SetRingtoneService.class)
                    .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, playlist.getItem(0))
                    .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, playlist.folder)
                    .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            Intent result = received.get(received.size() - 1);
            assertEquals(result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE), SetRingtoneService.BROADCAST_RINGTONE_SET, result.getAction());
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            // The new default sound must read back more than 8000 bytes, so real audio content
            // sits behind the URI.
            assertTrue(app.getContentResolver().openInputStream(uri).read(new byte[8044]) > 8000);
        }
        // Item 3, the live stream, must be refused with BROADCAST_ERROR.
        Intent stream = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, playlist.getItem(3))
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        Robolectric.buildIntentService(SetRingtoneService.class, stream).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SetRingtoneService.BROADCAST_ERROR, received.get(received.size() - 1).getAction());
    }
}
