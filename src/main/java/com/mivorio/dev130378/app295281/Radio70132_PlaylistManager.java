/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, and reports each
 * outcome to in-process listeners through local broadcasts. Every step records a PlaylistStatus,
 * both in a volatile field and in SharedPreferences, so that other components can poll it through
 * the static status helpers. A successful load or expand stores the result in a static current
 * playlist. Expand and save then work from that playlist, so a load has to come first. A cancel
 * request is handled on the main thread in onStartCommand. It flips flags that the worker checks
 * after its long steps.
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

public class Radio70132_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app295281.Radio70132.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app295281.PlaylistManager.extra.";
	
	// Actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Extras
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Preferences
	private static final String PREF_NAME = "com.mivorio.dev130378.app295281.Radio70132.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Set in onCreate and used for every broadcast, so no broadcast can be sent before the service
	 * is created.
	 */
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Static, so it outlives this service instance within the process. Only a successful load or
	 * expand replaces it, and expand and save both read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker. The loader field is reused for saving as well as loading.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, nothing here clears it, so any later load or expand queued on this same instance
	 * is also reported as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio70132_PlaylistManager() {
		super("Radio70132_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running so the write can finish. Only a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is caught here because queued intents wait behind the current work. The
			// intent still goes to super, so it is also queued and then ignored in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Intent createLoadIntent(Context caller, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, caller, Radio70132_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the freshness check, so a file of any age is accepted. If
		// this extra is absent, the default of 86400000 ms (24 × 60 × 60 × 1000) applies.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so a caller needs only a context,
	 * not a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation wins over the result: a playlist that loaded while cancel was
					// pending is dropped and not made current.
					if (cancelled || 
						((loader != null) && loader.isCancelled()) || 
						((expander != null) && expander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is whatever loadPlaylist left it as, which is STALE,
						// NOT_FOUND or ERROR_LOADING, so listeners can tell the cases apart.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				boolean success = false;
				String playlistId = null;
				String mediaFilePath = null;
				final Playlist currentPlaylist = Radio70132_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;

					// All four resource ids default to 0 when missing, so the caller must supply
					// each of them.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					mediaFilePath = intent.getStringExtra(EXTRA_FILENAME);
					// An empty path turns saving off. A null path still honours the flag, but
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(mediaFilePath) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The builder is stored in the field before any tracks are added, so a
							// cancel arriving on the main thread can reach it while the arrays are
							// processed.
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);
								expander.sourceUrl = currentPlaylist.sourceUrl;
								expander.mediaUrl = currentPlaylist.mediaUrl;
								expander.playlistDir = currentPlaylist.playlistDir;
								expander.cacheDir = currentPlaylist.cacheDir;
								// The new builder keeps the id and title and copies the source
								// URL, media URL and directories, so the expanded playlist is
								// placed like the original one.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}

					if ((expander == null) || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The service is told using the expanded playlist, before the
							// current playlist is replaced below.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							success = true;
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						// Reached when the builder itself was cancelled, for example by
						// onStartCommand or onDestroy during addTracks or build.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					    
					// The expanded playlist becomes current only after AudioService has been told,
					// then listeners get its id.
					if (success && (expandedPlaylist != null)) {
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Radio70132_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
					
					// With saving on, the status moves EXPANDED → SAVING → SAVED, or ends at
					// ERROR_SAVING. The expanded broadcast has already gone out either way.
					if (success && saveAfterExpanding) {
						savePlaylist(expandedPlaylist, mediaFilePath);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. If nothing has been loaded it is null, and
				// the save ends with ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the loader finishes without cancel or failure and the file is
	 * fresh enough. The age is the time load started minus the loader's timestamp. For example,
	 * start 1,000,000 and timestamp 400,000 give an age of 600,000 ms, which is under one day, so
	 * the file is accepted. A timestamp after start gives a negative age, which counts as STALE
	 * unless the maximum age is 0 or less. Only a FRESH result notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageMillisecs = start - loader.timestamp;
					if ((maxAgeMillisecs <= 0L) || ((ageMillisecs >= 0L) && (ageMillisecs <= maxAgeMillisecs))) {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}

	/**
	 * Wraps the playlist in a loader and stores it in the shared loader field. With the status at
	 * SAVING, onDestroy then leaves it running.
	 */
	private void savePlaylist(Playlist playlistToSave, final String fileToSave) {
		if ((playlistToSave == null) || (fileToSave == null) || ("".equals(fileToSave))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileToSave, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, fileToSave);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, fileToSave);
					localBroadcastManager.sendBroadcast(broadcast);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileToSave, null);
				}
			}
		}
	}
	
	/**
	 * A missing key gives UNKNOWN. The stored name is parsed with Enum.valueOf, which throws
	 * IllegalArgumentException for a name that matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, 0);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}

	/**
	 * Mode 0 is MODE_PRIVATE. commit writes synchronously, so getStatus sees the new value as soon
	 * as this returns, even from another component.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The status sent is the one current when the error is reported. The filename and playlist id
	 * are added only when non-null, so receivers must allow for either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Static, so activities can read the latest loaded or expanded playlist without binding to the
	 * service. It is null until a load succeeds.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
