/*
 * Runs playlist load, expand, save and cancel requests on a background worker thread. Each outcome
 * is reported as a local broadcast, and a status is stored in shared preferences so other
 * components can query it through the static helpers. The intent action picks the branch in
 * onHandleIntent: loading reads a stored playlist and checks its age, expanding builds a new
 * playlist from resource arrays on top of the current one, and saving writes a playlist to a file.
 * The static current playlist is replaced whenever a load or expansion is broadcast. Cancel
 * intents are acted on in onStartCommand, so they can reach work that is already running.
 */
package com.mivorio.dev130378.app295281;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio40963_PlaylistManager extends IntentService
{
	/**
	 * Broadcast action names extend this prefix with "broadcast.", while extras use their own
	 * prefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app295281.Radio40963.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app295281.PlaylistManager.extra.";

	// broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// intent extras
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Preferences file that holds the last status under KEY_STATUS, so the status outlives the
	 * service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev130378.app295281.Radio40963.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	// intent actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Static, so it survives the service being created and destroyed between batches of intents;
	 * it is set by setCurrentPlaylist or whenever a loaded or expanded playlist is broadcast.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the main thread by a cancel intent and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus, used for broadcast extras and by
	 * onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader of the request in progress, kept in a field so that onStartCommand and onDestroy can
	 * stop it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio40963_PlaylistManager()
	{
		super("Radio40963_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio40963_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// force load
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN until setStatus has stored something; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// default to unknown status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
		{
			String statusStr = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean rc;

		switch (getStatus(context))
		{
			case LOADING:
			case EXPANDING:
				rc = true;
				break;
			default:
				rc = false;
				break;
		}

		return rc;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean rc;

		switch (getStatus(context))
		{
			case SAVING:
			case EXPANDING:
				rc = true;
				break;
			default:
				rc = false;
				break;
		}

		return rc;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

    /**
     * The broadcast manager must exist before onHandleIntent runs, since every broadcast helper
     * sends through it.
     */
    @Override
    public void onCreate()
    {
    	super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader whose status is SAVING is left running so that a write is not abandoned midway; the
     * loader is stopped by setting its state, while the expander uses cancel().
     */
    @Override
    public void onDestroy()
    {
    	if (status != PlaylistStatus.SAVING &&
    		playlistLoader != null &&
    		(playlistLoader.isRunning() || playlistLoader.isPending()))
    	{
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
    	{
    		playlistExpander.cancel();
    	}

    	super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, handling one queued intent at a time.
     */
    @Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist = null;

		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without an explicit max age, a stored playlist older than one day is reported as
				// stale.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					// A loader that reports cancelled after load is treated as cancelled, because
					// onStartCommand sets its state to CANCELLED.
					if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						broadcastLoaded(playlist, filename);
					}
					else
					{
						// loadPlaylist has already set the reason (STALE, NOT_FOUND or
						// ERROR_LOADING), which this broadcast carries in EXTRA_STATUS.
						broadcastNotLoaded(filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist current = currentPlaylist;
				if (current != null)
				{
					String playlistId = current.id;
					// A missing extra yields 0, and Resources.getStringArray throws
					// Resources.NotFoundException for an id it cannot find.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before building, so a cancel that arrived while the request was
					// queued skips the expansion.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null)
					{
						playlist = expandPlaylist(current, filesId, titlesId, descriptionsId, trackTypesId);
					}
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// The service is notified with the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						// broadcast regardless of whether we save after expanding
						if (playlist != null)
						{
							broadcastExpanded(playlist);
						}

						// Saving moves the status on from EXPANDED to SAVED or ERROR_SAVING and
						// sends a second broadcast.
						if (save)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if it is null, savePlaylist reports
				// ERROR_SAVING.
				playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

    /**
     * Runs on the main thread, so a cancel can flag the loader and expander while the worker
     * thread is busy with them; stopSelf then asks the service to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
    	}

    	// Every intent, cancel included, is passed on for queueing.
    	return super.onStartCommand(intent, flags, startId);
    }

	private void broadcastLoaded(Playlist playlist, String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// The playlist is made current before sending, so receivers that call getCurrentPlaylist
		// see it.
		setPlaylistUsed(playlist);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastNotLoaded(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Filename and id are added only when known, so receivers can test for them with hasExtra.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastExpanded(Playlist playlist)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		setPlaylistUsed(playlist);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Returns a playlist only when it is fresh. For example, with the one-day default (86,400,000
	 * ms) and a playlist stored two days earlier, the age is 172,800,000, which exceeds the limit,
	 * so the status becomes STALE and null is returned. On cancellation no status is set here, and
	 * the caller records CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
			try
			{
				// The time is taken before loading, so the load's own duration does not count
				// toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed())
				{
					if (!playlistLoader.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				final long loadedAgeMillis = now - playlistLoader.timestamp;
				// A negative age, meaning a timestamp in the future, counts as stale unless
				// maxAgeMillis is 0 or less.
				if (maxAgeMillis <= 0 || ((loadedAgeMillis >= 0) && loadedAgeMillis <= maxAgeMillis))
				{
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }

        return playlist;
	}

	/**
	 * Builds a new playlist with the same id and title, copies the URLs, base path and sort order,
	 * and then adds tracks from four parallel resource arrays. The builder is kept in a field so
	 * that a cancel can reach it.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesId, int titlesId, int descriptionsId, int trackTypesId)
	{
		final Resources res;
		final String[] files, titles, descriptions, trackTypes;

		if (playlist == null || (res = getResources()) == null)
			return null;

		playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
		if (playlistExpander == null)
			return null;

		files = res.getStringArray(filesId);
		titles = res.getStringArray(titlesId);
		descriptions = res.getStringArray(descriptionsId);
		trackTypes = res.getStringArray(trackTypesId);

		playlistExpander.baseUrl = playlist.baseUrl;
		playlistExpander.logoUrl = playlist.logoUrl;
		playlistExpander.basePath = playlist.basePath;
		playlistExpander.sortOrder = playlist.sortOrder;

		return playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
	}

	private void setPlaylistUsed(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Wraps the playlist in a loader to reuse its save routine. Setting the status to SAVING first
	 * makes onDestroy leave this loader running.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
		{
			return;
		}
		try
		{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
			}
		}
	}
}
