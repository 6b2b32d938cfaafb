/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-app listeners through local broadcasts. A load reads a playlist
 * file and keeps it only if it is fresh enough. An expand builds a new playlist from string-array
 * resources plus the settings of the current one, and can then save it. The most recent loaded or
 * expanded playlist is held in a static field shared across service instances. Each status change
 * is also written to private shared preferences, so the static status queries work without a
 * running service.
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

public class Radio141624_PlaylistManager extends IntentService {

	/**
	 * Every action, and through BROADCAST_PREFIX every broadcast, begins with this prefix;
	 * getActionPrefix exposes it to callers.
	 */
	private static final 	String ACTION_PREFIX 				= "com.mivorio.dev130378.app295281.Radio141624.PlaylistManager.";

	private static final 	String BROADCAST_PREFIX 			= ACTION_PREFIX + "broadcast.";

	private static final	String ACTION_LOAD 					= ACTION_PREFIX + "action.LOAD";
	private static final 	String ACTION_SAVE 					= ACTION_PREFIX + "action.SAVE";
	private static final 	String ACTION_EXPAND 				= ACTION_PREFIX + "action.EXPAND";
	private static final 	String ACTION_CANCEL 				= ACTION_PREFIX + "action.CANCEL";

	private static final	String PREFERENCES_NAME				= "com.mivorio.dev130378.app295281.Radio141624.PlaylistManager";

	private static final 	String EXTRA_FILENAME 				= "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME";
	private static final 	String EXTRA_PLAYLIST_ID			= "com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID";
	private static final 	String EXTRA_MAX_AGE_MILLISECS		= "com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final 	String EXTRA_FILES_RES_ID			= "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID";
	private static final 	String EXTRA_TITLES_RES_ID			= "com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID";
	private static final 	String EXTRA_DESCRIPTIONS_RES_ID	= "com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final 	String EXTRA_TRACK_TYPES_RES_ID		= "com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final 	String EXTRA_SAVE_AFTER_EXPANDING	= "com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final 	String EXTRA_STATUS					= "com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS";

	public static final 	String BROADCAST_PLAYLIST_LOADED	= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final 	String BROADCAST_PLAYLIST_NOT_LOADED= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final 	String BROADCAST_PLAYLIST_EXPANDED	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final 	String BROADCAST_PLAYLIST_SAVED		= BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final 	String BROADCAST_ERROR				= BROADCAST_PREFIX + "ERROR";

	/**
	 * Volatile because onStartCommand sets cancellation on the main thread while onHandleIntent
	 * uses these objects on the worker thread; each request replaces them.
	 */
	private volatile	Playlist.PlaylistLoader	playlistLoader;
	private volatile	Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Kept both here and in preferences; error and not-loaded broadcasts send this field's name,
	 * so it must be set before those broadcasts go out.
	 */
	private volatile PlaylistStatus			status 				= PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean				cancelled;

	private			LocalBroadcastManager	broadcastManager;

	/**
	 * Static, so it outlives a single service instance; it is read by expand and save and replaced
	 * after a successful load or expand.
	 */
	private static				Playlist				currentPlaylist;

	public
	Radio141624_PlaylistManager() {
		super("Radio141624_PlaylistManager");
	}

