/*
 * Runs playlist loading, expanding and saving as queued background work in an IntentService, and
 * reports each outcome through local broadcasts and a status kept in private SharedPreferences.
 * onHandleIntent dispatches on the intent action. LOAD reads a file through loadPlaylist and
 * checks its age, EXPAND adds tracks from string-array resources to the static current playlist,
 * and SAVE writes that playlist through savePlaylist. Each step goes through setStatus, so static
 * helpers such as getStatus and isLoadingOrExpanding can read progress from any context. A CANCEL
 * intent is acted on in onStartCommand, which flags the loader and expander that onHandleIntent
 * and onDestroy also check.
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

public class Radio141622_PlaylistManager extends IntentService
{
	/**
	 * Created in onCreate, and every broadcast goes through it, so the broadcasts stay inside the
	 * app.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onHandleIntent runs on the worker thread, while onStartCommand and
	 * onDestroy read and cancel these fields on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND handling.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so getCurrentPlaylist can reach it without a service instance. It is replaced only
	 * after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	public Radio141622_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio141622_PlaylistManager");
	}
	
	/**
	 * The action built here equals getActionPrefix() plus "action.LOAD", which is what
	 * onHandleIntent matches.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio141622.PlaylistManager.action.LOAD", null, context, Radio141622_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
		// Without this extra, onHandleIntent would apply its one-day default instead.
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 allows a playlist of any age

		return intent;
	}

	/**
	 * Returns null on stale, missing, failed or stopped loads; the status is set here for every
	 * outcome except a stopped loader, which onHandleIntent reports as cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		// A new loader is made for each load and kept in the field so that onStartCommand and
		// onDestroy can mark it cancelled.
		loader = new Playlist.PlaylistLoader();

		try
		{
			if (loader != null)
			{
				// The clock is read before loading, so the age is measured from when the load
				// request began.
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled loader leaves the status at LOADING, and onHandleIntent then turns
				// it into CANCELLED_LOADING.
				if (loader.isFailed() || loader.isCancelled())
				{
					// We got an error loading the playlist, so don't do anything else
					if (loader.isFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// For example, with a maximum of 86,400,000 ms and a file stamped 90,000,000
					// ms before the request, the age exceeds the limit and the result is STALE. A
					// stamp later than the request gives a negative age, which is also STALE.
					long age = timestamp - loader.timestamp;
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
					{
						// The playlist was either in the future, or too old, so it is considered "stale".
						// We will not build the playlist for now.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The audio service is told about the playlist here, before onHandleIntent
						// checks for cancellation.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Hand the loaded playlist to the audio service.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// This catch must come before the IOException catch, because FileNotFoundException is
			// a subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status has been stored yet. valueOf relies on setStatus
		// always storing an enum name().
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev130378.app295281.Radio141622.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String statusVal = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusVal);
			}
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev130378.app295281.Radio141622.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader with one that wraps the playlist is why onDestroy skips
			// cancelling while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);

					saved = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// This covers both rejected arguments and an IOException from save. The error broadcast
		// carries the filename, which may be null.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app295281.Radio141622.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so callers set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any context without a
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is allowed to finish. Only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				// If the service is shutting down but the playlist hasn't finished loading, cancel any
				// loading that is in progress. Don't cancel it if it is just being saved.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			// If the service is shutting down but the playlist hasn't finished expanding, cancel any
			// expanding that is in progress.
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
			// Actions are compared against the shared prefix, and any unmatched action is ignored.
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the default is 24*60*60*1000 = 86,400,000 ms.
				final long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)24*60*60*1000); // default max age of playlist (1 day)
				// A missing filename fails at once, without creating a loader.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// A cancelled loader is reported as CANCELLED_LOADING with an ERROR broadcast
					// rather than PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// playlist successfully loaded
						// notify the receiver(s) that the playlist is available
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast, so receivers that
							// call getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
                        }
					}
					else
					{
						// playlist could not be loaded, at all
						// the status has been already set to the proper error status;
						// notify the receiver(s) that we did not have a good playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// By this point loadPlaylist has set the status to STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				// Expand the current playlist with tracks read from string-array resources.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				// Without a current playlist, the result is ERROR_EXPANDING with no playlist id in
				// the broadcast.
				if (oldPlaylist != null)
				{
					String playlistId = oldPlaylist.id;
					// Each resource id is 0 when its extra is absent.
					int filesResId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filenameToSave = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME");
					// An empty filename or an absent flag disables saving after the expand.
					boolean saveAfterExpanding = (!"".equals(filenameToSave) && intent.getBooleanExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// Cancellation is checked before any resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// prepare a PlaylistBuilder and set the information from the playlist we have just loaded
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The builder starts from the old playlist's id, title, folder,
								// tracks, source and extras, and then takes the four resource
								// arrays through addTracks.
								expander.folder = oldPlaylist.folder;
								expander.tracks = oldPlaylist.tracks;
								expander.source = oldPlaylist.source;
								expander.extras = oldPlaylist.extras;
								// add the "expanding" tracks, and then build the playlist
								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A builder cancelled during build reports CANCELLED_EXPANDING, even if build
					// returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Hand the expanded playlist to the audio service.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null)
						{
							// playlist successfully expanded
							// notify the receiver(s) that the playlist is available
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with loading, the static playlist is updated before receivers
							// hear of it.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding)
						{
							// Saving runs after the expanded broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filenameToSave);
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
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// This saves whatever playlist is current. A null playlist makes savePlaylist
				// report ERROR_SAVING.
				final Playlist oldPlaylist = currentPlaylist;
				final String filenameToSave = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME");
				savePlaylist(oldPlaylist, filenameToSave);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL can reach a load or
	 * expand that onHandleIntent is still processing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
