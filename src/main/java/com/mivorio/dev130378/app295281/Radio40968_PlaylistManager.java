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
 * PlaylistManager loads and expands playlists, and saves playlists for later loading.
 * Loaded playlists are broadcast to consumers.
 */
public class Radio40968_PlaylistManager extends IntentService {

	/**
	 * The prefix applied to all action names.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app295281.Radio40968.PlaylistManager.";

	/**
	 * Name of the shared preferences that hold the playlist status.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev130378.app295281.Radio40968.PlaylistManager";

	/**
	 * The action for an intent initiating loading of a stored playlist.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * The action for an intent initiating expansion of the current playlist.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * The action for an intent that cancels loading, expanding, or saving.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * The action for an intent to save current playlist with the provided file name.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * The service keeps track of the "current" (i.e, most recently loaded or expanded) playlist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Kept in memory for broadcastError and the loaded-not-loaded broadcasts; setStatus also
	 * persists it so other components read it through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand runs on the main thread and may mark these as cancelled
	 * while onHandleIntent works on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	/**
	 * Set only by a CANCEL intent and never cleared, so once set every later LOAD or EXPAND
	 * handled by this instance reports itself as cancelled.
	 */
	private volatile boolean cancelled = false;

	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app295281.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * Broadcast action sent after a playlist is successfully loaded.
	 * The playlist ID and the storage file name are provided as extras in the intent.
	 */
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	/**
	 * Broadcast action sent if a playlist is not successfully loaded.
	 * An error code with field FIELD_STATUS and the storage file name are included as extras in the intent.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action sent after a playlist is successfully expanded.
	 * The playlist ID is provided as an extra.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Broadcast action sent after a playlist is successfully saved.
	 */
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * Broadcast action sent if an error occurred loading, expanding, or saving a playlist.
	 * An error code with field FIELD_STATUS is included as an extra in the intent.
	 * The playlist ID and the storage file name may be provided as extras in the intent.
	 */
	public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Extra containing the playlist status.
	 */
	public static final String FIELD_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Extra containing the playlist ID.
	 */
	private static final String FIELD_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Extra containing the array resource ID for links to the media files that comprise a playlist.
	 */
	private static final String FIELD_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	/**
	 * Extra containing the array resource ID for media titles that comprise a playlist.
	 */
	private static final String FIELD_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	/**
	 * Extra containing the array resource ID for media descriptions that comprise a playlist.
	 */
	private static final String FIELD_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra containing the array resource ID for track types that comprise a playlist.
	 */
	private static final String FIELD_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra containing the local device file name for a stored playlist.
	 */
	private static final String FIELD_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * Extra containing the maximum allowed age for a stored playlist to be considered valid.
	 */
	private static final String FIELD_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Boolean extra indicating if a playlist should be saved after it is expanded.
	 */
	private static final String FIELD_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public Radio40968_PlaylistManager() {
		super("Radio40968_PlaylistManager");
	}

	/**
	 * Creates an intent that will cause the service to load the playlist
	 * contained in the specified file, regardless of its age.
	 *
	 * @param context   Context
	 * @param filename  The playlist storage filename
	 * @return   Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component targets this service, so the action only selects the branch in
		// onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio40968_PlaylistManager.class);
		intent.putExtra(FIELD_FILENAME, filename);
		// A max age of zero disables the age check in loadPlaylist; omitting the extra would
		// instead apply the one-day default from onHandleIntent.
		intent.putExtra(FIELD_MAX_AGE_MILLISECS, ((long) (0)));
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// add to the measured age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);

				// Give up if loading was cancelled or failed
				if (loader.isCancelled() || loader.isFailed())
					return null;

				// Reject a playlist whose age is invalid or exceeds the maximum age
				long age = now - loader.timestamp;
				// A negative age means the stored timestamp is in the future; both cases are
				// rejected only when a positive limit applies. Example: maxAge 86400000 with a
				// file saved 90000000 ms earlier gives STALE.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Convey the loaded playlist to the rest of the application
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// The audio service is told about the playlist before the caller broadcasts
				// ACTION_PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(result);
			}
			catch (FileNotFoundException fnf) {
				// A missing file is reported as NOT_FOUND, distinct from read errors, so receivers
				// of ACTION_PLAYLIST_NOT_LOADED can tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Retrieves the current playlist status from shared preferences
	 *
	 * @param context  Context
	 * @return The current playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		// With no stored value the status stays UNKNOWN; a stored name that is not a
		// PlaylistStatus constant makes valueOf throw.
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * Gets the action prefix applied to all action names.
	 *
	 * @return The prefix, for example, for forming custom actions to the Playlist Manager.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Establishes a new "current playlist."
	 *
	 * @param playlist  A playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	private void savePlaylist(Playlist playlist, String filename) {
		// The error broadcast carries ERROR_SAVING because the status is set first; broadcastError
		// reads the current status.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(FIELD_FILENAME, filename);
				// Only the file name is sent; receivers must query the current playlist
				// themselves.
				broadcastManager.sendBroadcast(intent);

				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}

			// Reached only when save threw, since success returns above.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously so a getStatus call from another component right after sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status must be set before calling this, as the broadcast reports whatever status is
		// current.
		intent.putExtra(FIELD_STATUS, status.name());

		if (filename != null)
			intent.putExtra(FIELD_FILENAME, filename);
		if (playlistID != null)
			intent.putExtra(FIELD_PLAYLIST_ID, playlistID);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the current (i.e., most recently established) playlist.
	 *
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Checks to see if the PlaylistManager is currently expanding a playlist.
	 *
	 * @param context  A Context wrapper
	 * @return  true if the Playlist Manager is expanding a playlist, else false
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;

		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.EXPANDING)
			result = true;

		return result;
	}

	/**
	 * Checks to see if the PlaylistManager is currently loading a playlist.
	 *
	 * @param context  A Context wrapper
	 * @return  true if the Playlist Manager is loading a playlist, else false
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean result = false;

		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading, so a caller polling isLoading waits through expansion too.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
			result = true;

		return result;
	}

	/**
	 * Checks to see if the PlaylistManager is currently saving a playlist.
	 *
	 * @param context  A Context wrapper
	 * @return  true if the Playlist Manager is saving a playlist, else false
	 */
	static boolean isSaving(ContextWrapper context) {
		boolean result = false;

		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving as well, since an expand may end with a save.
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
			result = true;

		return result;
	}

