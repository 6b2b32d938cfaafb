/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. Each outcome sets a PlaylistStatus that is persisted in SharedPreferences and sends a
 * BROADCAST_ intent carrying the filename, the playlist id or the status name. The static
 * currentPlaylist links the steps: a successful load or expand replaces it, and a SAVE writes it
 * out. A CANCEL is caught in onStartCommand on the main thread, which flips the volatile
 * cancelled, loader and builder fields that the worker checks.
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

public class Radio234219_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME =
		"com.mivorio.dev130378.app295281";

	/**
	 * This prefix is shared by every ACTION_ and BROADCAST_ string. Extra keys are built from
	 * PACKAGE_NAME instead, so getActionPrefix matches actions and broadcasts but not extras.
	 */
	private static final String PACKAGE_NAME_FOR_ACTION =
		PACKAGE_NAME + ".Radio234219";

	/**
	 * Names the preferences file that holds the persisted status, which the static getStatus reads
	 * from any ContextWrapper.
	 */
	private static final String PREFS_NAME =
		PACKAGE_NAME_FOR_ACTION + ".PlaylistManager";

	private static final String PREF_STATUS =
		"STATUS";
	
    private static final String ACTION_LOAD =
        PACKAGE_NAME_FOR_ACTION +
        ".PlaylistManager.action.LOAD";
    
    private static final String ACTION_EXPAND =
    	PACKAGE_NAME_FOR_ACTION +
    	".PlaylistManager.action.EXPAND";
    
    private static final String ACTION_SAVE =
    	PACKAGE_NAME_FOR_ACTION +
    	".PlaylistManager.action.SAVE";
    
    private static final String ACTION_CANCEL =
    	PACKAGE_NAME_FOR_ACTION +
    	".PlaylistManager.action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED =
        PACKAGE_NAME_FOR_ACTION +
        ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    	PACKAGE_NAME_FOR_ACTION +
    	".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
		PACKAGE_NAME_FOR_ACTION +
		".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    private static final String BROADCAST_PLAYLIST_SAVED =
        PACKAGE_NAME_FOR_ACTION +
        ".PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
		PACKAGE_NAME_FOR_ACTION +
		".PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = 
		PACKAGE_NAME +
		".PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
    	PACKAGE_NAME +
    	".PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS =
		PACKAGE_NAME +
		".PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID =
    	PACKAGE_NAME +
    	".PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
    	PACKAGE_NAME +
    	".PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    	PACKAGE_NAME +
    	".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
    	PACKAGE_NAME +
    	".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    	PACKAGE_NAME +
    	".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID =
		PACKAGE_NAME +
		".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Equals 24 × 60 × 60 × 1000 ms. It applies only when a LOAD intent lacks the max-age extra.
     * createLoadIntent supplies 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;	// 24 hours

    /**
     * Being static, this field outlives a single service instance. It is replaced after a
     * successful load or expand and is read by SAVE and by getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * The volatile fields are written on the worker thread in onHandleIntent and are read or
	 * changed on the main thread by onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set by a CANCEL in onStartCommand. The load and expand paths test it to choose a CANCELLED_
     * status.
     */
    private volatile boolean cancelled;
    
    public Radio234219_PlaylistManager() {
        super("Radio234219_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load a playlist.
     *
     * @param context The service context.
     * @param file The file from which the playlist is to be loaded.
     */
    static Intent createLoadIntent(Context context, String file) {
    	Intent loadIntent =
        	new Intent(
        		ACTION_LOAD,
        		null,
        		context,
        		Radio234219_PlaylistManager.class
        	);
    	loadIntent.putExtra(EXTRA_FILENAME, file);
    	loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// no need to check timestamp
        return loadIntent;
    }

    /**
     * Returns null when the loader is cancelled, fails, the file is missing or stale, or reading
     * throws; status is set on each outcome except cancel.
     */
    private Playlist loadPlaylist(
    	String filename,
    	long maxAgeMillis
    ) {
    	Playlist revivedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
        	return revivedPlaylist;
        }

		try {
	    	// The time is taken before the load, so the time spent reading does not add to the
	    	// playlist's age.
	    	long nowMillis = System.currentTimeMillis();
			loader.load(this, filename);
	        // A cancelled loader returns without setting a status. The caller sees
	        // loader.isCancelled() and sets CANCELLED_LOADING.
	        if (loader.isCancelled() || loader.isFailed()) {
	        	if (loader.isFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        	return revivedPlaylist;
	        }

	        // Example with maxAgeMillis 86400000: a timestamp 90000000 ms old gives STALE, and so
	        // does a timestamp later than now (negative age). With maxAgeMillis 0, no age is
	        // stale.
	        long ageOfPlaylist = nowMillis - loader.timestamp;
	        if (
	        	maxAgeMillis > 0	&&
	        	(
	            	ageOfPlaylist	< 0	||
	        		ageOfPlaylist	> maxAgeMillis
	        	)
		    ) {
	       	    setStatus(PlaylistStatus.STALE);
	       	    return revivedPlaylist;
		    }

	        // AudioService learns of the playlist before onHandleIntent broadcasts it.
	        revivedPlaylist = loader.getPlaylist(this);
	       	setStatus(PlaylistStatus.FRESH);
	       	AudioService.onPlaylistLoaded(revivedPlaylist);
		} catch (FileNotFoundException fnf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ie) {
			ie.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return revivedPlaylist;
    }

    public static String getActionPrefix() {
    	// Appending "action.LOAD" or "broadcast.ERROR" to this prefix yields the full ACTION_LOAD
    	// and BROADCAST_ERROR strings.
    	return PACKAGE_NAME_FOR_ACTION + ".PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Reads the status that setStatus persisted, so any component can ask without binding to the
     * service. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE
			);
		if (
			(null != prefs) &&
			prefs.contains(PREF_STATUS)
		) {
			// setStatus stores status.name(), which valueOf maps back to the constant.
			status =
				PlaylistStatus.valueOf(
			  		prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())
			  	);
		}
		return status;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(
    	ContextWrapper context
    ) {
    	PlaylistStatus status = getStatus(context);
    	return (
    		(status == PlaylistStatus.LOADING) ||
    		(status == PlaylistStatus.EXPANDING)
    	);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (
    		(status == PlaylistStatus.SAVING) ||
    		(status == PlaylistStatus.EXPANDING)
    	);
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    private void savePlaylist(
    	Playlist playlist,
    	String filename
    ) {
    	// An absent or empty filename fails with ERROR_SAVING and an error broadcast before any
    	// loader is made.
    	if (
    		(null == playlist) ||
    		(null == filename) ||
    		("".equals(filename))
    	) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
    	} else {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the field, and onDestroy skips cancelling it while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
            	return;
            }

            try {
            	loader.save(this, filename);
    	       	// SAVED is set before the broadcast, so receivers that call getStatus see the
    	       	// outcome.
    	       	setStatus(PlaylistStatus.SAVED);
	            Intent saveIntent = new Intent();
	            saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	            saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            saveIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcastManager.sendBroadcast(saveIntent);
            } catch (IOException ie) {
            	ie.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_SAVING);
            	broadcastError(filename, null);
            }
    	}
    }

    /**
     * Keeps the in-memory status for broadcastError and persists it for the static getters. commit
     * writes synchronously, so getStatus in another component sees the new value at once.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences prefs =
			getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE
			);
		if (null != prefs) {
			SharedPreferences.Editor edit = prefs.edit();
			if (null != edit) {
				edit.putString(PREF_STATUS, status.name());
				edit.commit();
			}
		}
    }

    private void broadcastError(
    	String filename,
    	String playlistId
    ) {
        // The status extra comes from the field, so callers must call setStatus before this
        // method. The filename and playlist id are added only when they are non-null.
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
        	errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager must exist before onHandleIntent sends anything, and onCreate runs
		// before any intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
        // A loader that is still pending or running is marked cancelled, unless a save is in
        // progress, so a save is not interrupted by destruction.
        if (
			(status != PlaylistStatus.SAVING) &&
		    (null != loader) &&
			(loader.isPending() || loader.isRunning())
        ) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (
        	(null != builder) &&
        	(builder.isPending() || builder.isRunning())
		) {
        	builder.cancel();
        }
        super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted first, so isLoadingOrExpanding reports true while the file is
            // read.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	Playlist playlist = null;
            	if ((null == filename) || ("".equals(filename))) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
            	} else {
            		playlist =
            			loadPlaylist(
                			filename,
                			maxAgeMillis
                		);
	            	// Any cancel signal wins over the result, even when loadPlaylist returned a
	            	// playlist.
	            	if (
	            		cancelled ||
	            		(
	            			(null != loader) &&
	            			loader.isCancelled()
	            		) ||
	            		(
	            			(null != builder) &&
	            			builder.isCancelled()
	            		)
	            	) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	            	} else {
	            		if (null != playlist) {
	            			if (null != playlist) {
	    	                    Intent loadIntent = new Intent();
	    	                    loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    	                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	                    // currentPlaylist is set before the broadcast, so receivers
	    	                    // calling getCurrentPlaylist get the new playlist.
	    	                    currentPlaylist = playlist;
	    	                    loadIntent.putExtra(EXTRA_FILENAME, filename);
	    	                    loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	                    broadcastManager.sendBroadcast(loadIntent);
	            			}
	            		} else {
	                        Intent loadIntent = new Intent();
	                        loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND
	                        // or ERROR_LOADING, so receivers can tell why nothing loaded.
	                        loadIntent.putExtra(EXTRA_STATUS, status.name());
	                        loadIntent.putExtra(EXTRA_FILENAME, filename);
	                        broadcastManager.sendBroadcast(loadIntent);
	            		}
	            	}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	// Expansion builds a new playlist from the current one plus tracks from four
            	// string-array resources named by the id extras.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist expandedPlaylist = null;
            	Playlist basePlaylist = currentPlaylist;
            	String basePlaylistId = null;
            	if (null != basePlaylist) {
            		basePlaylistId = basePlaylist.id;
                	int filesResId =
                		intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId =
                		intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId =
                		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId =
                		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String filename =
                		intent.getStringExtra(EXTRA_FILENAME);
                	boolean mustSaveAfterExpanding = false;
                	// Saving after expansion is considered only when the filename isn't empty.
                	// savePlaylist still rejects a null name with ERROR_SAVING.
                	if ( !("".equals(filename))) {
                		mustSaveAfterExpanding =
                			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	}
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, basePlaylist.id);
	                	return;
	            	} else if (null != basePlaylist) {
	            		Resources resources = getResources();
	            		if (null != resources) {
	            			// The builder takes the base id and title, and the lines after it copy
	            			// description, location, creator and image, so the expanded playlist
	            			// keeps the base metadata.
	            			builder =
	            				new Playlist.PlaylistBuilder(
	            					basePlaylist.id,
	            					basePlaylist.title
	            				);
	            			if (null != builder) {
	            				String[] files =
	            					resources.getStringArray(filesResId);
	            				String[] titles =
	            					resources.getStringArray(titlesResId);
	            				String[] descriptions =
	            					resources.getStringArray(descriptionsResId);
	            				String[] trackTypes =
		            				resources.getStringArray(trackTypesResId);
	            				builder.description = basePlaylist.description;
	            				builder.location = basePlaylist.location;
	            				builder.creator = basePlaylist.creator;
	            				builder.imageUri = basePlaylist.imageUri;	            				
	            				expandedPlaylist =
		            				builder
		            					.addTracks(
		            						files,
		            						titles,
		            						descriptions,
		            						trackTypes
		            					)
		            					.build();
	            			}
	            		}
	            	}
	            	
	            	// A cancel from onStartCommand that arrives while the builder runs is caught
	            	// here and reported with the base playlist id.
	            	if (
	            		(null != builder) &&
	            		builder.isCancelled()
	            	) {
	    	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    	        	broadcastError(null, basePlaylistId);
	            	} else if (null != expandedPlaylist) {
			       	    setStatus(PlaylistStatus.EXPANDED);
			       	    // AudioService receives the expanded playlist, not the base one.
			       	    AudioService.onPlaylistExpanded(expandedPlaylist);
	            		if (null != expandedPlaylist) {
	            			Intent expandIntent = new Intent();
	                	    expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                	    expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	    // Replacing currentPlaylist lets a later SAVE intent write the
	                	    // expanded playlist.
	                	    currentPlaylist = expandedPlaylist;
	                	    expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	                	    broadcastManager.sendBroadcast(expandIntent);
	            		}
	                	// The save runs on the same worker thread within this intent, so the
	                	// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	                	if (mustSaveAfterExpanding) {
		            		savePlaylist(
		            			expandedPlaylist,
		            			filename
		            		);
	                	}
	    	        } else {
	    	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    	        	broadcastError(null, basePlaylistId);
	    	        }
            	} else {
		            // With no current playlist to expand, the error broadcast carries neither a
		            // filename nor an id.
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saves whatever currentPlaylist holds. With none loaded, savePlaylist reports
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// not handled here -- only onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(
    	Intent intent,
    	int flags,
    	int startId
    ) {
    	// IntentService queues intents and handles them one by one. A CANCEL is therefore acted on
    	// here, on the main thread, so it reaches a load or expand that is already running.
    	if (
    		(null != intent) &&
    		ACTION_CANCEL.equals(intent.getAction())
		) {
       		cancelled = true;
    		if (null != loader) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
        	if (null != builder) {
        		builder.cancel();
        	}
    		// stopSelf asks the service to stop, which leads to onDestroy and its own cancel
    		// checks.
    		stopSelf();
    	}
    	// super still queues the CANCEL intent, and its branch in onHandleIntent does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
    
}
