package com.rensalia.sidhumoosewaladollar;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService for loading, expanding and saving Playlists
 *
 */
public class Audio371944_PlaylistManager extends IntentService {
   private static final String ACTION_PREFIX = 
      "com.rensalia.sidhumoosewaladollar.Audio371944.PlaylistManager.action."; 

   /**
    * Shared-preferences file that holds the persisted status under KEY_STATUS. readStatus and
    * setStatus must both use this name.
    */
   public static final String PREFERENCES = 
      "com.rensalia.sidhumoosewaladollar.Audio371944.PlaylistManager";

   private final static String EXTRA_PREFIX = 
      "com.rensalia.sidhumoosewaladollar.PlaylistManager.extra."; 

   private final static String BROADCAST_PREFIX =
      "com.rensalia.sidhumoosewaladollar.Audio371944.PlaylistManager.broadcast.";

   /******************************************************************
    *             PUBLIC STATIC METHODS, CONSTANTS and FIELDS
    ******************************************************************/

   static public String getActionPrefix() {
      // Every ACTION_ and BROADCAST_ string starts with this. The EXTRA_ keys do not, because
      // EXTRA_PREFIX omits the Audio371944 segment.
      return "com.rensalia.sidhumoosewaladollar.Audio371944.PlaylistManager.";
   }

   /**
    * Returns an Intent to load a Playlist in the Playlist manager service.
    * This is an always-explicit Intent specifying the PlaylistManager class
    * as its target class.
    * 
    * @param  context  the context used to build the Intent
    * @param  fileName the name of the file to load the Playlist from
    * @return          an Intent to load a Playlist in the Playlist manager
    *                  service 
    */
   static Intent createLoadIntent(Context context,
                                  String fileName) {
      Intent intent = null;

      intent =  new Intent(ACTION_LOAD, null, context, Audio371944_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, fileName);

      // Always force a reload from the file
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

      // A max age of 0 makes loadPlaylist skip the staleness check entirely, so the file is used
      // whatever its timestamp.
      return intent;
   } // createLoadIntent(Context, String)
  
   /**
    * Reads the current Playlist load or save status from shared preferences.
    * This information is used as a persistent way to track Playlist status
    * across the app.
    * 
    * @param contextWrapper the activity from which we call this method
    * @return the current Playlist load or save status
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
      // Returns UNKNOWN when no status has been stored yet.
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      
      SharedPreferences prefs = 
         contextWrapper.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
      if ( (null != prefs) && prefs.contains(KEY_STATUS) ) {
         // The stored string must be an exact PlaylistStatus name, since Enum.valueOf throws
         // IllegalArgumentException for any other value.
         status = Enum.valueOf(PlaylistStatus.class, 
                               prefs.getString(KEY_STATUS, 
                                               PlaylistStatus.UNKNOWN.name()));
      }       
      return status;
   } // readStatus(ContextWrapper)
   
   /**
    * Static, so it outlives this service instance and is visible to activities. LOAD and EXPAND
    * replace it, and SAVE and EXPAND read it.
    */
   static void setSharedPlaylist(Playlist playlist) {
      sSharedPlaylist = playlist;
   } // setSharedPlaylist(Playlist)
   
   static Playlist getSharedPlaylist() {return sSharedPlaylist;}

   static boolean isExpanding(ContextWrapper contextWrapper) {
      return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return ( (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING) );
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return ( (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING) );
   }

   /******************************************************************
    *                   CONSTANTS, MEMBER VARIABLES and CONSTRUCTOR
    ******************************************************************/
   public final static String ACTION_LOAD = 
       ACTION_PREFIX + "LOAD";
   public final static String ACTION_SAVE = 
       ACTION_PREFIX + "SAVE";
   public final static String ACTION_EXPAND = 
       ACTION_PREFIX + "EXPAND";
   public final static String ACTION_CANCEL =
      ACTION_PREFIX + "CANCEL";

   public final static String BROADCAST_PLAYLIST_LOADED = 
      BROADCAST_PREFIX + "PLAYLIST_LOADED"; 
   public final static String BROADCAST_PLAYLIST_NOT_LOADED = 
      BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; 
   public final static String BROADCAST_PLAYLIST_EXPANDED = 
      BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; 
   public final static String BROADCAST_PLAYLIST_SAVED = 
      BROADCAST_PREFIX + "PLAYLIST_SAVED";

