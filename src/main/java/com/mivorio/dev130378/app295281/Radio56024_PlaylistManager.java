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
 * IntentService runs onHandleIntent for one intent at a time on a worker thread. ACTION_CANCEL is
 * handled in onStartCommand on the main thread, so it can reach a load or expand that is already
 * running.
 */
public class Radio56024_PlaylistManager extends IntentService {

	static final String ACTION_LOAD 
			= "com.mivorio.dev130378.app295281.Radio56024.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE
			= "com.mivorio.dev130378.app295281.Radio56024.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND
			= "com.mivorio.dev130378.app295281.Radio56024.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL
			= "com.mivorio.dev130378.app295281.Radio56024.PlaylistManager.action.CANCEL";

	// -- Intent extras
	static final String EXTRA_FILENAME
			= "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS
			= "com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS
			= "com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID
			= "com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID
			= "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID
			= "com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID
			= "com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID
			= "com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING
			= "com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// -- Preferences
	private static final String PREFS_NAME
			= "com.mivorio.dev130378.app295281.Radio56024.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	// Default maximum age of a loaded playlist (one day)
	private static final long DAY_MILLISECS = 86400000L;

	// -- Playlist manager broadcasts
	private LocalBroadcastManager broadcastManager;
	static final String PLAYLIST_LOADED
			= "com.mivorio.dev130378.app295281.Radio56024.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED
			= "com.mivorio.dev130378.app295281.Radio56024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_SAVED														// playlist saved successfully
			= "com.mivorio.dev130378.app295281.Radio56024.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_EXPANDED													// playlist expanded successfully
			= "com.mivorio.dev130378.app295281.Radio56024.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ERROR
			= "com.mivorio.dev130378.app295281.Radio56024.PlaylistManager.broadcast.ERROR";

	// -- private class fields
	// Kept as fields so that a cancel request can interrupt them.
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Nothing in this class ever clears this flag, so every later LOAD or EXPAND on the same
	 * instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * This holds the last value passed to setStatus. The static queries read the copy saved in
	 * SharedPreferences, not this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// -- playlist that was loaded by the service
	private static Playlist currentPlaylist;

	/**
	 * Creates a new instance of PlaylistManager so that it may be used as a IntentService.
	 */
	public Radio56024_PlaylistManager() {
		super("Radio56024_PlaylistManager");
	}

