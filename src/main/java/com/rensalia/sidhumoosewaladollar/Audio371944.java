/*
 * Runs one audio list screen through its lifecycle. The playlist is either built at once from
 * resource arrays or requested from the playlist manager service, which answers by local broadcast
 * through its shared playlist. onStart binds AudioService and registers the receiver, onStop saves
 * and releases both, and onRestart reloads or re-expands by the manager's status. Track info goes
 * from the context menu through showDialog(3), whose preparation starts the fetch, to listeners
 * and runnables that fill the fields and open dialog 2.
 */
package com.rensalia.sidhumoosewaladollar;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Screen for the playlist of the Audio371944 resource arrays. Its live stream and podcast feed
 * make it expandable, so Audio371944_PlaylistManager loads, expands and saves it, and the result
 * arrives by broadcast. A tapped track plays in AudioService, and a row's context menu shows its
 * track info (dialog 3 while fetching, then dialog 2).
 */
public class Audio371944 extends AndromoActivity implements AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnCreateContextMenuListener
{
    /**
     * Utility class shared among implementations
     */
    private static AndromoActivity.ThemeChecker helper = new AndromoActivity.ThemeChecker();

    /**
     * The file the manager loads the playlist from and saves it to
     */
    private static final String PLAYLIST_FILE = "Audio371944_playlist.json";

    /**
     * Track information shown in dialog 2, filled by showTrackInfo and the $17 and $18 classes
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    /**
     * True from the moment dialog 2 is opened until its OK button or a cancel resets it.
     */
    boolean showingTrackInfo = false;

    /**
     * The uri of the last live stream whose status page could not be used; the next request for
     * it skips the fetch.
     */
    volatile String lastBadHtml;