   public final static String BROADCAST_ERROR = 
      BROADCAST_PREFIX + "ERROR";

   public final static String EXTRA_FILENAME = 
      EXTRA_PREFIX + "FILENAME";
   public final static String EXTRA_MAX_AGE_MILLISECS =
      EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   public final static String EXTRA_PLAYLIST_ID =
      EXTRA_PREFIX + "PLAYLIST_ID";
   public final static String EXTRA_SAVE_AFTER_EXPANDING = 
       EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
   public final static String EXTRA_STATUS =
      EXTRA_PREFIX + "STATUS";
   public final static String EXTRA_FILES_RES_ID = 
      EXTRA_PREFIX + "FILES_RES_ID";
   public final static String EXTRA_TITLES_RES_ID = 
      EXTRA_PREFIX + "TITLES_RES_ID";
   public final static String EXTRA_DESCRIPTIONS_RES_ID = 
      EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   public final static String EXTRA_TRACK_TYPES_RES_ID =
      EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

   private final static String KEY_STATUS = "STATUS";

   // Static field to enable reading the current Playlist from different Activities
   private static Playlist sSharedPlaylist;

   /**
    * These fields are volatile because onStartCommand and onDestroy run on the main thread while
    * onHandleIntent runs on the IntentService worker thread.
    */
   private volatile Playlist.PlaylistLoader     mLoader;
   private volatile PlaylistStatus     mStatus    = PlaylistStatus.UNKNOWN;
   private volatile Playlist.PlaylistExpander   mExpander = null;
   private LocalBroadcastManager mBroadcastMgr = null;
   /**
    * Never cleared in this class. After a CANCEL, every later LOAD handled by the same instance
    * reports CANCELLED_LOADING, and every later EXPAND reports CANCELLED_EXPANDING.
    */
   private volatile boolean            mCancelled = false;

   /**
    * Constructs an IntentService to load or expand a Playlist.
    */
   public Audio371944_PlaylistManager() {
      // The name is used for the worker thread.
      super("Audio371944_PlaylistManager");
   } // constructor()

   /******************************************************************
    *                  METHODS OVERRIDDEN FROM THE SUPERCLASS
    ******************************************************************/
   
   @Override public void onCreate() {
      super.onCreate();
      // Broadcasts reach only receivers registered with LocalBroadcastManager in this process.
      mBroadcastMgr = LocalBroadcastManager.getInstance(this);
   } // onCreate()
  
