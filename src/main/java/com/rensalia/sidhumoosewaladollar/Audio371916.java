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
 * Screen for one fixed playlist built from the Audio371916 resource arrays, with a player bar
 * bound to AudioService. Playback happens in the service, and this class only sends it intents and
 * mirrors its state. The service may hold another screen's list, so most updates first check
 * isPlayingOwnPlaylist.
 */
public class Audio371916 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnCreateContextMenuListener
{
    /**
     * Initial state flag
     */
    private static boolean initialFlag = true;

    /**
     * Utility class shared among implementations
     */
    private static AndromoActivity.ThemeChecker helper = new AndromoActivity.ThemeChecker();

    /**
     * Track information view
     */
    private View trackInfoView;

    /**
     * Scroll Y value for track information dialog
     */
    int trackInfoScrollY;

    /**
     * Shared track information
     */
    String trackInfoTitle;
    /**
     * All track-info strings, along with the scroll offset, go into the instance state so the open
     * dialog can be rebuilt after rotation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * AudioItem whose track information is being retrieved
     */
    AudioItem pendingTrackItem;

    /**
     * Async task for retrieving track information
     */
    TrackInfoTask trackInfoTask;

    /**
     * Last bad HTML response for track information
     */
    volatile String lastBadHtml;

    /**
     * Color of toolbar for player
     */
    private int toolbarColor;

    /**
     * Theme color
     */
    int themeColor = -1;

    /**
     * Type of ringtone to set pending permission request
     */
    private int pendingPermissionType = -1;

    /**
     * Track index to set pending permission request
     */
    private int pendingTrackIndex = -1;

    /**
     * Current player type
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Toast reused for feedback messages
     */
    private Toast toast = null;

    /**
     * Broadcast manager for local broadcasts
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Broadcast receivers
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null only between onStart and onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Whether the playlist is expandable and needs to be expanded/loaded
     */
    private boolean playlistExpandable;

    /**
     * Whether we're pending auto-play
     */
    private boolean autoPlayPending;

    /**
     * Whether the instance is being retained for a configuration change
     */
    private boolean retainingInstance;

    /**
     * Cache synchronization task
     */
    private CacheSyncTask syncTask;

    /**
     * Recycler view
     */
    protected RecyclerView recyclerView;

    /**
     * Layout manager for recycler view
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether to start progress spinner for refresh when the action is ready
     */
    private boolean progressRunning;

    /**
     * Whether we need the refresh action
     */
    private boolean needRefreshAction;

    /**
     * Whether track info is showing
     */
    boolean showingTrackInfo;

    /**
     * Playlist
     */
    private Playlist playlist;

    /**
     * Cache control, cleared when the cache service disconnects
     */
    private AudioCacheControl pendingAction;

    /**
     * UI widgets for player controls
     */
    private SeekBar seekBar;
    /**
     * These views are found lazily and kept in fields. onStop and playTrack clear some of them so
     * they are looked up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Color of UI widgets
     */
    private int whiteColor = 0xdfffffff;
    /**
     * Both colors are replaced by applyThemeColors. The "on" state of the indicators uses
     * whiteColor and the "off" state uses accentColor.
     */
    private int accentColor = 0xdfffffff;

    /**
     * Copy of the last status text set by the service
     */
    private String statusText;

    /**
     * Configuration option for showing ringtone in context menu
     */
    private boolean ringtoneEnabled = true;

    /**
     * Configuration option for showing notification sound in context menu
     */
    private boolean notificationEnabled = true;

    /**
     * Configuration option for showing alarm sound in context menu
     */
    private boolean alarmEnabled = true;

    /**
     * Configuration option for showing share in context menu
     */
    private boolean shareEnabled = true;

    /**
     * Configuration option for showing share in action bar
     */
    private boolean shareMenuEnabled = true;

    /**
     * Handler for UI updates
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation at creation
     */
    private int rotation = -1;

    /**
     * Track to play when auto-starting
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Audio service interface
     */
    private AudioService audioService;
    /**
     * audioService is set on connect and cleared in onDestroy. serviceBinding stays true from
     * bindService until onStop, so onStart does not bind twice.
     */
    private AudioCacheService audioCacheService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    /**
     * Receive progress changes from media player
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            // The loop ends when the service or the seek bar is gone. onStop nulls the seek bar,
            // which stops it after the activity leaves the screen.
            if (Audio371916.this.audioService != null && Audio371916.this.seekBar != null) {
                int progress = Audio371916.this.audioService.getCurrentPosition();
                if (progress != -1) {
                    Audio371916.this.seekBar.setProgress(progress);
                    Audio371916.this.setCurrentTimeText(TimeFormat.format(progress));
                } else {
                    Audio371916.this.seekBar.setProgress(progress);
                    Audio371916.this.setCurrentTimeText("0:00");
                }
                // The runnable is posted on the seek bar, so it runs on the UI thread about every
                // 1000 ms and only while playback continues.
                if (Audio371916.this.audioService.isPlaying()) {
                    Audio371916.this.seekBar.postDelayed(Audio371916.this.progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Whether blink text is visible
     */
    private boolean blinkVisible = false;