	/**
	 * Returns an intent to start the service to load a file.
	 */
	static Intent loadIntent(Context context, String subPath) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio56024_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, subPath);
		// Always load the playlist
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Handles action ACTION_LOAD in the provided background thread with the provided parameters.<br>
	 * This is a long-running blocking method that opens the passed file and reads the playlist from it.
	 * 
	 * @param filename Name of the playlist file.
	 * @param maxAgeMillis Maximum accepted age of the file in milliseconds; 0 or less accepts any age.
	 * @return The loaded playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return null;
		Playlist playlist = null;
		try {
			// Reference time for the age check
			long startTime = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// If open is cancelled, this returns null and leaves the status at LOADING; a failure
			// without throwing sets ERROR_LOADING. The caller then decides whether that counts as a cancel.
			if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {	// neither cancelled nor failed
				// Check the age
				long fileAge = startTime - playlistLoader.timestamp; // playlist age in milliseconds
				// Example: startTime 1,000,000 and timestamp 400,000 give an age of 600,000 ms,
				// which is under the 86,400,000 limit, so the file is fresh. A timestamp in the
				// future gives a negative age and counts as stale.
				if (maxAgeMillis > 0
						&& (fileAge < 0 || fileAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// file is okay
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Tell AudioService about the new playlist
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (playlistLoader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Gets the current status of the PlaylistManager from SharedPreferences
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = wrapper.getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Gets the prefix of the PlaylistManager's actions and broadcasts.
	 * @return package prefix for PlaylistManager
	 */
	public static String getPackagePrefix() {
		return "com.mivorio.dev130378.app295281.Radio56024.PlaylistManager.";
	}

	/**
	 * 
	 * @param playlist the current playlist
	 */
	static void setPlaylist(Playlist playlist) {
		Radio56024_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to a file.
	 * @param playlist The current playlist.
	 * @param subPath The relative path of the file to save to.
	 */
	private void savePlaylist(Playlist playlist, String subPath) {
		// A null playlist, or a null or empty path, skips the save and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && subPath != null && !"".equals(subPath)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try {
				// Save it
				playlistLoader.save(this, subPath);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast success
				Intent succeededIntent = new Intent();
				succeededIntent.setAction(PLAYLIST_SAVED);
				succeededIntent.addCategory(Intent.CATEGORY_DEFAULT);
				succeededIntent.putExtra(EXTRA_FILENAME, subPath);
				broadcastManager.sendBroadcast(succeededIntent);
				// This return skips the failure path below. Only an IOException reaches that path.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast failure
		broadcastError(subPath, null);
	}

	/**
	 * Sets the current status for this PlaylistManager and saves it to SharedPreferences.
	 * @param status The current status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spEdit = sp.edit();
			if (spEdit != null) {
				spEdit.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so getStatus called from elsewhere right afterwards
				// sees the new value.
				spEdit.commit();
			}
		}
	}

	/**
	 * Broadcasts an error to whoever is listening to let them pick up the error.
	 * @param path Name of the file involved, or null.
	 * @param playlistId Id of the current playlist if expanding, or null.
	 */
	private void broadcastError(String path, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read after the caller's setStatus, so receivers learn why the error
		// happened.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (path != null) intent.putExtra(EXTRA_FILENAME, path);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the current playlist.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns whether the PlaylistManager is expanding the current playlist.
	 * @param context Context to retrieve the last status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the PlaylistManager is loading or expanding a playlist.
	 * @param context Context to retrieve the last status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether the PlaylistManager is saving or expanding a playlist.
	 * @param context Context to retrieve the last status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed; only a load or expand
		// is.
		if (status != PlaylistStatus.SAVING) {
			// Close playlist loader
			if (playlistLoader != null
					&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Stop a builder that is still at work
		if (playlistExpander != null 
				&& (playlistExpander.isRunning()
						|| playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
			// Check for valid filenames
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Any one cancel signal, either the flag or the loader's or builder's own state,
				// turns the result into CANCELLED_LOADING, even if a playlist was read.
				if (!cancelled
						&& (playlistLoader == null || !playlistLoader.isCancelled())
						&& (playlistExpander == null || !playlistExpander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							// Create the intent for whoever is listening
							final Intent intent2 = new Intent();
							intent2.setAction(Radio56024_PlaylistManager.PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Set the playlist
							setPlaylist(playlist);
							// Add the playlist data to the intent
							intent2.putExtra(EXTRA_FILENAME, filename);
							intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// Broadcast the intent locally
							broadcastManager.sendBroadcast(intent2);
						}
					} else {
						// The file could not be loaded; the status tells why.
						final Intent intent2 = new Intent();
						intent2.setAction(PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Add the playlist data to the intent
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						// Broadcast the intent locally
						broadcastManager.sendBroadcast(intent2);
					}
				} else {
					// Cancelled while loading
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		// ------------------------------------------------------------
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Make sure our playlist is instantiated
			final Playlist sourcePlaylist = Radio56024_PlaylistManager.getPlaylist();
			if (sourcePlaylist != null) {
				final String playlistName = sourcePlaylist.id;
				// Extract the information needed for building
				final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsArrayResId 
						= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesArrayResId
						= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				final boolean saveToFile = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				// Validate the expander
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					playlist = null;
					return;
				} else if (sourcePlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistBuilder(
								sourcePlaylist.id,
								sourcePlaylist.title);
						if (playlistExpander != null) {
							final String[] files = resources.getStringArray(filesArrayResId);
							final String[] titles = resources.getStringArray(titlesArrayResId);
							final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
							final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
							// Copy the properties of the old playlist to the builder
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.album = sourcePlaylist.album;
							playlistExpander.artist = sourcePlaylist.artist;
							playlistExpander.artwork = sourcePlaylist.artwork;
							// Build the playlist
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}

				// Cancellation is checked before the result, so a cancel during building wins even
				// if build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// Cancelled before expanding could finish
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistName);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Tell AudioService about the expanded playlist
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						// Create the intent for whoever is listening
						final Intent intent2 = new Intent();
						intent2.setAction(Radio56024_PlaylistManager.PLAYLIST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Set the playlist
						setPlaylist(playlist);
						// Add data to intent
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						// Broadcast the intent locally
						broadcastManager.sendBroadcast(intent2);
					}
					// Save if necessary
					if (saveToFile) {
						// The status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING. A
						// failed save sends its own ERROR broadcast after PLAYLIST_EXPANDED.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		// ------------------------------------------------------------
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again. If no playlist is loaded, it reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(Radio56024_PlaylistManager.getPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		// ------------------------------------------------------------
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing since we're handling this in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the user cancelled, make a note of it
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// User cancelled
				cancelled = true;
				// Close playlist loader
				if (playlistLoader != null) {
					// Only the loader's state is changed here; the service also stops itself
					// below.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stop ourselves as a service
				stopSelf();
			}
		}
		// Handle the intent normally
		return super.onStartCommand(intent, flags, startId);
	}

}