	private LocalBroadcastManager broadcastManager;
	@Override
	public void onCreate() {
		super.onCreate();

		// All result broadcasts are local to this process and need this set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left running so a save in progress is not abandoned when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with the intent that started
	 * the service. When this method returns, IntentService stops the service, as appropriate.
	 *
	 * @param intent Intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FIELD_FILENAME);
				// Without the extra, stored playlists older than one day (86400000 ms) are treated
				// as stale.
				long maxAge = intent.getLongExtra(FIELD_MAX_AGE_MILLISECS, 86400000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than NOT_LOADED.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist == null) {

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist, such as STALE or NOT_FOUND, tells
						// receivers why nothing was loaded.
						broadcastIntent.putExtra(FIELD_STATUS, status.name());
						if (filename != null)
							broadcastIntent.putExtra(FIELD_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);

					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before broadcasting so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							if (filename != null)
								broadcastIntent.putExtra(FIELD_FILENAME, filename);
							broadcastIntent.putExtra(FIELD_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {

				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works from the most recently loaded or expanded playlist; with none
				// there is nothing to expand.
				Playlist newPlaylist = currentPlaylist;

				if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				} else {
					// A missing resource ID stays 0, which getStringArray cannot resolve.
					int filesResourceID = intent.getIntExtra(FIELD_FILES_RES_ID, 0);
					int titlesResourceID = intent.getIntExtra(FIELD_TITLES_RES_ID, 0);
					int trackTypesResourceID = intent.getIntExtra(FIELD_TRACK_TYPES_RES_ID, 0);
					int descriptionsResourceID = intent.getIntExtra(FIELD_DESCRIPTIONS_RES_ID, 0);
					String filename = intent.getStringExtra(FIELD_FILENAME);
					boolean shouldSave = intent.getBooleanExtra(FIELD_SAVE_AFTER_EXPANDING, false);
					// A null file name keeps shouldSave, and savePlaylist then rejects it with
					// ERROR_SAVING.
					shouldSave = "".equals(filename) ? false : shouldSave;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylist.id);
						return;

					} else if (newPlaylist == null) {
						playlist = null;

					} else {

						Resources resources = getResources();
						if (resources == null) {
							playlist = null;

						} else {
							this.expander = new Playlist.PlaylistBuilder(newPlaylist.id,
									newPlaylist.title);

							if (this.expander == null) {
								playlist = null;

							} else {
								String[] files = resources.getStringArray(filesResourceID);
								String[] titles = resources.getStringArray(titlesResourceID);
								String[] descriptions = resources.getStringArray(descriptionsResourceID);
								String[] trackTypes = resources.getStringArray(trackTypesResourceID);

								// Metadata not passed to the builder constructor is copied so the
								// expanded playlist keeps it.
								this.expander.description = newPlaylist.description;
								this.expander.imageUrl = newPlaylist.imageUrl;
								this.expander.author = newPlaylist.author;
								this.expander.category = newPlaylist.category;

								playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel arriving during build wins over a built playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylist.id);

					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service receives the newly built playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current, so a later SAVE stores it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(FIELD_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (shouldSave)
							savePlaylist(playlist, filename);

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, newPlaylist.id);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(FIELD_FILENAME);
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread, so cancellation reaches work that is still running in
				// onHandleIntent.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// The CANCEL intent is still queued by the call below, and onHandleIntent ignores
				// it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
