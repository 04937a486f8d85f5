/*
 * Carries out playlist work that arrives as intents, one at a time, on the IntentService worker
 * thread. LOAD reads a file through Playlist.Loader. EXPAND builds a new playlist from
 * string-array resources through Playlist.Expander. SAVE writes a playlist back through a Loader.
 * Each step records a PlaylistStatus with setStatus, which keeps it in a volatile field for the
 * broadcast extras and also writes it to private SharedPreferences, so the static readers work
 * without a service instance. Results go out as local broadcasts, while the Playlist object itself
 * passes through the static currentPlaylist. CANCEL is handled in onStartCommand, which marks the
 * flag, the loader and the expander that the worker checks after loading or expanding.
 */
package com.teldedor.lagualanwestlife;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists asynchronously.<br/><br/>
 * 
 * The playlist will be loaded/saved to a file specified as String extra with key
 * "com.teldedor.lagualanwestlife.PlaylistManager.extra.FILENAME". The work to be done is
 * selected by the action of the incoming intent.<br/><br/>
 * 
 * After loading the playlist this service sends a local broadcast intent. The action of this
 * intent will differ depending on whether loading of the playlist was successful. The filename of
 * the file containing the loaded playlist will be sent as extra with the same key.<br/><br/>
 * 
 * After saving a playlist this service sends a broadcast with the action ending in
 * "broadcast.PLAYLIST_SAVED".<br/><br/>
 * 
 * Loading and expanding can be cancelled with an intent whose action ends in "action.CANCEL".
 * The service stops automatically after the intent specified in the call to
 * {@link #onStartCommand(Intent, int, int)} has been handled.
 */
public class PlaylistManager extends IntentService {
  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile. Only a CANCEL intent sets it.
   */
  private volatile boolean cancelled;
  /**
   * Holds the last value passed to setStatus. The error and not-loaded broadcasts send its name as
   * the STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 

  /**
   * Static so code outside the service can reach the playlist that was loaded or expanded, or that
   * is to be saved. The broadcasts carry only its id and filename.
   */
  private static Playlist currentPlaylist;
  /**
   * LocalBroadcastManager delivers these broadcasts only to receivers registered in this app's
   * process.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Creates an intent to load a {@link Playlist} from a file. The filename must not be empty or
   * null.
   * 
   * @param context the context used to create the intent
   * @param filename filename of the file containing the playlist to be loaded
   * @return intent set up for loading a playlist
   */
  static Intent createLoadIntent( Context context, String filename ) {
    // The action is getActionPrefix() followed by "action.LOAD", and the explicit class means only
    // this service receives it. The extra keys below do not share that prefix, so they cannot be
    // built from it.
    Intent intent = new Intent( "com.teldedor.lagualanwestlife.Audioplayer_1596043518_68b435a015.PlaylistManager.action.LOAD", 
                                null, 
                                context, 
                                PlaylistManager.class );
    // An empty or null filename is not rejected here. onHandleIntent turns it into ERROR_LOADING
    // with an error broadcast.
    intent.putExtra( "com.teldedor.lagualanwestlife.PlaylistManager.extra.FILENAME", filename );
    // Age limit is ignored (disabled)
    intent.putExtra( "com.teldedor.lagualanwestlife.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
    return intent;
  }

  /**
   * Reads the status persisted by storeStatus, so callers need no running service instance.
   * Returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus readStatus( ContextWrapper context ) {
    // Stays UNKNOWN when the preferences are unavailable or hold no STATUS key yet.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // Uses the same preferences name and mode as storeStatus, so both read and write the same
    // stored value.
    SharedPreferences preferences = context.getSharedPreferences( "com.teldedor.lagualanwestlife.Audioplayer_1596043518_68b435a015.PlaylistManager", Context.MODE_PRIVATE );
    if( preferences != null ) {
      if( preferences.contains( "STATUS" ) ) {
        String name = preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
        // storeStatus only ever writes PlaylistStatus.name(), so valueOf maps the string back to
        // the same constant.
        return PlaylistStatus.valueOf( name ); 
      }
    }
    return result;
  }

  /**
   * Same as {@link #readStatus(ContextWrapper)} but checks whether the playlist is loading OR
   * expanding.
   *
   * @param context a context to access the preferences
   * @return true if the playlist is loading or expanding
   */
  static boolean isLoadingOrExpanding( ContextWrapper context ) {
    // A single key holds only the latest step. Once an EXPAND reaches EXPANDED, this returns false
    // even though a save may still follow.
    PlaylistStatus status = readStatus( context );
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Same as {@link #readStatus(ContextWrapper)} but checks whether the playlist is saving OR
   * expanding.
   * 
   * @param context a context to access the preferences
   * @return true if the playlist is saving or expanding
   */
  static boolean isSavingOrExpanding( ContextWrapper context ) {
    // SAVING is stored when a SAVE intent is handled and again inside savePlaylist. This stays
    // true until SAVED or ERROR_SAVING replaces it.
    PlaylistStatus status = readStatus( context );
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Every action is this prefix plus "action." or "broadcast." and a name, e.g. prefix +
   * "broadcast.PLAYLIST_LOADED". Receivers must build their filters from the same string.
   */
  public static String getActionPrefix() {
    return "com.teldedor.lagualanwestlife.Audioplayer_1596043518_68b435a015.PlaylistManager.";
  }

  /**
   * @return Returns the currentPlaylist.
   */
  static Playlist getCurrentPlaylist() {
    // Holds the last playlist that was loaded or expanded, or whatever setCurrentPlaylist stored,
    // whichever happened last.
    return currentPlaylist;
  }

  /**
   * @param currentPlaylist
   *          The currentPlaylist to set.
   */
  static void setCurrentPlaylist( Playlist currentPlaylist ) {
    // SAVE and EXPAND use whatever this holds when the worker reaches their intent. A caller must
    // therefore set it before sending either one.
    PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * @return true if the playlist is currently expanding
   */
  static boolean isExpanding( ContextWrapper context ) {
    // Only EXPANDING counts. EXPANDED and both the error and cancel states return false.
    PlaylistStatus status = readStatus( context );
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
   * on the main thread. Each request replaces them, and they are never reset to null.
   */
  private volatile Playlist.Loader loader;
  private volatile Playlist.Expander expander;

  /**
   * Creates an IntentService with name "PlaylistManager".
   */
  public PlaylistManager() {
    // IntentService uses this name for the worker thread that runs onHandleIntent.
    super( "PlaylistManager" );
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before onStartCommand and onHandleIntent, so every broadcast method finds the
    // manager already set.
    broadcastManager = LocalBroadcastManager.getInstance( this );
  }

  @Override
  public void onDestroy() {
    // While saving, the loader holds the playlist being written, so it is left alone. Only a
    // pending or running load is marked cancelled.
    if( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) ) {
      loader.state = Playlist.Loader.State.CANCELLED;
    }
    // The expander is cancelled through cancel(), while the loader's state is set directly. Either
    // way, the worker's isCancelled checks see the change.
    if( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
      expander.cancel();
    }
    // Called after the cancel marks are placed, so a request still running on the worker finds
    // them when it checks.
    super.onDestroy();
  }

  /**
   * IntentService hands these to a single worker thread one at a time, in arrival order.
   */
  @Override
  protected void onHandleIntent( Intent intent ) {
    // A null intent does nothing and sends no broadcast.
    if( intent == null ) {
      return;
    }
    String action = intent.getAction();
    // An action matching none of the branches falls through and does nothing.
    if( "com.teldedor.lagualanwestlife.Audioplayer_1596043518_68b435a015.PlaylistManager.action.LOAD".equals( action ) ) {
      // LOADING is stored before any check, so isLoadingOrExpanding reports true for the whole
      // request, including the empty-filename error path.
      setStatus( PlaylistStatus.LOADING );
      String filename = intent.getStringExtra( "com.teldedor.lagualanwestlife.PlaylistManager.extra.FILENAME" );
      // Without the extra, the age limit is one day. createLoadIntent always sends 0, which turns
      // the check off.
      long maxAge = intent.getLongExtra( "com.teldedor.lagualanwestlife.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS );
      // Both null and empty end here. For null, the error broadcast has no FILENAME extra, because
      // broadcastError skips a null filename.
      if( filename == null || "".equals( filename ) ) {
        setStatus( PlaylistStatus.ERROR_LOADING );
        broadcastError( filename, null );
      } else {
        // loadPlaylist stores FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns a
        // non-null playlist only on the FRESH path. A cancelled read leaves LOADING in place.
        Playlist playlist = loadPlaylist( filename, maxAge );
        // Cancellation is checked after loading and wins over the result, overwriting whatever
        // status loadPlaylist stored.
        if( cancelled 
            || loader != null && loader.isCancelled() 
            || expander != null && expander.isCancelled() ) 
        {
          setStatus( PlaylistStatus.CANCELLED_LOADING );
          broadcastError( filename, null );
        } else if( playlist != null ) {
          // This also makes the playlist the static current one. AudioService was already told
          // inside loadPlaylist.
          broadcastPlaylistLoaded( filename, playlist );
        } else {
          // The STATUS extra carries the status left by loadPlaylist, e.g. NOT_FOUND or STALE, so
          // receivers can tell the causes apart.
          broadcastPlaylistNotLoaded( filename );
        }
      }
    } else if( "com.teldedor.lagualanwestlife.Audioplayer_1596043518_68b435a015.PlaylistManager.action.SAVE".equals( action ) ) {
      // Set here and again in savePlaylist. If the arguments are rejected, ERROR_SAVING replaces
      // it.
      setStatus( PlaylistStatus.SAVING );
      String filename = intent.getStringExtra( "com.teldedor.lagualanwestlife.PlaylistManager.extra.FILENAME" );
      // Saves whatever the static playlist holds when this intent is handled, not when it was
      // sent. A null playlist or an empty filename ends in ERROR_SAVING.
      savePlaylist( currentPlaylist, filename );
    } else if( "com.teldedor.lagualanwestlife.Audioplayer_1596043518_68b435a015.PlaylistManager.action.EXPAND".equals( action ) ) {
      // Stored first, so isExpanding and the combined checks report true while the resources are
      // read and the playlist is built.
      setStatus( PlaylistStatus.EXPANDING );
      Playlist playlist = currentPlaylist;
      // Expansion starts from the current playlist. Without one, the error broadcast carries
      // neither a filename nor an id.
      if( playlist == null ) {
        setStatus( PlaylistStatus.ERROR_EXPANDING );
        broadcastError( null, null );
        return;
      }
      // Kept so the error broadcasts below name the playlist that was being expanded.
      String oldPlaylistId = playlist.id;
      // Each of the four ids is passed to getStringArray below, so the sender has to supply all of
      // them.
      int filesResId = intent.getIntExtra( "com.teldedor.lagualanwestlife.PlaylistManager.extra.FILES_RES_ID", 0 );
      int titlesResId = intent.getIntExtra( "com.teldedor.lagualanwestlife.PlaylistManager.extra.TITLES_RES_ID", 0 );
      int descriptionsResId = intent.getIntExtra( "com.teldedor.lagualanwestlife.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
      int trackTypesResId = intent.getIntExtra( "com.teldedor.lagualanwestlife.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
      // Used only for the optional save after expanding.
      String filename = intent.getStringExtra( "com.teldedor.lagualanwestlife.PlaylistManager.extra.FILENAME" );
      // A null filename passes the empty-string test. savePlaylist then reports ERROR_SAVING after
      // the EXPANDED broadcast has gone out.
      boolean saveAfterExpanding 
        = !"".equals( filename ) 
          && intent.getBooleanExtra( "com.teldedor.lagualanwestlife.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
      // Stays null unless the expander builds a playlist, and that null value decides the error
      // branch below.
      Playlist expandedPlaylist = null;
      if( cancelled ) {
        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
        broadcastError( null, playlist.id );
      } else {
        Resources resources = getResources();
        if( resources != null ) {
          // Stored in the field before the arrays are read, so a CANCEL arriving from here on
          // reaches this expander through onStartCommand.
          expander = new Playlist.Expander( playlist.id, playlist.name );
          String[] filesArray = resources.getStringArray( filesResId );
          String[] titlesArray = resources.getStringArray( titlesResId );
          String[] descriptionsArray = resources.getStringArray( descriptionsResId );
          String[] trackTypesArray = resources.getStringArray( trackTypesResId );
          // Playback state is copied so the expanded playlist keeps the same track index,
          // position, shuffle and repeat.
          expander.currentIndex = playlist.currentIndex;
          expander.shuffle = playlist.shuffle;
          expander.repeat = playlist.repeat;
          expander.position = playlist.position;
          expandedPlaylist = expander.withTracks( filesArray, titlesArray, descriptionsArray, trackTypesArray ).build();
        }
      }
      // The cancelled flag was read before expanding. A CANCEL that arrives during
      // withTracks/build shows up only through the expander.
      if( expander != null && expander.isCancelled() ) {
        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
        broadcastError( null, oldPlaylistId );
      } else {
        if( expandedPlaylist != null ) {
          setStatus( PlaylistStatus.EXPANDED );
          // AudioService gets the expanded playlist before any receiver hears of it.
          AudioService.onPlaylistExpanded( expandedPlaylist );
          // Sent before the optional save because it makes expandedPlaylist the current playlist.
          broadcastPlaylistExpanded( expandedPlaylist );
          if( saveAfterExpanding ) {
            // Saves expandedPlaylist itself rather than the static field, so the file gets this
            // result even if currentPlaylist changes in the meantime.
            savePlaylist( expandedPlaylist, filename );
          }
        } else {
          // Reached when no playlist was built and nothing was cancelled, for example when
          // getResources returned null.
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, oldPlaylistId );
        }
      }
    } else if( "com.teldedor.lagualanwestlife.Audioplayer_1596043518_68b435a015.PlaylistManager.action.CANCEL".equals( action ) ) {
      // No need for an explicit call here because it is already handled in onStartCommand()
    }
  }

  /**
   * Runs on the main thread as each intent arrives. A CANCEL therefore takes effect at once,
   * instead of waiting on the worker behind the LOAD or EXPAND it targets.
   */
  @Override
  public int onStartCommand( Intent intent, int flags, int startId ) {
    if( intent != null ) {
      String action = intent.getAction();
      if( "com.teldedor.lagualanwestlife.Audioplayer_1596043518_68b435a015.PlaylistManager.action.CANCEL".equals( action ) ) {
        // Never set back to false. It stays true for the rest of this service instance.
        cancelled = true;
        if( loader != null ) {
          loader.state = Playlist.Loader.State.CANCELLED;
        }
        if( expander != null ) {
          expander.cancel();
        }
        // onDestroy then cancels any loader or expander that is still pending or running.
        stopSelf();
      }
    }
    // Every intent, CANCEL included, is still passed on and queued for onHandleIntent.
    return super.onStartCommand( intent, flags, startId );
  }

  /**
   * Called for SAVE with the static playlist and after EXPAND with the expanded one. It ends in
   * SAVED or ERROR_SAVING, and either outcome sends one broadcast.
   */
  private void savePlaylist( Playlist playlist, String filename ) {
    // A null playlist, a null filename and an empty filename all end in ERROR_SAVING with an error
    // broadcast.
    if( playlist != null && filename != null && !"".equals( filename ) ) {
      setStatus( PlaylistStatus.SAVING );
      // Kept in the field so onStartCommand and onDestroy can reach it. onDestroy skips it while
      // the status is SAVING.
      loader = new Playlist.Loader( playlist );
      try {
        loader.writeFile( this, filename );
        setStatus( PlaylistStatus.SAVED );
        // SAVED is stored synchronously before the broadcast, so a receiver that calls readStatus
        // already sees it.
        broadcastPlaylistSaved( filename );
      } catch( IOException exception ) {
        exception.printStackTrace();
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
      }
    } else {
      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( filename, null );
    }
  }

  /**
   * Returns a playlist only when the read was neither cancelled nor failed and the file is young
   * enough. Every other path returns null, with the stored status naming the cause.
   */
  private Playlist loadPlaylist( String filename, final long maxAge ) {
    Playlist result = null;
    // Stored in the field before reading, so onStartCommand can mark it cancelled in the middle of
    // the read.
    loader = new Playlist.Loader();
    try {
      // The time is taken before reading, so the duration of the read does not add to the age.
      long now = System.currentTimeMillis();
      loader.readFile( this, filename );
      // If the read was cancelled or failed, null is returned. A failed read is stored as
      // ERROR_LOADING; a cancelled one is left to the caller.
      if( !( loader.isCancelled() || loader.hasFailed() ) ) {
        // If loader.timestamp is later than now, the age is negative, and the check below treats
        // the playlist as stale unless the age limit is off.
        long age = now - loader.timestamp;
        // Check whether the playlist is not too old
        if( maxAge <= 0 || age >= 0 && age <= maxAge ) {
          result = loader.readPlaylist( this );
          setStatus( PlaylistStatus.FRESH ); 
          // AudioService is told on the worker thread, before the LOADED broadcast and before
          // onHandleIntent's cancellation check.
          AudioService.onPlaylistLoaded( result );
        } else {
          setStatus( PlaylistStatus.STALE );
        }
      } else if( loader.hasFailed() ) {
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    } catch( FileNotFoundException exception ) {
      // A missing file is reported as NOT_FOUND, not as a loading error.
      setStatus( PlaylistStatus.NOT_FOUND );
    } catch( IOException exception ) {
      exception.printStackTrace();
      setStatus( PlaylistStatus.ERROR_LOADING );
    }
    return result;
  }

  /**
   * Load, save and expand failures and cancels all share this one action.
   */
  private void broadcastError( String filename, String playlistId ) {
    Intent intent = new Intent();
    intent.setAction( "com.teldedor.lagualanwestlife.Audioplayer_1596043518_68b435a015.PlaylistManager.broadcast.ERROR" );
    // A filter matches only if it lists every category of the intent, so receivers must add
    // CATEGORY_DEFAULT to their filters.
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    // Receivers learn the cause from STATUS. FILENAME and PLAYLIST_ID are added only when known.
    intent.putExtra( "com.teldedor.lagualanwestlife.PlaylistManager.extra.STATUS", status.name() );
    if( filename != null ) {
      intent.putExtra( "com.teldedor.lagualanwestlife.PlaylistManager.extra.FILENAME", filename );
    }
    if( playlistId != null ) {
      intent.putExtra( "com.teldedor.lagualanwestlife.PlaylistManager.extra.PLAYLIST_ID", playlistId );
    }
    broadcastManager.sendBroadcast( intent );
  }

  /**
   * Carries only the filename, with no playlist id and no status.
   */
  private void broadcastPlaylistSaved( String filename ) {
    Intent intent = new Intent();
    intent.setAction( "com.teldedor.lagualanwestlife.Audioplayer_1596043518_68b435a015.PlaylistManager.broadcast.PLAYLIST_SAVED" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.teldedor.lagualanwestlife.PlaylistManager.extra.FILENAME", filename );
    broadcastManager.sendBroadcast( intent );
  }

  /**
   * A null playlist sends nothing and leaves currentPlaylist unchanged.
   */
  private void broadcastPlaylistExpanded( Playlist playlist ) {
    if( playlist != null ) {
      Intent intent = new Intent();
      intent.setAction( "com.teldedor.lagualanwestlife.Audioplayer_1596043518_68b435a015.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      // Set before sending, so receivers that call getCurrentPlaylist already get the expanded
      // playlist.
      currentPlaylist = playlist;
      // Only the id travels in the intent, and receivers get the object through
      // getCurrentPlaylist.
      intent.putExtra( "com.teldedor.lagualanwestlife.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
      broadcastManager.sendBroadcast( intent );
    }
  }

  /**
   * Sent when a LOAD produced no playlist and nothing was cancelled.
   */
  private void broadcastPlaylistNotLoaded( String filename ) {
    Intent intent = new Intent();
    intent.setAction( "com.teldedor.lagualanwestlife.Audioplayer_1596043518_68b435a015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( "com.teldedor.lagualanwestlife.PlaylistManager.extra.STATUS", status.name() );
    intent.putExtra( "com.teldedor.lagualanwestlife.PlaylistManager.extra.FILENAME", filename );
    broadcastManager.sendBroadcast( intent );
  }

  private void broadcastPlaylistLoaded( String filename, Playlist playlist ) {
    if( playlist != null ) {
      Intent intent = new Intent();
      intent.setAction( "com.teldedor.lagualanwestlife.Audioplayer_1596043518_68b435a015.PlaylistManager.broadcast.PLAYLIST_LOADED" );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      // Set before sending, so receivers that call getCurrentPlaylist get this playlist; the
      // intent itself carries only its id.
      currentPlaylist = playlist;
      // Unlike the expanded broadcast, this one also carries the name of the file the playlist was
      // loaded from.
      intent.putExtra( "com.teldedor.lagualanwestlife.PlaylistManager.extra.FILENAME", filename );
      intent.putExtra( "com.teldedor.lagualanwestlife.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
      broadcastManager.sendBroadcast( intent );
    }
  }

  /**
   * Updates the field first and the stored copy second. If the preferences or the editor is
   * unavailable, only the field changes.
   */
  private void setStatus( PlaylistStatus argStatus ) {
    status = argStatus;
    // Kept in the field for the broadcasts and persisted for the static readers, which have no
    // service instance.
    storeStatus( "STATUS", argStatus );
  }

  /**
   * The key is a parameter, but the only caller passes "STATUS", the key readStatus looks for.
   */
  private void storeStatus( String key, PlaylistStatus status ) {
    SharedPreferences preferences = getSharedPreferences( "com.teldedor.lagualanwestlife.Audioplayer_1596043518_68b435a015.PlaylistManager", Context.MODE_PRIVATE );
    if( preferences == null ) {
      return;
    }
    SharedPreferences.Editor editor = preferences.edit();
    if( editor == null ) {
      return;
    }
    editor.putString( key, status.name() );
    // commit() writes synchronously, so a readStatus right after sees the new value.
    editor.commit();
  }

}
