/*
 * Runs on Android as a background service that loads a playlist from a file, expands it with
 * tracks taken from string-array resources, and saves it back to a file, reporting each outcome by
 * local broadcast. onHandleIntent picks loadPlaylist, expandPlaylist or savePlaylist by the intent
 * action. Each step writes a PlaylistStatus to a private SharedPreferences file, so static helpers
 * such as isLoading and isBusy can read it without a service instance. The last loaded or expanded
 * playlist sits in a static field that the expand and save actions read, so a load or
 * setSharedPlaylist must come first. Cancel requests take effect at once in onStartCommand.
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

/**
 * IntentService hands intents to onHandleIntent one at a time on a single worker thread, so load,
 * expand and save never overlap. Only onStartCommand and onDestroy run on the main thread at the
 * same time as that work, which is why the fields they touch are volatile.
 */
public class Radio56026_PlaylistManager extends IntentService
{
	// Actions.
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app295281.Radio56026.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app295281.Radio56026.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app295281.Radio56026.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app295281.Radio56026.PlaylistManager.action.CANCEL";

	// Signals.
	private static final String SIGNAL_PLAYLIST_SAVED = "com.mivorio.dev130378.app295281.Radio56026.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String SIGNAL_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app295281.Radio56026.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String SIGNAL_PLAYLIST_LOADED = "com.mivorio.dev130378.app295281.Radio56026.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String SIGNAL_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app295281.Radio56026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String SIGNAL_ERROR = "com.mivorio.dev130378.app295281.Radio56026.PlaylistManager.broadcast.ERROR";

	// Extras.
	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app295281.Radio56026.PlaylistManager.";

	// Shared prefs.
	private static final String STATUS = "STATUS";

	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded signal read it,
	 * so callers set the failure status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, and nothing here clears it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Shared by every instance in the process, so it outlives a stopped service and is what
	 * ACTION_EXPAND and ACTION_SAVE operate on.
	 */
	private static Playlist loadedPlaylist;		// Static so other things can reference it.
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 */
	public Radio56026_PlaylistManager()
	{
		super("Radio56026_PlaylistManager");
	}

	public static String getExtraPrefix()
	{
		return EXTRA_PREFIX;
	}

