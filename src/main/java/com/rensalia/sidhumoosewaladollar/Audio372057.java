/*
 * Drives an audio playlist screen: it builds or loads a playlist, hands it to a bound playback
 * service, and mirrors that service's state in a seek bar, time labels, play and pause buttons and
 * a track list. Playback runs in AudioService and cached downloads in AudioCacheService. Both are
 * bound in onStart and unbound in onStop, and local broadcasts from the playback service, the
 * playlist manager and the ringtone service arrive through receivers registered over the same
 * span. The playlist field is shared state: receivers replace it when the manager loads or expands
 * a playlist, then push it to the list adapter and, when allowed, to the service. A background
 * task reconciles cache entries with files on disk and with playback, and context menu actions
 * cover track info fetches, setting sounds after a two-step permission check, sharing and
 * downloads.
 */
package com.rensalia.sidhumoosewaladollar;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click, row click and row context menu callbacks itself, so the control bar
 * and the list adapter all call back into this activity.
 */
public class Audio372057 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnCreateContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" theme is applied.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is not found. It is saved
     * with the instance state and compared with the no_track string to decide whether a new title
     * may replace it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again on connection, and cleared on
     * disconnect or in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started from the cache service connection and cancelled in onStop.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Content view of the track info dialog (id 2), created in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, restored after recreation and reset to 0 for each
     * newly shown item.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; a null or empty one hides its whole section. All are
     * saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. A non-null value is saved, and after recreation it
     * makes onCreate treat track info as pending.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI compared in isDifferentFromLastBad: a live stream whose URI equals it skips the metadata
     * fetch and shows empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist manager loads, expands and saves the playlist from the resource
     * arrays; when false, onCreate builds the playlist directly.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the playlist and the service are present, unless
     * autoPlayTrack names a track.
     */
    private boolean refreshPending;
    private boolean retainInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was wanted before the options menu existed;
     * onCreateOptionsMenu then expands the refresh item.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open. It is saved so the dialog survives recreation, and
     * it makes onCreate ask loadPlaylist for a max age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheControl cachedTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app label, looked up in onCreate while still -1, and used as the share
     * text fallback.
     */
    int sourceId = -1;
    /**
     * Request code (1, 2 or 3) and list position of a pending set-sound request; -1 in both means
     * none. They outlive the trip to the settings screen and the permission prompt.
     */
    private int permissionRequestCode = -1;
    private int pendingItemId = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast rather than making a new Toast per message.
     */
    private Toast toast = null;
    /**
     * Tint of the controls and of active mode indicators; applyToolbarTheme replaces the initial
     * value.
     */
    private int onColor = -536870913;
    /**
     * Tint of inactive mode indicators, also set in applyToolbarTheme.
     */
    private int offColor = -536870913;
    /**
     * serviceBound is set once onServiceConnected runs; serviceBindPending is set from the
     * bindService call until onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Permission flags for the context menu entries; both onCreateItemContextMenu and
     * onContextItemSelected check them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Visibility the blinker applies on its next tick; it is flipped after each tick.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it update views on that
     * thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private int autoPlayTrack = -1;
    /**
     * Receives the playback service and reconciles the service's playlist with this screen's one.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Takes the service from the binder's serviceReference; later steps still check
            // audioService for null.
            Audio372057.this.audioService = (AudioService) ((LocalBinder) iBinder).serviceReference.get();
            Audio372057.this.serviceBound = true;
            // The seek bar, labels and buttons are brought up to date before the playlists are
            // compared.
            Audio372057.this.refreshPlayerState();
            // A service found paused on this playlist makes the time label blink, as a Paused
            // broadcast would.
            if (Audio372057.this.audioService != null && Audio372057.this.isCurrentPlaylistPlaying()
                    && Audio372057.this.audioService.getState() == AudioService.State.Paused) {
                Audio372057.this.startTimeBlink();
            }
            if (Audio372057.this.playlist != null && Audio372057.this.audioService != null) {
                Playlist servicePlaylist = Audio372057.this.audioService.getPlaylist();
                // If the service already holds a non-empty playlist that isSame as this screen's,
                // the screen adopts the service's instance, so both share one current index and
                // state. A service with no playlist or an empty one receives this screen's
                // playlist. A service holding a different non-empty playlist keeps it untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio372057.this.playlist.isSame(servicePlaylist)) {
                        Audio372057.this.playlist = servicePlaylist;
                        Audio372057.this.audioService.startPosition = 0;
                        Audio372057.this.audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) Audio372057.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio372057.this.audioService.setPlaylist(Audio372057.this.playlist);
                    Audio372057.this.audioService.startPosition = 0;
                    Audio372057.this.audioService.setAutoResume(false);
                }
                // A requested track wins over refreshPending. Both flags are cleared after the
                // start, so a later connection does not start playback again.
                if (Audio372057.this.autoPlayTrack >= 0) {
                    Audio372057.this.playTrack(Audio372057.this.autoPlayTrack);
                    Audio372057.this.autoPlayTrack = -1;
                    Audio372057.this.refreshPending = false;
                } else if (Audio372057.this.refreshPending) {
                    Audio372057.this.playTrack(0);
                    Audio372057.this.refreshPending = false;
                }
            }
            // Runs even when the service or playlist is null, so the shuffle and repeat icons
            // match the stored modes.
            Audio372057.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only serviceBound is cleared; audioService keeps its last value until onDestroy.
            Audio372057.this.serviceBound = false;
        }
    };
    /**
     * Receives the cache service and starts a CacheUpdateTask, which reads cacheService and so can
     * only do its work after this point.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio372057.this.cacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceReference.get();
            Audio372057.this.cacheBound = true;
            Audio372057.this.cacheService.selectFile("audio_cache.dat");
            Audio372057.this.cacheService.prefetch("Audio372057_cache.dat");
            // The playlist's cache entries are checked once the cache service is connected.
            Audio372057.this.cacheTask = new CacheUpdateTask();
            // activity must be set before execute, since doInBackground and onPostExecute read
            // everything through it.
            Audio372057.this.cacheTask.activity = Audio372057.this;
            Audio372057.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio372057.this.cacheBound = false;
            // The bound flag is cleared; a task already started keeps running until it finishes or
            // onStop cancels it.
            Audio372057.this.cachedTask = null;
        }
    };
    // Toggles the current time view on each tick while playback is paused.
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio372057.this.currentTimeView != null) {
                // INVISIBLE keeps the view's space so the layout does not shift.
                Audio372057.this.currentTimeView.setVisibility(Audio372057.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio372057.this.timeBlinkVisible = !Audio372057.this.timeBlinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and label once a second. It reposts itself
     * only while the service is playing, so a pause or stop ends the loop, and refreshPlayerState
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio372057.this.audioService != null && Audio372057.this.seekBar != null) {
                int position = Audio372057.this.audioService.getCurrentPosition();
                // -1 marks an unknown position; the label then reads 0:00.
                if (position != -1) {
                    Audio372057.this.seekBar.setProgress(position);
                    Audio372057.this.setCurrentTimeText(TimeFormat.format(position));
                } else {
                    Audio372057.this.seekBar.setProgress(position);
                    Audio372057.this.setCurrentTimeText("0:00");
                }
                if (Audio372057.this.audioService.isPlaying()) {
                    Audio372057.this.seekBar.postDelayed(Audio372057.this.progressUpdater, 1000L);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles broadcasts from the playback service. Every action is ignored unless the service's
     * playlist isSame as this screen's, so playback from another screen never changes these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio372057.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.rensalia.sidhumoosewaladollar.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.rensalia.sidhumoosewaladollar.extra.STATE");
                intent.getIntExtra("com.rensalia.sidhumoosewaladollar.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must send an
                // AudioService.State name.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing: shows the new track's text and the pause button at 0:00 before
                    // playback starts.
                    case Preparing:
                        if (Audio372057.this.audioService != null) {
                            Audio372057.this.setTitleText(Audio372057.this.audioService.getNowPlayingText());
                        }
                        Audio372057.this.updatePlayPauseButtons(true);
                        Audio372057.this.stopTimeBlink();
                        if (Audio372057.this.seekBar != null) {
                            Audio372057.this.seekBar.setProgress(0);
                        }
                        Audio372057.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped: zeroes the progress and clears the title unless it already reads
                    // no_track, which keeps that text visible.
                    case Stopped:
                        Audio372057.this.resetProgress();
                        Audio372057.this.updatePlayPauseButtons(false);
                        Audio372057.this.stopTimeBlink();
                        if (Audio372057.this.statusText != null && !Audio372057.this.statusText.equals(Audio372057.this.getString(R.string.no_track))) {
                            Audio372057.this.setTitleText("");
                        }
                        break;
                    // Playing: refreshPlayerState also sets the seek bar's maximum and restarts
                    // the once-a-second progress updates.
                    case Playing:
                        Audio372057.this.refreshPlayerState();
                        Audio372057.this.updatePlayPauseButtons(true);
                        Audio372057.this.stopTimeBlink();
                        break;
                    // Paused: shows the play button and starts the blinking time label.
                    case Paused:
                        Audio372057.this.updatePlayPauseButtons(false);
                        Audio372057.this.startTimeBlink();
                        break;
                    default:
                        break;
                }
                // List rows reflect playback state, so the adapter is refreshed after every state
                // change.
                RecyclerView.Adapter adapter = Audio372057.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.rensalia.sidhumoosewaladollar.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio372057.this.seekBar != null) {
                    int position = intent.getIntExtra("com.rensalia.sidhumoosewaladollar.extra.SEEK_POSITION", 0);
                    Audio372057.this.seekBar.setProgress(position);
                    Audio372057.this.setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.rensalia.sidhumoosewaladollar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.rensalia.sidhumoosewaladollar.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a non-empty text
                // becomes a blank title, unless the title currently reads no_track or was never
                // set.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio372057.this.getString(R.string.no_track);
                } else if (Audio372057.this.audioService != null && Audio372057.this.audioService.getState() == AudioService.State.Stopped && Audio372057.this.statusText != null && !Audio372057.this.statusText.equals(Audio372057.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                Audio372057.this.setTitleText(nowPlaying);
            } else if (!"com.rensalia.sidhumoosewaladollar.broadcast.TRACK_CHANGED".equals(action) && "com.rensalia.sidhumoosewaladollar.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.rensalia.sidhumoosewaladollar.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio372057.this.setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. Load and expand both adopt the manager's current
     * playlist and reapply the stored repeat and shuffle modes to it before showing it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rensalia.sidhumoosewaladollar.Audio372057.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The decision is made against the old playlist, before this.playlist is replaced:
                // the service is updated only if it is connected and holds no playlist or one that
                // isSame as the old one.
                boolean updateService = true;
                if (Audio372057.this.audioService == null || (Audio372057.this.audioService.getPlaylist() != null && !Audio372057.this.audioService.getPlaylist().isSame(Audio372057.this.playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio372057.this.getRepeatMode();
                Playlist.PlaylistMode shuffleMode = Audio372057.this.getShuffleMode();
                Playlist loaded = Audio372057_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio372057.this.playlist = loaded;
                    Audio372057.this.playlist.repeatMode = repeatMode;
                    Audio372057.this.playlist.playlistMode = shuffleMode;
                    // syncServicePlaylist may already hand the playlist to the service with its
                    // current index carried over; when updateService is true, the step below sets
                    // it again.
                    Audio372057.this.syncServicePlaylist(Audio372057.this.playlist);
                    Audio372057.this.refreshPlaylistView();
                    Audio372057.this.updateModeIndicators();
                    // A loaded playlist is written back through the manager, which also makes it
                    // the manager's current playlist.
                    Audio372057.this.savePlaylist();
                    if (updateService) {
                        Audio372057.this.audioService.setPlaylist(Audio372057.this.playlist);
                        Audio372057.this.audioService.startPosition = 0;
                    }
                    Audio372057.this.refreshPlayerState();
                    if (Audio372057.this.audioService != null && Audio372057.this.isCurrentPlaylistPlaying() && Audio372057.this.audioService.getState() == AudioService.State.Paused) {
                        Audio372057.this.startTimeBlink();
                    }
                }
            } else if ("com.rensalia.sidhumoosewaladollar.Audio372057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio372057.this.expandPlaylist();
            } else if ("com.rensalia.sidhumoosewaladollar.Audio372057.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (Audio372057.this.audioService == null || (Audio372057.this.audioService.getPlaylist() != null && !Audio372057.this.audioService.getPlaylist().isSame(Audio372057.this.playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio372057.this.getRepeatMode();
                Playlist.PlaylistMode shuffleMode = Audio372057.this.getShuffleMode();
                Playlist expanded = Audio372057_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio372057.this.playlist = expanded;
                    Audio372057.this.playlist.repeatMode = repeatMode;
                    Audio372057.this.playlist.playlistMode = shuffleMode;
                    Audio372057.this.syncServicePlaylist(Audio372057.this.playlist);
                    Audio372057.this.refreshPlaylistView();
                    Audio372057.this.updateModeIndicators();
                    if (updateService) {
                        Audio372057.this.audioService.setPlaylist(Audio372057.this.playlist);
                        Audio372057.this.audioService.startPosition = 0;
                    }
                }
                Audio372057.this.stopRefreshProgress();
            } else if (!"com.rensalia.sidhumoosewaladollar.Audio372057.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.rensalia.sidhumoosewaladollar.Audio372057.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio372057.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.rensalia.sidhumoosewaladollar.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.rensalia.sidhumoosewaladollar.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Runs off the main thread. It compares each tracked cache entry of the playlist with the file
     * system and with the playback service, and reports whether anything was written so the list
     * can redraw.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Void, Object> {
        Audio372057 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // changed is set on every status or saved-flag write, whether or not the new value
            // differs from the old one.
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // The network is checked once per pass, not once per item.
                boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable();
                boolean isMobile = NetworkUtils.isMobile();
                // With the playback service connected, entries are also matched against the
                // current track; without it only the file checks run.
                if (this.activity.audioService != null) {
                    // currentItem comes from the service only when it plays this playlist;
                    // otherwise AudioItem.empty() is used, and samePlaylist guards every use of
                    // isCurrent.
                    boolean samePlaylist = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSame(currentItem);
                            // Items with no cache entry skip the file checks but can still receive
                            // a playback status below.
                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A downloaded entry loses its downloaded flag when its file is
                                // gone or the network is down.
                                if (cacheItem.cached) {
                                    if (!(isNetworkAvailable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (isNetworkAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued downloads start only on a mobile connection, and never for
                                // live streams or for items that cannot be downloaded.
                                if (isMobile && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other state its status is left as it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.Status playbackStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    playbackStatus = this.activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackStatus = CacheItem.Status.PAUSED;
                                }
                                this.activity.cacheService.setItemStatus(uri, playbackStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (isNetworkAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isNetworkAvailable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemSaved(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed so the result fits the task's Object result type; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio372057_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases the activity type to build the event name, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent screen class names from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to the parent is offered only when the "material" theme is applied.
        return themeChecker.hasTheme(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Builds the controls, restores saved state, and either starts the playlist manager or
        // builds the playlist directly. Services are bound later in onStart, so everything here
        // works with audioService null.
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio372057_activity_title);
        // The music controls live in a ViewStub; if inflation returns null, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout instead of taking one
            // from the stub.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
        // buttons only need click listeners.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells the RecyclerView that changes to its items do not change its own
        // size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means the label has not been looked up yet.
        if (this.sourceId == -1) {
            this.sourceId = AppLabel.getResId(this);
        }
        boolean trackInfoPending;
        // Saved state comes first: a pending track info fetch counts as showing track info when
        // the max age is chosen below.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // The key LastBad7Html is the one onSaveInstanceState writes; both sides must use the
            // same string.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The saved title is shown before the service connects; refreshPlayerState may replace
            // it later.
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is a track index to start once both the playlist and the service are
            // ready; -1 means none. A recreated screen takes the index it saved, -1 once started.
            this.autoPlayTrack = bundle != null ? bundle.getInt("AutoPlayTrack", -1) : intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        // A new request goes out only when the manager is not already loading or expanding;
        // otherwise its pending broadcast delivers the playlist.
        if (!Audio372057_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio372057_track_types, R.array.Audio372057_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Max age 0 while track info is showing or pending, otherwise 86400000 ms, that is
                // 24 hours.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built here from the track file, title, description
                // and type arrays with the stored shuffle and repeat modes, and it is shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio372057/playlist_839706_681005_372057";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio372057_track_files, R.array.Audio372057_track_titles, R.array.Audio372057_track_descriptions, R.array.Audio372057_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.playlistMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                this.playlist = withTracks.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start recomputes whether the playlist is
            // expandable; a recreated screen keeps the restored flags.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio372057_track_types, R.array.Audio372057_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // During an expansion the refresh item shows progress, or keeps the request until the
            // menu exists.
            if (Audio372057_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTheme take its colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onStart() {
        // Binds both services and registers the three receivers. Each step is guarded, so a second
        // onStart without onStop does not bind or register twice, and onStop undoes all of it.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindPending blocks a second bindService call while the first is still waiting for
        // onServiceConnected. BIND_AUTO_CREATE creates the service if it is not running.
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            Intent intent = new Intent("com.rensalia.sidhumoosewaladollar.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rensalia.sidhumoosewaladollar.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // bindService's return value marks the cache binding as made even before
            // onServiceConnected runs.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // The receivers are registered with LocalBroadcastManager, so only broadcasts sent
            // within this process reach them.
            IntentFilter intentFilter = new IntentFilter("com.rensalia.sidhumoosewaladollar.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.rensalia.sidhumoosewaladollar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.rensalia.sidhumoosewaladollar.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.rensalia.sidhumoosewaladollar.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.rensalia.sidhumoosewaladollar.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.rensalia.sidhumoosewaladollar.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.rensalia.sidhumoosewaladollar.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.rensalia.sidhumoosewaladollar.Audio372057.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.rensalia.sidhumoosewaladollar.Audio372057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.rensalia.sidhumoosewaladollar.Audio372057.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.rensalia.sidhumoosewaladollar.Audio372057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.rensalia.sidhumoosewaladollar.Audio372057.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // The controls are refreshed now and again when the service connects, since audioService
        // may still be null here.
        refreshPlayerState();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Writes every key that onCreate reads back, including AutoPlayTrack, so a track that has
        // not started yet survives recreation.
        super.onSaveInstanceState(bundle);
        // pendingItem is written only when set, so a restored null means no fetch was in progress.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live dialog only while it is shown; otherwise the
        // last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
        bundle.putInt("AutoPlayTrack", this.autoPlayTrack);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainInstance is set here and cleared again in onPause.
        this.retainInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color; the controls bar then keeps its color, but the text color
        // is applied either way.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onPause() {
        // The list position and player state are stored on every pause, so refreshPlaylistView can
        // restore the scroll position.
        super.onPause();
        savePlaylistState();
        this.retainInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Audio372057_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache task is cancelled before the cache service is unbound, since the task calls
        // that service.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding whenever a bind was made, also one still pending. Both flags are reset so the
        // next onStart binds again.
        if (this.serviceBound || this.serviceBindPending) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // titleView and seekBar are dropped so they are looked up again on return;
        // refreshPlayerState and setTitleText find them by id.
        this.titleView = null;
        this.seekBar = null;
        // Any refresh progress shown in the menu is collapsed while the screen is stopped.
        stopRefreshProgress();
    }

    @Override
    protected void onRestart() {
        // Only for expandable playlists, the manager's last status picks the next step: EXPANDED
        // expands again and SAVED loads the file with a 24-hour max age; any other status does
        // nothing.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio372057_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the write-settings screen started by requestWriteSettingsPermission.
        // If the permission is now held and a request is still pending, the flow moves on to the
        // storage permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingItemId != -1) {
                    requestStorageAndSetSound(this.permissionRequestCode, this.pendingItemId);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy() {
        // A running track info fetch is cancelled before the activity is destroyed, and the
        // pending item and service reference are dropped.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // These codes are the ones passed to requestPermissions in requestStorageAndSetSound; 1, 2
        // and 3 become the ringtone, notification and alarm sound types. An empty grantResults, as
        // after an interrupted request, counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        this.permissionRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Repeat and shuffle modes live in this named file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.rensalia.sidhumoosewaladollar.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF's name as the default, and valueOf throws on an unknown stored
     * name. Because that call never yields null, the playlist and service fallbacks apply only
     * when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same chain as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.playlistMode;
        }
        if (this.audioService != null) {
            return this.audioService.getPlaylistMode();
        }
        return Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and stores it with
     * commit, which writes synchronously. A null or empty message, as the menu items pass, shows
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.playlistMode = shuffleMode;
            // The local playlist is reshuffled each time SHUFFLE is chosen, even if shuffle was
            // already on.
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        // The service's playlist is reshuffled separately only when it is not identical to the
        // local one, which has just been shuffled above.
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isIdentical(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds the share text for an item. Example: title Song, artist A, no album, year 1999 gives
     * Song (A, 1999); an external item then gets a space and its URI appended. With no title the
     * URI alone is used, without details or suffix.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            if (audioItem.title == null || audioItem.title.length() <= 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    text = audioItem.uri;
                }
            } else {
                text = audioItem.title;
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                // The details join whichever of artist, album and year are present with commas, in
                // that order, inside one pair of parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + audioItem.artist;
                        if (hasAlbum) {
                            details = details + ", " + audioItem.album;
                        }
                        if (hasYear) {
                            details = details + ", " + audioItem.year;
                        }
                    } else if (hasAlbum) {
                        details = details + audioItem.album;
                        if (hasYear) {
                            details = details + ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        details = details + audioItem.year;
                    }
                    text = details + ")";
                }
                if (audioItem.isExternal()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            }
        }
        // Even a null item yields the listening_to text, with an empty argument.
        return getString(R.string.listening_to, text);
    }

    /**
     * Any type other than the ringtone, notification and alarm types throws.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener handles the dialog being cancelled, such as by the back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio372057.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio372057.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes dialog 3 so it is created afresh next
                // time; with no task running, nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio372057.this.trackInfoTask != null) {
                            Audio372057.this.trackInfoTask.cancel(true);
                            Audio372057.this.trackInfoTask = null;
                            Audio372057.this.pendingItem = null;
                            Audio372057.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the track info views from the trackInfo fields. Each of artist, album, year,
        // stream status and description hides its heading, line and text when empty and shows them
        // otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows track_has_no_title.
                    titleText.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        // Returning here leaves the description hidden, and the saved scroll
                        // offset is not applied in this case.
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the dialog has laid out its new
                        // text.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio372057.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem; its listener later calls back to show the
            // info or an error.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Live streams query stream metadata, unless the URI equals lastBadHtml or is
                // null, in which case empty metadata is shown at once.
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new Audio372057_StreamInfoListener(this, audioItem));
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastMetadata.empty());
                    return;
                }
                this.pendingItem = audioItem;
                TrackInfoCallback listener = new Audio372057_TrackInfoListener(this, audioItem);
                // Asset items are read from the app's assets through a file descriptor. Example:
                // folder music and URI a.mp3 open music/a.mp3; a null or empty folder opens a.mp3.
                if (audioItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = this.playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio372057_ShowItemInfo(this, audioItem));
                        }
                        return;
                    }
                }
                // Any other item is fetched from its URI.
                UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, an error is posted instead of track info.
            if (this.handler != null) {
                this.handler.post(new Audio372057_ShowTrackInfoError(this));
            }
        }
    }

    /**
     * Drops the track-info fetch, which has finished when its listener calls this.
     */
    void stopTrackInfoTimer() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
    }

    /**
     * Prepares the track-info views for newly filled fields: a new item starts at the top, and
     * onPrepareDialog fills the views from the fields.
     */
    void refreshTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Clears the pending request, so a state save afterwards does not restart a finished fetch.
     */
    void clearTrackInfoRequest() {
        this.pendingItem = null;
    }

    private boolean isDifferentFromLastBad(String uri) {
        // A null URI returns false, so such a live stream never starts a metadata fetch.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Fills the dialog fields for a live stream. status is compared by reference with
     * ShoutcastMetadata.empty(). Example: item title "Radio X" with song "Song Y" gives "Radio X",
     * two line separators, then "Song Y". Artist, album and year are always blank here.
     */
    private void setTrackInfo(AudioItem audioItem, ShoutcastMetadata status) {
        String shoutcastText;
        if (status != null && status != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = status.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + status.getSongTitle() : audioItem.title;
            // Status lines in order: online or offline by whether status is non-zero, current and
            // unique listeners, peak, maximum, then bitrate, each separated by the line separator.
            shoutcastText = new StringBuilder()
                    .append(getString(status.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem, final ShoutcastMetadata status) {
        // Called by the fetch listeners. The task and pending item are cleared at once; the posted
        // runnable then replaces the progress dialog with the info dialog on the main thread,
        // scrolled to the top.
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio372057.this.removeDialog(3);
                    Audio372057.this.setTrackInfo(audioItem, status);
                    Audio372057.this.trackInfoScrollY = 0;
                    Audio372057.this.showingTrackInfo = true;
                    Audio372057.this.showDialog(2);
                    Audio372057.this.isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // True only when the cache service is bound, the name is non-empty and a file exists at
        // the path the service gives for it.
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping its current track. If the service's playlist
     * matches this.playlist, only the player state is copied. If it matches neither this.playlist
     * nor newPlaylist, nothing changes. Otherwise the current index is carried over or found
     * again. With no service playlist, newPlaylist is simply set.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebug();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: service index 3 no longer points at the item the service is on;
                    // that item is looked up in newPlaylist, found at 5, and 5 becomes the current
                    // index. Found neither by item nor by URI, the index stays -1 and none is set.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist that isSame as this screen's, in any playback
        // state.
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First step of setting a sound on API 23 and up. The request is stored, and on confirmation
     * the system's write-settings screen opens with request code 50, answered in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        this.permissionRequestCode = requestCode;
        this.pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Any answer other than the positive button, or a cancel, drops the pending
                // request.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio372057.this.permissionRequestCode = -1;
                        Audio372057.this.pendingItemId = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this app's package, so the settings screen opens on
                        // its entry.
                        intent.setData(Uri.parse("package:com.rensalia.sidhumoosewaladollar"));
                        Audio372057.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio372057.this.permissionRequestCode = -1;
                        Audio372057.this.pendingItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio372057.this.permissionRequestCode = -1;
                Audio372057.this.pendingItemId = -1;
            }
        });
    }

    /**
     * Second step: make sure WRITE_EXTERNAL_STORAGE is held, then set the sound. Request codes 1,
     * 2 and 3 become the ringtone, notification and alarm sound types, as in getTypeLabel.
     * The fields keep the request until onRequestPermissionsResult, and are reset to -1 once the
     * sound is set directly.
     */
    private void requestStorageAndSetSound(int requestCode, int itemId) {
        this.permissionRequestCode = requestCode;
        this.pendingItemId = itemId;
        // Without the storage permission, either a rationale dialog or the system prompt runs; the
        // answer arrives in onRequestPermissionsResult with the same code, which sets the sound
        // there.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio372057.this.permissionRequestCode = -1;
                                Audio372057.this.pendingItemId = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, which equals requestCode while the dialog
                                // is open.
                                ActivityCompat.requestPermissions(Audio372057.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio372057.this.permissionRequestCode);
                                return;
                            default:
                                Audio372057.this.permissionRequestCode = -1;
                                Audio372057.this.pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio372057.this.permissionRequestCode = -1;
                        Audio372057.this.pendingItemId = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // With the permission already held, the sound is set at once; codes other than 1 to 3 do
        // nothing.
        switch (requestCode) {
            case 1:
                setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingItemId = -1;
    }

    private void showToast(String message) {
        // Null or empty messages show nothing; otherwise the one Toast created on first use gets
        // the new text.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void expandPlaylist() {
        // Asks the playlist manager service to rebuild the playlist from the resource arrays. An
        // empty expander playlist with the stored modes becomes the manager's current playlist
        // first, and SAVE_AFTER_EXPANDING has the result written to the file. The answer comes
        // back as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.rensalia.sidhumoosewaladollar.Audio372057.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio372057_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio372057/playlist_839706_681005_372057";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio372057_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.FILES_RES_ID", R.array.Audio372057_track_files);
        intent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio372057_track_titles);
        intent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio372057_track_descriptions);
        intent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio372057_track_types);
        intent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.FILENAME", "Audio372057_playlist.json");
        intent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh item shows progress until that answer arrives.
        updateRefreshMenuItem();
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to read the playlist file, passing maxAgeMillis; the answer comes back
        // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.rensalia.sidhumoosewaladollar.Audio372057.PlaylistManager.action.LOAD", null, this, Audio372057_PlaylistManager.class);
        intent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.FILENAME", "Audio372057_playlist.json");
        intent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.rensalia.sidhumoosewaladollar.Audio372057.PlaylistManager.action.SAVE", null, this, Audio372057_PlaylistManager.class);
        intent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.FILENAME", "Audio372057_playlist.json");
        // The playlist is handed over through the manager's static current playlist, which must be
        // set before the service starts.
        Audio372057_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void refreshPlaylistView() {
        // Binds the playlist to the list, creating the adapter on first use and swapping its
        // playlist later, then scrolls to the position saved by savePlaylistState.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio372057));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // A requested track, or track 0 for refreshPending, starts only if it would not interrupt
        // anything: the service is stopped, or paused on another playlist. Once both playlist and
        // service exist, the requests are cleared either way, so each fires at most once.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.refreshPending = false;
            } else if (this.refreshPending) {
                boolean samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                this.refreshPending = false;
            }
        }
    }

    private void savePlaylistState() {
        // Saves the first fully visible row, or 0 when none is fully visible, plus the player
        // state name and current index when a playlist exists.
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // The group id picks the action and the item id carries the list position;
        // onContextItemSelected reads both. Group 6 is track info, 1 to 3 the sound types, 4
        // share, and 11, 12, 13 and 19 play and cache, download, cancel download and remove from
        // cache.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio.
            if (this.ringtoneAllowed && hasCellularRadio()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache actions appear only for items that can be cached and are not live streams.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_play_and_cache);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                contextMenu.add(19, position, 0, R.string.audio_context_menu_uncache);
            }
        }
    }

    /**
     * Devices without a phone radio return false. A missing TelephonyManager counts as having a
     * radio.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Dispatches on the group id and treats the item id as a playlist position. Most handled
        // groups return true even when nothing could be done; an item id of -1 or an unknown group
        // goes to the superclass.
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (this.ringtoneAllowed) {
                            // Setting a sound needs write-settings access first, then the storage
                            // permission; each step may hand off to a system screen and resume
                            // from its callback.
                            if (canWriteSettings()) {
                                requestStorageAndSetSound(1, itemId);
                            } else {
                                requestWriteSettingsPermission(1, itemId);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (canWriteSettings()) {
                                requestStorageAndSetSound(2, itemId);
                            } else {
                                requestWriteSettingsPermission(2, itemId);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (canWriteSettings()) {
                                requestStorageAndSetSound(3, itemId);
                            } else {
                                requestWriteSettingsPermission(3, itemId);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareAllowed) {
                            // The share text comes from buildNowPlayingText. A missing playlist or
                            // item shows a toast, and the selection still counts as handled.
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String shareText = buildNowPlayingText(audioItem);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, AppLabel.getText(this, this.sourceId));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                // Play and cache: builds a pending PLAY intent for the track and
                                // passes it to the cache service with the download request as the
                                // autoplay intent. Each pending intent takes its own code from
                                // RequestCodes.next(), so it is not matched to an earlier one. The
                                // playlist's load intent goes along with it.
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.rensalia.sidhumoosewaladollar.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.rensalia.sidhumoosewaladollar.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.rensalia.sidhumoosewaladollar.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.rensalia.sidhumoosewaladollar.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.rensalia.sidhumoosewaladollar.extra.PLAYLIST_MANAGER_PREFIX", Audio372057_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.rensalia.sidhumoosewaladollar.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio372057_PlaylistManager.createLoadIntent(this, "Audio372057_playlist.json");
                                        playIntent.putExtra("com.rensalia.sidhumoosewaladollar.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (playPendingIntent != null) {
                                            // With the cache service bound, the download is
                                            // requested directly; otherwise the same request goes
                                            // to that service as a DOWNLOAD intent.
                                            if (this.cacheService != null) {
                                                this.cacheService.download(audioItem.uri, false, true, playPendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.rensalia.sidhumoosewaladollar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.rensalia.sidhumoosewaladollar.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.rensalia.sidhumoosewaladollar.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.rensalia.sidhumoosewaladollar.extra.AUTOPLAY_INTENT", playPendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                return true;
                            case 12:
                                // Download without playing, directly when bound and otherwise by
                                // intent.
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        if (this.cacheService != null) {
                                            this.cacheService.downloadFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.rensalia.sidhumoosewaladollar.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.rensalia.sidhumoosewaladollar.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.rensalia.sidhumoosewaladollar.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                return true;
                            case 13:
                                // Cancelling a download needs the bound cache service; without it
                                // nothing happens.
                                if (this.playlist != null && this.cacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        this.cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                return true;
                            // 14 and 15 play the track; the break leads to the event lines below.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            case 16:
                                // 16 pauses and 17 stops, but only when the position is the
                                // current item of the service's playlist and that playlist is this
                                // screen's.
                                if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoResume(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                return true;
                            case 17:
                                if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoResume(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                return true;
                            case 18:
                                // 18 restarts the item: the current item seeks to 0, and in either
                                // case the stored progress under the item's key is reset when the
                                // cache service is bound.
                                if (this.audioService != null && this.playlist != null) {
                                    boolean changed = false;
                                    if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.startPosition = 0;
                                        this.audioService.setAutoResume(false);
                                        this.audioService.seekTo(0);
                                        if (this.cacheService != null) {
                                            this.cacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                return true;
                            case 19:
                                // 19 deletes the cached file, directly when bound and otherwise
                                // through a DELETE intent.
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.rensalia.sidhumoosewaladollar.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.rensalia.sidhumoosewaladollar.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                return true;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    private void refreshPlayerState() {
        // Rebuilds the player controls from the service. The seek bar is looked up again on every
        // call; without it nothing is updated.
        String currentTime;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // With no service, or with another playlist in the service, the controls reset to an
            // idle state showing no_track.
            if (this.audioService == null || !isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // Before the service is prepared, duration and position are unknown, so only the
            // progress is zeroed.
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when none is shown yet or it reads no_track, so text
                // already on screen stays.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTitleText(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    currentTime = TimeFormat.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);
                int duration = this.audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                // Progress updates resume only while the service is playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A user drag seeks only when this playlist is in the service, while the time label
            // follows the thumb in any case. Changes made through setProgress report fromUser
            // false and are ignored.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && Audio372057.this.audioService != null) {
                        if (Audio372057.this.isCurrentPlaylistPlaying()) {
                            Audio372057.this.audioService.seekTo(progress);
                        }
                        Audio372057.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void resetProgress() {
        // The seek bar may have been dropped in onStop, so it is looked up again first.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible: pause only when playing is true and this
        // playlist is the service's.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void startTimeBlink() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    private void stopTimeBlink() {
        // Stopping also forces the label visible, since the blinker may have stopped on an
        // invisible tick.
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopRefreshProgress() {
        // Collapses the refresh item's action view and drops any deferred progress request.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    private void updateRefreshMenuItem() {
        // Expands the refresh item's action view to show progress; if the menu is not built yet,
        // progressWhenReady keeps the request for onCreateOptionsMenu.
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        this.progressWhenReady = pending;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is shown as an action with its icon or removed; the refresh item exists
        // only when needRefresh is set, and it picks up a deferred progress request.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                updateRefreshMenuItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the stored modes each time the
        // menu opens; any shuffle mode other than SEQUENTIAL checks shuffle on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu2 = repeatItem.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS map to their entries; OFF and anything else keep
                // repeat_mode_off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu2.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // handled records whether this screen consumed the item; false passes it on to the
        // superclass.
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the service's current index only when this playlist is in the service
                // and it is playing or paused.
                if (this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()) && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    this.layoutManager.scrollToPosition(this.audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            // Refresh saves the list position first, then rebuilds the playlist through the
            // manager.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat items need a playlist; without one they go to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Share text: with a prepared service, its now playing text unless it reads
                // no_track, plus an external item's URI; otherwise the local current item through
                // buildNowPlayingText; if still empty, the app label.
                String shareText = "";
                if (this.audioService == null || !this.audioService.isPrepared()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isExternal()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabel.getText(this, this.sourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            // Shuffle items change the mode but leave handled false, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(menuItem)) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the local playlist to the service and starts at its current index, or
                // 0 without a playlist; without a service it does nothing.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.rensalia.sidhumoosewaladollar.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.rensalia.sidhumoosewaladollar.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service when it holds this playlist; otherwise
                // they only move the local current index, and the list redraws to show it.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast for
                // each.
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Makes position the current index and, when the adapter has an item there and a service is
     * present, starts it through a PLAY intent. Without a binding, the same intent is bound and
     * onServiceConnected refreshes the controls; otherwise they refresh at once.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.rensalia.sidhumoosewaladollar.extra.TRACK_INDEX", position);
            startService(intent);
            // The title view is dropped so the next title update looks it up again.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBindPending = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerState();
        }
    }

    private void setTitleText(String text) {
        // The text is kept in statusText even when the view is missing, so it can be saved and
        // compared later.
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
        // SHUFFLE keeps the current drawable and tints it with onColor; any other mode sets the
        // shuffle icon with offColor.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with onColor,
        // OFF and any other mode with offColor.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Hands the item to SetRingtoneService with the playlist folder and the type. It requires
     * mounted external storage, a valid index and a non-live item; a ringtone also needs a cellular
     * radio. Each failure shows a toast.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The radio check applies only to TYPE_RINGTONE; notification and alarm sounds
                    // are set without it.
                    if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.rensalia.sidhumoosewaladollar.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.rensalia.sidhumoosewaladollar.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.rensalia.sidhumoosewaladollar.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    private void applyToolbarTheme(int color) {
        // color -1 takes the text color from the toolbar theme; if that theme attribute is unset,
        // onColor keeps its earlier value. offColor becomes the theme's accent color with onColor
        // as fallback, or onColor itself without a theme.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                this.onColor = color;
            }
        } else {
            this.onColor = color;
        }
        this.offColor = this.onColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.offColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), this.onColor);
        }
        // Controls and time labels get onColor, while the shuffle and repeat indicators start with
        // offColor until updateModeIndicators retints them.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.onColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.onColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.onColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