   @Override public void onDestroy() {
      // Wait for the Playlist to be saved before allowing a cancellation
      if ( (mStatus != PlaylistStatus.SAVING) &&
           (null != mLoader) && (mLoader.isPending() || mLoader.isRunning()) ) {
         // Not reached while mStatus is SAVING, so an ongoing save is never cancelled here. The
         // expander below is cancelled regardless of status.
         mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if ( (null != mExpander) && (mExpander.isRunning() || mExpander.isPending()) ) {
         mExpander.cancel();
      }
      super.onDestroy();
   } // onDestroy()


   @Override protected void onHandleIntent(Intent intent) {
      if (null == intent) {
         return;
      }

      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
         setStatus(PlaylistStatus.LOADING);

         final String fileName = intent.getStringExtra(EXTRA_FILENAME);

         // Multiplying from a long keeps the product a long: 1000 * 60 * 60 * 24 = 86,400,000 ms.
         final long maxAgeMillis = intent.getLongExtra(
             EXTRA_MAX_AGE_MILLISECS, 
             // Default maximum age: one day
             (long)1000 * 60 * 60 * 24); 

         // A null or empty file name ends with ERROR_LOADING. When the name was null, the error
         // broadcast carries no file name.
         if ( (null == fileName) || "".equals(fileName) ) {
             setStatus(PlaylistStatus.ERROR_LOADING);
             broadcastError(fileName, null);
             return;
         }

         final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

         // Cancellation is checked only after loading returns. mExpander can still hold the
         // expander from an earlier EXPAND handled by this instance.
         if ( mCancelled ||
                   ( (null != mLoader) && mLoader.isCancelled() ) ||
                   ( (null != mExpander)   && mExpander.isCancelled() ) ) { 
            // A playlist loaded before the cancel is not published as shared, although
            // loadPlaylist has already passed it to AudioService.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
        } else {
             if (null == playlist) {
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING if the loader reported failure.
                bcastIntent.putExtra(EXTRA_STATUS, mStatus.name());   
                bcastIntent.putExtra(EXTRA_FILENAME, fileName);
                // Ensure receiver is in same app to avoid security concerns
                mBroadcastMgr.sendBroadcast(bcastIntent);
             } else {
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is set before the broadcast so receivers calling
                // getSharedPlaylist see the new one.
                setSharedPlaylist(playlist);
                bcastIntent.putExtra(EXTRA_FILENAME, fileName);
                bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                // Ensure receiver is in same app to avoid security concerns
                mBroadcastMgr.sendBroadcast(bcastIntent);
             } // if playlist is null
          } // if not cancelled 
      } // if PlaylistAction.LOAD
      else if (ACTION_EXPAND.equals(action)) {
         setStatus(PlaylistStatus.EXPANDING);
         // EXPAND works on the current shared playlist. Without one, it ends with ERROR_EXPANDING
         // and an error carrying neither file name nor id.
         Playlist originalPlaylist = getSharedPlaylist();
         Playlist expandedPlaylist = null;
         String playlistId = null;
         if (null != originalPlaylist) {
            playlistId = originalPlaylist.id;
            // All four array ids must be supplied. 0 is not a valid resource id, and
            // getStringArray throws Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); 
            final int descriptionsResId = 
               intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); 
            final int trackTypesResId = 
               intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A null file name still passes this check. savePlaylist then rejects it with
            // ERROR_SAVING.
            boolean saveAfterExpanding =
               ( ! "".equals(fileName) ) && 
               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // This sees only cancels received before expansion starts. A cancel during building is
            // detected through mExpander below.
            if (mCancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError((String)null, originalPlaylist.id);
               return;
            } else {
               if (null != originalPlaylist) {
                  Resources res = getResources();
                  if (null != res) {
                     mExpander = new Playlist.PlaylistExpander(originalPlaylist.id, 
                                                               originalPlaylist.name);
                     if (null != mExpander) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        mExpander.description = originalPlaylist.description;
                        mExpander.author = originalPlaylist.author;
                        mExpander.category  = originalPlaylist.category;
                        mExpander.source = originalPlaylist.source;
                        mExpander.ownerClassName = originalPlaylist.ownerClassName;
                        expandedPlaylist = 
                           mExpander.addTracks(files, titles, descriptions, trackTypes).build();
                     } // if null != mExpander
                  } // if null != res
               } // if null != originalPlaylist               
            } // if not mCancelled
            
            // A cancel takes precedence over a successfully built playlist.
            if ( (null != mExpander) && mExpander.isCancelled() ) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError((String)null, playlistId);
            } else {
               if (null == expandedPlaylist) {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError((String)null, playlistId);
               } else {
                  setStatus(PlaylistStatus.EXPANDED);
               
                  AudioService.onPlaylistExpanded(originalPlaylist);

                  if (expandedPlaylist != null) {
                     Intent bcastIntent = new Intent();
                     bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // As with LOAD, the shared playlist is replaced before receivers are
                     // notified.
                     setSharedPlaylist(expandedPlaylist);
                     bcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                        expandedPlaylist.id);
                     // Ensure receiver is in same app to avoid security concerns
                     mBroadcastMgr.sendBroadcast(bcastIntent);
                  }
               
                  // Runs after the EXPANDED broadcast. Status then moves on to SAVING, and then to
                  // SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) {
                     savePlaylist(expandedPlaylist, fileName);               
                  }
               } // if playlist null -- error
            } // if cancelled
         } else { // if playlist null
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError((String)null, (String)null);
         }            
      } // if PlaylistAction.EXPANDING
      else if (ACTION_SAVE.equals(action)) {
         // Saves whatever playlist is currently shared. A null one ends with ERROR_SAVING.
         setStatus(PlaylistStatus.SAVING);
         String fileName = intent.getStringExtra(EXTRA_FILENAME);
         savePlaylist(getSharedPlaylist(), fileName);
      } // if PlaylistAction.SAVING
      else if (ACTION_CANCEL.equals(action)) {
         // Cancellation is handled in onStartCommand
      } // if Cancelling
   } // onHandleIntent(Intent)

   /**
    * Handles the CANCEL action for a Playlist loading or expansion.
    * This method overrides Service.onStartCommand to receive the cancel
    * requests. We don't do anything here for other type of commands, so
    * we just pass on the return value.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // IntentService runs intents one at a time on its worker thread, so a queued CANCEL would
      // wait behind the job it should stop. It is acted on here, on the main thread, instead.
      if ( (intent != null) &&
           ACTION_CANCEL.equals(intent.getAction()) ) {
         mCancelled = true;
         if (null != mLoader) {
            mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (null != mExpander) {
            mExpander.cancel();
         }
         this.stopSelf();
      }
      // The CANCEL intent is still passed to the superclass and reaches onHandleIntent, where it
      // does nothing.
      return super.onStartCommand(intent, flags, startId);
   } // onStartCommand(Intent, int, int)

   /******************************************************************
    *                        MISCELLANEOUS PRIVATE METHODS
    ******************************************************************/

   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      // Replaces any earlier loader so that onStartCommand and onDestroy act on the current one.
      mLoader = new Playlist.PlaylistLoader();
      if (null == mLoader) {
         return null;
      }
      Playlist playlist = null;
      try {
         long time = System.currentTimeMillis();
         mLoader.open(this, fileName);
         // Skip loading if the loader has been cancelled or has failed
         if ( mLoader.isCancelled() || mLoader.hasFailed()) {
            return null;
         }
         // With the default max of 86,400,000 ms, a file stamped two days ago has an age of
         // 172,800,000 and is STALE. A timestamp in the future gives a negative age and is STALE
         // too.
         final long age = time - mLoader.timestamp;
         // Treat the file as stale once it is older than the maximum age
         if ( (maxAgeMillis > 0L) && ( (age < 0) || (age > maxAgeMillis) ) ) {
            setStatus(PlaylistStatus.STALE);
            return null;
         }
         // FRESH is set only after load returns, and AudioService is told before the LOAD
         // broadcast is sent.
         playlist = mLoader.readPlaylist(this);
         setStatus(PlaylistStatus.FRESH);
         AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException e) {
         // FileNotFoundException must be caught before IOException because it is a subclass of it.
         setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
      }
      return playlist;
   } // loadPlaylist(String, long)

   /**
    * Saves a Playlist to a file.
    * 
    * @param playlist  the Playlist to save to a file.
    * @param fileName  the name of the file.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if (     (null     != playlist) &&
               (null     != fileName) &&
           ( ! ""     .equals(fileName) ) ) {
         setStatus(PlaylistStatus.SAVING);
         // Replacing mLoader while status is SAVING keeps onDestroy from cancelling this save.
         mLoader = new Playlist.PlaylistLoader(playlist);
         if (null == mLoader) {
            return;
         }
         try {
            mLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent bcastIntent = new Intent();
            bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcastIntent.putExtra(EXTRA_FILENAME, fileName);
            // Ensure receiver is in same app to avoid security concerns
            mBroadcastMgr.sendBroadcast(bcastIntent);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      } // playlist was non-null and fileName was set properly
      // Reached for a null playlist, a null or empty file name, or an IOException from save.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
   } // savePlaylist(Playlist, String)

   private void setStatus(PlaylistStatus status) {
      mStatus = status;
      SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
      if (null != prefs) {
         SharedPreferences.Editor editor = prefs.edit();
         if (null != editor) {
            editor.putString(KEY_STATUS, status.name());
            // commit writes synchronously, so readStatus elsewhere sees the new value once this
            // returns.
            editor.commit();
         }
      }       
   } // setStatus(PlaylistStatus)

   private void broadcastError(String fileName, String playlistId) {
      Intent bcastIntent = new Intent();
      bcastIntent.setAction(BROADCAST_ERROR);
      bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status is taken from mStatus, so every caller sets the status before calling this.
      bcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
      if (null != fileName) {
         bcastIntent.putExtra(EXTRA_FILENAME, fileName);
      }
      if (null != playlistId) {
         bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      // Ensure receiver is in same app to avoid security concerns
      mBroadcastMgr.sendBroadcast(bcastIntent);
   } // broadcastError(String, String)
}
