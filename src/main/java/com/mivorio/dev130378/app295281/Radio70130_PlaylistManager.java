/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Every status change is committed
 * to shared preferences, so the static queries can read the current stage from any component
 * without binding to the service. The static lastPlaylist links the steps: a successful load or
 * expand stores its result there, expand builds from it, and save writes it out. Cancel intents
 * are intercepted in onStartCommand on the main thread and set volatile state that the worker
 * checks after each long step.
 */
package com.mivorio.dev130378.app295281;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio70130_PlaylistManager  extends IntentService {

	// Load constants
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app295281.Radio70130.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME";

	// Expand constants
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app295281.Radio70130.PlaylistManager.action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Save constants
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app295281.Radio70130.PlaylistManager.action.SAVE";

	// Cancel constants
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app295281.Radio70130.PlaylistManager.action.CANCEL";
	
	// Broadcast constants
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev130378.app295281.Radio70130.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app295281.Radio70130.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev130378.app295281.Radio70130.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app295281.Radio70130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = "com.mivorio.dev130378.app295281.Radio70130.PlaylistManager.broadcast.ERROR";
	
	// Broadcast extra constants
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID";

	
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev130378.app295281.Radio70130.PlaylistManager";
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * Set in onCreate and used by every broadcast, so it exists before any intent reaches
     * onHandleIntent.
     */
    private LocalBroadcastManager localBroadcastManager;
	
    /**
     * Static so the playlist outlives each service instance; expand and save read it, load and
     * expand replace it.
     */
    private static Playlist lastPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy read or write these fields on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever assigned true, by a cancel intent.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    
	public Radio70130_PlaylistManager() {
		super("Radio70130_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Only setStatus writes this key, and it
	 * writes enum names, so valueOf gets a name it can parse.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_NAME, 
			Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(SHARED_PREFS_KEY_STATUS))) {
			String statusName = prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			retVal = PlaylistStatus.valueOf(statusName);
		}
		return retVal;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}


	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * commit writes synchronously, so the stored status is current before any broadcast that
	 * follows it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, 
			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which requires maxAge > 0. An
	 * intent that lacks this extra defaults to one day instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent retVal = new Intent(ACTION_LOAD, null, context, 
    		Radio70130_PlaylistManager.class);
		retVal.putExtra(EXTRA_FILENAME, playlistFile);
		retVal.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return retVal;
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
  	@Override
    public void onDestroy() {
		// During a save, loader holds the saving loader created by savePlaylist, so it is not
		// marked cancelled.
		if ((status != PlaylistStatus.SAVING) &&
			(loader) != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

	  	}
		if ((builder != null) && (builder.isPending() || builder.isRunning())) {
  			builder.cancel();
	  	}
      	super.onDestroy();
  	}

  	@Override
  	protected void onHandleIntent(Intent intent) {
  		if (intent != null) {
  			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				final long MILLISECS_IN_A_DAY = 86400000;
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", MILLISECS_IN_A_DAY);
				if ((playlistFile != null) && (!"".equals(playlistFile))) {		
					Playlist playlist = loadPlaylist(playlistFile, maxAgeMillisecs);
					// Cancellation is checked first, so a playlist that finished loading is still
					// discarded when a cancel arrived meanwhile.
					if (cancelled || ((loader != null) && loader.isCancelled()) ||
						((this.builder != null) && this.builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
					} else if (playlist != null) {
						// Load of playlist file was successful
						if (playlist != null) { // playlist fetched
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so that receivers calling
							// getCurrentPlaylist see the new playlist.
							lastPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Load failed for some reason
		    			Intent broadcastIntent = new Intent();
		    			broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// The status here is whatever loadPlaylist set, such as STALE or
		    			// NOT_FOUND, which tells receivers why nothing was loaded.
		    			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		    			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
		    			localBroadcastManager.sendBroadcast(broadcastIntent);
	    			}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);					
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so the whole expand works from the same playlist.
				final Playlist curPlaylist = lastPlaylist;
				if (curPlaylist != null) {
					final String playlistId = curPlaylist.id;
					// A missing extra defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it and broadcasts ERROR_SAVING.
					final boolean autoSave = ((!"".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, curPlaylist.id);							
						return;
					} else {
						if (curPlaylist != null) {
							Resources r = getResources();
							if (r != null) {
								// Kept in a field so that onStartCommand and onDestroy can cancel
								// it while addTracks or build is running.
								builder = new Playlist.PlaylistBuilder(
									curPlaylist.id, curPlaylist.title);
								if (builder != null) {
									// The four parallel arrays become the tracks. Id, title,
									// author, album, description and genre are copied from the
									// current playlist.
									final String [] files = r.getStringArray(filesResId);
									final String [] titles = r.getStringArray(titlesResId);
									final String [] descriptions = r.getStringArray(descriptionsResId);
									final String [] trackTypes = r.getStringArray(trackTypesResId);
									builder.author = curPlaylist.author;
									builder.album = curPlaylist.album;
									builder.description = curPlaylist.description;
									builder.genre = curPlaylist.genre;
		 							playlist = 
		 								builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
					    }
					}
					// Checked before the result, so a build cancelled partway is reported as
					// CANCELLED_EXPANDING even if it returned a playlist.
					if ((builder != null) && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);							
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// Given the built playlist, which becomes lastPlaylist just below.
							AudioService.onPlaylistExpanded(playlist);
							
							// Broadcast details of the expanded playlist
							if (playlist != null) { // playlist fetched
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								lastPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs after the expand broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (autoSave) {
								savePlaylist(playlist, filename);
							}									
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has been loaded or expanded, lastPlaylist is null and savePlaylist
				// broadcasts ERROR_SAVING.
				savePlaylist(lastPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
  		}
  	}
  	
  	@Override
  	public int onStartCommand(final Intent intent, final int flags, final int startId) {
  		if (intent != null) {
  			final String action = intent.getAction();
  			// Runs on the main thread, so the flags reach a worker that is busy. The intent still
  			// goes to super, which queues it, and its onHandleIntent branch does nothing.
  			if (ACTION_CANCEL.equals(action)) {
  				cancelled = true;
  				if (loader != null) {
  					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  				}
  				if (builder != null) {
  					builder.cancel();
  				}
  				stopSelf();
  			}
  		}
  		return super.onStartCommand(intent, flags, startId);
  	}
  	
	/**
	 * Every action and broadcast string starts with this prefix. The extra keys do not, because
	 * they lack the Radio70130 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app295281.Radio70130.PlaylistManager.";
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist retVal = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
		    try {
		    	// The time is taken before the load. With maxAge 86400000 and a file timestamp
		    	// 90000000 ms earlier, age exceeds maxAge and the result is STALE. A timestamp in
		    	// the future gives a negative age, which is also stale.
		    	final long currentTime = System.currentTimeMillis();
		    	loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = currentTime - loader.timestamp;
					if ((maxAge > 0) && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					retVal = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is notified only for a fresh playlist, not for a stale or
					// failed one.
					AudioService.onPlaylistLoaded(retVal);
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return retVal;
	}
  	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) &&
			(!"".equals(filename))) {
				setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one that wraps the playlist. onDestroy skips
			// cancelling it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
	    	try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				return;
	    	} catch (final IOException e) {
	    		e.printStackTrace();
	    	}
		}
	   	// Reached on a null playlist, a null or empty filename, or an IOException. The success
	   	// path returns before this point.
	   	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
	
	/**
	 * The current status name tells receivers which stage failed. The filename and id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
}
