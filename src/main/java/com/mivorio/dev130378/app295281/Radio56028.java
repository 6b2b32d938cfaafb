/*
 * Shows a radio track list in a RecyclerView and controls playback by binding to AudioService and
 * sending it play, pause, stop, next and previous intents. The playlist is either built directly
 * from string-array resources or, when those resources mark it as expandable, loaded and expanded
 * asynchronously by Radio56028_PlaylistManager, which reports back through local broadcasts that
 * PlaylistManagerReceiver handles. AudioServiceReceiver copies service state, position and
 * now-playing text into the title, time text, seek bar and play/pause buttons, but only while the
 * service holds this activity's playlist. onStart binds the service and registers the receivers;
 * onStop saves the playlist, unbinds and unregisters them, so every live UI update depends on that
 * pairing. Long-press menu actions open track info dialogs, set a track as ringtone, notification
 * or alarm sound behind permission checks, share a track, and drive cache downloads.
 */
package com.mivorio.dev130378.app295281;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio56028 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Constants
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String CACHE_FILE = "Radio56028_cache.dat";
    /**
     * File under which the playlist manager loads and saves this activity's playlist. It is passed
     * as the FILENAME extra to the LOAD, EXPAND and SAVE requests and to createLoadIntent.
     */
    private static final String PLAYLIST_FILE = "Radio56028_playlist.json";
    /**
     * Used as the builder name for both the resource-built playlist and the shell handed over for
     * expansion, so both builds carry the same name.
     */
    private static final String PLAYLIST_URL = "Radio56028/radio_playlist_295281_130378_56028";
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Internal Types
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Receives STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and
         * ERROR through the local broadcast manager, as registered in onStart. Each one becomes an
         * update to the title, time text, seek bar, buttons or list rows.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Ignore every broadcast while the service plays some other playlist.
            // isPlaylistPlaying is also false when the service or the playlist is still null, for
            // example before the service connects, so early broadcasts are dropped.
            if (!isPlaylistPlaying()) return;
            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Stopped:
                        // The seek bar is looked up again here because onStop clears the cached
                        // reference. A Stopped event rewinds the seek bar and the time text to
                        // zero.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Stopping the blinker can leave the time text hidden partway through a
                        // blink, so it is forced visible again. The Playing and Preparing cases do
                        // the same.
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        // statusText holds whatever was last passed to setTrackTitle. The title is
                        // cleared only when it is not already the no-track text, so that
                        // placeholder stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing re-reads the position and title from the service and schedules
                        // progressUpdater. The buttons then switch to show pause.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        // While preparing, the title comes straight from the service because no
                        // position is available yet. The seek bar and time restart at zero.
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeText != null) {
                            blinker.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Paused:
                        // Pause brings back the play button and starts the blinker. Its runnable
                        // flips the time text between visible and invisible on each tick.
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }
                // After any state change the whole list is redrawn, so rows can update their
                // playing or paused indicators.
                RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
                if (oldAdapter != null) oldAdapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is used both as the seek bar progress and as the input to
                // TimeFormatter.format. Without a seek bar, only the time text is updated.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                // A null or empty text falls back to the no-track string. A non-empty text is
                // replaced by an empty one when the service reports Stopped and the current title
                // is not the placeholder, so a stopped screen does not show a stale track name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title area. A broadcast without a message leaves the
                // title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles playlist manager results. A loaded or expanded playlist replaces the field, is
         * reconciled with the service and bound to the list. A failed load starts an expansion,
         * and an expansion result or expansion error stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.Radio56028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean thisActivityIsPlaying = false;

                // Decide before swapping the field whether the service was playing the old
                // playlist. A bound service that has no playlist at all also counts as playing it,
                // so it receives the new list.
                if (audioService != null) {
                    thisActivityIsPlaying = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) thisActivityIsPlaying = false;
                }

                // The new list always gets repeat off and the current shuffle mode. getShuffleMode
                // still reads the old playlist here, then falls back to the service, then to
                // SEQUENTIAL.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getCurrentPlaylist returns the list the manager holds. A null result leaves the
                // activity on its previous playlist and skips every step below.
                Playlist newPlaylist = Radio56028_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The field is assigned first because syncServicePlaylist compares the service
                    // list against the field. It carries the service's current track into the new
                    // list and hands the new list to a bound service.
                    syncServicePlaylist(playlist);

                    bindPlaylistAdapter();

                    // Saves the freshly loaded list through the manager. savePlaylist also makes
                    // this list the manager's current one.
                    savePlaylist();

                    // Uses the flag computed before the swap. It repeats the hand-over that
                    // syncServicePlaylist has already made whenever the service is bound.
                    if (thisActivityIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // Restores the paused blink from the service's current state, the same check
                    // onServiceConnected makes.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app295281.Radio56028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the playlist is rebuilt from resources
                // through the manager's EXPAND action. That call also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app295281.Radio56028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case, but the expanded list is not saved here,
                // because expandPlaylist already asks the manager to save after expanding.
                boolean thisActivityIsPlaying = false;

                if (audioService != null) {
                    thisActivityIsPlaying = true;
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // If the service list is not null and is not related to our playlist then this activity is not the one playing
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) thisActivityIsPlaying = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio56028_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    bindPlaylistAdapter();

                    if (thisActivityIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist, so a null result
                // does not leave it running.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev130378.app295281.Radio56028.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app295281.Radio56028.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra uses the PlaylistManager extra prefix, not the Radio56028 one.
                // valueOf throws on a name that is not a PlaylistStatus. Only an expansion error
                // changes the UI, by stopping the spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    final class CacheSyncTask extends AsyncTask<Object,Object,Object>
    {
        /**
         * Owning activity. It must be assigned before execute, because doInBackground reads its
         * fields without a null check.
         */
        Radio56028 activity;

        /**
         * Runs off the main thread and reconciles each playlist item's cache record with the file
         * system, the network policy and the service's playback state. It returns Boolean true
         * when any record changed, so onPostExecute knows to redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean retVal = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // isCacheAvailable decides whether cached files still count as valid.
                // isDownloadAllowed decides whether queued items may start downloading.
                boolean networkAllowedCaching = NetworkUtils.isCacheAvailable();
                boolean networkAllowedQueueing = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The service's current item is used only when the service plays this
                    // playlist. Otherwise an empty item stands in, so no row matches as the
                    // current track.
                    boolean thisActivityIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (thisActivityIsPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked once per item, so cancelling the task in onStop
                        // ends the loop at the next track.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);

                        // Only items the cache service already tracks are adjusted in this block.
                        // Untracked items can still receive a playing status further down.
                        if (activity.cacheService.isTracked(uri)) {

                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A cached item stays cached only if caching is allowed and its file
                            // exists at the cache path. With caching disallowed or no file name,
                            // it is marked uncached and the result reports a change.
                            if (cacheItem.cached) {
                                boolean valid = networkAllowedCaching;
                                if (valid && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String fileName2 = activity.cacheService.getCachePath(cacheItem.fileName);
                                    valid = new File(fileName2).exists();
                                } else {
                                    valid = false;
                                }
                                if (!valid) {
                                    activity.cacheService.setCached(uri, false);
                                    retVal = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean valid = networkAllowedCaching;
                                if (valid && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String fileName2 = activity.cacheService.getCachePath(cacheItem.fileName);
                                    valid = new File(fileName2).exists();
                                } else {
                                    valid = false;
                                }
                                if (valid) {
                                    activity.cacheService.setCached(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                retVal = true;
                            }

                            // cacheState comes from the record fetched before the updates above,
                            // so it reflects the state at the start of this pass.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only when the network allows it, the
                            // item is downloadable and it is not a live stream.
                            if (networkAllowedQueueing && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on any row other than the service's
                                // current track of this playlist is stale and becomes STOPPED.
                                if (!thisActivityIsPlaying || !isCurrentTrack) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    retVal = true;
                                }
                            }
                        }

                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other state the record is
                        // left alone, and continue skips setting retVal.
                        if (thisActivityIsPlaying && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            else {
                                continue;
                            }
                            retVal = true;
                        }
                    }
                }
                else {
                    // Without a bound service only file validity is checked. Cached items with a
                    // valid file are skipped, invalid ones are reset, and items in any other state
                    // are skipped entirely.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                boolean valid = networkAllowedCaching;
                                if (valid && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String fileName2 = activity.cacheService.getCachePath(cacheItem.fileName);
                                    valid = new File(fileName2).exists();
                                } else {
                                    valid = false;
                                }
                                if (valid) continue;
                                activity.cacheService.setCached(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean valid = networkAllowedCaching;
                                if (valid && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String fileName2 = activity.cacheService.getCachePath(cacheItem.fileName);
                                    valid = new File(fileName2).exists();
                                } else {
                                    valid = false;
                                }
                                if (valid) {
                                    activity.cacheService.setCached(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            retVal = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // doInBackground is typed Object, so the flag is boxed here and cast back to Boolean
            // in onPostExecute.
            return new Boolean(retVal);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. A cancelled task or an unchanged cache leaves the list as it
         * is.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Refresh icons
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Internal Constants
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static boolean playbackUiEnabled = true;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Statics
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Permissions request
    private int permissionRequestCode = -1; // The request type for a pending permissions check
    /**
     * Track index to act on once a permission is granted; -1 means nothing is pending. It is
     * always set together with permissionRequestCode, and both go back to -1 when the request
     * finishes or is declined.
     */
    private int pendingTrackIndex = -1;    // The track index intended for action after permissions check

    // Audio service related
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the toast instead of queuing a
     * second one.
     */
    private Toast toast = null;
    /**
     * Each receiver field is non-null only between onStart and onStop. The null checks in onStart
     * keep it from registering the same receiver twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Current playlist. After the service connects, this may be swapped for the service's own
     * instance when both are the same playlist, so later changes here also reach the service.
     */
    private Playlist playlist;
    private PlaylistLoader serviceHandle;
    /**
     * Bound AudioService. It is set in onServiceConnected and cleared in onDestroy; callers check
     * for null because binding completes asynchronously.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true once the connection succeeds. serviceBindRequested keeps onStart
     * from binding again while a bind is in progress, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cache service reference used by CacheSyncTask and by the download and delete actions. Those
     * actions fall back to starting AudioCacheService with an intent when this is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheConnected;
    /**
     * Background cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;

    // Theming
    int themeColor = -1;
    /**
     * Set by onToolbarSwatchReady and used as the background color of the music controls.
     */
    private int toolbarColor;
    /**
     * Tint for the control icons and text. applyThemeColors replaces this default with the toolbar
     * theme's text color or the swatch body color.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Switches for the track context menu. Each one both adds the menu entry and gates the
     * matching action in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    // UI related
    private int lastRotation = -1;
    /**
     * True when the track resources describe a playlist that the playlist manager must load or
     * expand, rather than one built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Track index taken from the AutoPlayTrack launch extra and played once both the service and
     * the playlist are available; -1 when there is none.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFromStart;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track info dialog state. It is saved and restored across recreation so dialog 2 can be
     * filled again in onPrepareDialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose track info is being fetched. Non-null means progress dialog 3 is in use, and the
     * item survives recreation as the GettingTrackInfo parcelable.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Uri that isNewTrackInfoHtml compares against. A live stream whose uri equals this value
     * skips the stream info fetch.
     */
    volatile String lastBad7Html;

    /**
     * Last text passed to setTrackTitle. It is saved so the title can be restored after
     * recreation.
     */
    private String statusText;
    /**
     * Set when the spinner should run but the refresh menu item does not exist yet.
     * onCreateOptionsMenu starts the spinner once it finds the item.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; it is set to true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    private boolean shareMenuEnabled = true;
    private MenuItem refreshItem;

    /**
     * View references are looked up lazily. titleText and seekBar are cleared in onStop and found
     * again on the next lookup.
     */
    private TextView titleText;
    private TextView timeText;
    private SeekBar seekBar;
    /**
     * Visibility flag toggled by the blinker runnable to alternate the time text between visible
     * and invisible.
     */
    private boolean titleBlinkVisible = false;
    private Blinker blinker = new Blinker(new Runnable() {
        @Override public void run() {
            if (timeText != null) {
                timeText.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Handler on the thread that creates the activity, used to post dialog changes from task
     * callbacks.
     */
    private final Handler mainHandler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Method Overrides
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void setContentView()
    {
        // Inflates audio_main, which supplies the music_controls stub, the recycler and the
        // content ad layout used in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio56028_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] parentNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentNames;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Parent reachability is checked with the shared static checker and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the result of the write-settings screen opened with request code 50. If the
     * permission is now granted and a request is pending, the sound action continues with the
     * external storage check; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Handles the control buttons and the shuffle and repeat indicators. Play, pause and stop
        // do nothing until the service is bound.
        if (v != null) {
            int vID = v.getId();
            if (vID == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service first, then asks it to play
                    // the playlist's current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
                    i.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                    startService(i);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio56028");
                }
            }
            else if (vID == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (vID == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (vID == R.id.prev) {

                // Previous and next go to the service only while it plays this playlist. Otherwise
                // only the local current index moves, and the list redraws to show the new
                // selection.
                if (isPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (vID == R.id.next) {

                if (isPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (vID == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
                // is switched to SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (vID == R.id.indicator_repeat) {
                // Cycle through repeat modes
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist the
                // cycle starts from OFF, and setRepeatMode still updates the service and the saved
                // preference.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the track index and its group
     * id selects the action, which onContextItemSelected decodes. An invalid index gets no
     * entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a telephony radio, as reported by hasTelephony.
            if (ringtoneEnabled) {
                if (hasTelephony()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The menu item id carries the track index. -1 means no index, and such items go straight
        // to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Group 6 stores the item and shows progress dialog 3; onPrepareDialog for that
                // dialog starts the track info fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Groups 14 and 15 both play the track at the index and log a play event.
                case 14:
                case 15:
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio56028");
                    return true;
                // Groups 1, 2 and 3 set the track as ringtone, notification or alarm sound.
                // Permission to write system settings is checked first; without it the user is
                // sent to the settings screen and the request resumes in onActivityResult. A
                // disabled feature reaches break and the final return true.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                        return true;
                    }
                    break;
                // Share sends text built by buildTrackLabel through an ACTION_SEND intent. With no
                // playlist or no item, a toast is shown and nothing is sent.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildTrackLabel(audioItem);
                                if (text.length() == 0) text = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                        return true;
                    }
                    break;
                // Groups 11 and 12 act only on a downloadable item that is not a live stream.
                // Group 11 downloads and then plays the track; group 12 only downloads it.
                case 12:
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // For 'Download and Play' the track is played once the file is downloaded
                            if (item.getGroupId() == 11) {
                                // For download-and-play, a PLAY intent for AudioService carries
                                // the track index, player type, playlist id, manager prefix and
                                // title, plus a pending intent that asks the playlist manager to
                                // load PLAYLIST_FILE.
                                int requestCode = IdGenerator.next();

                                // Make an intent to play the item specifying its position in the playlist
                                Playlist itemPlaylist = playlist;
                                String itemTitle = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);

                                if (itemPlaylist != null) playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", itemPlaylist.id);
                                String prefix = Radio56028_PlaylistManager.getPrefix();
                                playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                                if (itemTitle != null && !itemTitle.isEmpty()) playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", itemTitle);

                                // Make an intent to load the playlist
                                Intent loadPlaylistIntent = Radio56028_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                                // Fresh request codes from IdGenerator keep these pending intents
                                // from matching earlier ones built from equal intents.
                                PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                                playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                                // Create the pending intent to start playback, and tell the audio cache to download and execute this intent
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                // With the cache service bound, the download starts directly with
                                // the play pending intent. Otherwise a DOWNLOAD intent with
                                // AUTOPLAY true and that pending intent is sent to
                                // AudioCacheService.
                                if (playPendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                    }
                                    else {
                                        // Queue up an intent to download it
                                        Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(intent);
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio56028");
                                return true;
                            }
                            else {
                                // A plain download goes straight to the bound cache service, or
                                // else a DOWNLOAD intent with AUTOPLAY false is started.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri);
                                }
                                else {
                                    // Queue up an intent to download it
                                    Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                    }
                    break;
                case 16:
                    // Groups 16 and 17 pause or stop, but only when the index is the current track
                    // of the playlist the service is playing. Autoplay is turned off first.
                    if (audioService != null && playlist != null) {
                        boolean thisActivityIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (thisActivityIsPlaying && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(svcIntent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean thisActivityIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (thisActivityIsPlaying && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(svcIntent);
                            return true;
                        }
                    }
                    break;
                case 18:
                    // Group 18 resets a track to the start. For the current track of the playing
                    // list the service is reset; in both branches the cached progress for the uri
                    // is set to 0 and the list redraws.
                    boolean needRefresh = false;
                    if (audioService != null && playlist != null) {
                        boolean thisActivityIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (thisActivityIsPlaying && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (cacheService != null) {
                                String trackUri = playlist.getUri(index);
                                cacheService.setProgress2(trackUri, 0);
                            }
                            needRefresh = true;
                        }
                        else if (cacheService != null) {
                            String trackUri = playlist.getUri(index);
                            cacheService.setProgress2(trackUri, 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 13:
                    // Group 13 downloads only through the bound cache service; with no cache
                    // service it falls through to return true.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                    }

                    break;
                case 19:
                    // Group 19 deletes the cached file, directly or through a DELETE intent to
                    // AudioCacheService.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass. Handled groups that did not return earlier
                // end at return true.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the controls and restores saved dialog and title state, then gets the playlist.
        // It either waits on a load already in progress, asks the manager to load an expandable
        // playlist, or builds a fixed playlist from resources and binds it immediately.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio56028_activity_title);

        // Fills the music_controls stub with radio_controls. setInflatedId(NO_ID) keeps the
        // inflated root's own id from that layout.
        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.radio_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            View inflated = musicControlsView.inflate();
            if (inflated == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if it is not already cached, and sends its clicks to
        // onClick.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // themeColor starts at -1 and is filled with the accent color once.
        if (themeColor == -1) themeColor = AppResources.getAccentColor(this);

        boolean isLandscape = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // isLandscape is set from saved dialog state, not from orientation. It becomes true
            // when the info dialog was showing or a fetch was pending, and then forces a fresh
            // load with maximum age 0.
            isLandscape = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) isLandscape = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title also refills statusText through setTrackTitle.
            if (statusText != null) setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so a recreated activity does not
        // replay the launch track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFromStart = false;
        // If the manager is already loading, no new request is sent; the result arrives through
        // PlaylistManagerReceiver. The refresh flags are recomputed only on a fresh start, and the
        // spinner resumes if the load is an expansion.
        if (Radio56028_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio56028_track_types, R.array.Radio56028_track_files);
            }
            if (Radio56028_PlaylistManager.isExpanding(this)) startRefreshSpinner();
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio56028_track_types, R.array.Radio56028_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Saved playlists up to one day old are reused: 24 * 60 * 60 * 1000 = 86,400,000
                // ms. Age 0 is used while track info state is being restored.
                long maxAgeMillis = 24 * 60 * 60 * 1000; // 1 day
                if (showingTrackInfo || isLandscape) maxAgeMillis = 0;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A non-expandable playlist is built synchronously from the four track arrays,
                // with repeat off and the current shuffle mode, and bound to the list immediately.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = PLAYLIST_URL;
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Radio56028_track_files, R.array.Radio56028_track_titles, R.array.Radio56028_track_descriptions, R.array.Radio56028_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                playlistBuilder.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.repeatMode = repeatMode;
                playlistBuilder.ownerClassName = this.getClass().getName();
                playlist = playlistBuilder.build();
                bindPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Records the display rotation at creation in lastRotation.
        if (display != null) lastRotation = display.getRotation();

        // -1 means no swatch color is available yet, so applyThemeColors takes the text color from
        // the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 3 is the indeterminate "getting track info" progress dialog; cancelling it
        // cancels the running task and clears the pending item. Dialog 2 is the track info alert,
        // inflated here and filled in onPrepareDialog.
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog discards the managed dialog so the next showDialog(3)
                        // builds it again. This runs only when a task was pending.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog clears showingTrackInfo so it is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Shows share as an action and keeps the refresh item only when refreshNeeded. refreshItem
        // is captured so the spinner can start or stop later, and a start that was requested
        // before the menu existed is applied now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) startRefreshSpinner();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the content ad once the superclass signals a delayed load.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running track info task and drops the service reference. Unbinding has already
        // happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Returns true for every case that sets handled; other cases let the superclass decide.
        // The shuffle cases leave handled false, so they reach the superclass too.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This item always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Refresh saves the scroll position and player state, then expands the playlist
                // from resources again through the manager.
                savePlaybackState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio56028");
                Analytics.logEvent("Radio", "Refresh", (String)null);
                handled = true;
                break;
            }
            case R.id.share: {
                String shareString = "";

                // The share text prefers the service's now-playing text and shareable uri when the
                // service has a track. Otherwise the playlist's current item is labelled, and an
                // empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, text);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUri()) {
                        String delim = "";
                        // Example: text "Song" with uri "u" gives the listening_to text for "Song"
                        // followed by " u". Without text, the uri stands alone with no leading
                        // space.
                        if (shareString.length() > 0) delim = " ";
                        shareString = shareString + delim + item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareString = buildTrackLabel(playlist.getCurrentItem());
                }
                if (shareString.length() == 0) shareString = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareString );
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            // The stop item sends the stop intent when the service is bound, and is reported as
            // handled either way.
            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
        }
        else return true;
        return false;
    }

    @Override
    protected void onPause()
    {
        // Saves the list scroll position and player state to preferences on every pause.
        // retainingInstance is reset here and set again in onRetainCustomNonConfigurationInstance.
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Starts the fetch behind dialog 3 and fills dialog 2 each time either one is shown.
        super.onPrepareDialog(id, dialog);

        if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream info for the uri unless it equals lastBad7Html. In
                // that case the info dialog opens immediately with empty stream info.
                if (item.type.isLiveStream()) {
                    String html7 = item.uri;
                    if (isNewTrackInfoHtml(html7)) {
                        pendingItem = item;
                        StreamInfoTask.PlayerListener notifier = new Radio56028_TrackInfoPlayerListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(notifier);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{html7});
                    }
                    else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    return;
                }
                // Other items are read for metadata: assets through a file descriptor from the
                // app's assets, and everything else through RemoteInfoTask with the uri.
                pendingItem = item;
                MetadataCallback notifier = new Radio56028_TrackInfoMetadataCallback(this, item);
                if (item.isAsset()) {
                    MetadataTask metadataTask = new MetadataTask(notifier);
                    pendingTask = metadataTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3". A null or
                        // empty folder uses the uri alone.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the task never runs. The pending state is
                        // cleared and a posted runnable removes the progress dialog, which is
                        // still being prepared at this point.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(notifier);
                pendingTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, a toast runnable is posted and the failure is logged instead
            // of fetching anything.
            if (mainHandler != null) {
                mainHandler.post(new Radio56028_TrackInfoToastRunnable(this));
            }
            Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
        else if (id == 2) {
            // Fills the info dialog from the trackInfo fields. For each optional section, the
            // heading, line and text are shown only when its value is non-empty, and hidden
            // otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                 // A null or empty title shows the track_has_no_title string.
                 if (titleText != null) titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll restore is posted so it runs after layout, once the
                            // description text has its height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult)
    {
        // Handles the runtime answer for WRITE_EXTERNAL_STORAGE, requested with codes 1 to 3. A
        // grant continues with setAsSound for the saved index, mapping code 3 to sound type 4. The
        // pending request is cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permission, grantResult);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to a stopped activity with an expandable playlist, an EXPANDED status triggers
        // a new expansion, and a SAVED status reloads the saved file if it is under one day old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio56028_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);  // 1 day
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as retained for a configuration change; onPause clears the flag
        // again.
        retainingInstance = true;

        Object retVal = super.onRetainCustomNonConfigurationInstance();

        return retVal;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the track info dialog state, the title, and the spinner and refresh flags, which
        // onCreate restores. The pending item is saved only when it is set.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Reads the player type preference, binds the audio service once, registers the three
        // local receivers and refreshes the controls. Each step is guarded so repeated onStart
        // calls neither bind nor register twice.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service if not already connected to it
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
            // the service if needed, and onServiceConnected fills audioService.
            Intent i = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive broadcasts from AudioService
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Register to receive other broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Register to receive broadcasts from Radio56028_PlaylistManager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.Radio56028.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio56028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio56028.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio56028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio56028.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving, cancels the cache
        // sync, unbinds, unregisters the receivers, and drops cached views that the next onStart
        // will find again.
        if (playlistExpandable && !Radio56028_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Only an established binding is unbound. Clearing serviceBindRequested lets the next
        // onStart bind again, while audioService itself stays set until onDestroy.
        if (serviceBound) {
            unbindService(this.audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleText = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyColor)
    {
        // The toolbar swatch color becomes the control bar background; -1 means no color. The body
        // color becomes the icon and text tint.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(bodyColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void applyThemeColors(int bodyColor)
    {
        // A body color of -1 means no swatch. In that case the toolbar theme's text color is used
        // when that theme attribute resolves to a nonzero resource; otherwise primaryColor keeps
        // its previous value. secondaryColor is then derived as a tint of the primary color.
        if (bodyColor == -1) {
            int type = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (type != 0) {
                bodyColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, type));
                primaryColor = bodyColor;
            }
        }
        else {
            primaryColor = bodyColor;
        }
        secondaryColor = primaryColor;
        int type = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (type != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, type), primaryColor);
        }

        // Tints the play, pause and stop icons and colors the title and time text with
        // primaryColor.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        View tv = findViewById(R.id.track_title);
        if (tv != null) ((TextView) tv).setTextColor(primaryColor);
        tv = findViewById(R.id.time_current);
        if (tv != null) ((TextView) tv).setTextColor(primaryColor);
        v = (ImageView) findViewById(R.id.stop);
        if (v != null) v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Order of lookup: this playlist's mode, then the service's mode, then SEQUENTIAL when
        // neither object exists.
        Playlist.ShuffleMode shuffleMode = null;

        // Try to use the shuffle mode from the current playlist.
        // If none is found then use the service's default shuffle mode.
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private boolean isNewTrackInfoHtml(String html)
    {
        // True only for a non-null html string that differs from lastBad7Html; null never counts
        // as new.
        boolean newHtml = false;
        if (html != null) {
            newHtml = !html.equals(lastBad7Html);
        }
        return newHtml;
    }

    private boolean isPlaylistPlaying()
    {
        // True when both the service and the playlist exist and isSamePlaylist matches them.
        // Almost every UI update in this activity depends on this test.
        boolean thisActivityIsPlaying = false;
        if (audioService != null && playlist != null) {
            thisActivityIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return thisActivityIsPlaying;
    }

    private void syncServicePlaylist(Playlist newList)
    {
        // Gives newList to the bound service. When the service already holds a different copy of
        // the same playlist, the service's current track is located in newList so the selection
        // survives the swap, and the service's player state is copied across.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                // The comparison uses the field playlist. Callers assign newList to the field
                // first, so this checks whether the service's list differs from the new one.
                if (!oldList.isEqualTo(playlist)) {
                    // A service list for some other playlist ends the call early, so the service
                    // keeps it untouched.
                    if (!oldList.isSamePlaylist(newList)) return;

                    int newIndex = oldList.getCurrentIndex();
                    // The old index is trusted only when its item matches the service's current
                    // item. Otherwise the current item is searched in newList with indexOf, then
                    // by uri. Example: if the service plays "b" at old index 3 and newList holds
                    // it at index 1, newList moves to index 1.
                    if (newIndex == -1 || !AudioItem.areSame(oldList.getItem(newIndex), audioService.getCurrentItem())) {

                        // If there are multiple items with the same URI you might get the wrong index
                        AudioItem liveItem = audioService.getCurrentItem();
                        newIndex = -1;
                        if (liveItem != null) {
                            newIndex = newList.indexOf(liveItem);
                            if (newIndex == -1) newIndex = newList.indexOfUri(liveItem.uri);
                        }
                    }

                    // An index of -1 or an out-of-range index leaves newList's current index
                    // unchanged.
                    if (newList.isValidIndex(newIndex)) newList.setCurrentIndex(newIndex);
                }
                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the manager service to load PLAYLIST_FILE if it is no older than maxAgeMillis. The
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Load the saved playlist for this activity
        Intent i = new Intent("com.mivorio.dev130378.app295281.Radio56028.PlaylistManager.action.LOAD", null, this, Radio56028_PlaylistManager.class);
        i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        i.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Builds a playlist with the name, source, modes and owner but no track arrays, hands it to
     * the manager, then requests EXPAND with the four resource ids and SAVE_AFTER_EXPANDING, and
     * starts the spinner. The result comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist()
    {
        // Queue up an intent with the playlist manager
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio56028.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio56028_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = PLAYLIST_URL;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        playlistBuilder.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.repeatMode = repeatMode;
        playlistBuilder.ownerClassName = this.getClass().getName();
        Playlist listArg = playlistBuilder.build();

        // Hand the playlist to the playlist manager
        Radio56028_PlaylistManager.setCurrentPlaylist(listArg);

        // Request asynchronous expansion
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", R.array.Radio56028_track_files);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio56028_track_titles);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio56028_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56028_track_types);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Builds share text in the form "title (album, artist, year) uri", wrapped in the listening_to
     * string and leaving out missing parts. Example: title "Song", no album, artist "Ann", year
     * "1999" gives "Song (Ann, 1999)". A track without a title uses its uri, and a null item gives
     * listening_to with an empty label.
     */
    private String buildTrackLabel(AudioItem audioItem)
    {
        String label = "";
        if (audioItem != null) {
            String trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0) {
                String albumName = audioItem.album;
                String artistName = audioItem.artist;
                String releaseDate = audioItem.year;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasYear = releaseDate != null && releaseDate.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    trackName = trackName + " (";
                    if (hasAlbum) {
                        trackName = trackName + albumName;
                        if (hasArtist) {
                            trackName = trackName + ", " + artistName;
                        }
                        if (hasYear) {
                            trackName = trackName + ", " + releaseDate;
                        }
                    }
                    else if (hasArtist) {
                        trackName = trackName + artistName;
                        if (hasYear) {
                            trackName = trackName + ", " + releaseDate;
                        }
                    }
                    else if (hasYear) {
                        trackName = trackName + releaseDate;
                    }
                    trackName = trackName + ")";
                }

                // The uri is appended after a space, and only for items that report a shareable
                // uri.
                if (audioItem.hasShareableUri()) {
                    String delim = "";
                    if (trackName.length() > 0) delim = " ";
                    trackName = trackName + delim + audioItem.uri;
                }
                label = trackName;
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) label = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Makes the current playlist the manager's playlist and asks the manager to save it to
     * PLAYLIST_FILE. PLAYLIST_SAVED or ERROR comes back by broadcast.
     */
    private void savePlaylist()
    {
        // Queue up an intent with the playlist manager
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio56028.PlaylistManager.action.SAVE", null, this, Radio56028_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

        // Hand the playlist to the playlist manager
        Radio56028_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in the activity's
     * private preferences. With a playlist it also stores the player state name and current index.
     * bindPlaylistAdapter reads listIndex back.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it on later calls. It then
     * restores the saved scroll row and, once the service is bound, handles any pending autoplay.
     */
    private void bindPlaylistAdapter()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(Radio56028.this, Radio56028.this, Radio56028.this, playlist, R.layout.audio_list_row_radio56028);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }


        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so autoplay runs when the service is stopped, or when
                // it is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    playTrack(autoPlayTrack);
                }
                // The launch track is consumed even when playback did not start, so this path
                // tries it at most once.
                autoPlayTrack = -1;
            }
            else if (autoPlayFromStart) {

                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    playTrack(0);
                }
            }
            else {
                // With no autoplay request, nothing further is reset.
                return;
            }
            autoPlayFromStart = false;
        }
    }

    /**
     * Preferences file that stores the repeat and shuffle modes under REPEAT_MODE and
     * PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the playlist, saves its name, and shows the
     * message if there is one. Menu callers pass null to show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Looks up the time text lazily and does nothing when the view does not exist.
     */
    private void setTimeText(String text)
    {
        if (timeText == null) timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) timeText.setText(text);
    }

    /**
     * Changes shuffle on this playlist and on the service's current list, which may belong to
     * another activity, then saves the mode's name.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        // Also set the shuffle mode of the audio service's current list
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }

        // Persist the new shuffle mode
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Null or empty text is ignored. The single toast is created once and its text is replaced on
     * each call.
     */
    private void showToast(String text)
    {
        if (text == null || text.length() <= 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Records the title in statusText even when no title view exists, so the title is still saved
     * and restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleText == null) titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) titleText.setText(title);
    }

    /**
     * Maps the sound type used by setAsSound to its display name: 1 is ringtone, 2 is notification
     * sound and 4 is alarm sound. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Stores the request so it can resume after the permission flow, then checks
     * WRITE_EXTERNAL_STORAGE. If granted, the sound is set now, with request code 3 mapped to type
     * 4, and the pending state is cleared. If not, a rationale dialog or the system prompt asks,
     * and the answer arrives in onRequestPermissionsResult under the same code.
     */
    private void setAsSoundWithPermission(int requestCode, int index)
    {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
        PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                case 3:
                    setAsSound(index, 4);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why the permission is needed before requesting it
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The positive button requests the permission with the stored
                                // permissionRequestCode. The negative button and cancel drop the
                                // pending request.
                                ActivityCompat.requestPermissions(Radio56028.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Asks the user to grant system-settings write access on the settings screen for this package.
     * The result returns to onActivityResult under code 50, which reads the saved request type and
     * index.
     */
    private void requestWriteSettingsPermission(int requestType, int index)
    {
        // Save the current parameters
        permissionRequestCode = requestType;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Starts SetRingtoneService with the item, playlist folder and type. First it checks that
     * external storage is mounted, the index is valid, the item is not a live stream, and a
     * ringtone request has telephony; each failed check shows a toast instead.
     */
    private void setAsSound(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Telephony is assumed present when no TelephonyManager is available. Otherwise a phone type
     * of NONE means there is no telephony.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getEventKey()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise the request is
     * recorded in progressPending so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshSpinner()
    {
        if (refreshItem != null) {
            progressPending = false;
            MenuItemCompat.expandActionView(refreshItem);
        }
        else progressPending = true;
    }

    /**
     * Collapses the action view and clears any pending start.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * Called with fetched stream info. It clears the pending fetch and, on the main handler,
     * replaces dialog 3 with info dialog 2. For real stream info, the description is appended to
     * the title after a blank line, and the listener and bitrate summary becomes the shoutcast
     * section; album, artist and year are always blank here.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // This compares identity with StreamInfo.empty(), so only that sentinel
                    // instance, or null, skips the stream section.
                    if (info != null && info != StreamInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        String trackInfo = info.getDescription();

                        String trackTitle = item.title;
                        if (trackInfo.length() > 0) trackTitle += lineSeparator + lineSeparator + trackInfo;
                        trackInfoTitle = trackTitle;

                        // A nonzero status reads as online and zero reads as offline.
                        String statusName = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        shoutcastInfo = statusName + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    String trackAlbum = "";
                    String trackArtist = "";
                    String trackYear = "";
                    String trackShoutcast = shoutcastInfo;
                    String trackDescription = item.description;
                    trackInfoAlbum = trackAlbum;
                    trackInfoArtist = trackArtist;
                    trackInfoYear = trackYear;
                    trackInfoShoutcast = trackShoutcast;
                    trackInfoDescription = trackDescription;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Logged as valid when the uri differs from lastBad7Html.
                    boolean isValidHtml = isNewTrackInfoHtml(item.uri);
                    String analyticsLabel = isValidHtml ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent("Radio", "Show Track Info", analyticsLabel);
                }
            });
        }
    }

    private void refreshPlaybackUi()
    {
        // Refresh the time and update playing/paused icons from the audio service
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is fetched only when the title view is not cached, for example after
                // onStop cleared it or playTrack reset it.
                if (titleText == null) setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String text = "0:00";
                // A position of -1 means unknown and shows 0:00.
                if (position != -1) text = TimeFormatter.format(position);
                setTimeText(text);
                if (audioService.isPlaying()) {
                    if (timeText != null) timeText.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean showPauseButton)
    {
        // The pause button shows only while this playlist is playing, and play and pause are
        // always shown as opposites.
        showPauseButton = showPauseButton && isPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the current index, then plays the adapter's item at that index by handing the playlist
     * to the service and sending a PLAY intent with the index. Nothing is started when the adapter
     * has no item or the service reference is null.
     */
    private void playTrack(int index)
    {
        // Update the current track
        if (playlist != null) playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        // Start playing the selected item
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
                startService(i);

                // Clearing titleText makes refreshPlaybackUi fetch the new now-playing title.
                titleText = null;

                // Bind to the audio service if not connected yet
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Event Handlers
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio56028");
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Runnables
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private Runnable progressUpdater = new Runnable() {
        // Runs about once a second while the service plays. It updates the seek bar and time text
        // from the position and reposts itself on whichever view exists, and stops once the
        // service is no longer playing.
        @Override
        public void run () {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String text = "0:00";
                    // An unknown position of -1 shows 0:00 and is still passed to the seek bar as
                    // its progress.
                    if (position != -1) {
                        text = TimeFormatter.format(position);
                        seekBar.setProgress(position);
                        setTimeText(text);
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText(text);
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    int position = audioService.getPosition();
                    String text = "0:00";
                    if (position != -1) {
                        text = TimeFormatter.format(position);
                        setTimeText(text);
                    }
                    else {
                        setTimeText(text);
                    }
                    if (audioService.isPlaying()) timeText.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Services
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the bound service and syncs the controls and blink state, then reconciles the
            // playlists. A service with an empty playlist gets this one, a service holding the
            // same playlist lends its instance to this activity and its adapter, and any pending
            // autoplay then runs.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            // If the current service playlist is related then we can update our own playlist from it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Sharing the service's instance keeps the current index and modes identical
                    // on both sides.
                    playlist = servicePlaylist; // Put service playlist ref instead
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // Autoplay here runs whatever the service state is, unlike the stopped-or-paused
                // check in bindPlaylistAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFromStart = false;
                }
                else if (autoPlayFromStart) {
                    playTrack(0);
                    autoPlayFromStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. Once connected, the service switches to the shared
     * audio_cache.dat file and then merges this activity's CACHE_FILE into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheConnected = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCacheFile(CACHE_FILE);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            serviceHandle = null;
        }
    };
}
