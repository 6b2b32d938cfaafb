/*
 * An IntentService that loads, expands and saves one playlist on its worker thread. It keeps the
 * latest result in a static field that other classes read, and it reports each outcome as a local
 * broadcast. Every step sets a status, held in a field and also written to shared preferences, so
 * the static query methods can read it from any context. LOAD reads a file and rejects it if it is
 * too old. EXPAND needs a playlist already loaded and builds a new one from four string-array
 * resources. SAVE writes the current playlist, and CANCEL is caught in onStartCommand so it can
 * reach work already running on the worker thread.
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

public class Radio243296_PlaylistManager extends IntentService 
{
	/**
	 * Shared by every instance. A successful load or expand replaces it, as does
	 * setCurrentPlaylist. EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The fields below are volatile because onStartCommand and onDestroy read or write them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent. LOAD checks it after reading the file, and EXPAND checks it before
	 * building.
	 */
	private volatile boolean cancelled;
	/**
	 * Each load and each save replaces this, so cancelling acts on whichever loader was created
	 * last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Broadcast actions are built from PREFIX, while extras use INTENT_PREFIX. Receivers must
	 * match these exact strings, and getPrefix exposes PREFIX for that.
	 */
	private static final String PREFIX = "com.mivorio.dev130378.app295281.Radio243296.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev130378.app295281.Radio243296.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String INTENT_PREFIX = "com.mivorio.dev130378.app295281.PlaylistManager.";
	
	// Intent actions received by PlaylistManager
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app295281.Radio243296.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app295281.Radio243296.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app295281.Radio243296.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app295281.Radio243296.PlaylistManager.action.CANCEL";
	
	// Extras used by ACTION_LOAD
	private static final String EXTRA_FILENAME = INTENT_PREFIX + "extra.FILENAME";
	/**
	 * Maximum file age in milliseconds. A value of zero or less turns off the age check in
	 * loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE = INTENT_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	// Extras used by ACTION_EXPAND
	private static final String EXTRA_SAVE = INTENT_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Resource ids of string arrays. A missing extra gives 0, which is passed straight to
	 * getStringArray.
	 */
	private static final String EXTRA_FILES_RES_ID = INTENT_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = INTENT_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCS_RES_ID = INTENT_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	// Broadcasting actions
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	// Extras used in error and other broadcasts
	private static final String EXTRA_STATUS = INTENT_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = INTENT_PREFIX + "extra.PLAYLIST_ID";

	public Radio243296_PlaylistManager() 
	{
		// IntentService uses this name for its worker thread.
		super("Radio243296_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		// Replaces the shared playlist without changing status or sending any broadcast.
		currentPlaylist = playlist;
	}	

	/**
	 * Creates an intent that makes this service load the given playlist file,
	 * regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) 
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio243296_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		// A max age of 0 makes loadPlaylist skip its age check, so a file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	public static String getPrefix()
	{
		return PREFIX;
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
				String outFileName = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = null;
				// With no extra, the default is 1000*60*60*24 = 86,400,000 ms, which is one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 1000L*60*60*24);
				// A null or empty name ends the request with ERROR_LOADING and an error broadcast,
				// and no file is read.
				if (outFileName != null && !"".equals(outFileName))
					playlist = loadPlaylist(outFileName, maxAgeMillisecs);
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(outFileName, null);
					return;
				}
				// Cancellation is checked only after the load has finished, so even a playlist
				// that loaded well is dropped here.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(outFileName, null);
					return;
				}
				// The status here was set by loadPlaylist. For example, a file two days old under
				// the default max age is STALE, and this broadcast carries "STALE".
				if (playlist == null)
				{
					Intent playlistFailedIntent = new Intent();
					playlistFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);	
					playlistFailedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistFailedIntent.putExtra(EXTRA_FILENAME, outFileName);
					broadcastManager.sendBroadcast(playlistFailedIntent);		
					return;
				}
				if (playlist != null)
				{
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The shared playlist is set before the broadcast, so receivers that call
					// getCurrentPlaylist see the new one. Status stays FRESH.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, outFileName);

					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);		
				}
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
		        
				// Get the loaded playlist (if any exists)
				Playlist playlist = null;
				Playlist loadedPlaylist = null;
				// Expansion always starts from the playlist most recently loaded or set.
				loadedPlaylist = currentPlaylist;
				if (loadedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = loadedPlaylist != null ? loadedPlaylist.id : null;
				int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);	
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean save = false;
				// A null name passes this test and can set save to true. savePlaylist then rejects
				// it and reports ERROR_SAVING.
				String outFileName = intent.getStringExtra(EXTRA_FILENAME);
				if (!"".equals(outFileName))	
					save = intent.getBooleanExtra(EXTRA_SAVE, false);
				
				if (!cancelled)
				{
					if (loadedPlaylist != null)
					{
						Resources r = getResources();
						if (r != null)
						{
							// The builder starts from the loaded id and title. Artist, genre,
							// album and artwork are copied onto it before the tracks are added.
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null)
							{
								String[] fileNames = r.getStringArray(fileNamesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.artist = loadedPlaylist.artist;
								expander.genre = loadedPlaylist.genre;
								expander.album = loadedPlaylist.album;
								expander.artwork = loadedPlaylist.artwork;
								playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// A cancel that arrives while tracks are being built drops the result here.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null)
				{
					// The order is: status EXPANDED, then AudioService is told, then the shared
					// playlist is replaced and the broadcast sent, then the optional save. The
					// save moves the status on to SAVING and then to SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist built above.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null)
					{
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					if (save)
						savePlaylist(playlist, outFileName);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);					
					broadcastError(null, playlistId);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				String outFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is shared at this moment. If none is, the request ends
				// with ERROR_SAVING.
				savePlaylist(Radio243296_PlaylistManager.currentPlaylist, outFileName);
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so broadcastManager is set before any
		// broadcast is sent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    if (intent != null)
	    {
	    	String action = intent.getAction();
	    	// This runs on the main thread, so it can flag a load or expansion in progress. The
	    	// intent is still passed to super and queued, where onHandleIntent ignores it.
	    	if (ACTION_CANCEL.equals(action))
	    	{
	    		cancelled = true;
	    		if (loader != null)
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		if (expander != null)
	    			expander.cancel();
	    		stopSelf();
	    	}
	    }

	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// When status is SAVING, the loader belongs to a save and is left running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	private Playlist loadPlaylist(String outFileName, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		Playlist.PlaylistLoader loader = null;
		// Kept in the field so that onStartCommand and onDestroy can cancel this load.
		this.loader = new Playlist.PlaylistLoader();
		loader = this.loader;
		if (loader != null)
		{
			try
			{
				// The time is taken before loading. For example, a timestamp 90,000,000 ms old
				// with a max of 86,400,000 gives STALE. A negative age, meaning a timestamp in the
				// future, is also STALE.
				long now = System.currentTimeMillis();
				loader.load(this, outFileName);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long lastModified = loader.timestamp;
					long age = now - lastModified;
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller sends the loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException catch, because
				// FileNotFoundException is a subclass of it.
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
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs != null && prefs.contains(PREF_STATUS))
			{
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// The three helpers below compare against the stored status, not the instance field.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	private void savePlaylist(Playlist playlist, String outFileName)
	{
		boolean saved = false;
		if (playlist != null && outFileName != null && !"".equals(outFileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which makes onDestroy's SAVING check apply to this
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, outFileName);
				saved = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (saved)
		{
			setStatus(PlaylistStatus.SAVED);
			
			Intent playlistSavedIntent = new Intent();
			playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistSavedIntent.putExtra(EXTRA_FILENAME, outFileName);
			broadcastManager.sendBroadcast(playlistSavedIntent);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outFileName, null);
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() 
	{
		return Radio243296_PlaylistManager.currentPlaylist;
	}
}
