/*
 * Runs playlist work (load from a file, expand with tracks from resource arrays, save to a file)
 * one request at a time on the IntentService worker thread, and reports each outcome through
 * in-process local broadcasts. Callers start it with intents such as the one from buildLoadIntent,
 * then read the result through getCurrentPlaylist, which holds the single shared Playlist that
 * load and expand replace and that expand and save read. Every step also persists a PlaylistStatus
 * to SharedPreferences, so the static is… helpers can report progress from any context. A cancel
 * intent is handled on the main thread in onStartCommand, so it can stop work that is already
 * running.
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

public class Radio70137_PlaylistManager extends IntentService {
	private final static String ACTION_PREFIX = "com.mivorio.dev130378.app295281.Radio70137.PlaylistManager.";
	/**
	 * Public so that receivers outside this package can match the action strings of the
	 * broadcasts.
	 */
	public static String getActionPrefix() {return ACTION_PREFIX;}
	
	// Extras use a prefix without the "Radio70137." part
	private final static String EXTRA_PREFIX = "com.mivorio.dev130378.app295281.PlaylistManager.";
	
	private final static String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL_ALL = ACTION_PREFIX + "action.CANCEL";
	
	private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	private final static String PREFS_NAME = "com.mivorio.dev130378.app295281.Radio70137.PlaylistManager";
	private final static String PREF_STATUS = "STATUS";
	
	/**
	 * 24*60*60*1000 = 86,400,000, which still fits in int arithmetic before widening to long. It
	 * is the default maximum age when a load intent carries no max-age extra.
	 */
	private final static long MILLISECS_PER_DAY = 24*60*60*1000;
	private final static long PLAYLIST_MAX_AGE_MILLISECS = MILLISECS_PER_DAY;

	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread. Once set, it stays set for this service instance, so later load and
	 * expand requests in the same instance report cancellation.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Held in fields so the main thread (cancel, onDestroy) can mark the worker's current loader
	 * or builder as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast read their EXTRA_STATUS from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static Playlist currentPlaylist;

	/**
	 * This and the next two helpers read only the persisted status, so they work without a service
	 * instance. isLoading treats EXPANDING as loading too.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final String prefsName = PREFS_NAME;
		// If no status was ever saved, the result stays UNKNOWN. Saved strings come from enum
		// name() in setStatus, so valueOf turns them back into the same constant.
		SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String sStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(sStatus);
			}
		}
		return result;
	}

	/**
	 * Updates the field and commits synchronously, so a static reader sees the new status as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final String prefsName = PREFS_NAME;
		SharedPreferences prefs = this.getSharedPreferences(prefsName, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, newStatus.name());
				ed.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	static void setCurrentPlaylist(Playlist p) {currentPlaylist = p;}
	
	public Radio70137_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Radio70137_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// A local manager only delivers to receivers in this process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader field holds the save loader. It is left uncancelled so an
		// interrupted save is not marked cancelled; a running builder is still cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL_ALL.equals(intent.getAction())) {
				this.cancelRequested = true;
				if (this.loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.builder != null) {
					builder.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra falls back to one day; buildLoadIntent sends 0, which
				// turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loadPlaylist returns. A cancelled builder
					// left over from an earlier expand in the same instance also makes this load
					// report CANCELLED_LOADING.
					if (this.cancelRequested || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // status was already set inside loadPlaylist (STALE, NOT_FOUND or
					        // ERROR_LOADING), so receivers can tell why no playlist came back.
					        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					        broadcastManager.sendBroadcast(broadcastIntent);
						}
						else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
						        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        // Set before sending, so a receiver calling getCurrentPlaylist
						        // sees the new playlist.
						        currentPlaylist = playlist;
						        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						        broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist tempPlaylist = null;
				Resources resources = null;
				String filesId = null;
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					filesId = playlist.id;
					// A missing resource-ID extra gives 0, so callers must supply all four array
					// IDs for getStringArray to find them.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving requires the flag and a filename other than "". A null filename with
					// the flag still gives true; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (this.cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else {
						if (playlist != null) {
							resources = getResources();
							if (resources != null) {
								// Stored in the field so a cancel arriving while tracks are added
								// can reach it. The source playlist's options, settings, flags and
								// extras are copied over so the expanded playlist keeps them.
								this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if (this.builder != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									this.builder.options = playlist.options;
									this.builder.settings = playlist.settings;
									this.builder.flags = playlist.flags;
									this.builder.extras = playlist.extras;
									tempPlaylist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Checked after building, because onStartCommand may cancel the builder while
					// addTracks or build runs.
					if (this.builder != null && this.builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, filesId);
					}
					else {
						if (tempPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is handed the expanded playlist; receivers of the
							// broadcast get the same one through currentPlaylist.
							AudioService.onPlaylistExpanded(tempPlaylist);
							if (tempPlaylist != null) {
						        Intent broadcastIntent = new Intent();
						        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        currentPlaylist = tempPlaylist;
						        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
						        broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Runs after the expanded broadcast, so status moves on from EXPANDED
							// to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) savePlaylist(tempPlaylist, filename);
							
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, filesId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again, or ERROR_SAVING when no playlist has been loaded
				// or the filename is null or empty.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL_ALL.equals(action)) {
				// Handled above in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long now, lastRefreshMillis, age;
		Playlist result = null;
		// Published to the field before load starts, so a cancel from the main thread can mark
		// this loader.
		Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled, neither branch runs: status stays LOADING and null
				// is returned, and the caller's cancel check then reports it.
				if (!loader.isCancelled() && !loader.isFailed()) {
					lastRefreshMillis = loader.timestamp;
					age = now - lastRefreshMillis;
					// maxAgeMillis of 0 or less skips the age check. Example with a one-day limit:
					// a timestamp 25 hours old gives age 90,000,000 > 86,400,000, so the result is
					// STALE and null. A timestamp in the future gives a negative age and is also
					// STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the field, so onDestroy sees this save loader, and its SAVING status keeps
			// it from being cancelled.
			Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The status comes from the field, so each caller sets the failure status first; every call
	 * here follows a setStatus.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Max age 0 disables the staleness check, so a load from this intent returns the file's
	 * playlist however old its timestamp is.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio70137_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
}
