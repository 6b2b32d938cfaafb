/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through local broadcasts and a status name kept in SharedPreferences. Callers queue LOAD,
 * EXPAND, SAVE or CANCEL intents. onStartCommand acts on CANCEL on the main thread right away,
 * flagging the running loader or builder so the job in flight stops. A static current playlist is
 * shared with callers: a successful load or expand stores it, and EXPAND and SAVE read it back.
 * Every phase change goes through setStatus, so the static status helpers see the latest phase
 * from any component.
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

import com.mivorio.dev130378.app295281.Playlist.PlaylistBuilder;
import com.mivorio.dev130378.app295281.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio40960_PlaylistManager extends IntentService {

    //region Constants

    private static String getIntentParamPrefix() { return "com.mivorio.dev130378.app295281.PlaylistManager."; }
    /**
     * Broadcast names build on the action prefix, while extras use the separate parameter prefix,
     * so receivers must match the exact strings built here.
     */
    private static String getBroadcastIntentPrefix() { return getActionPrefix() + "broadcast."; }

    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app295281.Radio40960.PlaylistManager.";
    }
    
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = getIntentParamPrefix() + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = getIntentParamPrefix() + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID = getIntentParamPrefix() + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = getIntentParamPrefix() + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = getIntentParamPrefix() + "extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = getIntentParamPrefix() + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = getIntentParamPrefix() + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = getIntentParamPrefix() + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = getIntentParamPrefix() + "extra.PLAYLIST_ID";

    private static final String BROADCAST_ERROR = getBroadcastIntentPrefix() + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = getBroadcastIntentPrefix() + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getBroadcastIntentPrefix() + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getBroadcastIntentPrefix() + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getBroadcastIntentPrefix() + "PLAYLIST_SAVED";

    /**
     * Name of the private preferences file whose single key holds the name of the last
     * PlaylistStatus set by setStatus.
     */
    private static final String PREFS_FILENAME = "com.mivorio.dev130378.app295281.Radio40960.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    //endregion

    //region Static Helper Functions

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist (it only applies when the
        // age limit is above 0), so loads started from here accept data of any age. An intent
        // without this extra would default to one day instead.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio40960_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Reads the persisted status so that components outside the service can query it. It returns
     * UNKNOWN when the key has never been written.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        // Get status
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Shared between the worker thread and callers. The broadcast methods write it before sending,
     * so a receiver can fetch the playlist named in the intent by calling getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as both loading and saving, because an expansion can end with a save of the
     * result.
     */
    static boolean isExpanding(ContextWrapper c) { return getStatus(c) == PlaylistStatus.EXPANDING; }
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //endregion

    //region Private Instance Fields

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent replaces and reads them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a CANCEL start request and never cleared on this instance, so any later job
     * handled by the same instance also sees it as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    //endregion

    //region Constructors

    public Radio40960_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent one intent at a time.
        super("Radio40960_PlaylistManager");
    }

    //endregion

    //region Lifecycle

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set here, before any intent is handled, because every broadcast method sends
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is left alone while the status is SAVING, so a save in progress can finish. A
     * pending or running builder is always cancelled.
     */
    @Override
    public void onDestroy() {

        // If we're still loading something, cancel it, unless we're saving
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    // Cancels by writing the loader's state field directly. onHandleIntent later
                    // sees this through isCancelled.
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        // Proceed as usual
        super.onDestroy();
    }

    //endregion

    //region Intent Service

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit defaults to one day. createLoadIntent always
                // sets it to 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast carries the same filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is detected from the service flag or from either worker, and it
                    // is reported as CANCELLED_LOADING whatever loadPlaylist returned.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // loadPlaylist returns null for stale, missing or failed data. The
                        // NOT_LOADED broadcast carries the status it set, for example STALE or
                        // NOT_FOUND.
                        if (playlist == null) {
                            broadcastPlaylistNotLoaded(filename);
                        }
                        else {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                // Set status to expanding
                setStatus(PlaylistStatus.EXPANDING);

                // Grab parms
                final Playlist playlist = getCurrentPlaylist();
                // EXPAND works on the playlist left by an earlier load or by setCurrentPlaylist.
                // Without one, it reports ERROR_EXPANDING with no filename or id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String playlistId = playlist.id;
                    // All four array resource IDs must be supplied. A missing extra gives 0, and
                    // Resources.getStringArray throws NotFoundException for that ID inside
                    // expandPlaylist.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is set and the filename is not empty. A
                    // null filename passes this test, but savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveWhenDone = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) ? true : false;

                    // Expand, unless we were cancelled already
                    Playlist expanded;
                    // If a CANCEL arrived before this job started, it reports CANCELLED_EXPANDING
                    // and returns without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expanded = null;
                        return;
                    }
                    else {
                        expanded = expandPlaylist(playlist, titlesResId, descriptionsResId, filesResId, trackTypesResId);
                    }

                    // See if the expander was cancelled
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {

                        // We weren't cancelled - see if we got something
                        if (expanded != null) {
                            // Done and we got something
                            setStatus(PlaylistStatus.EXPANDED);
                            // The expanded playlist is passed here.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                broadcastPlaylistExpanded(expanded);
                            }

                            // Save it?
                            if (saveWhenDone) {
                                // savePlaylist replaces the loader field, so a later onDestroy
                                // sees the saving loader rather than the one from the last load.
                                savePlaylist(expanded, filename);
                            }
                        }
                        else {
                            // Done - but we got no playlist
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {

                // Set status to saving
                setStatus(PlaylistStatus.SAVING);

                // Grab parms
                Playlist playlist = getCurrentPlaylist();
                // SAVE stores whatever playlist is current. A null playlist, or a null or empty
                // filename, ends in ERROR_SAVING and an error broadcast.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Try to save
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * This runs on the main thread as soon as the start request arrives, before the intent is
     * queued, so CANCEL can stop the job the worker is running now. The CANCEL intent is still
     * passed on and later handled as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Remember if we've been cancelled
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // Call super
        return super.onStartCommand(intent, flags, startId);
    }

    //endregion

    //region Loading, Expanding, and Saving

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null for stale, failed, missing or cancelled data, and sets a matching status
        // for each case except cancel. For a cancel, onHandleIntent sets the status afterwards.
        Playlist playlist = null;

        // Get playlist
        loader = new PlaylistLoader();
        if (loader != null) {
            try {

                // Load it
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {

                    // Refuse to use data which is too old
                    long age = now - loader.timestamp;
                    // For example, with a one-day limit of 86,400,000 ms and a timestamp two days
                    // old, the age is 172,800,000 ms, which is over the limit, so the status
                    // becomes STALE. A timestamp in the future gives a negative age and is also
                    // treated as stale.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // Read it
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before onHandleIntent sends the
                    // LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            }
            catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
            catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        }

        return playlist;
    }

    /**
     * Builds a new playlist with the same id and title from four parallel string-array resources.
     * It copies the source's url, title, type and description onto the builder. It returns null
     * when there is no playlist or no resources.
     */
    private Playlist expandPlaylist(Playlist playlist, int tempTitlesResId, int tempDescriptionsResId, int tempFilesResId, int tempTrackTypesResId) {
        // If we've been given valid inputs
        if (playlist != null) {
            Resources res = getResources();
            if (res != null) {

                // Setup builder
                expander = new PlaylistBuilder(playlist.id, playlist.title);
                // The builder is stored in the field before it builds, so that CANCEL or onDestroy
                // can reach it while build is running.
                if (expander != null) {
                    final String[] files = res.getStringArray(tempFilesResId);
                    final String[] titles = res.getStringArray(tempTitlesResId);
                    final String[] descriptions = res.getStringArray(tempDescriptionsResId);
                    final String[] trackTypes = res.getStringArray(tempTrackTypesResId);

                    // Now, convert the arrays to a list of tracks
                    PlaylistBuilder builder = expander;
                    builder.url = playlist.url;
                    builder.title = playlist.title;
                    builder.type = playlist.type;
                    builder.description = playlist.description;
                    return builder.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        return null;
    }

    /**
     * Every failure path, including an IOException from save, ends as ERROR_SAVING with an error
     * broadcast that names the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This loader wraps the playlist to write it out. Because the status is SAVING,
            // onDestroy will not cancel it.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The in-memory status and the persisted copy are updated together. commit writes
     * synchronously on the worker thread, so getStatus reflects the change as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    //endregion

    //region Broadcasts

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is stored before sending, because the intent carries only its id.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name lets receivers tell why nothing loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is always included. The filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    //endregion
}