	/**
	 * Builds a load request with a maximum age of 0, which loadPlaylist treats as accepting the
	 * file whatever its age.
	 */
	static
	Intent createLoadIntent(
		Context		context,
		String		filename
	) {
		Intent			intent		= new Intent(ACTION_LOAD, null, context, Radio141624_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns the loaded playlist, or null with status set to NOT_FOUND, ERROR_LOADING or STALE; a
	 * cancelled loader also returns null but leaves the status untouched for the caller's cancel
	 * check.
	 */
	private
	Playlist		loadPlaylist(
		String		filename,
		long		maxAgeMilliseconds
	) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return null;

		Playlist		playlist		= null;

		try {
			// Read before loading, so the time spent reading the file is not counted in the
			// playlist's age.
			long		timeNow			= System.currentTimeMillis();

			playlistLoader.load(this, filename);

			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				if (playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// For example, with timeNow at 10,000 and a timestamp of 4,000 the age is 6,000 ms;
			// against the default one-day limit of 86,400,000 that playlist is FRESH, while a
			// negative age (timestamp after timeNow) counts as STALE unless the limit is
			// non-positive.
			long		playlistAge		= timeNow - playlistLoader.timestamp;

			// a non-positive maximum age accepts the loaded playlist regardless of its age
			if (maxAgeMilliseconds <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMilliseconds) {
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
			else {
				setStatus(PlaylistStatus.STALE);
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the status last committed by setStatus; with no stored entry it returns UNKNOWN, and
	 * Enum.valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
	 * constant.
	 */
	static
	PlaylistStatus	getStatus(
		ContextWrapper	contextWrapper
	) {
		PlaylistStatus	status	= PlaylistStatus.UNKNOWN;
		SharedPreferences 	preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(
					preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public static
	String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static
	void setCurrentPlaylist(
		Playlist	playlist
	) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves only when both a playlist and a non-empty filename are given; a missing input or an
	 * IOException ends in ERROR_SAVING plus an error broadcast, while success broadcasts
	 * PLAYLIST_SAVED with the filename.
	 */
	private
	void savePlaylist(
		Playlist	playlist,
		String		filename
	) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces any loader from an earlier load, so onDestroy and a cancel request act on
			// this save loader afterwards.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;

			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent	intent = new Intent();

				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(intent);

				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit rather than apply, so the new value is stored before the next step runs and a
	 * following getStatus call from any context sees it.
	 */
	private
	void setStatus(
		PlaylistStatus	status
	) {
		this.status = status;

		SharedPreferences 	preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor	= preferences.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name so receivers can tell which failure or cancellation happened;
	 * filename and playlist id are added only when non-null.
	 */
	private
	void broadcastError(
		String	filename,
		String	playlistId
	) {
		Intent			intent		= new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static
	Playlist		getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These queries read the stored status, not the field, so they can be called from other
	 * components through any ContextWrapper.
	 */
	static
	boolean	isExpanding(
		ContextWrapper	contextWrapper
	) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static
	boolean				isLoadingOrExpanding(
		ContextWrapper	contextWrapper
	) {
		PlaylistStatus	status = getStatus(contextWrapper);

		return
			   status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static
	boolean				isSavingOrExpanding(
		ContextWrapper	contextWrapper
	) {
		PlaylistStatus	status = getStatus(contextWrapper);

		return
			   status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public
	void onCreate() {
		super.onCreate();

		// Must exist before onHandleIntent runs, since every outcome path broadcasts through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public
	void onDestroy() {
		// The loader is not cancelled while a save is in progress, so a save loader can finish its
		// write; a pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected
	void	onHandleIntent(
		Intent	intent
	) {
		if (intent != null) {
			String	action	= intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Stored first, so isLoadingOrExpanding reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long
					// defaults to one day
					maxAgeSinceLastLoadMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist	playlist = loadPlaylist(filename, maxAgeSinceLastLoadMilliseconds);

				// Checked after loading, so a playlist that did load is still reported as
				// CANCELLED_LOADING if any cancel flag is set.
				if (
					   cancelled
					|| playlistLoader != null && playlistLoader.isCancelled()
					|| playlistExpander != null && playlistExpander.isCancelled()
				) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent	i = new Intent();

						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;

						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(i);
					}
				}
				else {
					Intent	i = new Intent();

					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason set by loadPlaylist, such as NOT_FOUND or STALE.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(i);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist	playlist = null;
				// Taken once so the whole expansion works on one playlist even if the static field
				// changes meanwhile.
				Playlist	expandedList = currentPlaylist;

				if (expandedList != null) {
					String	playlistId = expandedList.id;

					// An absent extra yields 0, which names no resource, so getStringArray would
					// throw Resources.NotFoundException for it.
					int		filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int		titlesResId	= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int		descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int		trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String	filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, since "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean	saveExpandedPlaylist = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedList.id);
						return;
					}
					else if (expandedList != null) {
						Resources	resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(expandedList.id, expandedList.title);
							if (playlistExpander != null) {
								String[] files			= resources.getStringArray(filesResId);
								String[] titles			= resources.getStringArray(titlesResId);
								String[] descriptions	= resources.getStringArray(descriptionsResId);
								String[] trackTypes		= resources.getStringArray(trackTypesResId);

								Playlist.PlaylistBuilder	expander = playlistExpander;

								// The expanded list takes the storage location, URL base and item
								// limit of the playlist it replaces.
								expander.directory		= expandedList.directory;
								expander.baseUrl		= expandedList.baseUrl;
								expander.cacheDirectory	= expandedList.cacheDirectory;
								expander.maxItems		= expandedList.maxItems;

								playlist = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}

						}
					}

					// The builder can be cancelled from onStartCommand or onDestroy during build,
					// so its flag is checked after building.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// The audio service is notified with the newly built playlist.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent	i = new Intent();

							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded list becomes current before the broadcast, so a
							// receiver calling getCurrentPlaylist already gets it.
							currentPlaylist = playlist;

							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(i);
						}

						// Saving happens after the expanded broadcast, so status moves from
						// EXPANDED through SAVING to SAVED or ERROR_SAVING.
						if (saveExpandedPlaylist)
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No current playlist to expand, so the error broadcast carries neither
					// filename nor playlist id.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public
	int		onStartCommand(
		Intent	intent,
		int		flags,
		int		startId
	) {
		// Runs on the main thread as soon as the request arrives, unlike onHandleIntent, which
		// runs queued work in order; setting the flags here lets a running load or expand see the
		// cancel. The cancel intent is still queued by the super call and reaches onHandleIntent,
		// where it does nothing.
		if (intent != null) {
			String	action	= intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
