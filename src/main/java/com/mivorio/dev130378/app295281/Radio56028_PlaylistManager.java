/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. Each outcome goes out as
 * a local broadcast, and progress is kept as a status name in shared preferences, which getStatus,
 * isLoading, isSaving and isExpanding read back. onHandleIntent dispatches on the action. LOAD
 * keeps a fresh playlist in the static currentPlaylist; EXPAND rebuilds currentPlaylist with
 * tracks from four string-array resources and can chain into a save; SAVE writes currentPlaylist
 * to a file. CANCEL is acted on in onStartCommand on the main thread, which cancels the loader and
 * builder the worker is using, so those fields are volatile. EXPAND and SAVE use whatever
 * currentPlaylist holds, so a LOAD or setCurrentPlaylist must come first.
 */
package com.mivorio.dev130378.app295281;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app295281.Playlist.PlaylistBuilder;
import com.mivorio.dev130378.app295281.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio56028_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.mivorio.dev130378.app295281.Radio56028.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app295281.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev130378.app295281.Radio56028.PlaylistManager";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String PREF_STATUS = "STATUS";
	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic. It is used only
	 * when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;
	/**
	 * Mirrors the last value written by setStatus; the broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the saved file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i =
			new Intent(Radio56028_PlaylistManager.ACTION_LOAD, null, context,
				Radio56028_PlaylistManager.class);
		i.putExtra(Radio56028_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Radio56028_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}

	/**
	 * EXPANDING also counts as loading and as saving, because an expand can end in a save.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. A stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	/**
	 * The system needs a public no-argument constructor to create the service; the name labels the
	 * worker thread.
	 */
	public Radio56028_PlaylistManager() {
		super("Radio56028_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses broadcastManager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Ask a busy loader to stop, unless a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the age limit defaults to one day; createLoadIntent always
				// supplies 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns, so a playlist that finished
					// loading is still discarded if cancelled. It is reported as an error with
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// The reason for a null playlist is in the status loadPlaylist set: STALE,
						// NOT_FOUND, ERROR_LOADING, or FRESH if getPlaylist gave null.
						if (playlist == null) {
							Intent broadcast = new Intent();  
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);  
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
						else if (playlist != null) {
							Intent broadcast = new Intent();  
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);  
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				Playlist expanded = null;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean save = false;
				if (current != null) {
					playlistId = current.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename reads as null, and "".equals(null) is false, so save then
					// depends only on the flag. savePlaylist later rejects the null name with
					// ERROR_SAVING.
					save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null) {
						Resources resources =  getResources();
						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// addTracks or build runs.
							builder = new PlaylistBuilder(current.id, current.title);
							if (builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the current playlist, so the expanded
								// one keeps its description, image, author and category.
								builder.description = current.description;
								builder.imageUrl = current.imageUrl;
								builder.author = current.author;
								builder.category = current.category;
								expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// A cancelled builder takes precedence even when build returned a playlist.
				if ((current != null && builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told with the expanded playlist, ahead of currentPlaylist
					// being replaced below.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent broadcast = new Intent();  
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);  
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced after AudioService has been given the expanded playlist and
						// before the broadcast goes out.
						currentPlaylist = expanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs on the same worker thread, so status moves EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expanded, filename);
					}
				}
				else {
					// Reached when there was no current playlist, getResources returned null, or
					// build produced null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an
				// error.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread while onHandleIntent may be busy on the worker. It
			// flips the flags that the worker checks after its load or build returns. The CANCEL
			// intent is still queued by super and reaches onHandleIntent as a no-op.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stored in the field so a CANCEL or onDestroy can reach it during load.
		loader = new PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Time is taken before load. For example, with timestamp 1,000 and currentTime
				// 90,000,000, the age is 89,999,000 ms, over the default 86,400,000, so the result
				// is STALE.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageMillisecs = currentTime - loader.timestamp;
					// With a positive maximum age, an out-of-range age counts as stale.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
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
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so a CANCEL during the save sets this loader's state.
			// onDestroy leaves the loader alone while status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED and the saved broadcast follow only when save returns without
					// throwing.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();  
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);  
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus value) {
		status = value;
		// Mode 0 is MODE_PRIVATE. commit writes synchronously, so getStatus sees the new value as
		// soon as this returns.
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast reads the status field, so callers set the status first; null filename or
	 * playlist id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();  
		broadcast.setAction(BROADCAST_ERROR);  
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
