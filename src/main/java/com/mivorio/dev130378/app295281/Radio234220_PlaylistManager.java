/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a file into the static sharedPlaylist.
 * An expand rebuilds that playlist with tracks from four string-array resources and may then save
 * it. A save writes sharedPlaylist to a file, so expand and save act on whatever an earlier load,
 * expand or setSharedPlaylist left there. Each step records a PlaylistStatus in the volatile field
 * and in private SharedPreferences, which the static readStatus helpers read from other
 * components, while a CANCEL intent is acted on in onStartCommand on the main thread.
 */
package com.mivorio.dev130378.app295281;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio234220_PlaylistManager extends IntentService {

	/**
	 * The loader and builder are replaced by the worker thread but cancelled from the main thread
	 * in onStartCommand and onDestroy, so volatile keeps each side seeing the other's writes.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Once set by CANCEL it stays true for the rest of this service instance, so any later LOAD or
	 * EXPAND it handles also ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static so the last loaded or expanded playlist outlives this service instance, which stops
	 * once its queue is empty.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, unlike an intent without the
	 * extra, which onHandleIntent gives a one-day limit.
	 */
	static Intent buildLoadIntent(Context context, String filename){
		Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio234220.PlaylistManager.action.LOAD", null, context, Radio234220_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Radio234220_PlaylistManager() {
		super("Radio234220_PlaylistManager");
	}

	/**
	 * Returns the loaded playlist, or null with the reason left in status; for example, with
	 * maxAge 86,400,000 and a file saved 90,000,000 ms ago, age exceeds maxAge, so the status is
	 * STALE and null is returned. A cancelled load returns null without changing the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		long now = System.currentTimeMillis();
		Playlist result = null;
		// Kept in the field so onStartCommand or onDestroy can cancel this load while it runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					// Nothing to return; the caller reports the outcome
					if (playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// The time is taken before loading, so load time does not count toward the
					// age; a negative age (timestamp in the future) is treated as stale too.
					long age = now - playlistLoader.timestamp;
					if (maxAge > 0 ){
						if (age < 0 || age > maxAge) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					result = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns the shared prefix of this class's action and broadcast names; the extra keys use a
	 * different prefix without Radio234220.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev130378.app295281.Radio234220.PlaylistManager.";
	}



	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Replaces the playlist that later EXPAND and SAVE requests act on.
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}



	/**
	 * The loader field is replaced by one wrapping this playlist, and SAVING is set before writing
	 * so onDestroy leaves that loader running; success sends PLAYLIST_SAVED with the filename,
	 * failure sends an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// If playlist is null or filename is null we cannot save
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// A null filename is passed through, so broadcastError leaves the FILENAME extra out.
			broadcastError(filename, null);
			return;
		}

		// Save the playlist
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null)
		{
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev130378.app295281.Radio234220.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component right after sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app295281.Radio234220.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status as STATUS, so setStatus must run first to tell receivers which
	 * failure happened.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast error Intent
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev130378.app295281.Radio234220.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Gives UNKNOWN when nothing is stored; valueOf needs the exact constant name that setStatus
	 * wrote.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev130378.app295281.Radio234220.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel a running loader unless a save is in progress,
		// and cancel a running builder
		if (status != PlaylistStatus.SAVING){
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())){
				// Cancelling is done by setting the loader state directly, the same way
				// onStartCommand does.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())){
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}



	/**
	 * Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE never overlap; each
	 * branch sets an in-progress status, then a final status with one or more broadcasts.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app295281.Radio234220.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME");
				// An intent without the extra gets a one-day limit.
				final long maxAge = intent.getLongExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && ! "".equals(filename)){
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loading returns, and a builder left
					// cancelled by an earlier EXPAND in this instance also counts.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							//Success!
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev130378.app295281.Radio234220.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the loaded playlist for later expand and save requests
							sharedPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
							// The status is set when loading the playlist
						} else {
							// Reached with the status STALE, NOT_FOUND or ERROR_LOADING from
							// loadPlaylist, which receivers get as STATUS.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev130378.app295281.Radio234220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// A null or empty filename fails here without touching any file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev130378.app295281.Radio234220.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist basePlaylist = sharedPlaylist;
				final String id;
				Playlist expandedPlaylist;
				final int filesId;
				final int titlesId;
				final int descriptionsId;
				final int trackTypesId;
				final String filename;
				final boolean save;
				if (basePlaylist != null) {
					id = basePlaylist.id;
					expandedPlaylist = null;
					// A missing extra gives id 0, and getStringArray throws
					// Resources.NotFoundException for an id that names no string array.
					filesId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					save = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Kept in the field so CANCEL can stop addTracks or build while they run.
						playlistBuilder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
						if (playlistBuilder != null){
							final String[] files = resources.getStringArray(filesId);
							final String[] titles = resources.getStringArray(titlesId);
							final String[] descriptions = resources.getStringArray(descriptionsId);
							final String[] trackTypes = resources.getStringArray(trackTypesId);
							final Playlist.PlaylistBuilder builder = playlistBuilder;
							// Only the tracks come from resources; schedule, title, description
							// and edit time are copied from the base playlist.
							builder.scheduledTime = basePlaylist.scheduledTime;
							builder.title = basePlaylist.title;
							builder.description = basePlaylist.description;
							builder.lastEdited = basePlaylist.lastEdited;
							expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}

				}
				// A cancelled builder wins over any result it produced.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The service gets the expanded playlist, which also replaces the shared copy
					// below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					// Broadcast Intent
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev130378.app295281.Radio234220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Keep the expanded playlist for later save requests
					sharedPlaylist = expandedPlaylist;
					broadcastIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					// Saving runs after PLAYLIST_EXPANDED is sent, so the status moves from
					// EXPANDED on to SAVING and then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if ("com.mivorio.dev130378.app295281.Radio234220.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist;
				final String filename;
				playlist = sharedPlaylist;
				filename = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev130378.app295281.Radio234220.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread while the worker may be busy, so a CANCEL reaches the running job
	 * instead of waiting in the queue. super still queues the intent, and its onHandleIntent
	 * branch does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.mivorio.dev130378.app295281.Radio234220.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistBuilder != null)
					playlistBuilder.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	

}
