/*
 * Runs playlist jobs (load from a file, expand with tracks from string-array resources, save to a
 * file) one at a time on the IntentService worker thread, and reports each outcome as a local
 * broadcast. Each step writes its PlaylistStatus both to a field and to private SharedPreferences,
 * so the static helpers can report progress to other components. The static currentPlaylist links
 * the jobs: a successful load stores it, expand reads it as the partial playlist and replaces it
 * with the expanded one, and save writes it out. Expand and save therefore need a loaded or set
 * playlist first. Cancel requests are handled on the main thread in onStartCommand, which sets
 * flags the worker checks.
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

public class Radio70131_PlaylistManager extends IntentService {

	public static final String ACTION_CANCEL = "com.mivorio.dev130378.app295281.Radio70131.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev130378.app295281.Radio70131.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.mivorio.dev130378.app295281.Radio70131.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev130378.app295281.Radio70131.PlaylistManager.action.SAVE";
	public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app295281.Radio70131.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app295281.Radio70131.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app295281.Radio70131.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app295281.Radio70131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app295281.Radio70131.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String STATUS_KEY = "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev130378.app295281.Radio70131.PlaylistManager";
	
	private static Playlist currentPlaylist;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies a positive
	 * age. Without this extra, onHandleIntent uses a default of 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio70131_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored a value. Stored values come only from setStatus
	 * through name(), so valueOf finds a matching constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context
				.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY))
				result = PlaylistStatus.valueOf(prefs.getString(
						STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistBuilder builder;
	private volatile PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio70131_PlaylistManager() {
		super("Radio70131_PlaylistManager");
	}
	
	/**
	 * Returns a playlist only when the load ends neither cancelled nor failed and the file's
	 * timestamp is within maxAgeMillis. Otherwise it returns null and leaves a status for the
	 * caller to broadcast. A load that is cancelled without failing leaves the status at LOADING,
	 * and onHandleIntent detects that case through loader.isCancelled().
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		
		PlaylistStatus errStatus = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before the load, so age is measured from the moment the request
				// started.
				long dtChecked = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// Loading did not complete; nothing to return.
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// A positive max age rejects playlists that are too old.
					long delta = dtChecked - loader.timestamp;
					// For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms before
					// dtChecked, delta is 90000000, which exceeds the limit, so the result is
					// STALE. A timestamp later than dtChecked gives a negative delta and is also
					// STALE.
					if (maxAgeMillis > 0 && (delta < 0 || delta > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService receives the playlist before any broadcast is sent.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException ex) {
				errStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ex) {
				ex.printStackTrace();
				errStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Each catch only records the status, so exactly one setStatus call is made for either
			// error.
			if (errStatus != null)
				setStatus(errStatus);
		}
		
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader holds the save in progress, so it is left running. A pending or
		// running builder is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			// Cannot cancel a save.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Persisted first, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000);
				// For a null filename the error broadcast carries no filename extra. An empty one
				// is still included.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancel wins even if a
					// playlist came back. The builder here may be one left over from an earlier
					// expand in this same instance.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Store the most recently loaded playlist.
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Taken once into a local variable, so the rest of the expand uses the same
				// playlist even when currentPlaylist is reassigned.
				final Playlist partialPlaylist = currentPlaylist;
				if (partialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String partialPlaylistId = partialPlaylist.id;
				
				// An absent extra yields 0, which is not a valid resource id, so getStringArray
				// would throw Resources.NotFoundException. All four arrays must be supplied.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test. If the flag is set, savePlaylist
				// then rejects it and reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, partialPlaylistId);
					return;
				}
				else if (partialPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						builder = new PlaylistBuilder(
								partialPlaylist.id,
								partialPlaylist.title);
						if (builder != null) {
							String[] filenames = resources.getStringArray(
									filesResId);
							String[] titles = resources.getStringArray(
									titlesResId);
							String[] descriptions = resources.getStringArray(
									descriptionsResId);
							String[] trackTypes = resources.getStringArray(
									trackTypesResId);
							
							// The builder constructor takes only the id and title, so the
							// remaining metadata is copied over by hand.
							builder.description = partialPlaylist.description;
							builder.author = partialPlaylist.author;
							builder.imageUrl = partialPlaylist.imageUrl;
							builder.category = partialPlaylist.category;
							
							expandedPlaylist = builder
									.addTracks(filenames, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				
				// Checked after build because onStartCommand or onDestroy can cancel the builder
				// from the main thread while tracks are being added.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, partialPlaylistId);
				}
				else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, the broadcast and currentPlaylist all use the expanded
						// playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Store the most recently expanded playlist.
							currentPlaylist = expandedPlaylist;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Runs after the expanded broadcast, so receivers see PLAYLIST_EXPANDED
						// before PLAYLIST_SAVED or an ERROR_SAVING broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, partialPlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist has been loaded or expanded, savePlaylist receives null and
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Carries the current status so receivers can tell which stage failed. The filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel can reach a job the
	 * worker is busy with. The CANCEL intent is still passed to super, which queues it, and
	 * onHandleIntent ignores it. The cancelled flag is never reset, so a later load or expand in
	 * this same instance is reported as cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				// Stopping the service leads to onDestroy, which makes its own cancellation pass.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Any path that does not reach the return after a successful save falls through to
	 * ERROR_SAVING. That covers a null playlist, a null or empty filename, and an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader with a save loader means onDestroy, seeing SAVING, leaves it alone.
			loader = new PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so getStatus called from another component sees the new value
	 * as soon as this returns. The field copy is used in the broadcasts.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
}
