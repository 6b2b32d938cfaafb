/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * tracking progress as a PlaylistStatus that setStatus keeps both in a field and in shared
 * preferences, so static helpers can read it through any context. Callers send intents whose
 * actions start with getActionPrefix(), and results go out as local broadcasts carrying the
 * filename, playlist id or status name. A successful load or expand replaces the static
 * currentPlaylist, which a later expand uses as its base and a save writes out. A CANCEL intent is
 * handled in onStartCommand before it is queued, so it can flag work that is already running.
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

public class Radio141620_PlaylistManager extends IntentService {
	
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
	 * it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; the SAVE and EXPAND actions read it and
	 * successful loads and expands replace it.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
	 * which is why these fields are volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader from loadPlaylist or the saver from savePlaylist, whichever ran last, so
	 * cancellation in onStartCommand reaches either one.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder expander;

	public static String getActionPrefix() { 
		return "com.mivorio.dev130378.app295281.Radio141620.PlaylistManager.";
	}

	public Radio141620_PlaylistManager() {
		super("Radio141620_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a load started this way accepts a
	 * file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio141620_PlaylistManager.class);
		i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Returns the playlist only when it loaded and passed the age check; on null the reason is
	 * left in the status, except for a cancelled load, which onHandleIntent marks itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before the load so the age is measured against when the request began.
				long timestamp = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A failed loader sets ERROR_LOADING; a cancelled one returns null without setting a status.
				if (playlistStore.isFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return result; }
				if (playlistStore.isCancelled()) return result;
					
				// With the one-day default, a file stamped 25 hours earlier gives 90,000,000 >
				// 86,400,000, so it is STALE and null is returned.
				long timeDiff = timestamp - playlistStore.timestamp;
				// a positive maxAge rejects files older than maxAge or dated in the future
				if (maxAge > 0 && (timeDiff < 0 || timeDiff > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					result = null;
				} else {
					result = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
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

	/**
	 * Reads the persisted value rather than the instance field, so any component can ask; it
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev130378.app295281.Radio141620.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}	

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}	

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}	

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}	

	@Override
	public void onDestroy() {
		
		// Because the same field also holds a saver, the SAVING check leaves a write in progress
		// uncancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) 
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		
		super.onDestroy();
	}	
	
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) return;
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
		   	setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME");
			// If the extra is absent the maximum age defaults to 86,400,000 ms, one day.
			long maxAge = intent.getLongExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
			   	setStatus(PlaylistStatus.ERROR_LOADING);
			   	broadcastError(filename, null);
			} else {
				Playlist playlist = null;
				playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loading and wins even if a playlist came back, so
				// no PLAYLIST_LOADED broadcast follows a cancel.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
				   	broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
   						Intent broadcast = new Intent();
   						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
   						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
   						currentPlaylist = playlist;
   						broadcast.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
   						broadcast.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
   						broadcaster.sendBroadcast(broadcast);
                   }
				} else {
					// Reached with the status left by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING, which the broadcast passes on.
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);
				}
			}
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// Snapshot of the shared playlist, so the whole expansion uses one base even if
        	// another instance replaces it.
        	Playlist basePlaylist = currentPlaylist;
			if (basePlaylist == null) {
			   	setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String id = basePlaylist.id;

			int filesId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, but savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			Playlist playlist = null;
			if (cancelled) {
			   	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			} else if (basePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The builder starts from the base id and title and takes over its tracks and
					// other fields, so addTracks appends the resource arrays to the existing
					// tracks.
					expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] types = resources.getStringArray(typesId);
						expander.baseUrl = basePlaylist.baseUrl;
						expander.tracks = basePlaylist.tracks;
						expander.sourceDir = basePlaylist.sourceDir;
						expander.extra = basePlaylist.extra;
						playlist = expander.addTracks(files, titles, descriptions, types).build();
					}				
				}
			}
			// Checked before the null test so that a cancelled build is reported as
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (expander != null && expander.isCancelled()) {
			   	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
			} else if (playlist == null) {
			   	setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			} else {
			   	setStatus(PlaylistStatus.EXPANDED);
				// Passes the newly built playlist, not the base one.
				AudioService.onPlaylistExpanded(playlist);
				
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcast);
				}
				// Saving comes after the EXPANDED broadcast and moves the stored status on to
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			};
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
		   	setStatus(PlaylistStatus.SAVING);
        	// Saves whatever was last loaded or expanded; if nothing has been, savePlaylist
        	// reports ERROR_SAVING.
        	Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as each intent arrives, before the worker sees it, so a CANCEL
    	// can interrupt the request being processed.
    	if (intent != null) {
        	final String action = intent.getAction();
	        if ((getActionPrefix() + "action.CANCEL").equals(action)) {
	        	cancelled = true;
	        	if (playlistStore != null) playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	if (expander != null) expander.cancel();
	        	stopSelf();
	        }
    	}
		// The superclass still queues every intent, CANCEL included, which is why onHandleIntent
		// has an empty branch for it.
		return super.onStartCommand(intent, flags, startId);
    }
    
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
		   	setStatus(PlaylistStatus.ERROR_SAVING);
		   	broadcastError(filename, null);
			return;
		}
	   	setStatus(PlaylistStatus.SAVING);
		// Replaces the field, so a later CANCEL or onDestroy acts on this saver instead of the
		// last loader.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		try {
			if (playlistStore != null) {
				playlistStore.save(this, filename);
			   	setStatus(PlaylistStatus.SAVED);
		   		Intent broadcast = new Intent();
		   		broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		   		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
		   		broadcaster.sendBroadcast(broadcast);
			}
		} catch (IOException e) {
			e.printStackTrace();
		   	setStatus(PlaylistStatus.ERROR_SAVING);
		   	broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app295281.Radio141620.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Takes its STATUS extra from the field, so every caller sets the status first; the filename
	 * and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcast.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcast.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(broadcast);
	}	
}
