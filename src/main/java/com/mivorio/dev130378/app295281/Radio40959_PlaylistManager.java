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

/**
 * IntentService handles one intent at a time on a worker thread, so a LOAD, EXPAND and SAVE queued
 * together run in order, never concurrently. Status is also written to SharedPreferences so the
 * static readers can see it without a service instance.
 */
public class Radio40959_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX_VALUE = "com.mivorio.dev130378.app295281.Radio40959.PlaylistManager.";
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app295281.Radio40959.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app295281.Radio40959.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app295281.Radio40959.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app295281.Radio40959.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app295281.Radio40959.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app295281.Radio40959.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app295281.Radio40959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app295281.Radio40959.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app295281.Radio40959.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app295281.Radio40959.PlaylistManager";
	private static final String PREFERENCES_STATUS = "STATUS";
	/**
	 * Default maximum playlist age, 24 hours (24 * 60 * 60 * 1000 = 86400000), used only when a
	 * LOAD intent carries no age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISEC = 86400000L;
	
	// Playlist to be loaded, expanded or saved (must be static so it can be shared between activities)
	private static Playlist loadedPlaylist;
	
	// Manager status (stored in SharedPreferences so it can be shared between activities, but
	// initialised to UNKNOWN to avoid initial load of previous status)
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Broadcast manager
	private LocalBroadcastManager broadcaster;
	
	// Expander
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	// Loader
	private volatile Playlist.PlaylistLoader playlistIo;
	
	// Set to true when cancelling
	private volatile boolean cancelled;

	// Constructor
	public Radio40959_PlaylistManager() {		
		super("Radio40959_PlaylistManager");
	}

	/**
     * Create the Intent that loads a playlist file with no age limit
     * 
     * @param context		Context to create the Intent with
     * @param uri			The file to load
     * 
     * @return				The Intent to be passed to the startService method
     */
	static Intent createLoadIntent(Context context, String uri) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio40959_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, uri);
		// Zero disables the age check in loadPlaylist, because that check only runs when
		// maxAgeMillis is greater than zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
	
    /**
     * Load a playlist from the specified URI
     * 
     * @param uri 		URI of the playlist to load
     * 
     * @return 			A new Playlist object, or null
     */
    private Playlist loadPlaylist(String uri, long maxAgeMillis) {
    	Playlist playlist = null;    	
    	playlistIo = new Playlist.PlaylistLoader();
    	if (playlistIo != null) {
    		try {
    			
    			// The time is taken before reading, so a slow read does not add to the playlist's
    			// measured age.
    			long now = System.currentTimeMillis();
                playlistIo.load(this, uri);
    			
    			// A cancelled read returns null without changing the status, so the caller still
    			// sees LOADING unless it checks for cancellation; a failed read sets ERROR_LOADING.
    			if (!playlistIo.isCancelled() && !playlistIo.isFailed()) {
	                long playlistAge = now - playlistIo.timestamp;
	    			// A negative age means the stored timestamp is in the future. It is treated as
	    			// stale along with anything older than maxAgeMillis, but only when a positive
	    			// limit is given.
	    			if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
	    				setStatus(PlaylistStatus.STALE);
	    				return null;
	    			}
	    			
	    			playlist = playlistIo.getPlaylist(this);
	    			setStatus(PlaylistStatus.FRESH);
	    			// AudioService is told only after FRESH is stored, and only on a successful,
	    			// uncancelled, fresh read.
	    			AudioService.onPlaylistLoaded(playlist);
    			} else if (playlistIo.isFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
    			playlist = null;
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			playlist = null;
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }
    
    /**
     * Get this manager's current status
     * 
     * @param context		The context to use to get the shared preference
     * 
     * @return				The current status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences p = context.getSharedPreferences(PREFERENCES_NAME, 0);
    	if (p != null && p.contains(PREFERENCES_STATUS)) {
    		String statusName = p.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name());
    		// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
    		// constant.
    		status = PlaylistStatus.valueOf(statusName);
    	}
        return status;
    }
    
    /**
     * Store this manager's status both in it's internal variable and in the SharedPreferences
     * @param s			The new status
     */
    private void setStatus(PlaylistStatus s) {
    	status = s;
		SharedPreferences p = getSharedPreferences(PREFERENCES_NAME, 0);
    	if (p != null) {
    		SharedPreferences.Editor e = p.edit();
    		if (e != null) {
    			e.putString(PREFERENCES_STATUS, s.name());
    			// commit() writes synchronously, so other components reading the status straight
    			// afterwards see the new value.
    			e.commit();
    		}
    	}
    }
	
	/**
     * Remember which playlist is currently loaded
     * @param playlist	The playlist that's been loaded
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    /**
     * Return the loaded playlist
     * @return		The loaded playlist
     */
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    /**
     * Check if we're currently expanding a playlist
     * @param context		The context to use to get the shared preference
     * @return				True if we're expanding
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Check if we're currently loading a playlist
     * @param context		The context to use to get the shared preference
     * @return				True if we're loading
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus s = readStatus(context);
    	// EXPANDING counts as loading here and as saving in isSaving, since an expand can end with
    	// a save.
    	return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Check if we're currently saving a playlist
     * @param context		The context to use to get the shared preference
     * @return				True if we're saving
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus s = readStatus(context);
    	return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    
    public static String getActionPrefix() { return ACTION_PREFIX_VALUE; }
    
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
		// The current status goes into every error broadcast, so setStatus must be called before
		// broadcastError for receivers to see the cause.
		intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
		// A loader in the middle of a save is not cancelled when the service is destroyed, so the
		// file write can finish.
		if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
   			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
    	super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {		
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to the 24-hour default, while createLoadIntent sends
				// 0, meaning no limit.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISEC); 
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was produced.
					if (cancelled ||
							(playlistIo != null && playlistIo.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent bcIntent = new Intent();
					        bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // The static loadedPlaylist is set before the broadcast, so receivers
					        // calling getLoadedPlaylist get the new playlist.
					        loadedPlaylist = playlist;
					        bcIntent.putExtra(EXTRA_FILENAME, filename);
					        bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcaster.sendBroadcast(bcIntent);
				        }
					} else {
						Intent bcIntent = new Intent();
				        bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is whatever loadPlaylist last set (STALE, NOT_FOUND,
						// ERROR_LOADING).
						bcIntent.putExtra(EXTRA_STATUS, status.name());
				        bcIntent.putExtra(EXTRA_FILENAME, filename);
				        broadcaster.sendBroadcast(bcIntent);
			        }
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saved = false;
				Playlist playlist = loadedPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// A missing resource id defaults to 0. getStringArray would then throw
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null){
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descResId);
								String[] trackTypes = res.getStringArray(typeResId);
								
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.link = playlist.link;
								
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								if (playlist != null && save) {
									saved = true;
								}
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// This checks whichever expander was last assigned, which may be from an
					// earlier intent if this run ended before building a new one.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded result.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent bcIntent = new Intent();
					        bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        loadedPlaylist = playlist;
					        bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcaster.sendBroadcast(bcIntent);
						}
						
						if (saved) {
							// Saving happens only after EXPANDED is broadcast, so receivers get
							// the expanded playlist before the save status changes.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING itself too. The early set here also covers the case
				// where it fails its argument checks.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// This is handled in onStartCommand(), because intents here are only processed
            	// after the current loading/expanding work has finished
            }
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Intents arrive here on the main thread before being queued, so CANCEL can interrupt work
    	// in progress in onHandleIntent.
    	if (intent != null) {		
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
	        	// The cancelled flag is never reset, so after a cancel, loads and expands in this
	        	// same service instance report as cancelled.
	        	cancelled = true;
        		if (playlistIo != null) {
        			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (playlistExpander != null) {
        			playlistExpander.cancel();
        		}
        		
	        	// stopSelf ends the service and drops any intents still queued, which triggers
	        	// onDestroy.
	        	stopSelf();
			}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Save a playlist to a local file
	 * @param playlist				The playlist to save
	 * @param filename				The filename to save it to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        // An empty or missing playlist or filename is reported as ERROR_SAVING, with no attempt to
        // write.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        playlistIo = new Playlist.PlaylistLoader(playlist);
		if (playlistIo != null) {
			try {
		        playlistIo.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Send a broadcast that the playlist has been saved
				Intent intent = new Intent();
		        intent.setAction(BROADCAST_PLAYLIST_SAVED);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra(EXTRA_FILENAME, filename);
		        broadcaster.sendBroadcast(intent);
		        
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
}
