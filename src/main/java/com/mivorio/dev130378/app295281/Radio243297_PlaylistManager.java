/*
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. LOAD reads a file and stores the result in
 * the static current playlist. EXPAND appends tracks from string-array resources to that playlist
 * and can then save it. SAVE writes the current playlist to a file. Each status change is also
 * written to private SharedPreferences under "STATUS", so the static helpers can check progress
 * without a service instance. CANCEL is handled in onStartCommand on the main thread, which flags
 * the running loader and expander instead of queueing behind them.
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
 * Background service that loads, expands and saves playlists.
 */
public class Radio243297_PlaylistManager extends IntentService {
	/**
	 * Mirrors the persisted status; volatile because onDestroy reads it on the main thread while
	 * the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; nothing in this class clears it, so it stays true for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops itself
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile so that a cancel on the main thread sees the loader or builder most recently
	 * created by the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
	 * when maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio243297.PlaylistManager.action.LOAD", null, context, Radio243297_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filePath);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IO error. Each case sets
	 * its own status except cancel, which keeps LOADING until onHandleIntent marks it
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filePath, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		try {
			if (loader == null) {
				return playlist;
			}
			long t0 = System.currentTimeMillis();
			loader.load(this, filePath);
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// Example: with maxAge 86400000 and a timestamp 90000000 ms before t0, age exceeds
			// maxAge and the result is STALE. A timestamp later than t0 gives a negative age,
			// which is also STALE.
			long age = t0 - loader.timestamp;
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// The audio service is told before onHandleIntent sends PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status is stored; a stored name that is not a constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev130378.app295281.Radio243297.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))  {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public Radio243297_PlaylistManager() {
		super("Radio243297_PlaylistManager");
	}


	/**
	 * The prefix shared by this class's action and broadcast names; the extra keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app295281.Radio243297.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Success sends PLAYLIST_SAVED and returns early. A null playlist, a null or empty path, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String saveFilePath) {
		if (playlist != null && saveFilePath != null && !"".equals(saveFilePath)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, saveFilePath);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev130378.app295281.Radio243297.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", saveFilePath);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(saveFilePath, null);
	}

	/**
	 * commit writes synchronously, so the stored status is current as soon as this returns; this
	 * runs on the worker thread, where blocking is acceptable.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev130378.app295281.Radio243297.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers must set the error status before calling this.
	 */
	private void broadcastError(String filePath, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev130378.app295281.Radio243297.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS", status.name());
		if (filePath != null) {
			intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filePath);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status rather than the field, so other components can call them
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast call in this class has a
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy() {
		// While saving, the loader is the one writing the file, so its state is left unchanged.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}


	/**
	 * Runs on the worker thread; a branch that returns or finishes ends handling for that intent.
	 */
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if ("com.mivorio.dev130378.app295281.Radio243297.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filePath = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the extra is absent; createLoadIntent always passes 0.
			long maxAge = intent.getLongExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			Playlist playlist = null;
			if (filePath != null && !"".equals(filePath)) {
				playlist = loadPlaylist(filePath, maxAge);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filePath, null);
				return;
			}
			// Cancellation is checked even when a playlist was loaded and takes precedence over
			// it.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filePath, null);
			} else {
				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.mivorio.dev130378.app295281.Radio243297.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						loadedIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filePath);
						loadedIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.mivorio.dev130378.app295281.Radio243297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filePath);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
		} else if ("com.mivorio.dev130378.app295281.Radio243297.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			// Reads the static field once, so a later setCurrentPlaylist does not change the
			// playlist being expanded.
			Playlist playlist = currentPlaylist;
			String playlistId = null;
			if (playlist != null) {
				playlistId = playlist.id;
				// Every id defaults to 0, and getStringArray(0) throws
				// Resources.NotFoundException, so all four ids must be supplied.
				int nfoResourceId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String saveFilePath = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME");
				// A missing path is null, not "", so it passes this test; with the flag set,
				// savePlaylist then ends in ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(saveFilePath) && intent.getBooleanExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(nfoResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							// The builder starts from the existing tracks, so addTracks appends
							// the resource arrays after them.
							expander.fileNames = playlist.fileNames;
							expander.descriptions = playlist.descriptions;
							expander.titles = playlist.titles;
							expander.trackTypes = playlist.trackTypes;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancelled builder wins over a built playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service is given the expanded playlist, which also becomes the
					// current playlist below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.mivorio.dev130378.app295281.Radio243297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						loadedIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
					// Saving follows the EXPANDED broadcast, so the status then moves on to SAVING
					// and ends at SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveFilePath);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.mivorio.dev130378.app295281.Radio243297.PlaylistManager.action.SAVE".equals(action)) {
			// With no current playlist, savePlaylist overwrites this with ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME"));
		} else if ("com.mivorio.dev130378.app295281.Radio243297.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so cancel takes effect while earlier
	 * work is still running. The intent still goes to super and reaches the empty CANCEL branch
	 * later. stopSelf leads to onDestroy, which checks the loader and expander again.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null && "com.mivorio.dev130378.app295281.Radio243297.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
