/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist from a file, expanding
 * the last playlist with tracks from string-array resources, and saving it to a file. Each job
 * records its progress as a PlaylistStatus, both in a volatile field and in private
 * SharedPreferences, so the static isLoading, isExpanding and isSaving queries can read it from
 * any context without a service instance. Results go out as local broadcasts that carry the
 * filename, the playlist id or the status name. The static lastPlaylist links the jobs: a
 * successful load or expand sets it, and expand and save read it. A cancel intent is caught in
 * onStartCommand before it is queued, which raises a flag and cancels the active loader or
 * builder.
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

public class Radio40969_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel the builder
	 * or loader that the worker thread is using.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Only onStartCommand writes this flag, so once set it stays true for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the last value written by setStatus; broadcastError and the not-loaded broadcast read
	 * it to report why a job ended.
	 */
	private volatile PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives a service instance that stops between intents;
	 * setLastPlaylist lets other code seed it before an expand or save.
	 */
	private static Playlist lastPlaylist;

	public Radio40969_PlaylistManager() {
		super("Radio40969_PlaylistManager");
	}

	// Prefix of the actions handled and broadcast by this service.
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app295281.Radio40969.PlaylistManager.";
	// Prefix of the extras; it differs from the action prefix.
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app295281.PlaylistManager.";

	private static final String PREFS_NAME = "com.mivorio.dev130378.app295281.Radio40969.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Returns UNKNOWN when the key has never been written; otherwise it parses the stored enum
	 * name written by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFS_KEY_STATUS)) {
				result = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Loads a playlist from a file:
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	// Expands the current playlist using the given string-array resources:
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	// Saves the current playlist to a file:
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	// Cancels a load or expand in progress:
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// Ids of the string-array resources used to expand the playlist:
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	// Save the playlist after expanding:
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

// ---------------------------------------------------------------------------------------------------------------------

	private void setStatus(PlaylistStatus status) {
		// Updates the in-memory status first, then persists its name synchronously with commit, so
		// readStatus in another context sees the new value as soon as this returns.
		loadStatus = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, loadStatus.name());
				editor.commit();
			}
		}
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio40969_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so any readable file is
		// accepted; without this extra, onHandleIntent would use its one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load finished, was not cancelled and passed the age
	 * check; every other outcome returns null and leaves the reason in the status. Example: with
	 * maxAgeMillis 86400000 and a timestamp 90000000 ms before the start, the age is 90000000,
	 * which is above the limit, so the status becomes STALE.
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The age is measured from before the load, so time spent reading the file does
				// not count toward it.
				final long systemTimeAtStart = System.currentTimeMillis();
				playlistLoader.load(this, path);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// A positive maximum age rejects playlists that are too old or dated in the future.
					long playlistAge = systemTimeAtStart - playlistLoader.timestamp;
					if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// A missing file is reported as NOT_FOUND, kept apart from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Success sends a SAVED broadcast and returns early; a null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent responseIntent = new Intent();
				responseIntent.setAction(ACTION_PLAYLIST_SAVED);
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				responseIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(responseIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the current loadStatus name so receivers can tell which failure occurred; callers set
	 * the status before calling this.
	 */
	private void broadcastError(String filename, String id) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(ACTION_ERROR);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_STATUS, loadStatus.name());
		if (filename != null) {
			responseIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(responseIntent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING is counted as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast goes through this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a pending or running loader is marked
		// cancelled so the load stops when the service is torn down.
		if (loadStatus != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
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
				// Loads the playlist file and broadcasts the result.
				setStatus(PlaylistStatus.LOADING);
				final Playlist result;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				result = loadPlaylist(filename, maxAgeMillis);

				// Cancellation takes priority over any result, so a playlist loaded just before a
				// cancel is dropped and not published.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (result == null) {
					// A null result without a cancel carries the reason set by loadPlaylist, such
					// as STALE or NOT_FOUND, in the status extra.
					Intent responseIntent = new Intent();
					responseIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					responseIntent.putExtra(EXTRA_STATUS, loadStatus.name());
					responseIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(responseIntent);
					return;
				} else {
					if (result != null) {
						Intent responseIntent = new Intent();
						responseIntent.setAction(ACTION_PLAYLIST_LOADED);
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes the base for later expand and save intents.
						lastPlaylist = result;
						responseIntent.putExtra(EXTRA_FILENAME, filename);
						responseIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(responseIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Adds the tracks from the given resources to the current playlist
				// to create a new expanded playlist.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist current;
				final String currentId;
				final Playlist expanded;
				// Expanding needs a playlist from an earlier load, an earlier expand or a
				// setLastPlaylist call.
				current = lastPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				currentId = current.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String autoSaveName = intent.getStringExtra(EXTRA_FILENAME);
				// Auto-save needs both the boolean extra and a filename other than the empty
				// string.
				final boolean autoSave = !"".equals(autoSaveName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING , false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					expanded = null;
					return;
				} else if (current != null) {
					Resources resources = getResources();
					if (resources == null) {
						expanded = null;
					} else {
						// The new builder keeps the current id and title and copies author,
						// artwork, description and category, so the expanded playlist carries the
						// same id as the one it replaces in lastPlaylist.
						playlistExpander = new Playlist.PlaylistBuilder(current.id, current.title);

						if (playlistExpander == null) {
							expanded = null;
						} else {
							final String[] destFilenames = resources.getStringArray(filesResId);
							final String[] destTitles = resources.getStringArray(titlesResId);
							final String[] destDescriptions = resources.getStringArray(descriptionsResId);
							final String[] destTrackTypes = resources.getStringArray(trackTypesResId);

							playlistExpander.author = current.author;
							playlistExpander.artwork = current.artwork;
							playlistExpander.description = current.description;
							playlistExpander.category = current.category;
							expanded = playlistExpander.addTracks(destFilenames, destTitles, destDescriptions, destTrackTypes).build();
						}
					}
				} else {
					expanded = null;
				}

				// The builder can be cancelled from the main thread while it builds, so that
				// outcome is checked before the result is used.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentId);
					return;
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, which also becomes
					// lastPlaylist.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent rawResponseIntent = new Intent();
						rawResponseIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						rawResponseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						lastPlaylist = expanded;
						rawResponseIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(rawResponseIntent);
					}
					// The save runs after the EXPANDED broadcast, so its SAVED or error broadcast
					// follows it and the status moves on from EXPANDED.
					if (autoSave) {
						savePlaylist(expanded, autoSaveName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist holds; when there is none yet, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because intents for onHandleIntent wait in
			// a queue behind the running job; the worker reads the flag and the loader state.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service also leads to onDestroy, which again cancels any loader or
				// builder that is still running.
				stopSelf();
			}
		}

		// The cancel intent is still passed on, so onHandleIntent receives it later and does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
