/*
 * Owns one MediaPlayer and the current Playlist and runs a four-state machine driven by start
 * intents and the player's callbacks. A PLAY for another playlist id records the wanted id and
 * track and fires the supplied load PendingIntent; the manager later calls onPlaylistLoaded or
 * onPlaylistExpanded, which hop to the main looper. Every state change passes through setState,
 * which broadcasts it and moves the service into or out of the foreground.
 */
package com.rensalia.sidhumoosewaladollar;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's current track with MediaPlayer: a bundled file from the assets, a remote file
 * or a stream from its url. At the end of a track it moves on as the playlist's repeat and shuffle
 * modes say. Screens bind to it and send it intents; it answers with local broadcasts.
 */
public class AudioService extends Service {

    /**
     * Preparing means the track starts as soon as it is prepared; Paused during preparation means
     * it waits, unless autoResume is set.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.rensalia.sidhumoosewaladollar.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.rensalia.sidhumoosewaladollar.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.rensalia.sidhumoosewaladollar.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the playlist managers' hooks hand a loaded playlist to. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts, in ms; it goes back to 0 once used. */
    public int startPosition;

    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * True only between onPrepared and the next release(), and every getter that touches player
     * checks it first.
     */
    private boolean prepared;
    private boolean autoResume;
    /**
     * Set while a PLAY waits for a playlist that is not yet loaded; only a playlist with this id
     * is played when it arrives.
     */
    private String awaitedPlaylistId;
    private int awaitedTrack = -1;
    /**
     * Sent once when the wait begins and once more after an expansion of the awaited playlist.
     */
    private PendingIntent awaitedLoadIntent;
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    /** A loaded playlist, from a manager's worker thread: played if it is the one a PLAY waits for. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // instance is read once into a local, so a concurrent onDestroy clearing it cannot
        // intervene between the check and the use.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posting to the main looper keeps the playlist and awaited fields changing on the
            // same thread as onStartCommand.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A playlist that is not awaited is ignored, and clearing the id first means a
                    // second delivery of the same playlist does not restart playback.
                    if (loaded.id != null && loaded.id.equals(service.awaitedPlaylistId)) {
                        service.awaitedPlaylistId = null;
                        service.playlist = loaded;
                        service.play(service.awaitedTrack);
                    }
                }
            });
        }
    }

    /**
     * A manager expanded a playlist, from its worker thread; it hands the playlist as it was before.
     * The awaited one is loaded once more, which the manager runs after the expansion's save.
     */
    static void onPlaylistExpanded(final Playlist original) {
        final AudioService service = instance;
        if (service != null && original != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (original.id != null && original.id.equals(service.awaitedPlaylistId)) {
                        // The intent is sent and then dropped, so a later expansion of the same
                        // playlist finds no intent and loads nothing more.
                        service.loadAwaited();
                        service.awaitedLoadIntent = null;
                    }
                }
            });
        }
    }

    private void loadAwaited() {
        if (awaitedLoadIntent != null) {
            try {
                awaitedLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent ends the wait, and a late onPlaylistLoaded for that id is
                // then ignored.
                awaitedPlaylistId = null;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        // instance is published last, after handler is set, so the static hooks never see it
        // without a handler.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The player is freed here without setState, so no state broadcast goes out on destroy,
        // unlike stop().
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 means keep the playlist's current index.
            int track = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A null id, or the id of the loaded playlist, skips loading and uses the playlist
            // already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist: it is loaded by its manager and played once it arrives.
                awaitedPlaylistId = playlistId;
                awaitedTrack = track;
                awaitedLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                loadAwaited();
            } else if (state == State.Paused && (track == -1 || playlist.isCurrentIndex(track))) {
                resume();
            } else {
                play(track);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // play(-1) runs only when previous() returns true, and it plays whatever index the
            // playlist then holds.
            if (playlist != null && playlist.previous()) {
                play(-1);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL)) {
                play(-1);
            }
        }
        // With START_NOT_STICKY a killed service is not restarted by the system; a null intent is
        // still handled above as no action.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a track that finishes preparing while paused starts playing all the same. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the prepared track comes from the network rather than the assets. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Only the type is checked, so a REMOTE_FILE playing from its cached copy still counts as
        // streaming.
        return prepared && item != null && item.isExternal();
    }

    /** The position in ms, or -1 without a prepared track. */
    public int getCurrentPosition() {
        // release() clears prepared whenever it drops the player, so a true prepared always has a
        // player behind it.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 without a prepared track. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            // The broadcast carries the requested position, not where the player actually lands.
            broadcaster.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** The current track's title, or "" when stopped. */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        // A null title also gives "", so listeners never receive null.
        return state != State.Stopped && item != null && item.title != null ? item.title : "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist this reports OFF and setRepeatMode does nothing, because the mode
        // lives in the playlist and switches with it.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /** Plays the given track of the playlist, or its current one for -1. */
    private void play(int track) {
        if (playlist == null) {
            return;
        }
        if (track != -1) {
            // The index is set before the item is read, so a named track becomes current even when
            // it then fails to play.
            playlist.setCurrentIndex(track);
        }
        AudioItem item = playlist.getCurrentItem();
        // Without a playlist or a current item nothing changes, and any old player keeps running.
        if (item == null) {
            return;
        }
        // The old player is freed before the new one is built, so at most one MediaPlayer exists,
        // and prepared stays false until the new one reports.
        release();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // startPosition serves one track only: 30000 seeks to 0:30 and is then reset to 0,
                // so the next track starts at its beginning.
                if (startPosition > 0) {
                    mp.seekTo(startPosition);
                    startPosition = 0;
                }
                // A pause during preparation leaves the state Paused, and the prepared track then
                // waits for resume(); autoResume starts it anyway.
                if (state == State.Preparing || autoResume) {
                    mp.start();
                    setState(State.Playing);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // next(AUTOMATIC) lets the playlist choose the following track; when it returns
                // false, playback ends through stop().
                if (playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
                    play(-1);
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // stop() frees the player before the error broadcast goes out, and returning true
                // keeps MediaPlayer from also calling onCompletion.
                stop();
                broadcaster.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                        getString(R.string.unable_to_play, getCurrentItem().title)));
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                // Assets open as folder/uri, so folder "songs" and uri "a.mp3" give "songs/a.mp3";
                // a null or empty folder uses the uri alone.
                String path = playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else {
                // A cached copy in the screens' cache plays from its file.
                AudioCacheMap cache = item.isCacheable() ? AudioCacheService.findCache("audio_cache.dat") : null;
                String path = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : "";
                // The cached file is used only while it still exists on disk, and otherwise the
                // url is streamed.
                player.setDataSource(path.length() > 0 && new File(path).exists() ? path : item.uri);
            }
        } catch (IOException | RuntimeException e) {
            release();
            setState(State.Stopped);
            broadcaster.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                    getString(R.string.unable_to_play, item.title)));
            return;
        }
        // Preparing is set before prepareAsync because onPrepared checks it to decide whether to
        // start.
        setState(State.Preparing);
        broadcaster.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcaster.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        // prepareAsync returns at once, and onPrepared or onError follows later.
        player.prepareAsync();
    }

    private void pause() {
        // Pausing during preparation only changes the state, so onPrepared then leaves the player
        // unstarted; in Stopped or Paused nothing happens.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            setState(State.Paused);
        }
    }

    private void resume() {
        // An unprepared track is still preparing, and setting Preparing lets onPrepared start it
        // when it is ready.
        if (prepared) {
            player.start();
            setState(State.Playing);
        } else {
            setState(State.Preparing);
        }
    }

    private void stop() {
        release();
        // The broadcasts are skipped when already stopped, so repeated STOP requests stay silent.
        if (state != State.Stopped) {
            setState(State.Stopped);
            broadcaster.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                    .putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
        }
    }

    private void release() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // Playing enters the foreground with a fresh notification and Stopped leaves it, while
        // Paused and Preparing keep whatever foreground status the service had.
        if (newState == State.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == State.Stopped) {
            stopForeground(true);
        }
        broadcaster.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    /** The playing notification; it opens the playlist's screen. */
    private android.app.Notification buildNotification() {
        // The channel is created on every call on API 26 and later, and creating an existing id
        // again is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        // The content intent reopens the owning activity by class name, single-top, with
        // fromNotification set; without ownerClassName the notification opens nothing.
        if (playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, RequestCodes.next(), open, 0));
        }
        return builder.build();
    }
}
