/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread. It reports each
 * outcome through local broadcasts and stores a PlaylistStatus in private SharedPreferences, which
 * other components read through the static helpers. A load reads a manifest with
 * Playlist.PlaylistLoader, rejects it if it is stale, and on success stores it in the static
 * loadedPlaylist and hands it to AudioService. An expand rebuilds that playlist from four
 * string-array resources with Playlist.PlaylistBuilder, replaces loadedPlaylist, and can then save
 * it. A cancel is handled in onStartCommand on the main thread by flagging the current loader and
 * builder, so the worker checks those flags after each long step.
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

public class Radio70133_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built on PREFIX, while extra keys use the shorter
     * EXTRA_PREFIX. PREFS_NAME names the preferences file that holds the status under the key
     * STATUS.
     */
    private final static String PREFIX = "com.mivorio.dev130378.app295281.Radio70133.PlaylistManager.";
    private final static String EXTRA_PREFIX = "com.mivorio.dev130378.app295281.PlaylistManager.";
    private final static String PREFS_NAME = "com.mivorio.dev130378.app295281.Radio70133.PlaylistManager";
    /**
     * Exposes the common start shared by every ACTION_ and BCAST_ name.
     */
    public static String getActionPrefix() { return PREFIX; }

    public final static String ACTION_LOAD = PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    public final static String BCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String BCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String BCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String BCAST_ERROR = PREFIX + "broadcast.ERROR";

    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less turns the staleness check off. If the extra is absent, onHandleIntent
     * falls back to 86400000 ms, which is 24 hours.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance while the process lives. It is set after a
     * successful load or expand, and read by expand and save.
     */
    private static Playlist loadedPlaylist = null;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    // loader and expander are volatile: the main thread cancels them in onStartCommand,
    // while the IntentService thread creates and runs them.

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a cancel in onStartCommand and never reset, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value written by setStatus. broadcastError and the not-loaded broadcast
     * send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio70133_PlaylistManager() {
        super("Radio70133_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness test in loadPlaylist, so a manifest loaded through
     * this intent is accepted however old it is.
     */
    static Intent createLoadIntent(Context lContext, String lPlaylistManifestPath) {
        Intent intent = new Intent(Radio70133_PlaylistManager.ACTION_LOAD, null, lContext, Radio70133_PlaylistManager.class);
        intent.putExtra(Radio70133_PlaylistManager.EXTRA_FILENAME, lPlaylistManifestPath);
        intent.putExtra(Radio70133_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, finds no file or finds a stale playlist. A
     * cancelled load does not change the status here, so it stays LOADING until the caller sets
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String lPlaylistManifestPath, long lMaxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                long loadTimeMillis = System.currentTimeMillis();
                loader.load(this, lPlaylistManifestPath);
                // A cancelled or failed open leaves playlist null; a failed open sets the status
                // to ERROR_LOADING.
                if ((loader.isCancelled())||(loader.isFailed())) { // Cancelled, give up!
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, with loadTimeMillis 1,000,000 and timestamp 900,000 the age is
                    // 100,000. A max of 86,400,000 accepts that, while a max of 50,000 marks it
                    // STALE. A negative age, meaning a timestamp later than now, is also STALE,
                    // but only when a positive max is given.
                    long playlistAgeMilliSecs = loadTimeMillis - loader.timestamp;
                    if ((lMaxAgeMillis > 0)&&((playlistAgeMilliSecs < 0)||(playlistAgeMilliSecs > lMaxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // AudioService is told here, before the caller's cancellation check. A
                        // playlist can therefore reach AudioService even when the caller then
                        // reports CANCELLED_LOADING.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status, or UNKNOWN if none was ever written. A stored name that matches
     * no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper lContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = lContext.getSharedPreferences(Radio70133_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if ((null != prefs) && prefs.contains("STATUS")) {
            String storedStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(storedStatus);
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper lContext) {
        PlaylistStatus status = getStatus(lContext);
        return (status == PlaylistStatus.LOADING)||(status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper lContext) {
        PlaylistStatus status = getStatus(lContext);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper lContext) {
        PlaylistStatus status = getStatus(lContext);
        return (status == PlaylistStatus.SAVING)||(status == PlaylistStatus.EXPANDING);
    }

    static void setLoadedPlaylist(Playlist lPlaylist) {
        Radio70133_PlaylistManager.loadedPlaylist = lPlaylist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, with
     * the filename extra left out when it is null. Otherwise the playlist is wrapped in a loader
     * stored in the shared field, so a cancel in onStartCommand can reach it.
     */
    private void savePlaylist(Playlist lPlaylist, String lFilename) {
        if ((null == lPlaylist)||(null == lFilename)||("".equals(lFilename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(lFilename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(lPlaylist);
            if (null == loader) {
                return;
            } else {
                try {
                    // SAVED is set and BCAST_PLAYLIST_SAVED is sent only after save returns
                    // without an IOException.
                    loader.save(this, lFilename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcast = new Intent();
                    broadcast.setAction(Radio70133_PlaylistManager.BCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(Radio70133_PlaylistManager.EXTRA_FILENAME, lFilename);

                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(lFilename, null);
                }
            }
        }
    }

    /**
     * The field is updated first, then commit writes synchronously. A component that calls
     * getStatus right after this returns therefore sees the new value.
     */
    private void setStatus(PlaylistStatus lStatus) {
        status = lStatus;
        SharedPreferences prefs = getSharedPreferences(Radio70133_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor e = prefs.edit();
            if (null != e) {
                e.putString("STATUS", lStatus.name() );
                e.commit();
            }
        }
    }

    /**
     * The broadcast always carries the current status name. The filename and playlist id extras
     * are added only when they are non-null.
     */
    private void broadcastError(String lFileJobId, String lPlaylistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(Radio70133_PlaylistManager.BCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Radio70133_PlaylistManager.EXTRA_STATUS, status.name() );
        if (lFileJobId != null)
            broadcast.putExtra(Radio70133_PlaylistManager.EXTRA_FILENAME, lFileJobId);
        if (lPlaylistId != null)
            broadcast.putExtra(Radio70133_PlaylistManager.EXTRA_PLAYLIST_ID, lPlaylistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate, before any intent reaches onHandleIntent, where every broadcast is
        // sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) { // We don't want to halt serialisation after the user pressed Cancel...
            if ((loader != null) && (loader.isPending()||loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Unlike the loader, a running or pending expander is cancelled whatever the status is.
        if ((expander != null) && (expander.isRunning()||expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Nothing is done for a null intent, and no status is written.
        if (intent == null)
            return;

        String action = intent.getAction();
        if (Radio70133_PlaylistManager.ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String lPlaylistManifestPath = intent.getStringExtra(Radio70133_PlaylistManager.EXTRA_FILENAME);
            // When the extra is absent the default is 24 hours. createLoadIntent passes 0 instead,
            // which accepts any age.
            long maxAgeMilliSecs = intent.getLongExtra(Radio70133_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ((null == lPlaylistManifestPath)||("".equals(lPlaylistManifestPath))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(lPlaylistManifestPath, null);
                return;
            }

            Playlist lPlaylist = loadPlaylist(lPlaylistManifestPath, maxAgeMilliSecs);

            // Any of the cancel markers counts here: the flag, the loader state, or an expander
            // left from an earlier expand in this instance.
            if ((cancelled)||((null != loader) && (loader.isCancelled()))||((null != expander) && (expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(lPlaylistManifestPath, null);
                return;
            }

            if (null != lPlaylist) { // playlist was loaded, not cancelled during loading and not stale
                Intent broadcast = new Intent();
                broadcast.setAction(BCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // loadedPlaylist is replaced before the broadcast is sent, so a receiver calling
                // getLoadedPlaylist gets the new playlist.
                loadedPlaylist = lPlaylist;
                broadcast.putExtra(EXTRA_FILENAME, lPlaylistManifestPath);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, lPlaylist.id);
                broadcastManager.sendBroadcast(broadcast);
            } else { // loader is null, the loader encountered an error, the playlist is stale, or no playlist has been set. :(
                Intent broadcast = new Intent();
                broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: NOT_FOUND, STALE or
                // ERROR_LOADING, or LOADING when no error was recorded.
                broadcast.putExtra(EXTRA_STATUS, status.name() );
                broadcast.putExtra(EXTRA_FILENAME, lPlaylistManifestPath);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (Radio70133_PlaylistManager.ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist lPlaylist = loadedPlaylist;
            Playlist expandedPlaylist = null;
            String originalPlaylist = null;
            if (null != lPlaylist) {
                originalPlaylist = lPlaylist.id;

                // The ids default to 0, which is never a valid resource id, so getStringArray
                // below throws Resources.NotFoundException unless all four extras are set.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String lPlaylistFilePath = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null path with the save flag set still gives
                // doSave true. savePlaylist then sets ERROR_SAVING and sends an error with no
                // filename.
                boolean doSave = (!("".equals(lPlaylistFilePath)))&&(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, originalPlaylist);
                    return;
                } else if (null != lPlaylist) {
                    Resources resources = getResources();
                    if (null != resources) {
                        // The builder is kept in the field so that onStartCommand or onDestroy can
                        // cancel it while addTracks and build run. Id, title and the other
                        // metadata are copied from the loaded playlist.
                        expander = new Playlist.PlaylistBuilder(lPlaylist.id, lPlaylist.title);
                        if (null != expander) {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                            expander.description = lPlaylist.description;
                            expander.artist = lPlaylist.artist;
                            expander.album = lPlaylist.album;
                            expander.artwork = lPlaylist.artwork;

                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked after build, so a cancelled expansion never replaces
                // loadedPlaylist and never reaches AudioService.
                if ((null != expander)&&(expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, originalPlaylist);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before loadedPlaylist is replaced
                    // and before the broadcast is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, originalPlaylist);
                    return;
                }

                if (null != expandedPlaylist) { // playlist was expanded and not cancelled
                    Intent broadcast = new Intent();
                    broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // After saving, the final status is SAVED or ERROR_SAVING, which overwrites
                // EXPANDED.
                if (doSave) {
                    savePlaylist(expandedPlaylist, lPlaylistFilePath); // status will be set
                    // Broadcast for save will have been sent.
                }
            } else {
                // An expand with no loaded playlist sends an error broadcast with neither id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String)null, (String)null);
            }
        } else if (Radio70133_PlaylistManager.ACTION_SAVE.equals(action)) {
            // Saves whatever the static loadedPlaylist holds. With nothing loaded, savePlaylist
            // replaces SAVING with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist lPlaylist = loadedPlaylist;
            String lFilename = intent.getStringExtra(Radio70133_PlaylistManager.EXTRA_FILENAME);

            savePlaylist(lPlaylist, lFilename);
        } else if (Radio70133_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // We don't do anything, onStartCommand(...) will handle it.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so a cancel takes effect on the
        // running loader and builder without waiting behind the queued work. stopSelf then asks
        // the service to stop, and onDestroy cancels any loader or expander still pending or
        // running.
        if (intent!=null) {
            String action = intent.getAction();
            if (Radio70133_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // Passing every intent to super queues it for onHandleIntent, where ACTION_CANCEL does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