    /**
     * Null until the resource build in onCreate or a manager broadcast sets it. The click,
     * context-menu and hand-off paths return early while it is null.
     */
    private Playlist playlist;
    /**
     * Fixed in onCreate from the track arrays. When it is false, the lifecycle methods never ask
     * the manager to load, expand or save.
     */
    private boolean playlistExpandable;
    /**
     * Null until the connection delivers it; onItemClick and the hand-off do nothing while it is
     * null.
     */
    private AudioService audioService;
    /**
     * Holds bindService's result, so a bind that failed is not unbound in onStop.
     */
    private boolean serviceBound;
    private RecyclerView recyclerView;
    /**
     * Inflated only when dialog 2 is first created. Until then updateTrackInfoViews returns at
     * once, and the fields alone carry the values.
     */
    private View trackInfoView;
    /**
     * The running fetch, cancelled by dialog 3's cancel and by onDestroy; clearTrackInfo forgets
     * it once a result is handled.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * The item chosen from the context menu, read when dialog 3 is prepared and reset to null by
     * clearTrackInfo.
     */
    private AudioItem pendingTrackItem;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there.
     */
    private Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Non-null exactly while registered, from onStart to onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Service connection event handler. A service without a playlist is given ours.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast relies on the binder being AudioService's LocalBinder.
            Audio371944.this.audioService = (AudioService)((LocalBinder)service).serviceReference.get();
            // The playlist may already exist if onCreate built it; otherwise a later broadcast
            // hands it over through useManagerPlaylist.
            Audio371944.this.handPlaylistToService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // The binding stays until onStop releases it.
        }
    };

    /**
     * Implement AppCompatActivity.onCreate
     * @param savedInstanceState Saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio371944_activity_title);
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio371944_track_types,
                R.array.Audio371944_track_files);
        if (this.playlistExpandable) {
            // A load or expansion still running delivers its playlist by broadcast.
            if (!Audio371944_PlaylistManager.isLoadingOrExpanding(this)) {
                //expire the playlist after a day
                loadPlaylist(86400000L);
            }
        } else {
            //build the playlist from the resources
            Playlist.PlaylistExpander builder = newExpander();
            // Without the manager, the resource arrays give the whole playlist synchronously. It
            // is shown at once, and onStop never saves it.
            builder.addTracks(this, R.array.Audio371944_track_files, R.array.Audio371944_track_titles,
                    R.array.Audio371944_track_descriptions, R.array.Audio371944_track_types);
            this.playlist = builder.build();
            refreshList();
        }
    }

    /**
     * Implement AppCompatActivity.onStart: bind the player service and listen to the manager.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // onStart can run many times; the flag keeps a second bind from being made while one is
        // held.
        if (!this.serviceBound) {
            Intent intent = new Intent("com.rensalia.sidhumoosewaladollar.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.rensalia.sidhumoosewaladollar.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. The connection callback arrives
            // later, so onCreate's playlist is handed over then.
            this.serviceBound = bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(Audio371944_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            broadcastFilter.addAction(Audio371944_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastFilter.addAction(Audio371944_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            // Registered only between onStart and onStop, so broadcasts sent while the screen is
            // stopped are missed; onRestart asks again by status.
            localBroadcastManager.registerReceiver(this.playlistManagerReceiver, broadcastFilter);
        }
    }

    /**
     * Implement AppCompatActivity.onStop: save an expandable playlist unless a save or an
     * expansion (which saves too) is running, and let go of the service and the manager.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (this.playlistExpandable && this.playlist != null &&
                !Audio371944_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.serviceBound) {
            unbindService(playerConnection);
            // Cleared so the next onStart binds again.
            this.serviceBound = false;
        }
        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
    }

    /**
     * Implement AppCompatActivity.onRestart: an expanded playlist is expanded again, a saved one
     * loaded with a one-day limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable) {
            // The manager's recorded status picks the restart path; any other status leaves the
            // current playlist as it is.
            PlaylistStatus status = Audio371944_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Implement AppCompatActivity.onDestroy
     */
    @Override
    protected void onDestroy()
    {
        // A cancelled task does not reach onPostExecute, so its listener is not called for a
        // destroyed screen.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        super.onDestroy();
    }

    /**
     * Every playlist this screen builds starts with the same name, AUTOMATIC load mode and this
     * class as owner.
     */
    private Playlist.PlaylistExpander newExpander()
    {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio371944/playlist_839706_681005_371944";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.ownerClassName = this.getClass().getName();
        return builder;
    }

    /**
     * Ask the playlist manager to load the saved playlist.
     * @param maxAge Maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent(Audio371944_PlaylistManager.ACTION_LOAD, null, this,
                Audio371944_PlaylistManager.class);
        intent.putExtra(Audio371944_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio371944_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        // The result comes back as one of the three broadcasts the receiver listens for, not as a
        // return value.
        startService(intent);
    }

    /**
     * Ask the playlist manager to build the playlist from the resource arrays and save it.
     */
    private void expandPlaylist()
    {
        // The intent carries only resource ids and the file name. The playlist with this screen's
        // settings reaches the manager through its shared slot, which is set before the service
        // starts.
        Audio371944_PlaylistManager.setSharedPlaylist(newExpander().build());
        Intent intent = new Intent(Audio371944_PlaylistManager.ACTION_EXPAND, null, this,
                Audio371944_PlaylistManager.class);
        intent.putExtra(Audio371944_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio371944_track_files);
        intent.putExtra(Audio371944_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio371944_track_titles);
        intent.putExtra(Audio371944_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio371944_track_descriptions);
        intent.putExtra(Audio371944_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio371944_track_types);
        intent.putExtra(Audio371944_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // The expansion also saves, which is why onStop skips its own save while one is running.
        intent.putExtra(Audio371944_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * Ask the playlist manager to save our playlist.
     */
    private void savePlaylist()
    {
        // The playlist object itself travels to the manager through the shared slot, not in the
        // intent.
        Audio371944_PlaylistManager.setSharedPlaylist(this.playlist);
        Intent intent = new Intent(Audio371944_PlaylistManager.ACTION_SAVE, null, this,
                Audio371944_PlaylistManager.class);
        intent.putExtra(Audio371944_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        startService(intent);
    }

    /**
     * Show the manager's playlist and hand it to a service that has none.
     */
    private void useManagerPlaylist()
    {
        // A broadcast that finds no shared playlist leaves the screen unchanged.
        Playlist managerPlaylist = Audio371944_PlaylistManager.getSharedPlaylist();
        if (managerPlaylist != null) {
            this.playlist = managerPlaylist;
            refreshList();
            handPlaylistToService();
        }
    }

    private void handPlaylistToService()
    {
        // Both must be present; whichever comes last, the binding or the playlist delivery, makes
        // the hand-off.
        if (this.audioService != null && this.playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // A service that already holds a non-empty playlist keeps it; only an absent or empty
            // one is replaced, starting from position 0.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
            }
        }
    }

    /**
     * Update the contents of the recycler view.
     */
    void refreshList()
    {
        // The adapter is created once with this screen as context and both listeners; later calls
        // only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio371944));
        } else {
            ((AudioListAdapter)this.recyclerView.getAdapter()).setPlaylist(this.playlist);
        }
    }

    /**
     * Implement AudioListAdapter.OnItemClickListener: play the tapped track in the service.
     * @param position Position clicked
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0 || this.audioService == null || this.playlist == null) {
            return;
        }
        // Unlike the hand-off, a tap always replaces the service's playlist with this screen's.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        this.audioService.setAutoResume(false);
        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this,
                this.audioService.getClass());
        // The tapped position goes to the service as the track index of a start command, using the
        // play action the service reports.
        playIntent.putExtra("com.rensalia.sidhumoosewaladollar.extra.TRACK_INDEX", position);
        startService(playIntent);
    }

    /**
     * Implement AudioListAdapter.OnCreateContextMenuListener
     * @param menu Menu to populate
     * @param itemTag tag of item that was clicked
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemTag)
    {
        // itemTag is used as the playlist index, and the same value becomes the menu item's id, so
        // onContextItemSelected can find the item again.
        AudioItem playlistItem = this.playlist != null ? this.playlist.getItem(itemTag) : null;
        if (playlistItem != null) {
            menu.setHeaderTitle(playlistItem.title);
            // Group 6 marks this screen's track-info entry; onContextItemSelected handles only
            // that group.
            menu.add(6, itemTag, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Implement AppCompatActivity.onContextItemSelected: group 6 shows the item's track info.
     * @param item The context menu item that was selected.
     * @return true for track info, otherwise the superclass result
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (item.getGroupId() == 6 && this.playlist != null && this.playlist.getItem(item.getItemId()) != null) {
            // onPrepareDialog(3) starts the fetch for the pending item.
            this.pendingTrackItem = this.playlist.getItem(item.getItemId());
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Implement AndromoActivity.onCreateDialog
     * @param id Dialog ID: 2 track info, 3 getting track info
     * @return Dialog to show
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case 2:
                // Kept in a field so updateTrackInfoViews can reach it from outside the dialog.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // OK and cancel both clear the flag, so it is false once the user closes
                        // dialog 2.
                        Audio371944.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        Audio371944.this.showingTrackInfo = false;
                    }
                });
                return builder.create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and clears the pending state. removeDialog(3)
                        // then discards the dialog, so no part of this request stays attached to
                        // it.
                        if (Audio371944.this.trackInfoTask != null) {
                            Audio371944.this.trackInfoTask.cancel(true);
                        }
                        clearTrackInfo(Audio371944.this);
                        removeDialog(3);
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Implement AndromoActivity.onPrepareDialog: dialog 2 shows the fields, dialog 3 starts the
     * fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, so each request for dialog 3 starts exactly
        // one fetch or posts one runnable.
        if (id == 2) {
            updateTrackInfoViews(this);
        } else if (id == 3) {
            // A local copy, because clearTrackInfo may reset the field before a result arrives.
            final AudioItem item = this.pendingTrackItem;
            if (item == null) {
                //nothing to get, so dismiss the progress dialog
                this.handler.post(new ShowTrackInfoError(this));
            } else if (item.type.isLiveStream()) {
                // A stream whose status page failed last time is shown without metadata.
                if (item.uri != null && !item.uri.equals(this.lastBadHtml)) {
                    // The listener keeps its own reference to the item, independent of
                    // pendingTrackItem.
                    ShoutcastInfoTask task = new ShoutcastInfoTask(new StreamInfoListener(this, item));
                    this.trackInfoTask = task;
                    task.execute(item.uri);
                } else {
                    // Reached for a null uri as well as for the stream last marked bad. Posting
                    // lets the current showDialog(3) call finish before the runnable removes that
                    // dialog.
                    this.handler.post(new ShowItemInfo(this, item));
                }
            } else if (item.isAsset()) {
                AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackInfoListener(this, item));
                this.trackInfoTask = task;
                try {
                    String folder = this.playlist.folder;
                    // With folder "audio" and uri "a.mp3", the asset opened is "audio/a.mp3". A
                    // null or empty folder opens the uri as given.
                    String assetFile = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                    // A missing asset, or one stored compressed, throws IOException here instead
                    // of giving a descriptor.
                    AssetFileDescriptor afd = getAssets().openFd(assetFile);
                    // The task takes over the descriptor and closes it when it finishes.
                    task.execute(afd);
                } catch (IOException e) {
                    // The dialog still opens, with what the item itself holds.
                    e.printStackTrace();
                    // The task never ran, so it is dropped before the item-only dialog is posted.
                    this.trackInfoTask = null;
                    this.handler.post(new ShowItemInfo(this, item));
                }
            } else {
                // An item that is neither a live stream nor an asset is fetched by its uri with
                // UrlTrackInfoTask.
                UrlTrackInfoTask task = new UrlTrackInfoTask(new TrackInfoListener(this, item));
                this.trackInfoTask = task;
                task.execute(item.uri);
            }
        }
    }

    /**
     * Show the track information dialog for a live stream.
     * @param item AudioItem to show track information for
     * @param info Shoutcast status, or ShoutcastMetadata.empty() for none
     */
    void showTrackInfo(AudioItem item, ShoutcastMetadata info)
    {
        // Dialog 3 is removed first, and clearTrackInfo then drops the finished task and the
        // pending item.
        removeDialog(3);
        clearTrackInfo(this);
        this.trackInfoTitle = item.title;
        // empty() is compared by identity, so only that exact object counts as no data.
        if (info != null && info != ShoutcastMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // With item title "Radio" and song "Song", the title becomes Radio, a blank line,
                // then Song.
                this.trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            }
            // A status of 0 reads as offline and any other value as online. The remaining lines
            // format listener counts and bitrate through string resources.
            this.trackInfoShoutcast = getString(info.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newLine + getString(R.string.metadata_bitrate, info.bitrate);
        }
        this.trackInfoDescription = item.description;
        updateTrackInfoViews(this);
        this.showingTrackInfo = true;
        showDialog(2);
    }

    /**
     * Drop a finished track-info fetch and clear the fields of the track-info dialog.
     */
    static void clearTrackInfo(Audio371944 activity)
    {
        // Forgetting the task does not cancel it; callers that need it stopped cancel first, as
        // dialog 3's cancel does.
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
     * Fill the track-info views from the fields. A section with no text is hidden together with
     * its heading and divider.
     */
    static void updateTrackInfoViews(Audio371944 activity)
    {
        // Before dialog 2 exists this returns, and the fields keep their values until
        // onPrepareDialog(2) fills the views.
        View view = activity.trackInfoView;
        if (view == null) {
            return;
        }
        String title = activity.trackInfoTitle;
        ((TextView)view.findViewById(R.id.title_text)).setText(title != null && title.length() > 0 ?
                title : activity.getString(R.string.track_has_no_title));
        showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.trackInfoArtist);
        showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.trackInfoAlbum);
        showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, activity.trackInfoYear);
        showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.trackInfoShoutcast);
        showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text,
                activity.trackInfoDescription);
        // Scrolls back to the top, so a new track does not open at the previous one's scroll
        // position.
        view.findViewById(R.id.scrollview).scrollTo(0, 0);
    }

    private static void showSection(View view, int headingId, int lineId, int textId, String text)
    {
        // null and "" both hide the section. The text is still set, so a hidden TextView holds the
        // empty value rather than an old one.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView)view.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio371944_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // All parents come from one shared array; AndromoActivity uses only its first entry for
        // Up.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Up is offered only under a theme whose resource name contains "material".
        return helper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Implement AndromoActivity.setContentView()
     */
    @Override
    protected void setContentView()
    {
        // Called by AndromoActivity.onCreate before this class's onCreate looks up R.id.recycler,
        // so this layout must contain it.
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast receiver for the playlist manager: a loaded or expanded playlist is shown, and a
     * playlist that could not be loaded is expanded from the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (Audio371944_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A failed load falls back to building from the resources, and that build is saved
                // afterwards.
                expandPlaylist();
            } else {
                // Loaded and expanded broadcasts are handled alike: the shared playlist is shown.
                useManagerPlaylist();
            }
        }
    }

    /**
     * A per-request listener holding the screen and the item the request was made for, so a result
     * is shown for that item.
     */
    static final class StreamInfoListener implements ShoutcastInfoTask.Listener {
        final Audio371944 activity;
        final AudioItem item;

        StreamInfoListener(Audio371944 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onError(String html, int code) {
            // ShoutcastInfoTask reports an unusable status page with the stream's uri. Only codes -3
            // and -1 keep it, so the next request for that uri skips the fetch. Any other error code is
            // dropped without effect.
            if ((code == -3) || (code == -1))
                this.activity.lastBadHtml = html;
        }

        @Override
        public void onTrackInfoLoaded(ShoutcastMetadata result) {
            this.activity.showTrackInfo(this.item, result);
        }
    }

    /**
     * A per-request callback for asset and URL fetches, bound to the item chosen when the fetch
     * started.
     */
    static final class TrackInfoListener implements TrackInfoCallback {
        final Audio371944 activity;
        final AudioItem item;

        TrackInfoListener(Audio371944 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            // Closes dialog 3, resets the fields, fills them and opens dialog 2.
            this.activity.removeDialog(3);
            Audio371944.clearTrackInfo(this.activity);
            this.activity.trackInfoTitle = this.item.title;
            // A null trackInfo still opens the dialog, with empty artist, album and year. Title and
            // description always come from the item.
            if (trackInfo != null) {
                this.activity.trackInfoArtist = trackInfo.artist;
                this.activity.trackInfoAlbum = trackInfo.album;
                this.activity.trackInfoYear = trackInfo.year;
            } else {
                this.activity.trackInfoArtist = "";
                this.activity.trackInfoAlbum = "";
                this.activity.trackInfoYear = "";
            }
            // File tags carry no stream status, so that section is always hidden for these items.
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            Audio371944.updateTrackInfoViews(this.activity);
            this.activity.showingTrackInfo = true;
            this.activity.refreshList();
            this.activity.showDialog(2);
        }
    }

    /**
     * Posted through the handler when no fetch can run: a missing or bad stream uri, or an asset
     * that cannot be opened.
     */
    static final class ShowItemInfo implements Runnable {
        final Audio371944 activity;
        final AudioItem item;

        ShowItemInfo(Audio371944 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Opens dialog 2 with only the item's title and description. Here the list is refreshed
            // before the fields are filled.
            this.activity.removeDialog(3);
            Audio371944.clearTrackInfo(this.activity);
            this.activity.refreshList();
            this.activity.trackInfoTitle = this.item.title;
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
            this.activity.trackInfoShoutcast = "";
            this.activity.trackInfoDescription = this.item.description;
            Audio371944.updateTrackInfoViews(this.activity);
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item.
     */
    static final class ShowTrackInfoError implements Runnable {
        final Audio371944 activity;

        ShowTrackInfoError(Audio371944 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // Closes dialog 3 and tells the user track info could not be fetched.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
