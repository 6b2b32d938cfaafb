/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to listeners in the same process through LocalBroadcastManager. The
 * current status is kept in a volatile field and also committed to private shared preferences
 * under the key "STATUS", so the static helpers can read it without a running service. The loaded
 * or expanded playlist is held in a static field. Expand and save both read that field, so they
 * only succeed after a load or after setCurrentPlaylist has supplied a playlist. Cancel requests
 * are caught in onStartCommand before they are queued.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio56022_PlaylistManager extends IntentService {

    // Prefix for the actions and broadcasts of this service
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app295281.Radio56022.PlaylistManager.";

    // Prefix for the extras of this service
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app295281.PlaylistManager.";

    // Name of the shared preferences that hold the status
    private static final String PREFS_NAME = "com.mivorio.dev130378.app295281.Radio56022.PlaylistManager";

    // Broadcasts sent by this service
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries the status name and the filename, so receivers can tell STALE, NOT_FOUND and
     * ERROR_LOADING apart.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   	/**
   	 * Carries the status name, plus the filename or the playlist id when the failing action knows
   	 * it.
   	 */
   	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
   	
    // Actions this service will respond to
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Acted on in onStartCommand on the main thread; when the queued intent later reaches
     * onHandleIntent it does nothing.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    // Extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of 0 turns off the staleness check in loadPlaylist. When the extra is absent,
     * onHandleIntent uses 24 hours (86,400,000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Each of these four extras holds the id of a string-array resource, and each defaults to 0
     * when missing.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the save filename is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
    // Instance members
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once set, this flag stays true for the rest of the instance's life, so any load or expand
     * still queued ends up reported as cancelled.
     */
    private volatile boolean cancelled;
    
    // Sends the local broadcasts of this service
    private LocalBroadcastManager broadcastManager;
    
    // The current playlist
    private static Playlist currentPlaylist;
    
	/**
	 * Package-level methods for interacting with this service
	 */

    static Intent createLoadIntent(Context context, String filename) {
        // Max age is set to 0, so loadPlaylist never reports STALE for requests built here:
        // maxAgeMillis > 0 is false, so needsDownload is false.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio56022_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
            
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand can be
     * followed by a save.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);     	
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);    	
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    	
    }
    
    /**
     * Reads the preference rather than the instance field, so it works from any component even
     * when the service is not running. It returns UNKNOWN when the key was never written.
     * Enum.valueOf would throw on a stored string that is not a constant name, but only setStatus
     * writes this key, always using name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (sp != null && sp.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
        
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// A fresh loader is published to the volatile field so that a cancel handled in
		// onStartCommand reaches the load in progress.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			boolean needsDownload;

			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				// On cancel the status is left at LOADING; onHandleIntent then sees
				// loader.isCancelled() and reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					// The loader either was cancelled or encountered an error, so
					// don't try to load it.
					if (loader.isFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
					return null;
				}

				// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms old, the age
				// exceeds the max, so the status becomes STALE and null is returned. A negative
				// age (timestamp in the future) is also treated as stale.
				long playlistAge = now - loader.timestamp;
				needsDownload = (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)); 
				
				if (needsDownload) {
					// No playlist is built, so the caller sends PLAYLIST_NOT_LOADED carrying the
					// status STALE.
					setStatus(PlaylistStatus.STALE);
				} else {
					// Build the playlist from the loaded data
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// The audio service is told before onHandleIntent sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				
			} catch (FileNotFoundException e) {
				// Caught before IOException, which it extends, so a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
    
    // Internal methods
    private void savePlaylist(Playlist playlist, String filename) {
		// Try to save the playlist
		boolean error = false;
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				
				// The playlist is wrapped in a new loader that writes it out. This replaces any
				// loader left over from an earlier load.
				loader = new Playlist.PlaylistLoader(playlist);
		    	if (loader != null) {
		    		try {
		    			loader.save(this, filename);
		    			setStatus(PlaylistStatus.SAVED);
		    			
		                // Send an intent back saying we've saved the playlist
		            	Intent responseIntent = new Intent();
		                responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                responseIntent.putExtra(EXTRA_FILENAME, filename);
		                
		            	broadcastManager.sendBroadcast(responseIntent);
		            	
		    		} catch (IOException e) {
		    			// Playlist wasn't saved. 
		    			error = true;
		    			e.printStackTrace();
		    		}
		    	}
			}
		}
		
		// One check covers a null playlist, a null or empty filename and a failed write. Each ends
		// as ERROR_SAVING with an error broadcast, which carries the filename only when it is
		// non-null.
		if (playlist == null || filename == null || "".equals(filename) || error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    private void setStatus(PlaylistStatus newStatus) {
    	// The field is set first because broadcastError and the NOT_LOADED broadcast read status
    	// right after this call.
    	status = newStatus;
    	
    	SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (sp != null) {
    		SharedPreferences.Editor editor = sp.edit();
    		if (editor != null) {
    			editor.putString("STATUS", newStatus.name());
    			// commit writes synchronously, so a getStatus call that follows sees the new
    			// value.
    			editor.commit();
    		}
    	}
    }
    
    private void broadcastError(String filename, String playlistId) {
    	Intent responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current field, so callers must set the failure status before calling this.
        responseIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
        	responseIntent.putExtra(EXTRA_FILENAME, filename);
        }
       
        if (playlistId != null) {
        	responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        	
    	broadcastManager.sendBroadcast(responseIntent);
    }

    // Overridden methods
    public Radio56022_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Radio56022_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Get a reference to the Broadcast Manager so we can send broadcasts
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    	
    }
    
    @Override
	public void onDestroy() {
    	// A loader that is writing a save is not marked cancelled, so a save in progress is left
    	// to finish.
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
        // The intent can be null when the system restarts the service.
        if (intent == null) { return; }
        
        final String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            
            boolean error = false;
            
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Defaults to 24 hours when the extra is missing.
        	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
        	if (filename == null || "".equals(filename)) { error = true; }
            
            if (!error) {
                Playlist playlist = loadPlaylist(filename, maxAge);
                
                // Checked whether or not a playlist came back. The expander tested here can be one
                // left from an earlier expand in the same instance.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                
                if (playlist != null) {
                	if (playlist != null) {
                		
                		Intent responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        Radio56022_PlaylistManager.setCurrentPlaylist(playlist);
                        
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                		responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                		
                		broadcastManager.sendBroadcast(responseIntent);
                	}
                    
                    return;
                }
                
                // Send an intent back saying we couldn't load the playlist
            	Intent responseIntent = new Intent();
                // Sent for every non-cancelled load that returned null; the status extra tells
                // which case occurred.
                responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                responseIntent.putExtra(EXTRA_STATUS, status.name());
                responseIntent.putExtra(EXTRA_FILENAME, filename);
                
            	broadcastManager.sendBroadcast(responseIntent);
            	return;
            }
            
            if (error) {
            	// Reached only when the filename extra was null or empty.
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
            }
        } 
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Get the resource ids
            final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	final int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            
        	Resources res = null;
        	Playlist expanded = null;

			Playlist current = getCurrentPlaylist();
			// Expanding needs an existing playlist to copy metadata from.
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = current.id;

			final String filenameToSaveAs = intent.getStringExtra(EXTRA_FILENAME);
        	boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	// An empty name turns off saving. A null name leaves saving on, and savePlaylist then
        	// reports ERROR_SAVING.
        	if ("".equals(filenameToSaveAs)) { saveAfterExpanding = false; }

        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, current.id);
        		return;
        	}
        	else if (current != null) {
				res = getResources();
				if (res != null) {
					// The builder takes the current id and title, copies four metadata fields,
					// then appends tracks from the four parallel arrays.
					expander = new Playlist.PlaylistBuilder(current.id, current.title);

					if (expander != null) {
						String[] files = res.getStringArray(fileResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descResId);
						String[] types = res.getStringArray(typeResId);

						expander.info = current.info;
						expander.details = current.details;
						expander.settings = current.settings;
						expander.extras = current.extras;

						expanded = expander.addTracks(files, titles, descriptions, types).build();
					}
				}
			}

            // A cancel that arrives while the build runs is reported here, even if build()
            // returned a playlist.
            if (expander != null && expander.isCancelled()) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);
            	return;
            }
            
            if (expanded != null) {
            	setStatus(PlaylistStatus.EXPANDED);
            	
            	// The audio service is told about the expanded playlist, which also becomes
            	// the stored current playlist.
            	AudioService.onPlaylistExpanded(expanded);
            	
            	if (expanded != null) {
            		Intent responseIntent = new Intent();
                    responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    Radio56022_PlaylistManager.setCurrentPlaylist(expanded);
                    
                    responseIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    
                	broadcastManager.sendBroadcast(responseIntent);
            	}
            	
            	// The save runs after the EXPANDED broadcast, so the status moves on to SAVING and
            	// then to SAVED or ERROR_SAVING.
            	if (saveAfterExpanding) {
                	savePlaylist(expanded, filenameToSaveAs);
                }
            	return;
            }
        	
        	// Reached when getResources or the builder produced nothing.
        	setStatus(PlaylistStatus.ERROR_EXPANDING);
        	broadcastError(null, playlistId);
        }
        else if (ACTION_SAVE.equals(action)) {
        	// Set here and again inside savePlaylist when the inputs are valid.
        	setStatus(PlaylistStatus.SAVING);
        	String filenameToSaveAs = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(getCurrentPlaylist(), filenameToSaveAs);
        }
        else if (ACTION_CANCEL.equals(action)) {
        	// Do nothing here
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, so the cancel acts
    	// on the task already running instead of waiting behind it. stopSelf then leads to
    	// onDestroy.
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
    	
    	// The cancel intent is still passed on, so it is queued and later ignored by
    	// onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
	}
}
