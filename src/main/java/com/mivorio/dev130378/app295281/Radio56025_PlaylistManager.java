/*
 * Runs playlist work on IntentService's single worker thread: loading a playlist from a file,
 * expanding the current playlist with tracks from resource arrays, and saving it to a file. Each
 * step records a PlaylistStatus both in the volatile status field and in private
 * SharedPreferences, so the static getStatus, isLoading, isExpanding and isSaving helpers can read
 * it from any Context. Results go out as local broadcasts built from BASE_ACTION, and the shared
 * static currentPlaylist carries data between steps: LOAD or EXPAND set it, EXPAND and SAVE read
 * it. CANCEL is acted on in onStartCommand on the main thread, which flags the service and cancels
 * the loader and expander that onHandleIntent may be running.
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

public class Radio56025_PlaylistManager extends IntentService {

	//----------------------------------------------------------------------
	// Static members
	//----------------------------------------------------------------------


    private static Playlist currentPlaylist = null;

    /**
     * Prefix for every action and broadcast name; getActionPrefix exposes it so receivers can
     * build matching filters. Extras use the separate EXTRA_BASE prefix.
     */
    private static final String BASE_ACTION = "com.mivorio.dev130378.app295281.Radio56025.PlaylistManager.";
    private static final String EXTRA_BASE = "com.mivorio.dev130378.app295281.PlaylistManager.extra.";

    /**
     * The preferences file holds one key, PREF_STATUS, whose value is a PlaylistStatus name
     * written by setStatus.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app295281.Radio56025.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String LOAD_ACTION = BASE_ACTION + "action.LOAD";
    private static final String EXPAND_ACTION = BASE_ACTION + "action.EXPAND";
    private static final String SAVE_ACTION = BASE_ACTION + "action.SAVE";
    private static final String CANCEL_ACTION = BASE_ACTION + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = BASE_ACTION + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = BASE_ACTION + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = BASE_ACTION + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = BASE_ACTION + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = BASE_ACTION + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    /**
     * A value of zero or below turns off the staleness check in loadPlaylist; when the extra is
     * absent, onHandleIntent uses 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * Creates an intent that will cause the PlaylistManager to load the given
     * playlist.
     *
     * @param context   Parent Context
     * @param fileName  Filename of playlist to be loaded.
     */
        
     static Intent createLoadIntent(Context context, String fileName) {
        // Explicit intent with no data URI, so it is delivered to this service's onHandleIntent as
        // a LOAD.
        Intent result = new Intent(LOAD_ACTION, null, context, Radio56025_PlaylistManager.class);
        
        result.putExtra(EXTRA_FILENAME, fileName);
        // Zero makes loadPlaylist accept the file however old it is; without this extra the
        // 86400000 ms default would apply.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return result;
    }


	/**
     *  Worker objects for loading and expanding playlists
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * workers while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Broadcaster
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The current status of the PlaylistManager service.
     */
    private volatile PlaylistStatus status;

    /**
     * Set by a CANCEL intent in onStartCommand; the load and expand branches check it after their
     * work.
     */
    private volatile boolean cancelled;
    
    public Radio56025_PlaylistManager() {
        super("Radio56025_PlaylistManager");
        
        // Only the in-memory field starts as UNKNOWN; the stored preference keeps its last value
        // until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
        
    }
    
    
    /**
     * Load a playlist from the specified file.
     * 
     * @param fileName
     * @param maxPlaylistAgeMillis
     *            Max age after which playlist is marked stale
     * @return The loaded playlist, or null.
     */
    private Playlist loadPlaylist(String fileName, long maxPlaylistAgeMillis) {
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {

				// Create the playlist loader object and go get the file
				long loadStartMillis = System.currentTimeMillis();
				// Blocks on the worker thread; onStartCommand or onDestroy can set the loader's
				// state to CANCELLED during this call.
				playlistLoader.load(this, fileName);

				// If the load wasn't cancelled or failed, convert the parsed
				// data into a playlist.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					// A cancel without failure leaves the status at LOADING; onHandleIntent then
					// sees the cancellation and sets CANCELLED_LOADING.
					if (playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					result = null;
				} else {
					
					// Check against the desired expiry time.
					long timeSinceLastWriteMillis = loadStartMillis - playlistLoader.timestamp;
					if ((maxPlaylistAgeMillis <= 0)
							|| ((timeSinceLastWriteMillis >= 0)
							&& (timeSinceLastWriteMillis <= maxPlaylistAgeMillis))) {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the new list before onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
				}
			} catch (FileNotFoundException fnfEx) {
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		}

		return result;
	}
    
    /**
     * Get the saved status of the playlist manager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences pmInfo = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((pmInfo != null) && (pmInfo.contains(PREF_STATUS))) {
			// valueOf throws IllegalArgumentException for a string that is not an enum name;
			// setStatus only ever stores name() values.
			result = PlaylistStatus.valueOf(pmInfo.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

    public static String getActionPrefix() {
    	return BASE_ACTION;
    }

    /**
     * Lets other components supply the list that a later EXPAND or SAVE intent will work on.
     */
    static void setCurrentPlaylist(Playlist thePlaylist) {
		currentPlaylist = thePlaylist;
	}

    private void savePlaylist(Playlist playlist, String fileName) {

		// A null playlist, or a null or empty file name, skips straight to ERROR_SAVING and an
		// error broadcast.
		if ((playlist != null) && (fileName != null)
				&& (!"".equals(fileName))) {

			setStatus(PlaylistStatus.SAVING);

			// Create a loader around the playlist and ask it to write
			// the data out.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}

			try {// Go save the file
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				// Notify listeners that the playlist has been saved.
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				this.broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				// Fall through to the error handling below.
			}
		}

		// Saving failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The error broadcast carries the ERROR_SAVING status and the file name, which may be
		// null.
		broadcastError(fileName, null);
	}
    
    private void setStatus(PlaylistStatus newStatus) {
		// The field is written first so broadcastError, which reads status, reports the value just
		// set.
		status = newStatus;

		SharedPreferences pmInfo = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (pmInfo != null) {
			SharedPreferences.Editor pmEditor = pmInfo.edit();
			if (pmEditor != null) {
				pmEditor.putString(PREF_STATUS, newStatus.name());
				// commit writes synchronously, so a getStatus call made right after this returns
				// sees the new value; it blocks only the worker thread that calls setStatus.
				pmEditor.commit();
			}
		}
	}
	
    private void broadcastError(String fileName, String playlistId) {

		Intent broadcast = new Intent();

		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Reads the field, so callers set the status before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		result = (status == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isLoading(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading here.
		result = (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
		return result;
	}
	
	static boolean isSaving(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving here.
		result = (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
		return result;
	}

	
	//----------------------------------------------------------------------
	// Structural methods
	//----------------------------------------------------------------------
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it has to be set before onHandleIntent
		// runs.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone; one that is pending or running a load is marked
		// CANCELLED so the load stops.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& ((playlistLoader.isPending()) || (playlistLoader.isRunning()))) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((playlistExpander != null)
				&& ((playlistExpander.isRunning()) || (playlistExpander.isPending()))) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();
			
			//----------------------------------------------------------------
			// Load a new playlist from a file on the local disk
			//----------------------------------------------------------------
			if (LOAD_ACTION.equals(action)) {
				// Stored first so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
	    		
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours
				long playlistExpiryMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((fileName == null) || ("".equals(fileName))) {
					
					//Error. We're expecting a filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					
				} else {
				
					// Load the playlist, then broadcast the playlist ID back to listeners
					Playlist theList = loadPlaylist(fileName, playlistExpiryMillis);
					
					// Checked after the load returns: a CANCEL flag or a cancelled loader or
					// expander turns the result into CANCELLED_LOADING and an error broadcast,
					// even if a list was loaded.
					if (this.cancelled || ((this.playlistLoader != null) && this.playlistLoader.isCancelled())
							|| ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName,null);

					} else {
						
						if (theList != null) {
							if (theList != null) {
								// Notify listeners that the playlist has been loaded.
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
								// Set before sending so receivers that call getCurrentPlaylist get
								// the new list.
								Radio56025_PlaylistManager.currentPlaylist = theList;
	
								broadcast.putExtra(EXTRA_FILENAME, fileName);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, theList.id);
								this.broadcastManager.sendBroadcast(broadcast);
							}
						} else {

							//Failed to load a playlist. Broadcast the status
							//and the file name.
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
							// The status here is the one loadPlaylist set, such as NOT_FOUND,
							// STALE or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							this.broadcastManager.sendBroadcast(broadcast);
						}
						return;
					}
				}

			//----------------------------------------------------------------
			// Expand the current playlist
			//----------------------------------------------------------------
			} else if (EXPAND_ACTION.equals(action)) {
				// Stored first so isExpanding, isLoading and isSaving all report true during the
				// expansion.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist theList = Radio56025_PlaylistManager.currentPlaylist;
				String expandedPlaylistId = null;
				
				if (theList != null) {
					expandedPlaylistId = theList.id;
	
					// Get the resource ids of the arrays describing the
					// playlist to expand.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveToFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty-string test, but savePlaylist then rejects
					// it with ERROR_SAVING.
					boolean saveAfterExpanding = (! "".equals(saveToFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, theList.id);
						theList = null;
						return;
					} else if (theList != null) {
	
						// Set up the expander, which builds the playlist from
						// the resource arrays.
						final Resources resources = this.getResources();
						if (resources != null) {
	
							// The builder keeps the current list's id and title, so the expanded
							// list keeps the same id.
							playlistExpander = new Playlist.PlaylistBuilder(theList.id, theList.title);
							if (playlistExpander != null) {
								String[] fileNames = resources
										.getStringArray(fileResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descs = resources
										.getStringArray(descResId);
								String[] types = resources
										.getStringArray(typesResId);
	
								// Copy the playlist's settings into the
								// expander and run it.
								playlistExpander.author = theList.author;
								playlistExpander.album = theList.album;
								playlistExpander.imageUrl = theList.imageUrl;
								playlistExpander.genre = theList.genre;
								
								// The built list replaces theList; expandedPlaylistId still holds
								// the id for error broadcasts.
								theList = playlistExpander.addTracks(fileNames, titles,
										descs, types).build();
							} else {
								theList = null;
							}
						} else {
							theList = null;
						}
					} else {
						theList = null;
					}
	
					// A cancelled expander reports CANCELLED_EXPANDING with the id of the list
					// that was being expanded.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
	
					} else {
						
						// Let the audio service know about the expansion
						if (theList != null) {
							// Set before the optional save, which then overwrites it with SAVING,
							// SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							// The audio service is given the newly built, expanded playlist.
							AudioService.onPlaylistExpanded(theList);
							if (theList != null) {
								// Notify listeners that the playlist has been expanded.
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded list replaces the shared one before the broadcast,
								// so a later SAVE writes the expanded version.
								Radio56025_PlaylistManager.currentPlaylist = theList;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, theList.id);
								this.broadcastManager.sendBroadcast(broadcast);
							}
							
							if (saveAfterExpanding) {
								savePlaylist(theList, saveToFileName);
							}

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, expandedPlaylistId);
						}
						return;
					}
				} else {
					// No current playlist, so the error broadcast has neither a file name nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
	
			//----------------------------------------------------------------
			// Save the current playlist, incl. any recent expands.
			//----------------------------------------------------------------
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again, then SAVED, or ERROR_SAVING for a null playlist
				// or file name or a failed write.
				savePlaylist(Radio56025_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			//----------------------------------------------------------------
			// Cancelling is handled in onStartCommand
			//----------------------------------------------------------------
			} else if (CANCEL_ACTION.equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// earlier work is still running; the volatile fields carry it to the worker thread.
		if ((intent != null)
				&& (CANCEL_ACTION.equals(intent.getAction()))) {
			this.cancelled = true;
			
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}
		// Still passed to IntentService so the CANCEL intent goes through its normal start
		// handling.
		return super.onStartCommand(intent, flags, startId);
	}

}