    /**
     * Blinker for current time text
     */
    private Blinker blinker = new Blinker(new Runnable() {

        // Each call flips the current-time view between visible and invisible. resetStatusBlink
        // stops the blinker and forces the view visible, so the time is never left hidden.
        @Override
        public void run()
        {
            if (Audio371916.this.currentTimeView != null) {
                Audio371916.this.currentTimeView.setVisibility(Audio371916.this.blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                Audio371916.this.blinkVisible = !Audio371916.this.blinkVisible;
            }
        }
    });

    /**
     * Service connection event handler
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once per bind, both on the first bind from onStart and on the rebind that playTrack
        // starts. The service may already hold a playlist from another screen. It is replaced only
        // when it has none or an empty one. If it holds a different non-empty list, that playback
        // is left alone and this screen just shows it as not its own.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Audio371916.this.audioService = (AudioService)((LocalBinder)service).serviceReference.get();
            Audio371916.this.serviceBound = true;
            Audio371916.this.updatePlayerUi();
            //if the service is paused and player is in paused state, blink the progress text
            if (Audio371916.this.audioService != null && Audio371916.this.isPlayingOwnPlaylist() &&
                    Audio371916.this.audioService.getState() == AudioService.State.Paused) {
                if (Audio371916.this.blinker != null) {
                    Audio371916.this.blinker.start();
                }
            }
            //if we have a current playlist, use it
            if (Audio371916.this.playlist != null && Audio371916.this.audioService != null) {
                Playlist audioList = Audio371916.this.audioService.getPlaylist();
                // A null or empty service playlist is the only case where this activity installs
                // its own list. A non-empty list that is not the same is kept, even if nothing is
                // playing.
                if (audioList != null && audioList.size() != 0) {
                    //if the audio service's playlist is the same as ours, use it
                    if (Audio371916.this.playlist.isSame(audioList)) {
                        // The service's list is the same one, so this activity adopts the
                        // service's instance rather than keeping its own. Both sides then share
                        // one current index and player state, and the adapter is pointed at the
                        // same object so the highlighted row follows the service.
                        Audio371916.this.playlist = audioList;
                        Audio371916.this.audioService.startPosition = 0;
                        Audio371916.this.audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter)Audio371916.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioList);
                        }
                    }
                } else {
                    //make the service use our playlist
                    Audio371916.this.audioService.setPlaylist(Audio371916.this.playlist);
                    Audio371916.this.audioService.startPosition = 0;
                    Audio371916.this.audioService.setAutoResume(false);
                }
                //auto-play the selected track
                if (Audio371916.this.autoPlayTrackIndex >= 0) {
                    // The requested track comes from the launching intent's "AutoPlayTrack" extra.
                    // It is consumed here so a later reconnect from onStart does not start it
                    // again. Unlike refreshList, this path does not check whether the service is
                    // busy with another list.
                    Audio371916.this.playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (Audio371916.this.autoPlayPending) {
                    //auto-play the first track
                    Audio371916.this.playTrack(0);
                    autoPlayPending = false;
                }
            }
            //update the shuffle and repeat indicators
            Audio371916.this.updateModeIndicators();
        }

        // Only the flag is cleared. The next onStart binds again because serviceBound is false.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Audio371916.this.serviceBound = false;
        }
    };

    /**
     * Audio cache service interface
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Audio371916.this.audioCacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();
            Audio371916.this.cacheBound = true;
            Audio371916.this.audioCacheService.selectFile("audio_cache.dat");
            Audio371916.this.audioCacheService.prefetch("Audio371916_cache.dat");
            //check the playlist's cache entries
            Audio371916.this.syncTask = new CacheSyncTask();
            Audio371916.this.syncTask.owner = Audio371916.this;
            Audio371916.this.syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The pending cache control belongs to the disconnected service and must not be used
            // afterwards.
            Audio371916.this.cacheBound = false;
            Audio371916.this.pendingAction = null;
        }
    };

    /**
     * Prepare item description
     * @param item Item to describe
     * @return Item description
     */
    private String describeItem(AudioItem item)
    {
        // Builds "title (album, artist, year)", listing only the parts present and adding
        // parentheses only when at least one is present. For example, title "Song", album "A", no
        // artist and year "2001" give "Song (A, 2001)". External items get " " and the uri
        // appended. Without a title, the uri alone is used.
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                description = item.title;
                if (haveAlbum || haveArtist || haveYear) {
                    description += " (";
                    if (haveAlbum) {
                        description += album;
                        if (haveArtist) {
                            description += ", " + artist;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveArtist) {
                        description += artist;
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.isExternal()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        // The text is always wrapped in listening_to, including when the item is null.
        return getString(R.string.listening_to, description);
    }

    /**
     * Set ringtone/sound after getting the required permission
     * @param rq Request type: 1 ringtone, 2 notification sound, 3 alarm sound
     * @param itemTag Index of selected item
     */
    private void setRingtoneWithPermission(int rq, int itemTag)
    {
        //save the request so we can use it when we return
        this.pendingPermissionType = rq;
        // The request type doubles as the permission request code, so onRequestPermissionsResult
        // can switch on 1, 2 or 3. The track index is kept in a field because the permission
        // callback carries no extras. Both fields go back to -1 on every exit except a pending
        // system request.
        this.pendingTrackIndex = itemTag;
        // This is the second gate. Callers have already checked canWriteSettings, either directly
        // or on return to onActivityResult with code 50. Only the storage permission is checked
        // here.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission if confirmed.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        // The same listener receives every button. Only the positive button goes
                        // on to the system request; any other button drops the pending request, as
                        // cancelling the dialog does.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType still equals rq at this point, so the
                                // request code matches the case in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio371916.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio371916.this.pendingPermissionType = -1;
                                Audio371916.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListemer = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        Audio371916.this.pendingPermissionType = -1;
                        Audio371916.this.pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, confirmListener, cancelListemer);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, rq);
            }
        } else {
            //go ahead and set the sound
            int toneType;
            // A type outside 1 to 3 sets nothing, but the pending fields are still cleared below.
            switch (rq) {
                case 1:
                    toneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtoneOrSound(itemTag, toneType);
                    break;
                case 2:
                    toneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtoneOrSound(itemTag, toneType);
                    break;
                case 3:
                    toneType = RingtoneManager.TYPE_ALARM;
                    setRingtoneOrSound(itemTag, toneType);
                    break;
            }
            // These are cleared after a direct set so a later onActivityResult with code 50 cannot
            // apply the same request a second time.
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Ask the playlist manager to load the saved playlist.
     * @param maxAge Maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(long maxAge)
    {
        //load the expanded playlist
        Intent loadIntent = new Intent(
                "com.rensalia.sidhumoosewaladollar.Audio371916.PlaylistManager.action.LOAD",
                null, this,
                Audio371916_PlaylistManager.class);
        // The file name must match the one in savePlaylist, expandPlaylist and the load intent
        // built for play-and-cache, since all of them share one saved playlist.
        loadIntent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.FILENAME",
                "Audio371916_playlist.json");
        loadIntent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
        // The second triggers a full expand.
        startService(loadIntent);
    }

    /**
     * Show track information dialog
     * @param item AudioItem to show track information for
     * @param info Shoutcast track information
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata info)
    {
        //we don't need to do this later if we've started it
        pendingTrackItem = null;
        // The pending item and task are cleared first, so onSaveInstanceState no longer saves the
        // item for another fetch and the progress dialog has nothing left to cancel.
        trackInfoTask = null;
        if (handler != null) {
            // Posting keeps removeDialog(3) and showDialog(2) out of onPrepareDialog, which calls
            // this method directly on some paths.
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    //we don't need the progress dialog anymore
                    removeDialog(3);
                    //show the track title (and Shoutcast metadata title)
                    String newShoutcast;
                    // Metadata is compared by identity with ShoutcastMetadata.empty(), so only
                    // that exact instance counts as no metadata.
                    if (info != null && info != ShoutcastMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, a blank
                        // line, then the song. For example "Radio" and "Tune" give "Radio", an
                        // empty line, "Tune", using the platform line separator.
                        if (info.getSongTitle().length() > 0) {
                            Audio371916.this.trackInfoTitle = item.title + newLine +
                                    newLine + info.getSongTitle();
                        } else {
                            Audio371916.this.trackInfoTitle = item.title;
                        }
                        //show shoutcast metadata
                        newShoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Each metadata line is separated by the platform line separator. A
                        // non-zero status reads as online.
                        newShoutcast += newLine + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
                        newShoutcast += newLine + getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners));
                        newShoutcast += newLine + getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners));
                        newShoutcast += newLine + getString(R.string.metadata_bitrate,
                                Integer.valueOf(info.bitrate));
                    } else {
                        //no shoutcast metadata for this stream
                        Audio371916.this.trackInfoTitle = item.title;
                        newShoutcast = "";
                    }
                    // Album, artist and year are always cleared here, so for these items the
                    // dialog shows only title, metadata and description.
                    Audio371916.this.trackInfoShoutcast = newShoutcast;
                    Audio371916.this.trackInfoArtist = "";
                    Audio371916.this.trackInfoAlbum = "";
                    Audio371916.this.trackInfoYear = "";
                    Audio371916.this.trackInfoDescription = item.description;
                    // A newly shown item starts at the top. onSaveInstanceState replaces this
                    // value while the dialog stays open across rotation.
                    Audio371916.this.trackInfoScrollY = 0;
                    //show the track info dialog
                    Audio371916.this.showingTrackInfo = true;
                    // The flag must be set before showDialog(2), because onPrepareDialog fills in
                    // the view only while it is true.
                    showDialog(2);
                    //check the item's url against the last bad html string
                    Audio371916.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Update the shuffle mode indicator if it exists.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode)
    {
        // SHUFFLE keeps whatever drawable is showing and only recolors it white. The other modes
        // reset to the shuffle icon in the accent color.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.accentColor;
                    break;
                case SHUFFLE:
                    color = this.whiteColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set playlist mode
     * @param newMode PlaylistMode.SHUFFLE or PlaylistMode.SEQUENTIAL
     * @param notify Optional message to display via toast, if there is one
     */
    private void setPlaylistMode(Playlist.PlaylistMode newMode, String notify)
    {
        //update playlist instance mode
        if (playlist != null) {
            // Both our list and the service's list are updated. The service's list is shuffled
            // only when it is not identical to ours, so the same object is not shuffled twice.
            playlist.playlistMode = newMode;
            if (newMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        //update audio service instance mode
        Playlist audioList = null;
        if (audioService != null) {
            audioList = audioService.getPlaylist();
        }
        if (audioList != null) {
            audioList.playlistMode = newMode;
            if (newMode == Playlist.PlaylistMode.SHUFFLE &&
                    (playlist != null ? !audioList.isIdentical(playlist) : true)) {
                audioList.shuffle();
            }
        }
        //update the shuffle indicator
        updateShuffleIndicator(newMode);
        //save the current playing state for later restoration
        SharedPreferences prefs = getPrefs();
        // The mode is stored by enum name under PLAYLIST_MODE. getPlaylistMode, the indicator
        // toggle and the menu check marks all read it back, so the preference, not the playlist
        // field, decides the current mode.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit() writes synchronously, so a getPlaylistMode right after sees the new
                // value.
                editor.commit();
            }
        }
        //display the feedback message if there is one
        if (notify != null && notify.length() > 0) {
            showToast(notify);
        }
    }

    /**
     * Update the repeat mode indicator if it exists.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        int color;
        // Repeat-one gets its own icon. OFF uses the accent color, and the other modes end white.
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (shuffleIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.accentColor;
                    break;
                case ONE_TRACK:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.whiteColor;
                    break;
                case ALL_TRACKS:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    shuffleIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.whiteColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.accentColor;
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set repeat mode
     * @param newMode RepeatMode.OFF, RepeatMode.ONE_TRACK, or RepeatMode.ALL_TRACKS
     * @param notify Optional message to display via toast, if there is one
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String notify)
    {
        //update audio service instance mode
        if (audioService != null) {
            // Only the service's own repeat setting and our list are changed. Another screen's
            // list inside the service is affected only through the service.
            audioService.setRepeatMode(newMode);
        }
        //update playlist instance mode
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        //update the repeat indicator
        updateRepeatIndicator(newMode);
        //save the current repeat state for later restoration
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The name is stored under REPEAT_MODE. Renaming a RepeatMode constant makes
                // valueOf throw for values already saved on devices.
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        //display the feedback message if there is one
        if (notify != null && notify.length() > 0) {
            showToast(notify);
        }
    }

    /**
     * Show a dialog and return the result to the specified listener
     * @param message Message to display in the dialog
     * @param listener Listener that will respond to the user's input
     * @param onCancel On-cancel event listener
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(onCancel);
        builder.create().show();
    }

    /**
     * Update the play/pause button image if it exists.
     * @param isStreaming Whether the player is currently playing
     */
    private void updatePlayPauseButtons(boolean isStreaming)
    {
        //pause is only shown while our own playlist is playing
        boolean showPause = isStreaming && isPlayingOwnPlaylist();
        // Exactly one of play and pause is visible. Pause appears only while the service is
        // playing our own list.
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Drop a finished track-info fetch and clear the fields of the track-info dialog.
     */
    static void clearTrackInfo(Audio371916 activity)
    {
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = "";
    }

    /**
     * Prepare the track-info views for newly filled fields: a new item starts at the top, and
     * onPrepareDialog fills the views from the fields.
     */
    static void updateTrackInfoViews(Audio371916 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Determine whether we have a new bad html string
     *
     * @param html Html string to check
     * @return true if html is non-null and not the same as the last bad html string
     */
    private boolean isNewBadHtml(String html)
    {
        // A null value is never new. While lastBadHtml is null, any non-null value counts as new.
        boolean result = false;
        if (html != null) {
            result = !html.equals(this.lastBadHtml);
        }
        return result;
    }

    /**
     * Make a toast using the same toast, which replaces the old one.
     * @param text Text to show
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            // One toast is reused so quick taps replace its text instead of queueing several
            // toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Set the selected tone to a ringtone or sound.
     * @param itemTag Index of selected item in context menu.
     * @param toneType RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
     *                     or RingtoneManager.TYPE_ALARM.
     */
    private void setRingtoneOrSound(int itemTag, int toneType)
    {
        //don't bother if we don't have external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Checks run in order: storage mounted, playlist present, valid index, not a live
            // stream, then phone service for ringtones only. Each failure shows its own message.
            if (this.playlist != null) {
                //get the selected item
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemTag)) {
                    item = this.playlist.getItem(itemTag);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhoneService() || toneType != RingtoneManager.TYPE_RINGTONE) {
                            //put it in the background
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.rensalia.sidhumoosewaladollar.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.rensalia.sidhumoosewaladollar.SetRingtoneService.AUDIO_FOLDER",
                                    this.playlist.folder);
                            intent.putExtra("com.rensalia.sidhumoosewaladollar.SetRingtoneService.RINGTONE_TYPE",
                                    toneType);
                            // The file copy and the setting happen in SetRingtoneService. Its
                            // outcome is broadcast as RINGTONE_SET or ERROR.
                            startService(intent);
                        } else {
                            //display an error message if trying to set the ringtone on a phone without phone service
                            Toast message = Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG);
                            message.show();
                        }
                    } else {
                        //display an error message if trying to set it on a live stream
                        String text;
                        text = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(toneType));
                        Toast message = Toast.makeText(this, text, Toast.LENGTH_LONG);
                        message.show();
                    }
                } else {
                    Toast errorMessage = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    errorMessage.show();
                }
            } else {
                Toast errorMessage = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                errorMessage.show();
            }
        } else {
            // getRingtoneTypeName throws for any type other than ringtone, notification or alarm,
            // so only those three may reach the error messages.
            Toast errorMessage = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(toneType)),
                    Toast.LENGTH_LONG);
            errorMessage.show();
        }
    }

    /**
     * Set total time text
     * @param newText New text
     */
    private void setTotalTimeText(String newText)
    {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(newText);
        }
    }

    /**
     * Apply theme colors to selected UI controls
     * @param actionBarColor Color for the controls, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(final int actionBarColor)
    {
        //get the action bar theme
        int colorPrimary = actionBarColor;
        // -1 means the color should come from the toolbar theme. An opaque white, 0xFFFFFFFF,
        // equals -1 as an int, so it cannot be passed explicitly. If the theme attribute resolves
        // to 0, whiteColor keeps its previous value.
        if (colorPrimary == -1) {
            int toolbarThemeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeID != 0) {
                colorPrimary = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeID));
                this.whiteColor = colorPrimary;
            }
        } else {
            this.whiteColor = colorPrimary;
        }
        // The accent falls back to whiteColor when there is no toolbar theme, and is otherwise
        // taken from the theme with whiteColor as its default.
        this.accentColor = this.whiteColor;
        int toolbarThemeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeID != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.createThemedContext(this, toolbarThemeID),
                    this.whiteColor);
        }
        //apply the colors to the player controls
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.whiteColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.whiteColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.whiteColor);
        }
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.whiteColor);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.whiteColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.whiteColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.whiteColor);
        }
    }

    /**
     * Set current time text
     * @param newText New text
     */
    private void setCurrentTimeText(String newText)
    {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(newText);
        }
    }

    /**
     * Play the selected track
     * @param newTrackIndex Index of selected track
     */
    private void playTrack(int newTrackIndex)
    {
        //make our playlist the current one
        if (playlist != null) {
            // The current index is set on our list before that list is handed to the service, so
            // the service starts at the chosen track. The item is fetched through the adapter at
            // the same index, so adapter positions must equal playlist indices.
            playlist.setCurrentIndex(newTrackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(newTrackIndex);
        }
        // Nothing is sent while the service is not yet connected or the index has no item. The
        // click is then lost, not queued.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            //send the service an intent to play the selected item
            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // TRACK_INDEX is a playlist index and must agree with the list just handed to
            // setPlaylist.
            playIntent.putExtra("com.rensalia.sidhumoosewaladollar.extra.TRACK_INDEX", newTrackIndex);
            startService(playIntent);
            // Clearing the cached title view makes updatePlayerUi rewrite the title with the new
            // now-playing text. updatePlayerUi only replaces the title when this view is null or
            // shows no_track.
            this.trackTitleView = null;
            // Binding with the play intent creates the service if needed. onServiceConnected then
            // refreshes the UI, so updatePlayerUi is only called directly when already bound.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                //otherwise, make sure the ui is updated
                updatePlayerUi();
            }
        }
    }

    /**
     * Get event name for analytics
     * @return Event name
     */
    private static String getEventName()
    {
        // "Audio" becomes "audio_event".
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Get name of ringtone type
     * @param rt Ringtone type constant value
     * @return Name of ringtone type
     */
    private String getRingtoneTypeName(int rt)
    {
        String rtStr = "";
        switch (rt) {
            case RingtoneManager.TYPE_RINGTONE: rtStr = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION: rtStr = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM: rtStr = getString(R.string.alarm_sound); break;
            // Unknown types throw IllegalArgumentException rather than returning an empty name.
            default: throw new IllegalArgumentException("Invalid type: " + rt);
        }
        return rtStr;
    }

    /**
     * Set track title
     * @param newTitle track title
     */
    private void setTrackTitle(String newTitle)
    {
        // statusText changes even without a view, because saved state and the no_track checks read
        // it.
        this.statusText = newTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(newTitle);
        }
    }

    /**
     * Expand, load or refresh the playlist
     */
    private void expandPlaylist()
    {
        // The intent carries only resource ids. The playlist template goes through the manager's
        // static holder, so it must be set before startService.
        Intent intent = new Intent(
                "com.rensalia.sidhumoosewaladollar.Audio371916.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio371916_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio371916/playlist_839706_681005_371916";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio371916_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio371916_track_files);
        intent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio371916_track_titles);
        intent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio371916_track_descriptions);
        intent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio371916_track_types);
        intent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.FILENAME",
                "Audio371916_playlist.json");
        // The manager saves the result to the same file that loadPlaylist and savePlaylist use.
        // The outcome arrives as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both hide
        // the spinner.
        intent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        //show the progress bar
        updateRefreshAction();
    }

    /**
     * Update the contents of the recycler view.
     */
    void refreshList()
    {
        // Can run before the service is bound, from onCreate. In that case the auto-play request
        // stays pending and onServiceConnected handles it instead.
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once and then only given the new playlist, so its state is kept
        // across reloads.
        if (this.recyclerView.getAdapter() == null) {
            //create and install the adapter
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio371916));
        } else {
            //update the existing adapter
            AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        //scroll to the correct list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackState into the activity's own preferences, not
            // the file from getPrefs. Position 0 is used when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        //handle auto-play/auto-resume
        if (playlist != null && audioService != null) {
            boolean isPlayingOwnPlaylist;
            // A pending auto-play starts only if the service is stopped, or paused on a different
            // list. Playback that is already running is never interrupted. The request is consumed
            // whether or not it started anything.
            if (autoPlayTrackIndex >= 0) {
                isPlayingOwnPlaylist = playlist.isSame(audioService.getPlaylist());
                //play the selected track if the service is stopped,
                //or paused on a different playlist
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingOwnPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                isPlayingOwnPlaylist = playlist.isSame(audioService.getPlaylist());
                //play the first track if the service is stopped,
                //or paused on a different playlist
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingOwnPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Get a local preferences pointer
     * @return Preferences
     */
    private SharedPreferences getPrefs()
    {
        // The modes are stored in a file with a fixed name, separate from getPreferences, which
        // holds this activity's list position and player state.
        return getSharedPreferences("com.rensalia.sidhumoosewaladollar.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Get current repeat mode
     * @return Repeat mode, if found, RepeatMode.OFF if not
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Whenever preferences exist this is never null, because the default is OFF's name. The
        // fallback chain applies only when getPrefs returns null.
        Playlist.RepeatMode rm = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String rmStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is no longer a
            // constant.
            rm = Playlist.RepeatMode.valueOf(rmStr);
        }
        if (rm == null) {
            if (playlist != null) {
                rm = playlist.repeatMode;
            } else if (audioService != null) {
                rm = audioService.getRepeatMode();
            } else {
                rm = Playlist.RepeatMode.OFF;
            }
        }
        return rm;
    }

    /**
     * Get current shuffle state
     * @return Shuffle state, if found, PlaylistMode.SEQUENTIAL if not
     */
    private Playlist.PlaylistMode getPlaylistMode()
    {
        Playlist.PlaylistMode ps = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String psStr = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            // The same rules as getRepeatMode apply, with SEQUENTIAL as the default.
            ps = Playlist.PlaylistMode.valueOf(psStr);
        }
        if (ps == null) {
            if (playlist != null) {
                ps = playlist.playlistMode;
            } else if (audioService != null) {
                ps = audioService.getPlaylistMode();
            } else {
                ps = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return ps;
    }

    /**
     * Save the current playback state to the preferences so we can restore it
     * after going into the background.
     */
    private void savePlaybackState()
    {
        if (this.layoutManager != null) {
            // NO_POSITION (-1), returned when no row is fully visible, is stored as 0 so
            // refreshList scrolls to the top.
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Determine whether we're playing our own playlist
     * @return true if we're playing our own playlist, false if not
     */
    private boolean isPlayingOwnPlaylist()
    {
        // false whenever the service is not connected or this screen has no playlist yet.
        boolean isPlayingOwnList = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isPlayingOwnList = playlist.isSame(servicePlaylist);
        }
        return isPlayingOwnList;
    }

    /**
     * Determine whether settings can be written
     * @return true if settings can be written, false if not
     */
    private boolean canWriteSettings()
    {
        // The write-settings permission exists from API 23. Before that, changing system settings
        // needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Determine whether the device has phone service
     * @return true if the device has a phone type or no telephony manager, false if not
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Only a device that reports
        // PHONE_TYPE_NONE loses the ringtone option, both in the context menu and in
        // setRingtoneOrSound.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Show the refresh progress, or remember to show it when the action is ready
     */
    private void updateRefreshAction()
    {
        boolean startWhenReady;
        // Before the options menu exists there is no item to animate. progressRunning remembers
        // the request, and onCreateOptionsMenu calls this method again once the item is found.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.progressRunning = startWhenReady;
    }

    /**
     * Hide the refresh progress
     */
    private void hideRefreshAction()
    {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressRunning = false;
    }

    /**
     * Update the seek bar, time, title and play/pause controls from the service
     */
    private void updatePlayerUi()
    {
        // The seek bar is looked up on every call because onStop nulls it. If the layout has no
        // seek bar, nothing in the player UI is updated at all.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Controls are live only when the service plays this screen's list. Any other state
            // falls through to the reset below, which shows no_track and 0:00 times.
            if (this.audioService != null && isPlayingOwnPlaylist()) {
                this.seekBar.setEnabled(true);
                // Duration and position are read only once the service is prepared. Before that,
                // the bar stays at 0 with its previous max.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null || this.statusText == null ||
                            this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    // A position of -1 is treated as no position: the bar goes to 0 and the time
                    // reads "0:00".
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Starts the one-second progress loop only while playing. The loop reposts
                    // itself and stops once the service reports not playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && Audio371916.this.audioService != null) {
                            // A drag always moves the time text. The service is only asked to seek
                            // while it still plays our list, since playback may have switched
                            // between the touch and this callback.
                            if (Audio371916.this.isPlayingOwnPlaylist()) {
                                Audio371916.this.audioService.seekTo(progress);
                            }
                            Audio371916.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            //nothing of ours is playing, so reset the controls
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetStatusBlink();
            // The adapter is redrawn so no row stays marked as playing when this screen's list is
            // not in the service.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Save a playlist to private storage
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.rensalia.sidhumoosewaladollar.Audio371916.PlaylistManager.action.SAVE",
                null, this, Audio371916_PlaylistManager.class);
        saveIntent.putExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.FILENAME",
                "Audio371916_playlist.json");
        // The list is handed over through the manager's static holder, like expandPlaylist,
        // because the intent carries only the file name.
        Audio371916_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Reset status blink control
     */
    private void resetStatusBlink()
    {
        // Stopping the blinker could leave the time hidden, so the view is made visible again.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update the shuffle and repeat indicators from the current modes
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Determine whether a cached file exists
     * @param fileName Name of the cached file
     * @return true if the cache service is connected and the file exists
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        // true only while the cache service is connected, the name is non-empty and the file
        // exists on disk.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Make the audio service use the given playlist, keeping its current track and state
     * @param newPlaylist Playlist to hand to the service
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a freshly loaded or expanded playlist to the service while keeping the track the
        // service is on. If the service holds a list that neither matches the old one nor is the
        // same as the new one, the method returns without touching the service, so another
        // screen's playback is left alone. With no service playlist at all, the new list is handed
        // over directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebug();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    //find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only when the item at that index is the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first as an item and then by its uri. For example, if the service
                    // plays "b.mp3" at index 1 and the reloaded list has it at index 3, the new
                    // list's current index becomes 3.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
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
                    // An index of -1, or one past the new list's end, leaves the new list's own
                    // current index unchanged rather than pointing it at a missing track.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied in so the new list reports the same playing,
                // paused or stopped state as the one it replaces.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Implement AudioListAdapter.OnItemClickListener
     * @param position Position clicked
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        //capture the play event
        String category = getEventName();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * Implement AudioListAdapter.OnCreateContextMenuListener
     * @param menu Menu to populate
     * @param itemTag tag of item that was clicked
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemTag)
    {
        // The group id names the action and the item id carries the playlist index, both read back
        // in onContextItemSelected. Nothing is added for an invalid index.
        if (this.playlist != null && this.playlist.isValidIndex(itemTag)) {
            AudioItem playlistItem = this.playlist.getItem(itemTag);
            if (playlistItem != null) {
                menu.setHeaderTitle(playlistItem.title);
                // Track info is offered only when the index has an item, since the dialog needs
                // the item's title and uri.
                menu.add(6, itemTag, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without phone service. Notification and
            // alarm sounds work without one.
            if (this.ringtoneEnabled && hasPhoneService()) {
                menu.add(1, itemTag, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, itemTag, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, itemTag, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, itemTag, 0, R.string.audio_context_menu_share);
            }
            if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                menu.add(11, itemTag, 0, R.string.audio_context_menu_play_and_cache);
                menu.add(12, itemTag, 0, R.string.audio_context_menu_download);
                menu.add(13, itemTag, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, itemTag, 0, R.string.audio_context_menu_uncache);
            }
        }
    }

    /**
     * Implement AndromoActivity.getActivityTitleForAnalytics()
     * @return Activity title for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        String activityTitle = getString(R.string.Audio371916_activity_title);
        return activityTitle;
    }

    /**
     * Implement AndromoActivity.getActivityTypeForAnalytics()
     * @return Activity type for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        String activityType = "Audio";
        return activityType;
    }

    /**
     * Implement AndromoActivity.getHandleCustomWindowColor()
     * @return a value indicating whether custom window color should be handled (true),
     *         or handled outside of this implementation (false).
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Implement AndromoActivity.getParentClassNamesArray()
     * @return Parent class names array
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Implement AndromoActivity.isDetailActivity()
     * @return true if this is a detail activity, false if it isn't
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Implement AndromoActivity.isParentReachable()
     * @return true if parent activity can be reached from here,
     * false if parent activity can't be reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        boolean result = helper.hasTheme(this, "material");
        return result;
    }

    /**
     * Implement AndromoActivity.isToolbarEnabled()
     * @return true if toolbar is enabled, false if not
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Implement AppCompatActivity.onActivityResult
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode The integer result code returned by the child activity
     *                   through its setResult().
     * @param data An Intent, which can return result data to the caller
     *               (various data can be attached to Intent "extras").
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            // 50 is the request code passed by showWriteSettingsDialog. The result code is not
            // used because the settings page gives no reliable result, so the permission is
            // checked again with canWriteSettings. On success this re-enters
            // setRingtoneWithPermission for the storage permission step.
            case 50:
                if (canWriteSettings()) {
                    //go ahead and set the ringtone or notification sound
                    if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                        setRingtoneWithPermission(this.pendingPermissionType,
                                this.pendingTrackIndex);
                    }
                } else {
                    //clean up the pending stuff
                    this.pendingPermissionType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        // The superclass is called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Implement AppCompatActivity.onBackPressed
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handle clicks on the player controls
     * @param view View that was clicked
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            // Play hands our list to the service even if it is playing another one. The track is
            // our current index, or 0 without a playlist.
            if (id == R.id.play) {
                //send the service an intent to play the selected item
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    int track = 0;
                    if (this.playlist != null) {
                        track = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.rensalia.sidhumoosewaladollar.extra.TRACK_INDEX", track);
                    intent.putExtra("com.rensalia.sidhumoosewaladollar.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    //capture the play event
                    String category = getEventName();
                    String label = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                //ask the service to pause
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);}
            } else if (id == R.id.stop) {
                //ask the service to stop
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While our list plays, the service moves to the previous track. Otherwise only
                // our selection moves and the list is redrawn. A true result implies a connected
                // service.
                if (isPlayingOwnPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast errorMessage = Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    errorMessage.show();
                }
            } else if (id == R.id.next) {
                if (isPlayingOwnPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast errorMessage = Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    errorMessage.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                //toggle the shuffle state
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                //switch to the next mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting
                // from the stored mode.
                switch (repeatMode) {
                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)); break;
                }
            }
        }
    }

    /**
     * Implement AppCompatActivity.onContextItemSelected
     * @param item The context menu item that was selected.
     * @return true for the groups handled here, otherwise the superclass result
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is a playlist index set in onCreateItemContextMenu, and the group id selects
        // the action. -1 means no index, so the superclass handles it.
        int itemTag = item.getItemId();
        if (itemTag != -1) {
            int group = item.getGroupId();
            switch (group) {
                case 1:    //ringtone
                    if (this.ringtoneEnabled) {
                        int rq = 1;
                        // Ringtone, notification and alarm share one path. Write-settings access
                        // is asked for first, then storage permission, and rq equals the group id.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(rq, itemTag);
                        } else {
                            showWriteSettingsDialog(rq, itemTag);
                        }
                    }
                    break;
                case 2:    //notification
                    if (this.notificationEnabled) {
                        int rq = 2;
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(rq, itemTag);
                        } else {
                            showWriteSettingsDialog(rq, itemTag);
                        }
                    }
                    break;
                case 3:    //alarm
                    if (this.alarmEnabled) {
                        int rq = 3;
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(rq, itemTag);
                        } else {
                            showWriteSettingsDialog(rq, itemTag);
                        }
                    }
                    break;
                case 4:    //share
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            //get the selected item
                            AudioItem item2 = this.playlist.getItem(itemTag);
                            if (item2 != null) {
                                //set the text to be sent to the chooser
                                String messageText = describeItem(item2);
                                if (messageText.length() == 0) {
                                    messageText = getString(R.string.listening_to,
                                            AppLabel.getText(this, this.themeColor));
                                }
                                //set up the chooser intent
                                intent = new Intent("android.intent.action.SEND");
                                // A plain-text SEND intent goes straight to startActivity, so the
                                // system decides how targets are offered.
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", messageText);
                            } else {
                                Toast message = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG);
                                message.show();
                            }
                        } else {
                            Toast errorMessage = Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG);
                            errorMessage.show();
                        }
                        //open the chooser if we have an intent
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:    //show track info
                    if (this.playlist != null) {
                        //get the selected item
                        AudioItem item2 = this.playlist.getItem(itemTag);
                        if (item2 != null) {
                            // Only the item is stored here. showDialog(3) leads to
                            // onPrepareDialog, which starts the fetch, so the pending item must be
                            // set first.
                            boolean isExternalItem = !item2.type.isLiveStream();
                            //need the selected item for callback
                            pendingTrackItem = item2;
                            //show the progress dialog
                            showDialog(3);
                        }
                    }
                    break;
                case 11:    //play and cache
                    if (this.playlist != null) {
                        //get the selected item
                        AudioItem item2 = this.playlist.getItem(itemTag);
                        if (item2 != null) {
                            //check whether this item can be cached
                            boolean isExternalItem = !item2.type.isLiveStream();
                            // Only cacheable items that are not live streams can be downloaded and
                            // played from the cache.
                            if (item2.isCacheable() && isExternalItem) {
                                //get a request code for the play intent
                                int reqCode = RequestCodes.next();
                                // The playlist id lets the service check, when the download
                                // finishes, that this list is still its current one.
                                Playlist localPlaylist = this.playlist;
                                String title = item2.title;
                                //intent to start playback once the file is cached
                                Intent intent = new Intent(
                                        "com.rensalia.sidhumoosewaladollar.audio.action.PLAY",
                                        null, this, AudioService.class);
                                intent.putExtra("com.rensalia.sidhumoosewaladollar.extra.TRACK_INDEX", itemTag);
                                intent.putExtra("com.rensalia.sidhumoosewaladollar.extra.PLAYER_TYPE", 0);
                                if (localPlaylist != null) {
                                    //send the playlist id so the service can
                                    //verify that it's the current one
                                    intent.putExtra("com.rensalia.sidhumoosewaladollar.extra.PLAYLIST_ID",
                                            localPlaylist.id);
                                }
                                intent.putExtra("com.rensalia.sidhumoosewaladollar.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio371916_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.rensalia.sidhumoosewaladollar.extra.TITLE", title);
                                }
                                // Each PendingIntent gets a fresh request code from
                                // RequestCodes.next(). With flag 0, a PendingIntent equal to an
                                // existing one in request code and intent would reuse the old one
                                // and keep its extras.
                                Intent playlistLoadIntent = Audio371916_PlaylistManager.createLoadIntent(this,
                                        "Audio371916_playlist.json");
                                intent.putExtra("com.rensalia.sidhumoosewaladollar.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                        RequestCodes.next(), playlistLoadIntent,
                                        0));
                                PendingIntent playIntent = PendingIntent.getService(this, reqCode,
                                        intent, 0);
                                if (playIntent != null) {
                                    // When connected, the cache service gets the play callback
                                    // directly. Otherwise a DOWNLOAD intent with AUTOPLAY true
                                    // starts it and carries the same PendingIntent.
                                    if (this.audioCacheService != null) {
                                        //ask the cache service for a local file and pass in the playback callback
                                        this.audioCacheService.download(item2.uri, false, true, playIntent);
                                    } else {
                                        Intent cacheIntent = new Intent(
                                                "com.rensalia.sidhumoosewaladollar.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra("com.rensalia.sidhumoosewaladollar.extra.FROM_URI",
                                                item2.uri);
                                        cacheIntent.putExtra("com.rensalia.sidhumoosewaladollar.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.rensalia.sidhumoosewaladollar.extra.AUTOPLAY_INTENT",
                                                playIntent);
                                        startService(cacheIntent);
                                    }
                                    //capture the play event
                                    String category = getEventName();
                                    String label = getActivityTitleForAnalytics();
                                } else {
                                    Toast errorMessage = Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG);
                                    errorMessage.show();
                                }
                            }
                        }
                    }
                    break;
                case 12:    //caching
                    if (this.playlist != null) {
                        //get the selected item
                        AudioItem item2 = this.playlist.getItem(itemTag);
                        if (item2 != null) {
                            //check whether this item can be cached
                            boolean isExternalItem = !item2.type.isLiveStream();
                            if (item2.isCacheable() && isExternalItem) {
                                if (this.audioCacheService != null) {
                                    //tell the cache service to download the file
                                    audioCacheService.downloadFile(item2.uri);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.rensalia.sidhumoosewaladollar.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.rensalia.sidhumoosewaladollar.extra.FROM_URI", item2.uri);
                                    cacheIntent.putExtra("com.rensalia.sidhumoosewaladollar.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:    //download cancel
                    if (this.playlist != null && audioCacheService != null) {
                        //get the selected item
                        AudioItem item2 = this.playlist.getItem(itemTag);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case 14:    //play
                case 15:
                    playTrack(itemTag);
                    //capture the play event
                    String category = getEventName();
                    String label = getActivityTitleForAnalytics();
                    break;
                case 16:    //pause
                    if (this.audioService != null && this.playlist != null) {
                        // Pause and stop act only when the service plays our list and this row is
                        // its current track. A menu on any other row does nothing.
                        boolean isPlayingOwnPlaylist =
                                this.playlist.isSame(this.audioService.getPlaylist()) &&
                                        this.playlist.isCurrentIndex(itemTag);
                        if (isPlayingOwnPlaylist) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null,
                                    this, this.audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:    //stop
                    if (this.audioService != null && this.playlist != null) {
                        boolean isPlayingOwnPlaylist =
                                this.playlist.isSame(this.audioService.getPlaylist()) &&
                                        this.playlist.isCurrentIndex(itemTag);
                        if (isPlayingOwnPlaylist) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                                    this, this.audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:    //delete
                    if (this.audioService != null && this.playlist != null) {
                        boolean deleted = false;
                        //check whether this is the item playing in the audio service
                        boolean isServicePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
                        boolean isPlayingOwnPlaylist =
                                isServicePlaylist && this.playlist.isCurrentIndex(itemTag);
                        // The playing item is rewound before its cache entry is deleted. Deleting
                        // still requires the cache service, but the list is redrawn either way.
                        if (isPlayingOwnPlaylist) {
                            //stop playing the item
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                //delete the selected item
                                audioCacheService.setItemProgress(this.playlist.getItemKey(itemTag), 0);
                            }
                            deleted = true;
                        } else if (this.audioCacheService != null) {
                            //delete the selected item
                            audioCacheService.setItemProgress(this.playlist.getItemKey(itemTag), 0);
                            deleted = true;
                        }
                        if (deleted) {
                            //tell the list to refresh
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:    //uncache
                    if (this.playlist != null) {
                        //get the selected item
                        AudioItem item2 = this.playlist.getItem(itemTag);
                        if (item2 != null) {
                            if (this.audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.rensalia.sidhumoosewaladollar.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.rensalia.sidhumoosewaladollar.extra.FROM_URI", item2.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // true is returned for every handled group, even when a branch did nothing, so the
            // superclass never sees these groups.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Implement AppCompatActivity.onCreate
     * @param savedInstanceState Saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The order matters. The control stub is inflated before any player view is looked up, and
        // applyThemeColors runs last, once those views exist.
        super.onCreate(savedInstanceState);
        //get copies of helpers
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        //set the toolbar title
        setToolbarTitle(R.string.Audio371916_activity_title);
        //install the player controls
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            // NO_ID keeps the inflated root's own layout id instead of giving it a new id.
            vs.setLayoutResource(R.layout.music_controls);
            //inflate the stub to render it visible
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            if (v == null) {
                //hide the stub to prevent it from taking-up
                //space or rendering visible
                vs.setVisibility(View.GONE);
            }
        }
        // Listeners are attached after the stub is inflated so views coming from it can be found.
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
        ImageButton prevButton= (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        //set up the recycler view
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        //set to improve performance if changes in content do not change layout size
        recyclerView.setHasFixedSize(true);
        //layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppLabel.getResId(this);
        }
        boolean gettingTrackInfo = false;
        //consume and restore saved state information
        if (savedInstanceState != null) {
            //see whether we're showing track info right now
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Every key read here must match the one written in onSaveInstanceState, including the
            // spelling of "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            //see whether we were in the process of getting track info
            this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a track-info fetch was under way. Dialog 3 is restored by the
            // framework and its onPrepareDialog starts the fetch again for this item.
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            //shared track info for orientation-changes
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            //status text
           this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            //whether to start the progress-spinner when the action bar is ready
            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            //whether we need the refresh action or not
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            //whether we have an expandable playlist
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        //check the selected track
        if (intent != null) {
            // A recreated screen takes the index it saved, which is -1 once the track started.
            this.autoPlayTrackIndex = savedInstanceState != null ? savedInstanceState.getInt("AutoPlayTrack", -1) : intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is never requested from here. Only an explicit
        // "AutoPlayTrack" index triggers auto-play.
        this.autoPlayPending = false;
        //see whether the playlist manager already has a playlist
        if (!Audio371916_PlaylistManager.isBusyLoadingOrExpanding(this)) {
            //see whether we need to load a saved playlist
            this.playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio371916_track_types,
                    R.array.Audio371916_track_files);
            // An expandable playlist is loaded from its saved file through the manager and arrives
            // later by broadcast. Otherwise the list is built from the resource arrays right away
            // and shown.
            if (this.playlistExpandable) {
                //enable the refresh action
                this.needRefreshAction = true;
                //if we have a saved playlist, load it and update its contents
                long maxAge = 0;
                // maxAge is 86,400,000 ms (24 × 60 × 60 × 1000), one day. It is 0 when returning
                // with track info on screen or being fetched. The value is passed to the manager
                // unchanged.
                boolean isVisible = this.showingTrackInfo || gettingTrackInfo;
                if (!isVisible) {
                    //expire the playlist after a day on initial startup
                    maxAge = 86400000L;
                }
                //submit our request to the service
                loadPlaylist(maxAge);
            } else {
                //build the playlist from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Must be the same name as in expandPlaylist so both builds describe the same
                // playlist.
                builder.name = "Audio371916/playlist_839706_681005_371916";
                builder = builder.addTracks(this,
                        R.array.Audio371916_track_files,
                        R.array.Audio371916_track_titles,
                        R.array.Audio371916_track_descriptions,
                        R.array.Audio371916_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playlistMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // When the manager already holds a playlist, expandability is computed only on a fresh
            // start. After recreation the value restored from the bundle is kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio371916_track_types,
                        R.array.Audio371916_track_files);
                this.needRefreshAction = playlistExpandable;
            }
            //see if it's busy
            if (Audio371916_PlaylistManager.isExpanding(this)) {
                //show the refresh progress
                updateRefreshAction();
            }
        }
        //make the hardware volume controls map to this stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        //show the ad
        AdManager.loadAd(this,
                (LinearLayout)findViewById(
                        R.id.contentAdLayout));
        //save the current screen rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        // getDefaultDisplay can return null, in which case rotation keeps -1.
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the colors from the toolbar theme. onToolbarSwatchReady
        // may apply them again later.
        applyThemeColors(-1);
    }

    /**
     * This is the first gate for groups 1 to 3 when the app may not change system settings. It
     * stores the request, then sends the user to the system page for this package. The answer
     * comes back through onActivityResult with code 50.
     */
    private void showWriteSettingsDialog(final int rq, int itemTag)
    {
        //save the request so we can use it when we return
        this.pendingPermissionType = rq;
        this.pendingTrackIndex = itemTag;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app's own package, or the settings page
                        // opens for a different app.
                        intent.setData(Uri.parse("package:com.rensalia.sidhumoosewaladollar"));
                        // 50 must stay equal to the case in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio371916.this.pendingPermissionType = -1;
                        Audio371916.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListemer = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                Audio371916.this.pendingPermissionType = -1;
                Audio371916.this.pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(message, confirmListener, cancelListemer);
    }

    /**
     * Implement AndromoActivity.onCreateDialog
     * @param id Dialog ID
     * @return Dialog to show
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The track-info view is kept in a field because onPrepareDialog and onSaveInstanceState
        // read it after creation.
        switch (id) {
            case 2:    //track info
                //inflate the track info view
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);
                //set up the dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Both dismiss paths clear the flag, so a later rotation does not reopen
                        // the dialog.
                        Audio371916.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        Audio371916.this.showingTrackInfo = false;
                    }
                });
                return builder.create();
            case 3:    //getting track info
                ProgressDialog gtiDialog = new ProgressDialog(this);
                gtiDialog.setMessage(getString(R.string.getting_track_info));
                gtiDialog.setIndeterminate(true);
                gtiDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        //cancel the background task
                        if (Audio371916.this.trackInfoTask != null) {
                            // removeDialog discards the managed dialog, so the next request
                            // creates a fresh one. The flag and item are cleared only when a task
                            // was running.
                            Audio371916.this.trackInfoTask.cancel(true);
                            Audio371916.this.trackInfoTask = null;
                            Audio371916.this.pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return gtiDialog;
            default: return super.onCreateDialog(id);
        }
    }

    /**
     * Implement AppCompatActivity.onCreateOptionsMenu
     * @param menu Option menu
     * @return Result of the superclass implementation
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the item is forced into the action bar, otherwise it is removed
        // from the menu.
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                updateRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Override this to handle delayed ad load
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this,
                (LinearLayout)findViewById(
                        R.id.contentAdLayout));
    }

    /**
     * Implement AppCompatActivity.onDestroy
     */
    @Override
    protected void onDestroy()
    {
        //cancel the track info task if we have one
        if (trackInfoTask != null) {
            // The task is cancelled so its listener cannot post dialogs for a destroyed activity.
            // Unbinding already happened in onStop.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        //clear the service pointer
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Implement AppCompatActivity.onOptionsItemSelected
     * @param item Menu item selected
     * @return true if handled here, otherwise the superclass result
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = true;
        // Items that are not handled, or that need a playlist this screen does not have, fall
        // through to the superclass.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.PlaylistMode shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                // The shuffle items change the mode but still report not processed, so the
                // superclass also receives them.
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.PlaylistMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                processed = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSame(this.audioService.getPlaylist()) &&
                        (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    this.layoutManager.scrollToPosition(
                            this.audioService.getPlaylist().getCurrentIndex());
                    break;
                }
                Toast errorMessage = Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG);
                errorMessage.show();
                break;
            // The list position is saved first, because the expanded playlist replaces the current
            // one and refreshList restores the scroll from the saved value.
            case R.id.refresh:
                //save the playback state before the playlist is refreshed
                this.savePlaybackState();

                //refresh the playlist
                expandPlaylist();
                //capture the refresh action
                String category = getEventName();
                String label = getActivityTitleForAnalytics();
                break;
            case R.id.share:
            {
                //set the text to be sent to the chooser
                String messageText = "";
                // The share text comes from the service when it is prepared, else from the
                // selected playlist item, else from the app name. Text for an external item ends
                // with its uri.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        //get current title with verb "listening to"
                        messageText = getString(R.string.listening_to, currentTitle);
                    }
                    //add the url if it's external
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isExternal()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += item2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    //get selected item description with verb "listening to"
                    messageText = describeItem(this.playlist.getCurrentItem());
                }
                //if no text yet, use default
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to,
                            AppLabel.getText(this, this.themeColor));
                }
                //set up the chooser intent
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", messageText);
                //open the chooser
                startActivity(intent);
                processed = true;
                break;
            }
            default:
                processed = false;
        }
        boolean superResult = processed;
        if (!processed) {
            superResult = super.onOptionsItemSelected(item);
        }
        return superResult;
    }

    /**
     * Implement AndromoActivity.onPause
     */
    @Override
    protected void onPause()
    {
        // The list position is saved on every pause. retainingInstance is reset here and set again
        // by onRetainCustomNonConfigurationInstance, which runs after onPause during a
        // configuration change.
        super.onPause();
        //save the current selected item so we can find it again next time
        savePlaybackState();
        //no longer retaining non-configuration stuff
        this.retainingInstance = false;
    }

    /**
     * Implement AppCompatActivity.onPrepareDialog
     * @param id Dialog ID
     * @param dialog The dialog to prepare
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialogs 2 and 3 are managed dialogs. onCreateDialog runs once per creation, and this
        // method runs before every show, including the re-show after rotation.
        if (id == 2) {
            //configure the track information dialog
            if (this.showingTrackInfo && this.trackInfoView != null) {
                //show the track title
                TextView textView = (TextView)this.trackInfoView.
                        findViewById(R.id.title_text);
                if (textView != null) {
                    // A title that is null or empty shows track_has_no_title. Every other section
                    // is hidden entirely when its text is empty, together with its heading and
                    // divider.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(getString(
                                R.string.track_has_no_title));
                    }
                }
                //show the artist
                View headingView = null;
                View divider = null;
                View textBox = null;
                headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                divider = this.trackInfoView.findViewById(R.id.artist_line);
                textBox = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textBox != null) {
                        ((TextView)textBox).setText(this.trackInfoArtist);
                        textBox.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textBox != null) {
                        textBox.setVisibility(View.GONE);
                    }
                }
                headingView = null;
                divider = null;
                textBox = null;
                //show the album
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                divider = this.trackInfoView.findViewById(R.id.album_line);
                textBox = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textBox != null) {
                        ((TextView)textBox).setText(this.trackInfoAlbum);
                        textBox.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textBox != null) {
                        textBox.setVisibility(View.GONE);
                    }
                }
                headingView = null;
                divider = null;
                textBox = null;
                //show the year
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                divider = this.trackInfoView.findViewById(R.id.year_line);
                textBox = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textBox != null) {
                        ((TextView)textBox).setText(this.trackInfoYear);
                        textBox.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textBox != null) {
                        textBox.setVisibility(View.GONE);
                    }
                }
                headingView = null;
                divider = null;
                textBox = null;
                //show the current shoutcast information
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textBox = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textBox != null) {
                        ((TextView)textBox).setText(this.trackInfoShoutcast);
                        textBox.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textBox != null) {
                        textBox.setVisibility(View.GONE);
                    }
                }
                headingView = null;
                divider = null;
                textBox = null;
                //show the description
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                divider = this.trackInfoView.findViewById(R.id.description_line);
                textBox = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textBox != null) {
                        ((TextView)textBox).setText(this.trackInfoDescription);
                        textBox.setVisibility(View.VISIBLE);
                        //restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content. Before layout the scroll range is unknown and scrollTo has
                            // no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Audio371916.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textBox != null) {
                        textBox.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            //start getting the track info for the pending item
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Stream metadata is fetched only when isNewBadHtml says this uri differs from the
                // last bad response. Otherwise the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    //call the Shoutcast utility to get metadata for this stream
                    if (this.isNewBadHtml(item.uri)) {
                        //set up the listener for the metadata
                        ShoutcastInfoTask.Listener listener = new Audio371916_StreamInfoListener(this, item);
                        //make a new task with the listener and start it
                        this.pendingTrackItem = item;
                        // The task is stored so the progress dialog's cancel listener and
                        // onDestroy can cancel it.
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        this.trackInfoTask = task;
                        //execute the task with the url
                        task.execute(new String[]{item.uri});
                    } else {
                        //show the track info without metadata
                        ShoutcastMetadata metadata = ShoutcastMetadata.empty();
                        showTrackInfo(item, metadata);
                    }
                } else {
                    //make a new task with the listener
                    this.pendingTrackItem = item;
                    //set up the listener for the track info
                    final TrackInfoCallback listener = new Audio371916_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        //read the track info from the asset file
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = task;
                        try {
                            String itemFile = item.uri;
                            //will have to use the asset manager to open the resource
                            String assetFile = itemFile;
                            String folder = playlist.folder;
                            // The asset path is the playlist folder plus the item uri. For
                            // example, folder "audio" and uri "a.mp3" give "audio/a.mp3". A null
                            // or empty folder leaves the uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                assetFile = folder + "/" + itemFile;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetFile);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still opens, showing only
                            // what the item itself holds.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            //make sure we don't need this for later
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio371916_ShowItemInfo(this, item));
                            }
                        }
                    } else {
                        //read the track info from the url
                        UrlTrackInfoTask task = new UrlTrackInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                //nothing to get, so dismiss the progress dialog
                if (handler != null) {
                    // Removing dialog 3 is posted because this code runs while that same dialog is
                    // being prepared.
                    handler.post(new Audio371916_ShowTrackInfoError(this));
                }
            }
        }
    }

    /**
     * Implement AppCompatActivity.onPrepareOptionsMenu
     * @param menu Menu
     * @return Result of the superclass implementation
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        //set up the shuffle mode menu checkbox
        MenuItem item;
        SubMenu subMenu;
        // Check marks are set from the stored modes every time the menu opens, so they follow
        // changes made with the indicator buttons.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                int itemId = shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        //set up the repeat mode menu checkbox
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is checked when the stored mode matches no case.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: itemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle permission request response
     * @param requestCode The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     * which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // Codes 1 to 3 are the request types from setRingtoneWithPermission. When a request is
        // cancelled, grantResults is empty, hence the length check before index 0.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //set the selected ringtone
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //set the selected notification sound
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //set the selected alarm sound
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Codes not issued by this class go to the superclass. The pending fields below are
            // still cleared for them.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        //clean up the stored values
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Implement AppCompatActivity.onRestart()
     */
    @Override
    protected void onRestart()
    {
        // Only expandable playlists are refreshed on return. An expanded one is expanded again,
        // and a saved one is loaded with a one-day limit.
        super.onRestart();
        //check to see if the playlist needs to be expanded
        if (playlistExpandable) {
            AdManager.refresh();
            //ask the playlist manager what to do about the playlist
            PlaylistStatus status = Audio371916_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                //load the existing playlist and expand later if it's too old.
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Implement AppCompatActivity.onRestoreInstanceState
     * @param savedInstanceState Saved instance state
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Implement AppCompatActivity.onResume
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Mark the instance as retained for a configuration change.
     * @return Non-configuration object
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as retained for a configuration change. onPause resets the flag.
        this.retainingInstance = true;
        Object nonConfigurationInstance = super.onRetainCustomNonConfigurationInstance();
        return nonConfigurationInstance;
    }

    /**
     * Save instance state. Most of this is to save get-track-info stuff.
     * @param savedInstanceState Saved instance state bundle
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // The item is saved only while its fetch is under way. onCreate uses its presence to
        // resume the fetch.
        if (this.pendingTrackItem != null) {
            //put the item so we can get track info for it when we come back
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        //save the last "Bad" html string from track info
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        //save whether we're showing track info
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the dialog is open. Otherwise no value is
        // written and onCreate reads 0.
        if (showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.
                    findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // The dialog text is saved so it can be shown again after recreation without fetching it
        // again.
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putInt("AutoPlayTrack", this.autoPlayTrackIndex);
        //whether to start the progress-spinner when the action bar is ready
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        //whether we need the refresh action or not
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        //whether we have an expandable playlist
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        //status text
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Implement AndromoActivity.onStart
     */
    @Override
    protected void onStart()
    {
        // Binds and registers receivers on every start; onStop undoes both. The binding flags keep
        // a second bind from starting while one is still in progress.
        super.onStart();
        //get a copy of the current player type
        this.playerType = PodcastPreferences.getPlayerType(this);
        //bind to the service so we can control it
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.rensalia.sidhumoosewaladollar.audio.action.START",
                    null, this, AudioService.class);
            // PLAYER_TYPE 0 is the same value sent with play intents from this class.
            intent.putExtra("com.rensalia.sidhumoosewaladollar.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        //bind to the cache service
        if (!this.cacheBound) {
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        //prepare and register a custom receiver
        if (this.audioServiceReceiver == null) {
            //filter for state change broadcasts from the player service
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.rensalia.sidhumoosewaladollar.broadcast.STATE_CHANGED");
            //add some other actions
            broadcastFilter.addAction("com.rensalia.sidhumoosewaladollar.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.rensalia.sidhumoosewaladollar.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.rensalia.sidhumoosewaladollar.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.rensalia.sidhumoosewaladollar.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            //create a new player state broadcast receiver
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                //register the new receiver so it can respond to state broadcasts
                localBroadcastManager.registerReceiver(
                        this.audioServiceReceiver,
                        broadcastFilter);
            }
        }
        //prepare and register a custom receiver
        if (this.setRingtoneReceiver == null) {
            //filter for broadcasts from the set-ringtone service
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.rensalia.sidhumoosewaladollar.SetRingtoneService.RINGTONE_SET");
            //add some other actions
            broadcastFilter.addAction("com.rensalia.sidhumoosewaladollar.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            //create a new set-ringtone broadcast receiver
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                //register the new receiver so it can respond to state broadcasts
                localBroadcastManager.registerReceiver(
                        this.setRingtoneReceiver,
                        broadcastFilter);
            }
        }
        //prepare and register a custom receiver
        if (this.playlistManagerReceiver == null) {
            //filter for state change broadcasts from the playlist manager service
            IntentFilter broadcastFilter = new IntentFilter(
                    "com.rensalia.sidhumoosewaladollar.Audio371916.PlaylistManager.broadcast.PLAYLIST_LOADED");
            //add some other actions
            broadcastFilter.addAction(
                    "com.rensalia.sidhumoosewaladollar.Audio371916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction(
                    "com.rensalia.sidhumoosewaladollar.Audio371916.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction(
                    "com.rensalia.sidhumoosewaladollar.Audio371916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction(
                    "com.rensalia.sidhumoosewaladollar.Audio371916.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            //create a new playlist manager broadcast receiver
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                //register the new receiver so it can respond to state broadcasts
                localBroadcastManager.registerReceiver(
                        this.playlistManagerReceiver,
                        broadcastFilter);
            }
        }
        //update the player controls
        updatePlayerUi();
    }

    /**
     * Implement AppCompatActivity.onStop
     */
    @Override
    protected void onStop()
    {
        // An expandable playlist is saved when leaving the screen, unless the manager reports it
        // already saved, so the next start can load it instead of expanding it.
        super.onStop();
        //save the playlist unless it's already saved
        if (this.playlistExpandable &&
                !Audio371916_PlaylistManager.isBusySavingOrExpanding(this)) {
            this.savePlaylist();
        }
        //clean up
        if (syncTask != null) {
            syncTask.cancel(true);
            this.syncTask = null;
        }
        //unbind from the player service
        if (this.serviceBound || this.serviceBinding) {
            // Unbinding whenever a bind was made, also one still pending or disconnected. Both flags
            // are reset so the next onStart binds again.
            unbindService(playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        //unbind from the cache service
        if (this.cacheBound) {
            unbindService(cacheConnection);
            this.cacheBound = false;
        }
        // Each receiver is set to null after unregistering. onStart only registers receivers that
        // are null, so this pairing prevents double registration.
        if (this.audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next updatePlayerUi looks them up again and rewrites the
        // title.
        this.trackTitleView = null;
        this.seekBar = null;
        // This also clears progressRunning, so the spinner is not restarted by a later menu
        // rebuild.
        hideRefreshAction();
    }

    /**
     * Implement AndromoActivity.onToolbarSwatchReady()
     * @param borderColor Color for notification bar and border
     * @param menuColor Color for functional elements such as action bar icons
     */
    @Override
    protected void onToolbarSwatchReady(int borderColor, int menuColor)
    {
        // -1 means no border color was supplied, so the control bar keeps its background. The menu
        // color still goes to applyThemeColors, where -1 means the theme.
        if (borderColor != -1) {
            this.toolbarColor = borderColor;
            // The stub's id is used to find the inflated control bar for its background color.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(menuColor);
    }

    /**
     * Implement AndromoActivity.onUserLeaveHint
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Implement AndromoActivity.setContentView()
     */
    @Override
    protected void setContentView()
    {
        // Called by the base activity to install this screen's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast receiver for player state broadcasts from the service
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this screen's list. Playback
            // started from another screen therefore never changes these controls.
            if (!isPlayingOwnPlaylist()) {
                //ignore all actions if we're not playing our list
                return;
            }
            if ("com.rensalia.sidhumoosewaladollar.broadcast.STATE_CHANGED".equals(action)) {
                //get the playback state string
                String stateName = intent.getStringExtra("com.rensalia.sidhumoosewaladollar.extra.STATE");
                //get the player type
                int playerType = intent.getIntExtra("com.rensalia.sidhumoosewaladollar.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must always
                // send an AudioService.State name.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Stopped clears the title only when it is not the no_track text, so the
                    // placeholder survives a stop.
                    case Stopped:
                        //show the initial seek bar status
                        if (Audio371916.this.seekBar == null) {
                            Audio371916.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (Audio371916.this.seekBar != null) {
                            Audio371916.this.seekBar.setProgress(0);
                        }
                        Audio371916.this.setCurrentTimeText("0:00");
                        Audio371916.this.updatePlayPauseButtons(false);
                        Audio371916.this.resetStatusBlink();
                        //set the track title to blank, unless it's currently the no-track message
                        if (Audio371916.this.statusText != null &&
                                !Audio371916.this.statusText.equals(getString(R.string.no_track))) {
                            Audio371916.this.setTrackTitle("");
                        }
                        break;
                    // The pause button is shown as soon as preparing starts, before any audio
                    // plays, so the user can cancel a slow stream.
                    case Preparing:
                        if (Audio371916.this.audioService != null) {
                            Audio371916.this.setTrackTitle(Audio371916.this.audioService.getNowPlayingText());
                        }
                        Audio371916.this.updatePlayPauseButtons(true);
                        Audio371916.this.resetStatusBlink();
                        //initialize player controls
                        if (Audio371916.this.seekBar != null) {
                            Audio371916.this.seekBar.setProgress(0);
                        }
                        Audio371916.this.setCurrentTimeText("0:00");
                        break;
                    // Playing does a full refresh, which also sets the seek bar's max and restarts
                    // the progress loop.
                    case Playing:
                        Audio371916.this.updatePlayerUi();
                        Audio371916.this.updatePlayPauseButtons(true);
                        Audio371916.this.resetStatusBlink();
                        break;
                    // Paused keeps the position on screen and blinks it. The blink is stopped by
                    // the next Stopped, Preparing or Playing state.
                    case Paused:
                        Audio371916.this.updatePlayPauseButtons(false);
                        if (Audio371916.this.blinker != null) {
                            Audio371916.this.blinker.start();
                        }
                        break;
                }
                //update the recycler view
                RecyclerView.Adapter adapter = Audio371916.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.rensalia.sidhumoosewaladollar.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio371916.this.seekBar != null) {
                    int position = intent.getIntExtra("com.rensalia.sidhumoosewaladollar.extra.SEEK_POSITION", 0);
                    Audio371916.this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.rensalia.sidhumoosewaladollar.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //set the track title to the now-playing text
                String track = intent.getStringExtra("com.rensalia.sidhumoosewaladollar.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track. While the service is stopped, a
                // non-empty text replaces any other title with an empty one instead of showing it.
                if (track != null && track.length() != 0) {
                    //if the service is stopped, and the status text isn't the default, clear it
                    if (Audio371916.this.audioService != null &&
                            Audio371916.this.audioService.getState() == AudioService.State.Stopped &&
                            Audio371916.this.statusText != null && !Audio371916.this.statusText.equals(getString(R.string.no_track))) {
                        track = "";
                    }
                } else {
                    track = getString(R.string.no_track);
                }
                setTrackTitle(track);
            } else if ("com.rensalia.sidhumoosewaladollar.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.rensalia.sidhumoosewaladollar.broadcast.ERROR".equals(action)) {
                //track error message
                String message = intent.getStringExtra("com.rensalia.sidhumoosewaladollar.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Broadcast receiver for result from ringtone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.rensalia.sidhumoosewaladollar.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.rensalia.sidhumoosewaladollar.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Playlist manager receiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // playlistWasPlaying is computed before this.playlist is replaced. Afterwards, isSame
            // would compare the service's list with the new list rather than the one this screen
            // had shown. A service with no playlist counts as playing ours, so the loaded list is
            // installed there too.
            if ("com.rensalia.sidhumoosewaladollar.Audio371916.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                //whether the service should be switched to the loaded playlist
                boolean playlistWasPlaying = Audio371916.this.audioService != null &&
                        (Audio371916.this.audioService.getPlaylist() == null ||
                                Audio371916.this.audioService.getPlaylist().isSame(Audio371916.this.playlist));
                //save the repeat mode and shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read from preferences before the loaded list is installed, then
                // written onto it. A saved or expanded playlist therefore never overrides the
                // user's current shuffle and repeat choice.
                Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                //get the loaded playlist from the playlist manager
                Playlist playlist = Audio371916_PlaylistManager.getCurrentPlaylist();
                // If the manager has no playlist, the screen keeps whatever list it had and
                // nothing is handed to the service.
                if (playlist != null) {
                    //restore the repeat mode and shuffle mode
                    Audio371916.this.playlist = playlist;
                    Audio371916.this.playlist.repeatMode = repeatMode;
                    Audio371916.this.playlist.playlistMode = shuffleMode;
                    //hand the playlist to the service
                    syncServicePlaylist(Audio371916.this.playlist);
                    //refresh the ui
                    refreshList();
                    updateModeIndicators();
                    //save the playlist
                    savePlaylist();
                    if (playlistWasPlaying) {
                        Audio371916.this.audioService.setPlaylist(Audio371916.this.playlist);
                        Audio371916.this.audioService.startPosition = 0;
                    }
                    //reset the player ui
                    updatePlayerUi();
                    //if the service is paused and player is in paused state, blink the progress
                    if (Audio371916.this.audioService != null && isPlayingOwnPlaylist() &&
                            Audio371916.this.audioService.getState() == AudioService.State.Paused) {
                        if (Audio371916.this.blinker != null) {
                            Audio371916.this.blinker.start();
                        }
                    }
                }
            } else if ("com.rensalia.sidhumoosewaladollar.Audio371916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to building the playlist again from the resource
                // arrays. The result then arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.rensalia.sidhumoosewaladollar.Audio371916.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                //whether the service should be switched to the expanded playlist
                boolean playlistWasPlaying = Audio371916.this.audioService != null &&
                        (Audio371916.this.audioService.getPlaylist() == null ||
                                Audio371916.this.audioService.getPlaylist().isSame(Audio371916.this.playlist));
                //save the repeat mode and shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                //get the expanded playlist from the playlist manager
                Playlist playlist = Audio371916_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    //restore the repeat mode and shuffle mode
                    Audio371916.this.playlist = playlist;
                    Audio371916.this.playlist.repeatMode = repeatMode;
                    Audio371916.this.playlist.playlistMode = shuffleMode;
                    //hand the playlist to the service
                    syncServicePlaylist(Audio371916.this.playlist);
                    //refresh the ui
                    refreshList();
                    updateModeIndicators();
                    if (playlistWasPlaying) {
                        Audio371916.this.audioService.setPlaylist(Audio371916.this.playlist);
                        Audio371916.this.audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist, so a failed
                // expand never leaves it running.
                Audio371916.this.hideRefreshAction();
            } else if ("com.rensalia.sidhumoosewaladollar.Audio371916.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.rensalia.sidhumoosewaladollar.Audio371916.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("com.rensalia.sidhumoosewaladollar.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant, so the manager and this receiver must agree on the
                    // names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            //turn off the spinner
                            Audio371916.this.hideRefreshAction();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default: break;
                    }
                }
            }
        }
    }

    /**
     * Cache file receiver
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Asynchronous task for synchronizing the cache with the playlist
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Enclosing class instance
         */
        Audio371916 owner;

        /**
         * Check the cache entries of the playlist items and fix their states
         * @param params unused
         * @return true if UI needs to be refreshed, false if not
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            // Reads the owner's playlist and services from the background thread. owner must be
            // set before execute. Returns true when any cache entry changed and the list needs
            // redrawing.
            boolean refreshNeeded = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable();
                boolean isMobile = NetworkUtils.isMobile();
                if (owner.audioService != null) {
                    //get the current item, so we can see if we need to change it
                    boolean isPlayingOwnPlaylist = false;
                    AudioItem currentItem = null;
                    isPlayingOwnPlaylist = owner.playlist.
                            isSame(owner.audioService.getPlaylist());
                    if (isPlayingOwnPlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        //so we know we're not looking at it
                        currentItem = AudioItem.empty();
                    }
                    //check all cached entries in our playlist, update the service, if necessary
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        //check for cancel
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isItem = playlistItem.isSame(currentItem);
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A cached flag is kept only when the network is reported
                                // available and the cached file exists. Otherwise the entry is
                                // marked uncached.
                                if (cacheItem.cached) {
                                    //verify that the cached file exists
                                    if (!(isNetworkAvailable && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemSaved(uri, false);
                                        refreshNeeded = true;
                                    }
                                } else {
                                    //if it's downloaded, verify that the file exists before we mark it cached
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        // A finished download becomes cached only under the same
                                        // two conditions. Otherwise its status goes back to NONE.
                                        if (isNetworkAvailable && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                            owner.audioCacheService.setItemSaved(uri, true);
                                        } else {
                                            //file doesn't exist, set status to none
                                            owner.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                        }
                                        refreshNeeded = true;
                                    }
                                }
                                CacheItem.Status itemStatus = cacheItem.status;
                                // A queued download starts only when the connection is reported
                                // mobile, and only for cacheable items that are not live streams.
                                if (isMobile && itemStatus == CacheItem.Status.QUEUED) {
                                    //start the queued download
                                    if (playlistItem.isCacheable() &&
                                            !playlistItem.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if (itemStatus == CacheItem.Status.PLAYING || itemStatus == CacheItem.Status.STREAMING) {
                                    //mark the file stopped if it isn't the current item of our playlist
                                    if (!isPlayingOwnPlaylist || !isItem) {
                                        // A PLAYING or STREAMING mark stays only on the service's
                                        // current item of our list. Every other item is marked
                                        // STOPPED.
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                        refreshNeeded = true;
                                    }
                                }
                            }
                            //make sure current item is marked playing, streaming or paused
                            if (isPlayingOwnPlaylist && isItem) {
                                // The current item's status is then set from the live service
                                // state. A stopped service leaves it unchanged.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(
                                                uri,
                                                CacheItem.Status.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(
                                                uri,
                                                CacheItem.Status.PLAYING);
                                    }
                                    refreshNeeded = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(
                                            uri,
                                            CacheItem.Status.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    //the audio service isn't connected
                    int itemCount = owner.playlist.size();
                    // Without the player service, only the cached and downloaded checks run. Play
                    // states are left as they are.
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistItem = owner.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    //verify that the cached file exists
                                    if (!(isNetworkAvailable && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemSaved(uri, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    //verify that the file exists before we mark it cached
                                    if (isNetworkAvailable && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        //file doesn't exist, set status to none
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(refreshNeeded);
        }

        /**
         * Called if user cancels the task
         */
        @Override
        protected void onCancelled()
        {
        }

        /**
         * Refresh the list if needed
         */
        @Override
        protected void onPostExecute(Object result)
        {
            boolean refreshNeeded = ((Boolean)result).booleanValue();
            // A cancelled task never touches the list, even if entries changed.
            if (!isCancelled() && refreshNeeded) {
                if (owner.recyclerView != null) {
                    //refresh the list
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
