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
 * Runs one intent at a time on the IntentService worker thread, while ACTION_CANCEL is also seen
 * early in onStartCommand on the main thread. The current status is kept in a field and in shared
 * preferences so other components can read it through readStatus.
 */
@SuppressWarnings("deprecation")
public class Radio40962_PlaylistManager extends IntentService {
	/**
	 * Broadcast action used to indicate that a playlist was loaded.
	 * <br>
	 * The intent will have the following extra values:
	 * <ul>
	 *   <li>{@link #EXTRA_FILENAME} - The filesystem path to the loaded file.</li>
	 *   <li>{@link #EXTRA_PLAYLIST_ID} - The ID of the loaded playlist.</li>
	 * </ul>
	 * @hide
	 */
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action used to indicate the last attempt to load a playlist did not succeed.
	 * <br>This could arise if the file was not found, or the file was not a valid playlist.
	 * <br>
	 * The intent will have the following extra values:
	 * <ul>
	 *   <li>{@link #EXTRA_FILENAME} - The filesystem path to the loaded file.</li>
	 *   <li>{@link #EXTRA_STATUS} - The {@link PlaylistStatus} name as a String value.</li>
	 * </ul>
	 * @hide
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action used to indicate that a playlist was expanded.
	 * <br>
	 * The intent will have the following extra values:
	 * <ul>
	 *   <li>{@link #EXTRA_PLAYLIST_ID} - The ID of the loaded playlist.</li>
	 * </ul>
	 * @hide
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action used to indicate that a playlist was saved to a local file.
	 * <br>
	 * The intent will have the following extra values:
	 * <ul>
	 *   <li>{@link #EXTRA_FILENAME} - The filesystem path to the loaded file.</li>
	 * </ul>
	 * @hide
	 */
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action used to indicate that a playlist load, save or
	 * expand operation did not complete successfully.
	 * <br>
	 * The intent will have the following extra values:
	 * <ul>
	 *   <li>{@link #EXTRA_FILENAME} - The filesystem path to the loaded file (except for on-device expansion).</li>
	 *   <li>{@link #EXTRA_PLAYLIST_ID} - The ID of the loaded or expanded playlist (except for save operations).</li>
	 * </ul>
	 * @hide
	 */
	public static final String ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Start a request to load a playlist from the specified file.
	 * @hide
	 */
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * Private actions are only sent from inside this class; outside callers reach the service
	 * through ACTION_LOAD and createLoadIntent.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev130378.app295281.Radio40962.PlaylistManager";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	/**
	 * Static so getCurrentPlaylist and setCurrentPlaylist work without a service instance; it
	 * outlives the service and is replaced by each successful load or expand.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Radio40962_PlaylistManager() {
		super("Radio40962_PlaylistManager");
	}

	/**
	 * Create an intent that requests loading the playlist from the given file,
	 * regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio40962_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader created for saving is left running, so a save in progress is not abandoned when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (builder != null
				&& (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		////////////
		// LOAD
		////////////
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no extra given, files older than 86400000 ms (24 hours) are rejected as STALE.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, (String)null);
				return;
			}

			final Playlist pl = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked before the result, so a playlist that loaded just before a
			// cancel is still reported as CANCELLED_LOADING and not made current.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, (String)null);
			}
			else if (pl != null) {
				notifyLoaded(pl, filename);
			}
			else {
				// Reached when loading returned nothing without a cancel; status then holds STALE,
				// NOT_FOUND or ERROR_LOADING, set inside loadPlaylist.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
		}

        /////////////////
		// EXPAND (from current playlist)
		/////////////////
		if (Radio40962_PlaylistManager.ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist pl = currentPlaylist;
			if (pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, (String)null);
				return;
			}
			final String plid = pl.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this check, so savePlaylist then fails with ERROR_SAVING if
			// saving was requested.
			final boolean save = (!"".equals(filename))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPl = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, pl.id);
				return;
			}
			else {
				expandedPl = expandPlaylist(pl, filesResId, titlesResId, descrResId, typesResId);
			}

			// Checked even when expansion ran, since a cancel can stop the builder while it works.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError((String)null, plid);
				return;
			}

			if (expandedPl != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The audio service is told using the expanded playlist; notifyExpanded
				// then makes the expanded one current.
				AudioService.onPlaylistExpanded(expandedPl);
				notifyExpanded(expandedPl);
				if (save) {
					savePlaylist(expandedPl, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, plid);
			}
			return;
		}

		////////////
		// SAVE
		////////////
		if (Radio40962_PlaylistManager.ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
            final Playlist pl = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(pl, filename);
			return;
		}

		//////////////
		// CANCEL
		//////////////
		if (Radio40962_PlaylistManager.ACTION_CANCEL.equals(action)) {
			return;
		}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel has to act here because onHandleIntent only sees it after the running request
		// finishes; by then the flags are set and the queued intent does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio40962_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, cancel included, still goes to the base class so it is queued for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		// A constructor never returns null, so this branch never runs.
		if (loader == null) {
			return pl;
		}
		try {
			// Taken before loading so the time spent reading the file does not count toward its
			// age.
			long timeBefore = System.currentTimeMillis();
			loader.load(Radio40962_PlaylistManager.this, filename);

			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return pl;
			}
			final long age = timeBefore - loader.timestamp;
			// A negative age means the file is newer than the start time and is treated as stale.
			// Example: with maxAge 86400000, a file last changed 90000000 ms before the start is
			// rejected.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return pl;
			}
			else {
				pl = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(pl);
                return pl;
			}
		}
		catch (FileNotFoundException fne) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioex) {
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus current = PlaylistStatus.UNKNOWN;
		SharedPreferences status = context.getSharedPreferences(
				PREFS_NAME, 0);
		if (status != null && status.contains("STATUS")) {
			String state = status.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored name no longer matches any PlaylistStatus constant.
			current = PlaylistStatus.valueOf(state);
		}
		return current;
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component right after this
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences statusPrefs = getSharedPreferences(
				PREFS_NAME, 0);
		if (statusPrefs != null) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set just before the call, so callers must call setStatus
		// first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Return the current playlist maintained by the playlist manager.
	 * 
	 * @hide
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Make the loaded playlist the current one and broadcast that it was loaded.
 	 */
	private void notifyLoaded(Playlist pl, String filename) {
		if (pl != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Becomes current only on a successful load, right before listeners are told.
			currentPlaylist = pl;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void notifyExpanded(Playlist pl) {
		if (pl != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = pl;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Expand the current playlist on-device using the specified arrays of
	 * filenames, titles, descriptions and track types.
	 * @param playlist The current playlist.
	 * @param filesArrayResId The resource ID of a String Array.
	 * @param titlesArrayResId The resource ID of a String Array.
	 * @param descriptionsArrayResId The resource ID of a String Array.
	 * @param trackTypesArrayResId The resource ID of a String Array.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesArrayResId, int titlesArrayResId, int descriptionsArrayResId,
								 int trackTypesArrayResId) {

		// Resource IDs of 0 from missing extras are passed to getStringArray unchanged, which
		// throws for an ID that does not exist.
		if (playlist == null) {
			return null;
		}
		Resources res = getResources();
		if (res == null) return null;

		builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
		if (builder == null) {
			return null;
		}

		final String[] files = res.getStringArray(filesArrayResId);
		final String[] titles = res.getStringArray(titlesArrayResId);
		final String[] descriptions = res.getStringArray(descriptionsArrayResId);
		final String[] types = res.getStringArray(trackTypesArrayResId);

		builder.title = playlist.title;
		builder.description = playlist.description;
		builder.image = playlist.image;
		builder.type = playlist.type;
		return builder
				.addTracks(files, titles, descriptions, types)
				.build();
	}

	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String)null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the field, so a cancel arriving during the save marks this save loader and not
		// an earlier load.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, (String)null);
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return ((current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus current = readStatus(context);
		return ((current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING));
	}

	/**
	 * Prefix of the playlist manager's actions and broadcasts.
	 * @hide
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app295281.Radio40962.PlaylistManager.";
	}

	/**
	 * Set the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
