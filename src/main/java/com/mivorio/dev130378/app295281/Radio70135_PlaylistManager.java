/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time.
 * Each step records a PlaylistStatus both in a field and in shared preferences, and reports its
 * outcome as a local broadcast whose action is ACTION_PREFIX plus a suffix. A load intent reads a
 * file through Playlist.PlaylistLoader, checks its age and stores the result in the static
 * currentPlaylist. An expand intent builds a larger playlist from currentPlaylist plus
 * string-array resources and may save it, and a save intent writes currentPlaylist to a file. Both
 * therefore need a prior load or setCurrentPlaylist call. Cancel intents are caught in
 * onStartCommand, which flags the running loader or builder.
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

public class Radio70135_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.mivorio.dev130378.app295281.Radio70135.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev130378.app295281.Radio70135.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev130378.app295281.Radio70135.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev130378.app295281.Radio70135.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID";

	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app295281.Radio70135.PlaylistManager";

	/**
	 * Suffixes appended to ACTION_PREFIX; each begins with a dot, so a saved broadcast has the
	 * action ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED".
	 */
	public static final String PLAYLIST_LOADED = ".broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = ".broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = ".broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_ERROR = ".broadcast.ERROR";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both touch these fields.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; later expand and save intents read it from here.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio70135_PlaylistManager() {
		super("Radio70135_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; without this extra
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent (Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio70135_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // don't need to check age
		return intent;
	}

	/**
	 * Returns a playlist only if the loader was neither cancelled nor failed and the file's age is
	 * within the limit; otherwise it returns null, with the reason left in status. A cancelled
	 * load sets no status here, leaving LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

			try {
				long startTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if ((!playlistLoader.isCancelled()) && (!playlistLoader.isFailed())) {
					// Age is measured from before the load started. For example, with maxAgeMillis
					// 86,400,000 and a timestamp two hours earlier, ageMillis is 7,200,000, so the
					// playlist is FRESH. A timestamp in the future gives a negative age and is
					// treated as STALE.
					long ageMillis = startTimeMillis - playlistLoader.timestamp;
					if ((maxAgeMillis <= 0)
							|| ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist); // Inform AudioService
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Returning inside the try means the setStatus call below runs only after one of
				// the exceptions.
				return playlist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}

			setStatus(newStatus);
		}

		return playlist;
	}

	/**
	 * Reads the persisted status so any component with a context can query it without reaching
	 * this service. A missing key yields UNKNOWN, and a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev130378.app295281.Radio70135.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusValueName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusValueName);
			}
		}

		return status;
	}

	/**
	 * Returns ACTION_PREFIX with a trailing dot.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app295281.Radio70135.PlaylistManager" + ".";
	}

	/**
	 * Lets other code seed the playlist that the expand and save actions work on.
	 */
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}

	/**
	 * A null list, a null filename or an empty filename skips the write and goes straight to
	 * ERROR_SAVING and an error broadcast. An IOException is printed and takes the same error
	 * path.
	 */
	private void savePlaylist(Playlist list, String filename) {
		boolean success = false;

		if ((list != null) && (filename != null) && (! "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(list);
			if (playlistLoader == null) return;

			try {
				playlistLoader.save(this, filename);
				success = true;
				setStatus(PlaylistStatus.SAVED);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (success) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PREFIX + PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app295281.Radio70135.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the instance field.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast from this service goes through this manager, so it stays inside the app
		// process; onCreate runs before any intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any unfinished load or expansion
		if (status != PlaylistStatus.SAVING) {
			// While status is SAVING the loader is the object writing the file, so only loads that
			// are pending or running are marked cancelled.
			if ((playlistLoader != null)
					&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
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
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra allows files up to one day old (86,400,000 ms).
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60l * 60l * 1000l); // 1 DAY
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Success requires that no cancel intent arrived and that neither the loader
					// nor the expander reports cancellation.
					if ((!cancelled) && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || ! playlistExpander.isCancelled())) {
						if (playlist != null) {
							// Success, notify listeners
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(ACTION_PREFIX + PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so receivers
								// calling getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// Could not find suitable file so notify listeners
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PREFIX + PLAYLIST_NOT_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra lets listeners tell NOT_FOUND, STALE and
							// ERROR_LOADING apart.
							loadedIntent.putExtra(EXTRA_STATUS, status.name());
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist seedPlaylist = getCurrentPlaylist();
				String id = null;
				boolean saveToFlash = false;

				if (seedPlaylist != null) {
					id = seedPlaylist.id;
					// All four extras must name string-array resources; each missing extra leaves
					// 0, which getStringArray cannot resolve.
					int audioItemFilenamesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int audioItemTitlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int audioItemDescriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int audioItemTrackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// The flag alone decides for a null filename, since "".equals(null) is false.
					// In that case savePlaylist later rejects the null name and reports
					// ERROR_SAVING.
					saveToFlash = ! "".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						id = seedPlaylist.id;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else if (seedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Start expanding the playlist
							playlistExpander = new Playlist.PlaylistBuilder(seedPlaylist.id, seedPlaylist.title);
							if (playlistExpander != null) {
								String[] audioItemFilenames = res.getStringArray(audioItemFilenamesArrayResId);
								String[] audioItemTitles = res.getStringArray(audioItemTitlesArrayResId);
								String[] audioItemDescriptions = res.getStringArray(audioItemDescriptionsArrayResId);
								String[] audioItemTrackTypes = res.getStringArray(audioItemTrackTypesArrayResId);

								// Carry the seed playlist's properties over to the expander
								playlistExpander.metadata = seedPlaylist.metadata;
								playlistExpander.duration = seedPlaylist.duration;
								playlistExpander.source = seedPlaylist.source;
								playlistExpander.creationDate = seedPlaylist.creationDate;

								playlist = playlistExpander.addTracks(audioItemFilenames, audioItemTitles, audioItemDescriptions, audioItemTrackTypes).build();
							}
						}
					}

					// Cancellation is checked after the build and wins even if a playlist was
					// produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else if (playlist != null) {
						// Notify AudioService
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, listeners and currentPlaylist all get the expanded
						// playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							// Notify listeners
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PREFIX + PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing currentPlaylist means a later SAVE writes the expanded
							// playlist.
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						if (saveToFlash) {
							// The save runs on this same worker thread, moving status from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, expandedFilename);
						}
					} else {
						// Could not expand playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist ends in ERROR_SAVING and an error broadcast.
				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind the running work. The cancel intent still goes to super, and
		// onHandleIntent matches no branch for it.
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
}
