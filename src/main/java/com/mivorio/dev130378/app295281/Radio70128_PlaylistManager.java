/*
 * Loads, expands and saves one playlist on the IntentService worker thread, one queued intent at a
 * time, and keeps the result in a static field shared across the process. Each step writes a
 * status to private shared preferences so other components can poll it through readStatus and the
 * isLoading-style helpers. Results go out as local broadcasts for loaded, not loaded, expanded,
 * saved and error. Expanding rebuilds the current playlist from four string-array resources and
 * can then save it. Cancel intents are handled in onStartCommand on the main thread, so they reach
 * a loader or builder that is still running.
 */
package com.mivorio.dev130378.app295281;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio70128_PlaylistManager extends IntentService {
	
	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty; successful loads and expansions replace it, and saves read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent and never cleared, so it stays true for the rest of this instance's
	 * life.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    // Prefix of the actions handled and broadcast by this service:
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app295281.Radio70128.PlaylistManager.";
    
    // Name of the shared preferences holding the status:
    private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app295281.Radio70128.PlaylistManager";
    
    // Input Actions:
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    // Output Broadcast Actions:
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    // Extras:
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS";
	
    public Radio70128_PlaylistManager() {
    	super("Radio70128_PlaylistManager");
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
     * onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio70128_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
    /**
     * Returns null when the load is cancelled, fails, is stale, or the file is missing or
     * unreadable; the status is set to say which, except after cancel, where it is left
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist result = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		PlaylistStatus resultStatus;
    		try {
    			// The time is taken before loading, so the age is measured from the moment the
    			// load began.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (loader.isCancelled() || loader.isFailed()) {
    				if (loader.isFailed()) {
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    				return result;
    			}
    			// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the
    			// age exceeds the limit and the result is STALE; a timestamp in the future gives a
    			// negative age, which also counts as stale.
    			long actualAge = now - loader.timestamp;
				if (maxAgeMillis > 0L && (actualAge < 0 || actualAge > maxAgeMillis)) {
					// The stored playlist is older than allowed:
					setStatus(PlaylistStatus.STALE);
					return null;
				}
    			result = loader.getPlaylist(this);
    			setStatus(PlaylistStatus.FRESH);
    			// AudioService is told before onHandleIntent sets currentPlaylist and sends the
    			// loaded broadcast.
    			AudioService.onPlaylistLoaded(result);
    			return result;
    		} catch (FileNotFoundException e) {
    			resultStatus = PlaylistStatus.NOT_FOUND;
    		} catch (IOException e) {
    			e.printStackTrace();
    			resultStatus = PlaylistStatus.ERROR_LOADING;
    		}
    		setStatus(resultStatus);
    	}
    	return result;
    }
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    /**
     * Returns UNKNOWN when setStatus has never run; Enum.valueOf throws IllegalArgumentException
     * if the stored string names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (preferences != null && preferences.contains("STATUS")) {
    		result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
		Radio70128_PlaylistManager.currentPlaylist = playlist;
	}
    
    private void savePlaylist(Playlist pl, String filename) {
    	// A null playlist or a null or empty filename skips the save and falls through to
    	// ERROR_SAVING with an error broadcast.
    	boolean error = pl == null || filename == null || "".equals(filename);
    	if (!error) {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(pl);
    		if (loader != null) {
    			try {
    				loader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);

    				Intent broadcast = new Intent();            
    				broadcast.setAction(ACTION_PLAYLIST_SAVED);
    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    				broadcast.putExtra(EXTRA_FILENAME, filename);
    				broadcastManager.sendBroadcast(broadcast);

    			} catch (IOException e) {
    				e.printStackTrace();
    				error = true;
    			}
    		}
    	}
    	
    	if (error) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
    
    /**
     * The field is updated first because broadcastError reads it; commit writes synchronously, so
     * readStatus in another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString("STATUS", newStatus.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * The status extra comes from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();            
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast in this class goes through this manager, so it must exist before
    	// onHandleIntent runs.
    	broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
	public void onDestroy() {
		// Stop any load or expansion still in progress:
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
		    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {	
			expander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// A missing extra means a one-day limit.
    			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    			if (filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			} else {
    				Playlist pl = loadPlaylist(filename, maxAge);
    				// Cancellation is checked before the result, so a load cancelled after reading
    				// a playlist still reports CANCELLED_LOADING.
    				if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
    				} else if (pl != null) {
    					Intent broadcast = null;
    					if (pl != null) {
    						broadcast = new Intent();            
    						broadcast.setAction(ACTION_PLAYLIST_LOADED);
    						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    						currentPlaylist = pl;
    						broadcast.putExtra(EXTRA_FILENAME, filename);
    						broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
    						broadcastManager.sendBroadcast(broadcast);
    					}
    				} else {
    					// Send notification that no playlist was loaded:
    					Intent broadcast = new Intent();            
    					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    					broadcast.putExtra(EXTRA_STATUS, status.name()); // status set in loadPlaylist
    					broadcast.putExtra(EXTRA_FILENAME, filename);
    					broadcastManager.sendBroadcast(broadcast);
    				}
    			}
    		} else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = currentPlaylist;
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String plId = pl.id;
					Playlist newPl = null;

					// Resource ids of the arrays the playlist is expanded from:
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so saving can still be
					// requested; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {

							// The new playlist keeps the current one's id, title, description,
							// author, category and image URL, and takes its tracks from the four
							// arrays.
							expander = new Playlist.PlaylistBuilder(pl.id, pl.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = pl.description;
								expander.author = pl.author;
								expander.category = pl.category;
								expander.imageUrl = pl.imageUrl;
								newPl = expander.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}
					// A cancel that reached the builder during the build discards newPl, so
					// currentPlaylist keeps the unexpanded playlist.
					if (expander != null && expander.isCancelled()) {
	    				// We were cancelled, so don't save the expanded playlist:
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, plId);
					} else {
						if (newPl != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Notifies with the expanded playlist.
							AudioService.onPlaylistExpanded(newPl);
							Intent broadcast = null;
							if (newPl != null) {
								broadcast = new Intent();            
								broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPl;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							// The save runs after the expanded broadcast, so listeners see
							// EXPANDED before the status moves to SAVING and then SAVED or
							// ERROR_SAVING.
							if (saveAfterExpand) {
								savePlaylist(newPl, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
	    					broadcastError(null, plId);
						}
					}
				}
    		} else if (ACTION_SAVE.equals(action)) {
    			// savePlaylist sets SAVING again, and only when its inputs are valid.
    			setStatus(PlaylistStatus.SAVING);
    			Playlist pl = Radio70128_PlaylistManager.getCurrentPlaylist();
    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(pl, filename);
    		} else if (ACTION_CANCEL.equals(action)) {
    			// Cancellation is handled inside onStartCommand()
    		}
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {  
    	// This runs on the main thread as each intent arrives, so a cancel takes effect while the
    	// worker is still busy. stopSelf leads to onDestroy, and super still queues the intent,
    	// which onHandleIntent then ignores.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
		    if (loader != null) {
		    	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
			if (expander != null) {	
				expander.cancel();
			}
			stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
}
