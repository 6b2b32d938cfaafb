/*
 * Runs on an IntentService worker thread to load a playlist file, expand the current playlist from
 * string-array resources, and save a playlist. Each step is reported twice: as a status saved to
 * private SharedPreferences, which the static helpers read back, and as local broadcasts. LOAD and
 * EXPAND replace the static currentPlaylist, which EXPAND and SAVE later read. CANCEL is handled
 * in onStartCommand on the main thread. There it sets a flag and cancels the active loader or
 * builder while onHandleIntent may still be busy.
 */
package com.mivorio.dev130378.app295281;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio70134_PlaylistManager  extends android.app.IntentService {
	
	/**
	 * Static, so it outlives service instances. LOAD and EXPAND replace it when they succeed, and
	 * setCurrentPlaylist replaces it too; EXPAND and SAVE read it.
	 */
	static private Playlist currentPlaylist=null;
	
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand run on the
	 * main thread. broadcastError sends its current value.
	 */
	private volatile PlaylistStatus status 		= PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader		= null;
	private volatile Playlist.PlaylistBuilder playlistExpander 	= null;
	/**
	 * Only ever set to true, in onStartCommand. After one CANCEL, later LOAD and EXPAND requests
	 * handled by the same instance also report as cancelled.
	 */
	private volatile boolean cancelled = false;

	public Radio70134_PlaylistManager() {
		super("Radio70134_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only tests age when
	 * maxAgeMillis > 0. Intents without this extra get one day (86400000 ms) in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =	new Intent("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.action.LOAD", null,
							context, Radio70134_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the data is
	 * fresh; every other outcome returns null. The loader is kept in a field so onStartCommand and
	 * onDestroy can cancel it. A cancelled load sets no status here; onHandleIntent turns it into
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return loadedPlaylist;
		try {
			// Taken before load(), so the time spent reading the file does not count towards the
			// playlist's age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled() == false
					&& playlistLoader.isFailed() == false) {
				// check if data is stale
				boolean fresh = true;
				if (maxAgeMillis > 0) {
					long then = playlistLoader.timestamp;
					long age = now - then;
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// age exceeds the limit, so the status becomes STALE. A negative age, meaning
					// a timestamp in the future, is treated as stale too.
					if (age < 0 || age > maxAgeMillis)
							fresh = false;
				}
				if (fresh) {
					loadedPlaylist		= playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
				else
					setStatus(PlaylistStatus.STALE);
			}
			else if (playlistLoader.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key is absent. The stored text is always written by setStatus from
	 * name(), so valueOf gets a real constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
				contextWrapper.getSharedPreferences("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager", Context.MODE_PRIVATE);
		if (settings == null)
			return readStatus;
		if (settings.contains("STATUS"))
			readStatus = PlaylistStatus.valueOf(settings.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		return readStatus;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename, or a null playlist, gives ERROR_SAVING plus an error broadcast,
	 * and nothing is written. The new loader replaces the playlistLoader field, so onDestroy sees
	 * it but leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Write the playlist to the file
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent notifyIntent = new Intent();
			notifyIntent.setAction("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.broadcast.PLAYLIST_SAVED");
			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			notifyIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
			localBroadcastManager.sendBroadcast(notifyIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is updated before the preferences, so broadcastError sends the new status even if
	 * the preferences cannot be written. commit() is synchronous, so the static readers see the
	 * change once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Save the state
		SharedPreferences settings =
				getSharedPreferences("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager", Context.MODE_PRIVATE);
		if (settings == null)
			return;
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null)
			return;
		editor.putString("STATUS", newStatus.name());
		editor.commit();
	}
	
    /**
     * Callers set the status first, because the STATUS extra is read from the field at send time.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.broadcast.ERROR");
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			notifyIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			notifyIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(notifyIntent);
    }

	static Playlist getCurrentPlaylist() {
		return Radio70134_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Lets other components ask whether work is in progress without binding, using only the
	 * persisted status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this instance, so it must exist before
		// onHandleIntent runs.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel the loader if running
		if (status != PlaylistStatus.SAVING) { // only cancel loading if not saving
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if ("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is persisted first, so isLoadingOrExpanding reports true while the file is
			// read.
			setStatus(PlaylistStatus.LOADING);
			final String filename 		= intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME");
			final long maxAgeMillis 	= intent.getLongExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			// is a filename given ?
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// check whether loading was cancelled
				if (cancelled == true
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					// A null result here means loadPlaylist left STALE, NOT_FOUND or
					// ERROR_LOADING, and that status goes out in the PLAYLIST_NOT_LOADED
					// broadcast.
					if (loadedPlaylist != null) {
						// notify success
						if (loadedPlaylist != null) {
							Intent notifyIntent = new Intent();
							notifyIntent.setAction("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.broadcast.PLAYLIST_LOADED");
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = loadedPlaylist;
							notifyIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
							notifyIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							localBroadcastManager.sendBroadcast(notifyIntent);
						}
					}
					else {
						Intent notifyIntent = new Intent();
						notifyIntent.setAction("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notifyIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS", status.name());
						notifyIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(notifyIntent);
					}
				}
			}
		}
		else if ("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Reads the static field once, so the whole expansion works from one snapshot even if
			// setCurrentPlaylist runs meanwhile.
			Playlist currentPlaylist = Radio70134_PlaylistManager.currentPlaylist;
			if (currentPlaylist == null) {
				// a playlist should have been loaded
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = currentPlaylist.id;
			// Get resource IDs
			int filesResId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String saveToFilename = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME");
			
			boolean saveAfterExpanding = false;
			// Only an empty filename skips the flag. A null filename with the flag set reaches
			// savePlaylist, which reports ERROR_SAVING.
			if (!"".equals(saveToFilename))
				saveAfterExpanding =
					intent.getBooleanExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				playlist = null;
				return;
			}
			else {
				Resources resources = getResources();
				if (resources == null)
					playlist = null; // report error later
				else {
					// The rebuilt playlist keeps the current id, title and metadata. Its tracks
					// come from four resource arrays that are read in parallel.
					playlistExpander =
						new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
					if (playlistExpander != null) {
						// Array res IDs
						String[] filesArray = resources.getStringArray(filesResId);
						String[] titlesArray = resources.getStringArray(titlesResId);
                        String[] descArray = resources.getStringArray(descriptionsResId);
                        String[] typesArray = resources.getStringArray(trackTypesResId);
						playlistExpander.description = currentPlaylist.description;
						playlistExpander.imageUrl = currentPlaylist.imageUrl;
						playlistExpander.author = currentPlaylist.author;
						playlistExpander.copyright = currentPlaylist.copyright;
						// Expand the resource arrays into a playlist
						playlist =
							playlistExpander
								.addTracks(filesArray, titlesArray, descArray, typesArray)
								.build();
					}
				}
			}
			// check whether expanding was cancelled
			if ((playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// The audio service is given the expanded playlist, which is also stored just
				// below.
				AudioService.onPlaylistExpanded(playlist);

				// notify success
				if (playlist != null) {
					Intent notifyIntent = new Intent();
					notifyIntent.setAction("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one before the broadcast, so a
					// later SAVE writes the expanded version.
					Radio70134_PlaylistManager.currentPlaylist = playlist;
					notifyIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					localBroadcastManager.sendBroadcast(notifyIntent);
				}
				// Do we need to save ?
				if (saveAfterExpanding)
					savePlaylist(playlist, saveToFilename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.action.CANCEL".equals(action)) {
		}
		else if ("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.action.SAVE".equals(action)) {
			// The CANCEL branch above is empty because onStartCommand does the cancelling as soon
			// as the intent arrives.
			setStatus(PlaylistStatus.SAVING);
			
			// Save the current playlist
			savePlaylist(
				currentPlaylist,
				intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME"));
		}
	}

	/**
	 * Runs on the main thread, while onHandleIntent handles intents one at a time on the worker
	 * thread. A CANCEL therefore takes effect at once instead of waiting behind the running
	 * request. The intent is still passed to super, so it is also queued and later reaches the
	 * empty CANCEL branch. stopSelf() then stops the service, which leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.mivorio.dev130378.app295281.Radio70134.PlaylistManager.action.CANCEL".equals(intent.getAction())) { 
				cancelled = true;
				// Cancel the loader and the expander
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