	/**
	 * Returns UNKNOWN when the key has never been written. Only setStatus writes it, using name(),
	 * so valueOf maps the stored text back to the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		// The status is kept in SharedPreferences so that it can be read from outside this service.
		SharedPreferences sharedPrefs = cw.getSharedPreferences("com.mivorio.dev130378.app295281.Radio56026.PlaylistManager", Context.MODE_PRIVATE);
		if ((sharedPrefs != null) && sharedPrefs.contains(STATUS))
		{
			playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus playlistStatus = getStatus(cw);

		// EXPANDING also counts as loading here.
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(ContextWrapper cw)
	{
		PlaylistStatus playlistStatus = getStatus(cw);

		// LOADING is not counted as busy; only saving and expanding are.
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * commit() writes synchronously, so once this returns, getStatus on another thread sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;

		// The status is kept in SharedPreferences so that it can be read from outside this service through static getStatus().
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev130378.app295281.Radio56026.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null)
			{
				sharedPrefsEditor.putString(STATUS, status.name());
				sharedPrefsEditor.commit();
			}
		}
	}

	static Playlist getSharedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setSharedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Builds an explicit intent for this service; pass it to startService to queue a load.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio56026_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);

		// This allows the user to force a load regardless of the age of the last data sync.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns the playlist only when the loader finished without cancel or failure and the data is
	 * fresh enough. Otherwise it returns null, leaving the reason in status for onHandleIntent to
	 * broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;

		loader = new PlaylistLoader();
		if (loader != null)
		{
			PlaylistStatus playlistStatus;
			try
			{
				// Taken before load(), so time spent loading adds to the measured age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Check if data is too old.
					long dataAgeMillisecs = now - loader.timestamp;
					// A max age of zero or less skips the check. With the default 86400000 and a
					// timestamp 90000000 ms old, the age exceeds the limit and the result is
					// STALE. A timestamp in the future gives a negative age, which is also STALE.
					if ((maxAgeMillisecs <= 0) || ((dataAgeMillisecs >= 0 && dataAgeMillisecs <= maxAgeMillisecs)))
					{
						loadedPlaylist = loader.getPlaylist(this);

						// Update the shared playlist.
						setStatus(PlaylistStatus.FRESH);
						// Status becomes FRESH before AudioService is told. If the loader is
						// cancelled, the status is left unchanged here; if it fails, it becomes
						// ERROR_LOADING. Either way the method returns null.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return loadedPlaylist;
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				playlistStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
e.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(playlistStatus);
		}

		return loadedPlaylist;
	}

	/**
	 * Makes a new playlist that keeps the source's id, title, creator, info, annotation and image,
	 * with tracks from the four string-array resources. Returns null if the source playlist or the
	 * resources are null. All four ids must name real arrays, since getStringArray throws for an
	 * unknown id.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		Playlist expandedPlaylist = null;

		// Expand the playlist.
		if (playlist != null)
		{
			Resources resources = this.getResources();
			if (resources != null)
			{
				// Stored in the field so onStartCommand and onDestroy can cancel it while tracks
				// are being added.
				expander = new PlaylistBuilder(playlist.id, playlist.title);
				if (expander != null)
				{
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					expander.creator = playlist.creator;
					expander.info = playlist.info;
					expander.annotation = playlist.annotation;
					expander.image = playlist.image;
					expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
		}

		return expandedPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, fails straight away with ERROR_SAVING.
	 * Otherwise the playlist goes into a new loader, which is kept in the field. Because status is
	 * SAVING, onDestroy lets that save finish.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Starts true so that an IOException, which skips the line that clears it, falls into
			// the error branch.
			boolean error = true;
			loader = new PlaylistLoader(playlist);
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(SIGNAL_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);

				localBroadcastManager.sendBroadcast(intent);

				error = false;
			}
			catch (IOException e)
			{
	e.printStackTrace();
			}

			// Signal if error.
			if (error)
			{
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	// Signal errors locally via a broadcast intent.
	private void broadcastError(String filename, String playlistId)
	{
		// Receivers get the status name always, and the filename and playlist id only when they
		// are non-null.
		Intent intent = new Intent();
		intent.setAction(SIGNAL_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be set before any intent is handled, since every result is sent through it; these
		// broadcasts stay inside the app process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If busy saving then let it complete rather than cancelling.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || (loader.isRunning())))
		{
			// The loader is stopped by setting its state directly; loadPlaylist then sees
			// isCancelled and returns null.
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, data up to 86400000 ms old is accepted; createLoadIntent
				// always sends 0, which accepts any age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Check if loading was cancelled.
					if (cancelled || (loader != null && loader.isCancelled()) || ((expander != null) && (expander.isCancelled())))
					{
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Reached if the service-wide flag, the loader, or an expander left over
						// from an earlier expand reports cancellation.
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// Broadcast success if loaded.
						if (playlist != null)
						{
							Intent signal = new Intent();
							signal.setAction(SIGNAL_PLAYLIST_LOADED);
							signal.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast, so a receiver that calls
							// getSharedPlaylist gets this playlist.
							setSharedPlaylist(playlist);

							signal.putExtra(EXTRA_FILENAME, filename);
							signal.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							localBroadcastManager.sendBroadcast(signal);
						}
					}
					else
					{
						// Broadcast failure.
						Intent signal = new Intent();
						signal.setAction(SIGNAL_PLAYLIST_NOT_LOADED);
						signal.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why loading failed: STALE, NOT_FOUND or
						// ERROR_LOADING.
						signal.putExtra(EXTRA_STATUS, status.name());
						signal.putExtra(EXTRA_FILENAME, filename);

						localBroadcastManager.sendBroadcast(signal);
					}
				}
				else
				{
					// A missing or empty filename is reported as a load error without touching the
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expand then save the playlist unless cancelled.
				Playlist expandedPlaylist = null;
				// Expansion works on the shared playlist, not on one passed in the intent.
				final Playlist expandingPlaylist = getSharedPlaylist();
				String playlistId = null;
				if (expandingPlaylist != null)
				{
					playlistId = expandingPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes the empty-string test, because equals(null)
					// is false; savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Check if cancelled.
					if (cancelled)
					{
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Returning here skips expansion and any save.
						broadcastError(null, expandingPlaylist.id);
						return;
					}
					else
					{
						expandedPlaylist = expandPlaylist(expandingPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}

					if ((expander != null) && (expander.isCancelled()))
					{
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						// Update the shared playlist.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Broadcast success if expanded.
						if (expandedPlaylist != null)
						{
							Intent signal = new Intent();
							signal.setAction(SIGNAL_PLAYLIST_EXPANDED);
							signal.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the shared one before the broadcast
							// and before any save, so receivers see it first and the expanded
							// signal goes out before the saved signal.
							setSharedPlaylist(expandedPlaylist);

							signal.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							localBroadcastManager.sendBroadcast(signal);
						}

						// Save if flagged.
						if (saveAfterExpanding)
						{
							// savePlaylist moves the status on to SAVING, then SAVED or
							// ERROR_SAVING, and sends its own broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						// Error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// Error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist has been loaded or set, so there is nothing to expand.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again for a valid playlist; a null playlist or filename
				// goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = Radio56026_PlaylistManager.getSharedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save the playlist.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel acts on the
	 * job in progress rather than waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				// Cancel the loader and expander.
				if (loader != null)
				{
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				// Stop the service.
				stopSelf();
			}
		}

		// The superclass queues the intent for onHandleIntent; this includes the CANCEL intent,
		// which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
