/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a playlist file, keeps it only if it
 * is young enough, hands it to AudioService and makes it the shared static current playlist. An
 * expand builds a new playlist from that current one plus track data from four string-array
 * resources, and may then save it. A save writes the current playlist to a named file. Each
 * request records a PlaylistStatus in both a field and private SharedPreferences, so static
 * helpers can check progress from any Context, while cancel requests are caught in onStartCommand
 * on the main thread.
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
 * An {@link IntentService} subclass for loading, expanding and saving a {@link Playlist}.
 */
public class Radio100682_PlaylistManager extends IntentService {
	/**
	 * Request actions are ACTION_PREFIX plus a suffix and broadcast actions are
	 * BROADCAST_ACTION_PREFIX plus a suffix, so receivers must match these full strings.
	 */
	private static final String ACTION_PREFIX
			= "com.mivorio.dev130378.app295281.Radio100682.PlaylistManager.";
	private static final String EXTRA_PREFIX
			= "com.mivorio.dev130378.app295281.PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX
			= "com.mivorio.dev130378.app295281.Radio100682.PlaylistManager.broadcast.";
	/**
	 * Names the private preferences file whose "STATUS" key is written by setStatus and read by
	 * getStatus.
	 */
	private static final String PREFS_NAME
			= "com.mivorio.dev130378.app295281.Radio100682.PlaylistManager";

	private static final String ACTION_EXPAND
			= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD
			= ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE
			= ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL
			= ACTION_PREFIX + "action.CANCEL";

	// Playlist extras:
	private static final String EXTRA_FILENAME
			= EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Holds a maximum age in milliseconds; 0 or less turns the age check in loadPlaylist off.
	 */
	private static final String EXTRA_MAX_AGE
			= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID
			= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
			= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
			= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
			= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
			= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS
			= EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID
			= EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// PlaylistManager broadcast actions
	private static final String ACTION_PLAYLIST_LOADED
			= BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED
			= BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED
			= BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED
			= BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_MANAGER_ERROR
			= BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Written by the worker thread and read by onDestroy on the main thread, hence volatile; it
	 * mirrors the last value persisted by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand and never cleared within one service instance.
	 */
	private volatile boolean cancelled;

	// The playlist most recently loaded or expanded.
	private static Playlist currentPlaylist;

	/**
	 * Replaced by every load and every save, so onDestroy and a cancel act on whichever of them
	 * ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	public Radio100682_PlaylistManager() {
		super("Radio100682_PlaylistManager");
	}

	/** Creates an Intent to load a Playlist. */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 lets this load accept a file of any age; the 24-hour default in
		// onHandleIntent applies only to load intents without this extra.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio100682_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Loads the Playlist from the filename requested if it is not older than
	 * maxAge (a maxAge of 0 or less accepts any age) and caches it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		boolean checkPlaylist = loader != null;
		if (checkPlaylist) {
			try {
				// The clock is read before the load, so the age is measured against the start of
				// the read.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);

				// Returns null; a failed load sets ERROR_LOADING, a cancelled one is reported by the caller.
				if (loader.isCancelled() || loader.isFailed()) {
					if (!loader.isCancelled())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Example: with maxAge 86,400,000 and a file stamped one hour earlier, the age is
				// 3,600,000 and the playlist is FRESH; a stamp in the future gives a negative age,
				// which is STALE unless maxAge is 0 or less.
				long timestamp = currentTimeMillis - loader.timestamp;
				checkPlaylist = maxAge <= 0 || (timestamp >= 0 && timestamp <= maxAge);
				if (checkPlaylist) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent stores it as
					// current and broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					// A stale file yields null, which onHandleIntent turns into a
					// PLAYLIST_NOT_LOADED broadcast carrying STALE.
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs =
				contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// An absent key gives UNKNOWN; a stored name that matches no constant makes valueOf throw
		// IllegalArgumentException.
		if (prefs != null && prefs.contains("STATUS"))
			playlistStatus = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return playlistStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist to the file passed in.
	 * 
	 * @param playlist
	 *            The playlist of interest.
	 * @param filename
	 *            The target filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		// A null playlist, or a null or empty filename, skips the write and falls through to the
		// ERROR_SAVING path below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					Intent playListSavedBroadcast = new Intent();
					playListSavedBroadcast.setAction(ACTION_PLAYLIST_SAVED);
					playListSavedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					playListSavedBroadcast.putExtra(EXTRA_FILENAME, filename);
					// Sent only after save returns without an IOException.
					broadcastManager.sendBroadcast(playListSavedBroadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Covers both bad arguments and a failed write; the error broadcast carries ERROR_SAVING
		// because the status is set first.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so every caller sets the status before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked CANCELLED unless a save is in progress, which lets
		// a save finish writing.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null)
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the default is 86,400,000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000L); // 24 hrs
				if (filename != null && !"".equals(filename))
					playlist = loadPlaylist(filename, maxAge);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A cancel from any source outranks a result, so a playlist that loaded before the
				// cancel arrived is dropped and CANCELLED_LOADING is reported.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(ACTION_PLAYLIST_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is static, so it outlives this service instance and is
						// what later expand and save requests use.
						currentPlaylist = playlist;
						intent2.putExtra(EXTRA_FILENAME, filename);
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intent2);
					}
				} else {
					Intent intent2 = new Intent();
					intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					intent2.putExtra(EXTRA_STATUS, status.name());
					intent2.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent2);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken as a local copy so that a reassignment of the static field cannot change
				// the reference during this request.
				Playlist referencePlaylist = currentPlaylist;
				if (referencePlaylist != null) {
					String referencePlaylistId = referencePlaylist.id;
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null filename with the flag set still
					// reaches savePlaylist and ends as ERROR_SAVING.
					final boolean save =
							"".equals(filename) ? false :
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, referencePlaylist.id);
						return;
					} else if (referencePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the reference playlist's id and title, and
							// the lines below copy its creator, info, annotation and image.
							expander = new Playlist.PlaylistBuilder(referencePlaylist.id, referencePlaylist.title);
							if (expander != null) {
								String[] fileNames =
										resources.getStringArray(filesResId);
								String[] titles =
										resources.getStringArray(titlesResId);
								String[] descriptions =
										resources.getStringArray(descriptionsResId);
								String[] trackTypes =
										resources.getStringArray(trackTypesResId);
								expander.creator = referencePlaylist.creator;
								expander.info = referencePlaylist.info;
								expander.annotation = referencePlaylist.annotation;
								expander.image = referencePlaylist.image;
								// The four arrays are parallel track data handed together to
								// addTracks.
								playlist =
										expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives while building still discards the result and reports
					// CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, referencePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The expanded playlist is passed, not the reference one.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the reference one as current, so a
							// later save writes the expanded version.
							currentPlaylist = playlist;
							expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedBroadcast);
						}
						// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (save)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, referencePlaylistId);
					}
				} else {
					// Reached when no playlist has been loaded, expanded or set, so there is
					// nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current, whether last loaded, expanded or set through
				// setCurrentPlaylist; a null playlist ends as ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is just handled in
				// override of
				// onStartCommand(Intent, int, int).
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) // NOT redundant
		{
			// This runs on the main thread before the intent is queued, so it can stop work
			// already running on the worker thread.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		// The cancel intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
