/*
 * Runs playlist work (load from a file, expand from string-array resources, save to a file) on the
 * IntentService worker thread, one intent at a time. Each step records a PlaylistStatus both in a
 * field and in a private preferences file, so other components can poll it through the static
 * getStatus helpers. Results go out as local broadcasts carrying the filename, playlist id or
 * error status, and a successful load or expansion replaces the shared static currentPlaylist. A
 * cancel intent is handled on the main thread in onStartCommand, through volatile flags that the
 * worker checks between steps.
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

// This class is my version of an Android Service - technically it is an IntentService
public class Radio70129_PlaylistManager extends IntentService {
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * The prefix without its trailing dot also names the preferences file that both getStatus and
	 * setStatus use.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app295281.Radio70129.PlaylistManager.";

	// Broadcast Actions (related to Actions but these are intents broadcast by the manager about state
	private static final String TARGET_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = TARGET_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = TARGET_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = TARGET_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = TARGET_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_RESPONSE_ERROR = TARGET_ACTION_PREFIX + "ERROR";

	// Action
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extras
	private static final String EXTRA_KEY_PREFIX = "com.mivorio.dev130378.app295281.PlaylistManager.extra.";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "FILENAME";
	private static final String EXTRA_ERROR_STATUS = EXTRA_KEY_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms. This applies only when a load intent lacks the max-age
	 * extra; createLoadIntent always sets 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24; // one (1) day
	

	private LocalBroadcastManager broadcastManager;
	
	
	// state
	private static Playlist currentPlaylist = null;
	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	public Radio70129_PlaylistManager() {
		super("Radio70129_PlaylistManager");
	}
	
	// static methods

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status last committed by setStatus, so a caller can check it without binding to
	 * the service. It returns UNKNOWN if no status was ever stored. Enum.valueOf throws if the
	 * stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus returnMe = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = cw.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
    	if (prefs != null) {
	        if (prefs.contains("STATUS")) {
	        	returnMe = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	        }
    	}
    	
		return returnMe;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * An expansion counts as loading here, and also as saving in isSavingOrExpanding.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus playlistStatus = getStatus(cw);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus playlistStatus = getStatus(cw);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	// object methods
	
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent i = new Intent(ACTION_LOAD, null, context, Radio70129_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist (which tests
		// maxAgeMillisecs > 0), so a file of any age is accepted.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return i;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
    
        // Created before any intent reaches onHandleIntent, which uses it for every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (builder != null) {
            		builder.cancel();
            	}
            	stopSelf(); // we were cancelled, get out!
            }
        }

    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	// get our intent data
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The cast below is a no-op; the value is already a long.
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	
            	// handle catastrophic failure
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return; // failure, couldn't find file name
            	}
            	
            	// execute work item
            	Playlist loadedPlaylist = loadPlaylist(filename, (long)maxAgeMillisecs);
            	// A cancel can come from the flag set in onStartCommand, or from the loader or
            	// builder marked cancelled by onStartCommand or onDestroy. Any of these overrides
            	// whatever loadPlaylist returned.
            	if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            	} else {
	            	// handle failure
	            	if (loadedPlaylist == null) {
	            		Intent broadcastIntent = new Intent();
	            		broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_ERROR_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return; // failure, couldn't load playlist
	            	}
	            	
            		// success - return it
            		if (loadedPlaylist != null) {
	            		Intent broadcastIntent = new Intent();
	            		broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast, so a receiver calling getCurrentPlaylist
						// sees the new playlist.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
            		}
	            	return;
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// find out what we are expanding
            	Playlist playlistToExpand = currentPlaylist;
            	
            	// handle catastrophic failure
            	if (playlistToExpand == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return; // failure, couldn't find playlist
            	}
            	// Kept in a local so the later error broadcasts can still name the playlist that
            	// was being expanded.
            	String playlistToExpandId = playlistToExpand.id;
            	
            	// get our intent data
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Only an empty string turns saving off here; a null filename still passes, and
            	// savePlaylist then reports ERROR_SAVING.
            	boolean saveAfterExpand = !"".equals(filename) &&
            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	
            	Playlist result = null;
            	// cancel check 
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistToExpand.id);
            		return;
            	} else {
	            	// without resources the result stays null and is reported as a failure below
	            	Resources res = getResources();
	            	if (res != null) {
		            	// execute work item
		            	builder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
		            	if (builder != null) {
			            	String[] playlistFiles = res.getStringArray(filesResId);
			            	String[] playlistTitles = res.getStringArray(titlesResId);
			            	String[] playlistDescriptions = res.getStringArray(descriptionsResId);
			            	String[] playlistTrackTypes = res.getStringArray(trackTypesResId);
			            	builder.subtitle = playlistToExpand.subtitle;
			            	builder.author = playlistToExpand.author;
			            	builder.description = playlistToExpand.description;
			            	builder.imageUrl = playlistToExpand.imageUrl;
			            	result = builder.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
		            	}
	            	}
            	}
            	// Covers a cancel that arrives while the builder is running, after the earlier
            	// cancelled check has passed.
            	if (builder != null && builder.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistToExpandId);
	        		return;
            	}
            	
            	// handle failure
            	if (result == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistToExpandId);
            		return; // failure, couldn't build playlist
            	}
            	
        		setStatus(PlaylistStatus.EXPANDED);
            	
        		// The playlist handed over here is the expansion result with the new tracks.
        		AudioService.onPlaylistExpanded(result);
        		
        		// success - return it
        		if (result != null) {
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = result;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(broadcastIntent);
        		}

        		// auto-save parsed playlist so we don't have to parse next time
				if (saveAfterExpand) {
					// This runs after the expanded broadcast, so receivers see EXPANDED followed
					// by either PLAYLIST_SAVED or an ERROR_SAVING broadcast.
					savePlaylist(result, filename);
				}
            	
            	return;
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	// Saves whatever is current at the moment. A null playlist ends in ERROR_SAVING
            	// inside savePlaylist.
            	Playlist playlist = Radio70129_PlaylistManager.currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            	
            	return;
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
	}

    @Override 
    public void onDestroy() {
    	// While saving, the loader holds the save in progress, so it is not cancelled. A pending
    	// or running builder is always cancelled.
    	if (status != PlaylistStatus.SAVING) {
        	if (loader != null) {
        		if (loader.isPending() || loader.isRunning()) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        	}
    	}
    	if (builder != null) {
    		if (builder.isPending() || builder.isRunning()) {
	    		builder.cancel();
    		}
    	}
    	super.onDestroy();
    }

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IOException, and the status
	 * records which case applied. A cancel without a failure leaves the status at LOADING, and the
	 * caller then sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;
    	if (loader != null) {
    		try {
    			// Taken before load, so the time spent reading the file does not count toward the
    			// file's age.
    			long now = System.currentTimeMillis();
	            loader.load(this, filename);
	            if (loader.isCancelled() || loader.isFailed()) {
	            	if (loader.isFailed()) {
	            		setStatus(PlaylistStatus.ERROR_LOADING);
	            	}
	        		return loadedPlaylist;
	            }
	            // Example: with the one-day default, a timestamp 25 hours old gives 90,000,000 >
	            // 86,400,000, so the result is STALE. A timestamp in the future gives a negative
	            // age, which is also treated as STALE.
	            long fileAgeMillisecs = now - loader.timestamp;
	            if (maxAgeMillisecs > 0) {
		            if (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs) {
		            	// too old or weird
		            	setStatus(PlaylistStatus.STALE);
		            	return null;
		            }
	            }
	        	loadedPlaylist = loader.getPlaylist(this);
	        	setStatus(PlaylistStatus.FRESH);
	            // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
	            AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException e) {
	            setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
    	}
    	return loadedPlaylist;
	}

	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING plus an error broadcast. Only success returns early, after the SAVED broadcast.
	 * The loader field is replaced, so onDestroy sees the saving loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader == null) {
        		return;
        	}
            try {
				loader.save(this, filename);
	            
	            setStatus(PlaylistStatus.SAVED);

	            Intent broadcastIntent = new Intent();
	            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newPlaylistStatus) {
		status = newPlaylistStatus;
		
    	// commit writes synchronously, so a getStatus call made right after this returns already
    	// sees the new value.
    	SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), MODE_PRIVATE);
    	if (prefs != null) {
	        SharedPreferences.Editor ed = prefs.edit();
	        if (ed != null) {
		        ed.putString("STATUS", newPlaylistStatus.name());
		        ed.commit();
	        }
    	}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_RESPONSE_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field is read here, so every caller sets the failure status before calling
		// this method. The filename and playlist id are added only when they are not null.
		broadcastIntent.putExtra(EXTRA_ERROR_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
