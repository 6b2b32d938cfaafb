/*
 * Runs playlist expand, load and save requests on the IntentService worker thread, one intent at a
 * time. The static current playlist is shared between these steps: expand reads it and replaces
 * it, load replaces it, and save writes it to a file. Each status change is written through to
 * shared preferences, so other components can poll it with readStatus and its helpers. Results are
 * reported as local broadcasts. A cancel intent is handled in onStartCommand on the main thread,
 * which cancels the current loader and expander while the worker may still be using them.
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

public class Radio234218_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile. Each
     * change goes through setStatus, so the preference copy matches.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives any one service instance and can be reached through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Held in fields rather than locals so that onStartCommand and onDestroy can cancel whichever
     * builder or loader is active.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set only by a cancel intent, and nothing in this class sets it back to false. After a cancel
     * it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;

    public Radio234218_PlaylistManager() {
        super("Radio234218_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app295281.Radio234218.PlaylistManager" + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager. IntentService calls onCreate before it delivers
        // any intent to onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expand = currentPlaylist;
                String playlistId;
                Playlist playlistNew = null;
                boolean saveAfterExpanding = false;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = "";
                // A null current playlist means there is nothing to expand, so the else branch
                // reports ERROR_EXPANDING with no playlist id.
                if (expand != null) {
                    playlistId = expand.id;
                    // Each of these extras falls back to 0 when absent. Zero is not a valid
                    // resource id, so the getStringArray calls below would then throw.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // getStringExtra returns null when the extra is absent, and "".equals(null) is
                    // false. The save flag is then still read, and savePlaylist later rejects the
                    // null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (!cancelled) {
                        Resources resources = getResources();
                        if (resources != null) {
                            if (expand != null) {
                                expander = new Playlist.PlaylistBuilder(expand.id, expand.title);
                                if (expander != null) {
                                    String[] seedsFiles = resources.getStringArray(filesResId);
                                    String[] seedsTitles = resources.getStringArray(titlesResId);
                                    String[] seedsDescriptions = resources.getStringArray(descriptionsResId);
                                    String[] seedsTrackTypes = resources.getStringArray(trackTypesResId);
                                    // Copying the current playlist's metadata means the expanded
                                    // playlist keeps the same id, title, description, image,
                                    // author and website.
                                    expander.description = expand.description;
                                    expander.imageUrl = expand.imageUrl;
                                    expander.author = expand.author;
                                    expander.websiteUrl = expand.websiteUrl;
                                    playlistNew = expander
                                            .addTracks(seedsFiles,
                                                    seedsTitles,
                                                    seedsDescriptions,
                                                    seedsTrackTypes)
                                            .build();
                                }
                            }
                        }
                    } else {
                        // Cancelled before expanding; reported here only, not again as an error below
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expand.id);
                        return;
                    }
                    // Checked after build because onStartCommand can cancel the expander while
                    // addTracks or build is running. A cancelled build is discarded even if it
                    // returned a playlist.
                    boolean cancelledExpanding = expander != null && (expander.isCancelled());
                    if (cancelledExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlistNew != null) {
                        // setStatus commits synchronously, so receivers of the broadcast below
                        // already read EXPANDED through readStatus.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is handed the newly expanded playlist.
                        AudioService.onPlaylistExpanded(playlistNew);
                        if (playlistNew != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            Radio234218_PlaylistManager.currentPlaylist = playlistNew;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistNew.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                        // Runs after the expanded broadcast. The status then moves on to SAVING,
                        // and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistNew, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else     if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is DEFAULT_MAX_AGE_MILLISECS, 24 hours. createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, maxAgeMs);
                    // Evaluated after loadPlaylist returns. A cancel that arrived during the load
                    // overwrites whatever status loadPlaylist set, FRESH included.
                    boolean cancelledLoading = cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled());
                    if (cancelledLoading) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loaded;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        // Reached when nothing loaded and nothing was cancelled. The status extra
                        // carries what loadPlaylist recorded, for example STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell these cases apart.
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    // Reached with a null or empty filename. The error broadcast then carries a
                    // null filename, which broadcastError leaves out.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist handles a null current playlist by reporting ERROR_SAVING.
                Playlist current = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(current, filename);
            } else {
                // Cancellation is handled in onStartCommand
                if (ACTION_CANCEL.equals(action)) {
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so a save in progress is not marked cancelled. An
        // active expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending()
                || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. A cancel therefore
        // takes effect at once instead of waiting behind queued work. The intent still goes to
        // super, but its onHandleIntent branch does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
        Playlist loaded = null;
        // A new loader is made for each call and stored in the field, so a cancel can reach it
        // while load blocks.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long ageMillis = now - loader.timestamp;
                    // A positive maximum age rejects playlists saved too long ago or in the future
                    if (maxAgeMs > 0 && (ageMillis < 0 || ageMillis > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loaded = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loaded);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Requires a playlist and a non-empty filename. Otherwise only an error broadcast is sent.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field. onDestroy skips cancelling it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(localIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status extra is read from the field, so callers call setStatus first. A null filename or
     * playlist id is left out of the intent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Uses commit rather than apply, so the preference is on disk before any later broadcast.
     * Pollers that use readStatus then agree with the broadcast they receive.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has ever been written. valueOf throws if the stored string is
     * not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        result = status == PlaylistStatus.EXPANDING;
        return result;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * without a bound service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        result = status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = readStatus(context);
        result = status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
        return result;
    }

    /**
     * These are built by calling getActionPrefix during class initialization, which works because
     * that method only concatenates literals.
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, or one day. The product fits in an int before it is
     * widened to long.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String PREFERENCE_STATUS = "STATUS";

    private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app295281.Radio234218.PlaylistManager";

    /**
     * An explicit intent for this service. A max age of 0 disables the staleness check, so a saved
     * playlist loads whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Radio234218_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }
}
