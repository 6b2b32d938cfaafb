/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches each action to
 * loadPlaylist, the builder-based expansion or savePlaylist, and all of them record progress
 * through setStatus. setStatus keeps the status in a field and in shared preferences, so the
 * static helpers such as isLoading can read it without the service instance. A loaded or expanded
 * playlist goes into the static sharedPlaylist, which the expand and save actions read, so a
 * successful load must come first. A cancel intent is handled in onStartCommand on the main thread
 * and flags the running loader and builder.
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
import com.mivorio.dev130378.app295281.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio56027_PlaylistManager extends IntentService {

	private final static String ACTION_PREFIX = "com.mivorio.dev130378.app295281.Radio56027.PlaylistManager.";

	/**
	 * Extra keys use a different prefix from the actions, so receivers must use these constants
	 * rather than build keys from getActionPrefix.
	 */
	private final static String EXTRA_PREFIX = "com.mivorio.dev130378.app295281.PlaylistManager.";

	/**
	 * This preferences file holds only the "STATUS" key written by setStatus and read by
	 * readStatus.
	 */
	private final static String PREFERENCES_NAME = "com.mivorio.dev130378.app295281.Radio56027.PlaylistManager";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered with
	 * it in this process get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Intent extra that specifies the file (as a string) to load or save.
	 */
	static final String INTENT_EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * Long extra; when absent a load uses DEFAULT_MAX_AGE_MILLISECS, and 0 turns the age check
	 * off.
	 */
	static final String INTENT_EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Int extras naming string-array resources; an expand reads all four, each missing one
	 * defaults to 0, and 0 is not a valid resource id for getStringArray.
	 */
	static final String INTENT_EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";

	static final String INTENT_EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";

	static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	static final String INTENT_EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Carries PlaylistStatus.name(), so a receiver can turn it back with PlaylistStatus.valueOf.
	 */
	static final String INTENT_EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	static final String INTENT_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Boolean extra; it is ignored when the filename extra is an empty string.
	 */
	static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum age (in milliseconds, one day) for a playlist. A maximum age of 0 (zero)
	 * disables the age check.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * The current playlist.
	 */
	private static Playlist sharedPlaylist = null;

	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Replaced by each load and save; onStartCommand and onDestroy set its state to CANCELLED from
	 * the main thread, which the worker sees through isCancelled.
	 */
	private volatile PlaylistLoader playlistLoader;

	private volatile PlaylistBuilder playlistExpander;

	/**
	 * Set by a cancel intent; checked after a load and before an expansion builds its playlist.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The name labels the worker thread; the UNKNOWN status here is in memory only, so readStatus
	 * keeps returning the last stored value until the first setStatus.
	 */
	public Radio56027_PlaylistManager() {
		super("Radio56027_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, c, Radio56027_PlaylistManager.class);
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		// Set a zero "max age", otherwise the loader may ignore the request if it thinks
		// it's up to date.
		intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled or fails, when the file is missing, or when the
	 * stored timestamp is out of range for maxAge; status is set for each outcome except a
	 * cancelled load.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading so the time spent reading the file does not count toward
				// the playlist's age.
				long before_loading = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled load returns without changing status; onHandleIntent then sees
				// isCancelled and sets CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if (playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// Example: a timestamp one hour old gives age 3600000, well under the one-day
				// default, so the playlist is FRESH; a timestamp in the future gives a negative
				// age and STALE.
				long age = before_loading - playlistLoader.timestamp;
				if (maxAge > 0) {
					if ((age < 0) || (age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				pl = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// Keep the loaded playlist in the AudioService.
				AudioService.onPlaylistLoaded(pl);

			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass, which
				// lets a missing file report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
				wrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// Stored values come only from setStatus's name(), so valueOf finds a matching
				// constant.
				s = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return s;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist p) {
		sharedPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return (s == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
	 * an expansion.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus s = readStatus(wrapper);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader used for the save is left running; any other running
		// or pending loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			final Resources r;
			Playlist pl;

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// Intents from createLoadIntent carry 0 here; other callers get the one-day
				// default unless they set the extra.
				long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxAge);
					// Any of these three signals reports the load as cancelled, even when
					// loadPlaylist returned a playlist.
					if (cancelled
							|| ((playlistLoader != null) && playlistLoader.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ( (pl != null)) {
						if (pl != null) {
							// Successfully loaded a new playlist
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = pl;
							broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
							broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, pl.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// The status sent here is whatever loadPlaylist left, such as STALE or
						// NOT_FOUND.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
						broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the static playlist once so the whole expansion works on one snapshot.
				final Playlist src = sharedPlaylist;
				if (src != null) {
					final String src_pl_id = src.id;
					final int files_res_id =
							intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					final int titles_res_id =
							intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					final int descriptions_res_id =
							intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id =
							intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String exp_filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename with the flag set
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean save_after_expanding = "".equals(exp_filename) ? false :
						intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, src.id);
						pl = null;
						return;
					} else if (src != null && (r = getResources()) != null) {
						// The builder keeps the source playlist's id and title; the four resource
						// arrays supply the new tracks.
						playlistExpander = new PlaylistBuilder(src.id, src.title);
						if (playlistExpander != null) {
							final String[] filenames = r.getStringArray(files_res_id);
							final String[] titles = r.getStringArray(titles_res_id);
							final String[] descriptions = r.getStringArray(descriptions_res_id);
							final String[] trackTypes = r.getStringArray(track_types_res_id);
							// Expand it, copying metadata from src
							PlaylistBuilder b = playlistExpander;
							b.annotation = src.annotation;
							b.info = src.info;
							b.creator = src.creator;
							b.image = src.image;
							pl = b.addTracks(filenames, titles, descriptions, trackTypes).build();
						} else {
							pl = null;
						}
					} else {
						pl = null;
					}
					// Checked after building because onStartCommand can cancel the builder while
					// addTracks or build runs.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, src_pl_id);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Keep the expanded playlist in the AudioService.
						AudioService.onPlaylistExpanded(pl);

						if (pl != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = pl;
							broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, pl.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}

						// The save follows the expanded broadcast, so status moves from EXPANDED
						// to SAVING and then SAVED or ERROR_SAVING.
						if (save_after_expanding) {
							savePlaylist(pl, exp_filename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, src_pl_id);
					}
				} else {
					// Playlist hasn't been loaded yet
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If no playlist has been loaded, pl is null and savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				pl = sharedPlaylist;
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				savePlaylist(pl, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service runs onDestroy, which cancels again, and IntentService
				// drops intents still waiting in its queue.
				stopSelf();
			}
		}
		// The cancel intent is also queued here; onHandleIntent takes no action for it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy and a cancel can reach the loader doing the save.
			playlistLoader = new PlaylistLoader(pl);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed write; filename may
		// be null here.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus s) {
		status = s;
		// Store the status in the preferences so it can be read with readStatus()
		SharedPreferences p =
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor e = p.edit();
			if (e != null) {
				e.putString("STATUS", s.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				e.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must call setStatus before this method, as every
		// caller here does.
		broadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}
}
