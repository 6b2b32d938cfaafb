/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread, each
 * chosen by the intent action and its extras. Each load, expand and save records a PlaylistStatus
 * both in a field and in a private preferences file, so other components can poll it through the
 * static getters while a matching local broadcast reports the outcome. The static loadedPlaylist
 * carries data between requests: a load fills it, an expand reads and replaces it, and a save
 * writes it out. Cancel requests are caught in onStartCommand on the main thread and reach the
 * running job through the volatile fields.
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

/**
 * Loads, expands and saves playlists on a worker thread and reports the
 * outcome through local broadcasts. The current status is also kept in the
 * shared preferences.
 */
public class Radio180578_PlaylistManager extends IntentService {
	/**
	 * Set in onCreate, so it exists before any intent is handled; broadcasts sent through it stay
	 * inside the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and is shared by the load, expand and save
	 * requests that follow one another.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * In-memory copy of the persisted status; the broadcasts put this value in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so that onDestroy and a cancel request can reach whichever loader or builder
	 * is in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * The preferences file is named after this prefix without its trailing dot.
	 */
	private static final String PREFIX = "com.mivorio.dev130378.app295281.Radio180578.PlaylistManager.";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS";
	
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR_ACTION = PREFIX + "broadcast.ERROR";
	public Radio180578_PlaylistManager() {
		super("Radio180578_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
	 * gets the 24-hour default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
					Radio180578_PlaylistManager.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns the playlist and sets FRESH only on success. Failure, staleness, a missing file or
	 * an I/O error set the matching status and return null. A cancelled load returns null without
	 * changing the status, so the caller can mark it CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long start = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// A saved playlist older than maxAge (or dated in the future) is stale
				long age = start - playlistLoader.timestamp;
				// A maxAge of zero or less skips the check. For example, with maxAge 86,400,000
				// and a file saved 90,000,000 ms before start, age exceeds maxAge and the result
				// is STALE.
				if (maxAge > 0) {
					if (age < 0 || age > maxAge){
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				result = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
				return result;
			} catch (FileNotFoundException e) {
				stat = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				stat = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the catch blocks, since every path through the try returns.
			setStatus(stat);
		} 
		return result;
	}

	/**
	 * Reads the same preferences file that setStatus commits to, giving UNKNOWN when nothing has
	 * been stored yet. Enum.valueOf throws if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFIX.substring(0,PREFIX.length()-1), MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String stat = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(stat);
			}
		}
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
	 * expansion.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}
	/**
	 * The field is updated before the synchronous commit, so getStatus in another component sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		SharedPreferences prefs = getSharedPreferences(PREFIX.substring(0,PREFIX.length()-1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(PREF_STATUS, stat.name());
				ed.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone so the file is not cut short, while an unfinished expansion
		// is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcastIntent;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoading reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, used only when the intent carries
				// no max age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist r = loadPlaylist(filename, maxAge);
					// A cancel can arrive through the flag or through the loader's or builder's
					// own state, so all three are checked after the load.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (r != null) {
						broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending so a receiver calling getLoadedPlaylist gets this
						// playlist.
						loadedPlaylist = r;
						broadcastIntent.putExtra(
								EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(
								EXTRA_PLAYLIST_ID, r.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
						broadcastIntent.putExtra(
								EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(
								EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the playlist from an earlier load; without one it ends in
				// ERROR_EXPANDING.
				Playlist incomplete = loadedPlaylist;
				String playlistId = null;
				if (incomplete != null) {
					playlistId = incomplete.id;
					// The ids default to 0, which is not a valid resource id, so the sender must
					// supply all four string-array ids for getStringArray to succeed.
					final int r_filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int r_titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int r_descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int r_trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a non-empty filename; a null filename is
					// rejected later by savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist r = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incomplete.id);
						return;
					} else {
						if (incomplete != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistBuilder(incomplete.id, incomplete.title);
								if (expander != null) {
									String[] files = res
											.getStringArray(r_filesResId);
									String[] titles = res
											.getStringArray(r_titlesResId);
									String[] descriptions = res
											.getStringArray(r_descriptionsResId);
									String[] trackTypes = res
											.getStringArray(r_trackTypesResId);

									// Carries artwork, store, artworkIds and albumCandy over from
									// the loaded playlist so the built one keeps them.
									expander.defaultArtwork = incomplete.defaultArtwork;
									expander.store = incomplete.store;
									expander.artworkIds = incomplete.artworkIds;
									expander.albumCandy = incomplete.albumCandy;
									r = expander
											.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}	
					// A cancel during the build wins over any result it produced.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (r != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService, receivers and loadedPlaylist all get the built one.
							AudioService.onPlaylistExpanded(r);
							if (r != null) {
								broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = r;
								broadcastIntent.putExtra(
										EXTRA_PLAYLIST_ID, r.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs in the same worker call, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(r, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);					
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load or expansion left, and a null playlist ends in
				// ERROR_SAVING.
				Playlist r = loadedPlaylist;
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(r, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Wraps the playlist in a loader and keeps it in playlistLoader. Because the status is SAVING
	 * at that point, onDestroy will not cancel it. Every outcome ends in either a SAVED broadcast
	 * or an error broadcast.
	 */
	private void savePlaylist(Playlist r, final String filename) {
		if (r == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(r);
			Intent broadcastIntent;
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastIntent = new Intent();
					broadcastIntent
							.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);					
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}		
	}

	/**
	 * Carries the status just set by the caller, and adds the filename or playlist id only when it
	 * is non-null, so receivers must check which extra is present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent
				.setAction(BROADCAST_ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS,
				status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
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
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
