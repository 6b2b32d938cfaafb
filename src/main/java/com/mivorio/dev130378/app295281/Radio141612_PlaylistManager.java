/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * volatile status field and in private shared preferences, so the static isLoading, isExpanding
 * and isSaving checks can read progress without a service instance. A loaded or expanded playlist
 * is kept in the static currentPlaylist, and expand and save requests read it from there, so a
 * load or setCurrentPlaylist must come first. A cancel intent is handled in onStartCommand on the
 * main thread: it flags the service and the active loader or builder while a queued request may
 * still be running, then stops the service.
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

public class Radio141612_PlaylistManager extends IntentService {

	/**
	 * Last value passed to setStatus, which the broadcasts copy into EXTRA_STATUS; it is volatile
	 * because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The playlist is loaded and then expanded. These items track those actions.
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Assigned only by an expand request and read on the main thread by onDestroy and the cancel
	 * handling.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by a cancel intent and never cleared in this class, so every later load or expand
	 * handled by the same service instance reports a cancelled status.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
    public Radio141612_PlaylistManager() {
        super("Radio141612_PlaylistManager");
    }
	
	/**
	 * Reads the persisted status, so an EXPANDING status also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been written yet; the stored string comes only from
	 * setStatus as an enum name, which valueOf maps back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev130378.app295281.Radio141612.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// A MAX_AGE of 0 loads the file no matter how old it is
		return new Intent(ACTION_LOAD, null, context, Radio141612_PlaylistManager.class)
			.putExtra(EXTRA_FILENAME, filename)
			.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
	}
	
	/**
	 * Returns null when the file is missing, unreadable, cancelled, failed or stale. Each of these
	 * cases except cancel also records its own status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Example: with maxAgeMillis 86,400,000 and a file timestamp 90,000,000 ms before now, age
		// exceeds the limit and the result is STALE with null returned; a maxAgeMillis of 0 or
		// less skips the age check.
		Playlist result = null;
		
		// Load the file
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before load runs, so the age is measured from when the request
				// started rather than from when loading finished.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				// A loader that was cancelled during load returns null here without setting a
				// status; onHandleIntent then records CANCELLED_LOADING.
				if (!playlistLoader.isFailed()) {
					if (!playlistLoader.isCancelled()) {
						// Determine how old the playlist is
						long age = now - playlistLoader.timestamp;
						if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
							// The playlist is too old
							setStatus(PlaylistStatus.STALE);
						} else {
							// Parse the playlist
							result = playlistLoader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told about the playlist before onHandleIntent
							// broadcasts ACTION_PLAYLIST_LOADED.
							AudioService.onPlaylistLoaded(result);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onHandleIntent uses it for every broadcast, and onCreate runs
		// before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// If we were loading or expanding, then stop
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			boolean loading = playlistLoader.isPending() || playlistLoader.isRunning();
			if (loading) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
       	if (intent != null) {
           	final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
           		// LOADING is written before the filename is checked, so a null or empty filename
           		// moves the status from LOADING to ERROR_LOADING.
           		setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// When the extra is missing, the limit defaults to 86,400,000 ms; createLoadIntent
            	// always supplies 0, which turns the age check off.
            	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l); // one day
            	
            	Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);

					// A cancel request, a cancelled loader or a cancelled expander all report
					// CANCELLED_LOADING, even if a playlist was parsed.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						// A null playlist leaves status holding whatever loadPlaylist last set,
						// such as STALE, NOT_FOUND or ERROR_LOADING, and the broadcast carries
						// that value.
						if(playlist != null) {
							// Broadcast that the playlist was successfully loaded
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast, so receivers
								// that call getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
						} else {
							// Tell the activity that the playlist could not be loaded.
							Intent broadcastIntent = new Intent();
							// This is a different action from ACTION_ERROR_LOADING, which covers
							// cancels and missing filenames.
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
            } else if (ACTION_EXPAND.equals(action)) {
           		setStatus(PlaylistStatus.EXPANDING);
           		// This local shadows the static field, which is why the success path writes the
           		// field through the class name.
           		final Playlist currentPlaylist = getCurrentPlaylist();
            	
           		Playlist playlist = null;
           		String playlistId = null;
           		String filename = null;
           		boolean saveAfterExpanding = false;
           		
           		if (currentPlaylist != null) {
           			playlistId = currentPlaylist.id;
           			
	           		// These ids are required: a missing extra yields 0, which names no resource,
	           		// and getStringArray throws Resources.NotFoundException for it.
	           		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	           		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	           		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	           		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	           		
	           		filename = intent.getStringExtra(EXTRA_FILENAME);
	           		// An empty filename turns saving off; a null filename leaves the flag as
	           		// requested, and savePlaylist then rejects it with ERROR_SAVING.
	           		saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	           		
	           		// The flag is checked only once before building; a cancel that arrives during
	           		// the build is detected through playlistExpander.isCancelled below.
	           		if (cancelled) {
	           			// Flag that the expand was cancelled
	           			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	           			broadcastError(null, currentPlaylist.id);
	           			return;
	           		} else if (currentPlaylist != null) {
	           			Resources res = getResources();
	           			if (res != null) {
	           				playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title); 

	                		if (playlistExpander != null) {
	        	            	String[] files = res.getStringArray(filesResId);
	        	            	String[] titles = res.getStringArray(titlesResId);
	        	            	String[] descriptions = res.getStringArray(descriptionsResId);
	        	            	String[] types = res.getStringArray(trackTypesResId);
	        	            	// The builder is seeded with the current playlist's four lists
	        	            	// before the resource arrays are passed to addTracks.
	        	            	playlistExpander.fileList = currentPlaylist.fileList;
	        	            	playlistExpander.titleList = currentPlaylist.titleList;
	        	            	playlistExpander.descriptionList = currentPlaylist.descriptionList;
	        	            	playlistExpander.typeList = currentPlaylist.typeList;
		                		playlist = playlistExpander
		                				.addTracks(files, titles, descriptions, types)
		                				.build();
	                		}
	           			}
	           		}

	           		if (playlistExpander != null && playlistExpander.isCancelled()) {
	           			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	           			broadcastError(null, playlistId);
	           		} else if (playlist != null) {
	       				// Order: status, audio service, broadcast, then the optional save, which
	       				// replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING.
	       				setStatus(PlaylistStatus.EXPANDED);
	    				// The audio service is handed the newly built playlist.
	    				AudioService.onPlaylistExpanded(playlist);
	    				
	           			// Broadcast that the playlist was successfully expanded
	    				if (playlist != null) {
	       					Intent broadcastIntent = new Intent();
	       					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	       					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	       					Radio141612_PlaylistManager.currentPlaylist = playlist;
	       					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	       					broadcastManager.sendBroadcast(broadcastIntent);
	    				}

	       				// Save the expanded playlist?
	       				if (saveAfterExpanding) {
	       					savePlaylist(playlist, filename);
	       				}
	       			} else {
	           			setStatus(PlaylistStatus.ERROR_EXPANDING);
	           			broadcastError(null, playlistId);
	           		}
            	} else {
           			// With no current playlist there is nothing to expand, so the error broadcast
           			// carries neither a filename nor a playlist id.
           			setStatus(PlaylistStatus.ERROR_EXPANDING);
           			broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
           		setStatus(PlaylistStatus.SAVING);
           		// If nothing has been loaded, the playlist is null and savePlaylist reports
           		// ERROR_SAVING.
           		final Playlist playlist = getCurrentPlaylist();
       			final String filename = intent.getStringExtra(EXTRA_FILENAME);
       			savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// nothing to do here
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
			final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (playlistLoader != null) {
	        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (playlistExpander != null) {
	        		playlistExpander.cancel();
	        	}
	        	stopSelf();
	        }
    	}
    	
		return super.onStartCommand(intent, flags, startId);
	}
    
    /**
     * Replaces playlistLoader with a saving loader. A null playlist, a null or empty filename or
     * an IOException all produce one ERROR_SAVING status and one error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			
			// Save the audio items
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast that the playlist was successfully saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }
    
    /**
     * commit writes synchronously, so getStatus called from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev130378.app295281.Radio141612.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * Failures at every stage use the same action, and EXTRA_STATUS tells receivers which stage
     * failed; the filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR_LOADING);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);	
		}

		broadcastManager.sendBroadcast(broadcastIntent);
    }
	
    /**
     * The ACTION_ constants begin with this prefix; the EXTRA_ keys use a shorter one without the
     * Radio141612 part.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app295281.Radio141612.PlaylistManager.";
    }
    
    // New playlist loaded
    public static final String ACTION_LOAD = "com.mivorio.dev130378.app295281.Radio141612.PlaylistManager.action.LOAD";
    
    // Parameters
    public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME"; // String
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS"; // long
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID"; // int
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID"; // int
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // int
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // int
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID"; // String
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // boolean
    public static final String EXTRA_STATUS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS"; // String version of the PlaylistStatus enum
    
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app295281.Radio141612.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app295281.Radio141612.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app295281.Radio141612.PlaylistManager.action.CANCEL";
    
    // Broadcasts
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app295281.Radio141612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev130378.app295281.Radio141612.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app295281.Radio141612.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev130378.app295281.Radio141612.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * This single action covers load, expand, save and cancel failures, despite its name.
     */
    public static final String ACTION_ERROR_LOADING = "com.mivorio.dev130378.app295281.Radio141612.PlaylistManager.broadcast.ERROR";

}
