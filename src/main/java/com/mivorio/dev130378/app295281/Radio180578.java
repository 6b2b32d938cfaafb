/*
 * Drives a list-based audio player screen. It binds to AudioService for playback, builds or loads
 * a Playlist through Radio180578_PlaylistManager, and shows that playlist in a RecyclerView.
 * Service events arrive as local broadcasts, which the inner receivers turn into title, time, seek
 * bar and play/pause updates; user taps and menu choices go back out as intents started on the
 * services. The playlist field is shared by the adapter, the playback service and the cache sync
 * task, so a newly loaded playlist goes through syncServicePlaylist before the list is rebuilt.
 * Receivers and the playback binding live from onStart to onStop.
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
import android.media.RingtoneManager;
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

/**
 * Implements three listeners: View clicks for the transport buttons, row clicks from
 * AudioListAdapter, and the adapter's context-menu callback. Row taps and long-press menus
 * therefore come back into playTrack and onContextItemSelected.
 */
public class Radio180578 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /*=== Main flags ===*/
    private static boolean enabled = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_TRACK_INFO shows the collected details, and DIALOG_GET_TRACK_INFO is the spinner
     * shown while a lookup runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this dialog is what starts a lookup: onPrepareDialog reads pendingItem and launches
     * the matching background task.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * These three codes serve two purposes. They are stored in pendingRequestCode while a
     * permission flow is in progress, and they are passed as the runtime-permission request code.
     * onRequestPermissionsResult maps each one to a RingtoneManager type.
     */
    private static final int USER_CMD_REQUEST_RINGTONE = 1;
    private static final int USER_CMD_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int USER_CMD_REQUEST_ALARM_SOUND = 3;

    /*=== General members ===*/

    private int toolbarColor;

    /**
     * Holds the last text passed to setTrackTitle, even when no title view exists yet. It is saved
     * under "StatusText" and restored in onCreate. It is also compared with R.string.no_track to
     * decide whether a stop event should blank the title.
     */
    private String statusText;

    /**
     * Created once and reused by showToast. A quick run of shuffle or repeat taps therefore
     * replaces the text on one toast instead of queueing several.
     */
    private Toast toast = null;

    /*=== Playlist members ===*/

    private LocalBroadcastManager broadcastManager;

    // Playback service
    private AudioService audioService;

    /**
     * The three transport buttons are looked up lazily and cached. updateControlButtons repeats
     * the lookup when a field is still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each receiver field is non-null only while its receiver is registered. onStop unregisters it
     * and clears the field, which lets the next onStart register a fresh one.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Cache service
    private AudioCacheService cacheService;
    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheBound;
    /**
     * When the cache service connects, this unwraps its instance from the binder and records that
     * it is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Order matters here. The service is first pointed at the shared "audio_cache.dat"
            // file, and only then is this screen's own cache file merged into it.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio180578_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            // On disconnect, pendingLoader is dropped together with the bound flag.
            cacheBound = false;

            pendingLoader = null;
        }
    };

    /**
     * Inflated each time onCreateDialog builds the details dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the details dialog. It is captured on save and restored in onCreate, then
     * applied by a posted scrollTo in onPrepareDialog. showTrackInfo resets it to 0 for every new
     * lookup.
     */
    int trackInfoScrollY;
    /**
     * The details fields are written by showTrackInfo and saved to the instance state. This lets
     * the dialog be filled again after the activity is recreated, for example on rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose details are being fetched. It is parcelled under "GettingTrackInfo", so a
     * lookup interrupted by recreation is started again from onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask pendingTask;

    // Address of the last stream whose track info lookup failed.
    volatile String lastBadTrackInfoHtml;

    /**
     * True when the track arrays can be expanded by the playlist manager. That mode enables
     * background load, expand and save, plus the refresh menu action.
     */
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to be played once both a playlist and the service are available.
     * playbackConnection and setupList consume it and then clear it.
     */
    private boolean autoPlayPending;

    /**
     * Set true while the framework retains a non-configuration instance, and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Cancelled and dropped in onStop, so a sync never outlives the visible screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * The list view. Several methods call recycler.getAdapter() directly, so this must be assigned
     * in onCreate before anything else uses it.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the refresh action only while the options menu includes it. When it is null, spinner
     * requests are remembered in progressWhenReady instead.
     */
    private MenuItem refreshItem;

    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu replays it once
     * refreshItem is found.
     */
    private boolean progressWhenReady;

    /**
     * Controls whether the refresh action is kept in the options menu. It is saved and restored
     * across recreation.
     */
    private boolean refreshNeeded;

    /**
     * -1 means not yet resolved; onCreate fills it from the theme accent color.
     */
    int defaultStatusColor = -1;

    /**
     * True while the details dialog is open. It is saved across recreation and cleared by the
     * dialog's OK button and cancel listener.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. It can be replaced by broadcasts from the playlist manager,
     * or swapped for the service's own instance in playbackConnection.
     */
    private Playlist playlist;

    private PlaylistLoader pendingLoader;

    /**
     * The action code and row position of an ongoing ringtone-style permission flow. A value of -1
     * means no flow is active. They carry the request across the write-settings screen and the
     * permission prompt.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Cleared in onStop and looked up again when a stop event arrives, so it may be null while the
     * screen is hidden.
     */
    private SeekBar seekBar;

    private TextView timeCurrentView;

    /**
     * Cleared in onStop and in playTrack. The next setTrackTitle or syncPlaybackUi call then looks
     * it up again.
     */
    private TextView trackTitleView;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * ARGB default, white at alpha 0xdf, used until applyThemeColors resolves theme colors for the
     * player controls.
     */
    private int controlColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * playbackBound is set by the connection callback. bindRequested is set as soon as bindService
     * is called, so onStart does not issue a second bind while the first is still pending.
     */
    private boolean playbackBound = false;
    private boolean bindRequested = false;

    /**
     * All three default to false, so the matching context-menu entries stay hidden unless these
     * flags change.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * shareEnabled gates the share entry in row context menus. shareActionShown decides whether
     * the toolbar share action is pinned or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareActionShown = true;

    /**
     * Toggled by blinkHelper's runnable; it decides whether the next tick shows or hides the time
     * view.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created during construction, so it posts to the thread that built the activity.
     * showTrackInfo uses it to move result handling off the task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is played
     * as soon as both the playlist and the service exist, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /*=== Non-static inner classes ===*/

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles playback broadcasts from AudioService. Each state change adjusts the buttons,
         * the time text, the seek bar and the blinking, then repaints the list so rows can show
         * the new state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Drops every event while the service is playing a different playlist, so another
            // screen's playback never repaints this one.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
                // unknown names and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing: shows the service's now-playing text, shows the pause button,
                    // stops blinking with the time visible, and rewinds the progress display to
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (Radio180578.this.seekBar != null) {
                            Radio180578.this.seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop clears seekBar, so a stop event can arrive before any lookup; the
                        // view is found again here.
                        if (Radio180578.this.seekBar == null) {
                            Radio180578.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Radio180578.this.seekBar != null) {
                            Radio180578.this.seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlButtons(false);

                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Blanks the title after a stop unless it already shows the no-track text,
                        // so that placeholder stays on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing: syncPlaybackUi refreshes the time and restarts the once-per-second
                    // progressUpdater. Blinking stops with the time left visible.
                    case Playing:
                        syncPlaybackUi();
                        updateControlButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused: shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updateControlButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }

                // Force repaint of the list.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                // The adapter may still be null if no playlist has been set up yet.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra drives both the seek bar and the formatted time text.
                // When the seek bar is gone, only the text is updated.
                if (Radio180578.this.seekBar != null) {
                    int trackPosition = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    Radio180578.this.seekBar.setProgress(trackPosition);
                    setTimeText(TimeFormatter.format(trackPosition));
                } else {
                    int trackPosition = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(trackPosition));
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");

                // Empty or null text becomes the no-track string. Example: the service is stopped,
                // the title shows "Song A", and "Song B" arrives; the title is blanked to ""
                // instead of showing "Song B".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message; a missing message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives results from Radio180578_PlaylistManager. The loaded or expanded playlist is
         * taken from the manager's static slot, synced to the service, and shown. If loading
         * fails, an expansion is started instead.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.Radio180578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the playlist field is replaced. It compares the service's
                // playlist with the one this screen showed until now, and is true when the service
                // has none or the two are the same playlist.
                boolean updateService = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }

                // Loaded playlists always restart with repeat off. Shuffle is read from the
                // playlist that is about to be replaced, or from the service, or else defaults to
                // sequential.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager passes the playlist object through a static hand-off, not through
                // the intent. A null result leaves the current list untouched.
                Playlist playlistData = Radio180578_PlaylistManager.getLoadedPlaylist();
                if (playlistData != null) {
                    playlist = playlistData;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing before setupList carries the service's current track over to the new
                    // list. The adapter then shows the right row as current.
                    syncServicePlaylist(playlist);

                    setupList();

                    // A loaded playlist is written back at once. The expanded branch below skips
                    // this because its expand request already asks for a save.
                    savePlaylist();

                    // Only replaces the service's playlist when the service was idle or was
                    // already on this screen's playlist.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // A paused session was found for this playlist, so the elapsed time starts
                    // blinking again.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app295281.Radio180578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Continue with a freshly expanded playlist when the saved one can't be loaded.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app295281.Radio180578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case, but without saving. The refresh spinner is
                // hidden even if no playlist came back.
                boolean updateService = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist playlistData = Radio180578_PlaylistManager.getLoadedPlaylist();
                if (playlistData != null) {
                    playlist = playlistData;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshSpinner();
            } else if ("com.mivorio.dev130378.app295281.Radio180578.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app295281.Radio180578.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only an expansion error
                // changes the screen: it stops the refresh spinner.
                String status = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*=== Inner classes ===*/

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute. Both doInBackground and onPostExecute dereference it
         * without a null check.
         */
        Radio180578 activity;

        /**
         * Reconciles cache records with the playlist in the background. For each tracked uri it
         * checks whether the cached file still exists, updates the download and playback markers,
         * and starts queued downloads. The result is a Boolean telling whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean cacheChanged = false;

            // With no playlist or no bound cache service there is nothing to check, and the result
            // is false.
            if (activity.playlist == null || activity.cacheService == null) {
                return new Boolean(cacheChanged);
            }

            // Network availability is sampled once per pass, so every item in one pass sees the
            // same answers.
            boolean wifiConnected = NetworkUtils.isCacheAvailable();
            boolean canDownload = NetworkUtils.isDownloadAllowed();

            if (activity.audioService != null) {
                // Only items of the playlist the service is actually playing can match the current
                // item. For any other playlist a placeholder item is used, which is meant never to
                // match.
                boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = activity.playlist.size();
                // The loop stops early when the task is cancelled. The result still reports
                // whatever changes were made up to that point.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item != null) {
                        String path = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.cacheService.isTracked(path)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                            // A record marked cached survives only if the cache file is found, and
                            // the file is only checked while isCacheAvailable is true. Example:
                            // with that false, every cached record is marked uncached and the pass
                            // reports a change.
                            if (cacheItem.cached) {
                                boolean fileCached = false;
                                if (wifiConnected) {
                                    if (activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0)) {
                                        File cacheDir = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                        if (cacheDir.exists()) {
                                            fileCached = true;
                                        }
                                    }
                                }
                                if (!fileCached) {
                                    activity.cacheService.setCached(path, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileCached = false;
                                if (wifiConnected) {
                                    if (activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0)) {
                                        File cacheDir = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                        if (cacheDir.exists()) {
                                            fileCached = true;
                                        }
                                    }
                                }

                                if (fileCached) {
                                    activity.cacheService.setCached(path, true);
                                } else {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items start downloading only when downloading is allowed and
                            // the item is downloadable and not a live stream.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!playingThisPlaylist || !isCurrentItem)) {
                                // A PLAYING or STREAMING marker left on an item that is not the
                                // service's current track of this playlist is downgraded to
                                // STOPPED.
                                activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // The current item's marker follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while it is paused. In any other state the marker
                        // is left as it is.
                        if (playingThisPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                }
                                cacheChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                // Without a playback service, only the file-existence checks run. Queued downloads
                // and playback markers are left alone.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);

                    if (item != null) {
                        String path = item.uri;
                        if (activity.cacheService.isTracked(path)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                            if (cacheItem.cached) {
                                boolean fileCached = false;
                                if (wifiConnected) {
                                    if (activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0)) {
                                        File cacheDir = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                        if (cacheDir.exists()) {
                                            fileCached = true;
                                        }
                                    }
                                }
                                if (!fileCached) {
                                    activity.cacheService.setCached(path, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileCached = false;
                                if (wifiConnected) {
                                    if (activity.cacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0)) {
                                        File cacheDir = new File(activity.cacheService.getCachePath(cacheItem.fileName));
                                        if (cacheDir.exists()) {
                                            fileCached = true;
                                        }
                                    }
                                }
                                if (fileCached) {
                                    activity.cacheService.setCached(path, true);
                                } else {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Repaints the list only when the pass finished without cancellation and reported a
         * change.
         */
        @Override
        protected final void onPostExecute(Object cacheChanged) {
            if (!isCancelled()) {
                if (((Boolean) cacheChanged).booleanValue()) {
                    if (activity.recycler != null) {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Adopts the playback service on connect. It syncs the controls, restarts the blink for a
     * paused session, reconciles which playlist object both sides use, and then carries out any
     * pending autoplay request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName cn, IBinder binder) {
            // The service instance is unwrapped from the binder, the same way cacheConnection does
            // it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            playbackBound = true;

            syncPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // A service that holds a non-empty playlist is treated as busy. This screen then
                // defers to it, and only adopts its object when both are the same playlist.
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    // Service is already playing something.
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        // Keep the service's instance so its shuffle/repeat settings and position are preserved.
                        playlist = oldPlaylist;
                        // The same player type value 3 is written each time this screen drives the
                        // service. Autoplay on the service is turned off so only explicit commands
                        // start playback.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The adapter is cast to AudioListAdapter, which is the only type
                        // setupList installs. It is repointed at the service's playlist object so
                        // rows reflect the live position.
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    // Service is not playing anything, so hand it this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the intent wins over the generic pending flag, which
                // plays track 0. Both are cleared so a later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName cn) {
            playbackBound = false;
        }
    };

    /**
     * Each tick flips the time view: with timeBlinkOn false it hides the view, then the next tick
     * shows it. The Blinker decides when ticks happen.
     */
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Refreshes the position display and reposts itself every 1000 ms while the service reports
     * playing. A position of -1 shows "0:00". Once playback stops, the chain ends at the next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setTimeText(TimeFormatter.format(trackPosition));
                    } else {
                        seekBar.setProgress(trackPosition);
                        setTimeText("0:00");
                    }

                    // The repost goes through the seek bar's queue. The branch below uses the time
                    // view instead when the seek bar is missing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int trackPosition = audioService.getPosition();
                    if (trackPosition != -1) {
                        setTimeText(TimeFormatter.format(trackPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /*=== Private static methods ===*/

    private static String getAnalyticsEventName() {
        // Builds "radio_event" from the fixed word.
        return "Radio".toLowerCase() + "_event";
    }

    /*=== Methods ===*/

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }

        // Plays the row and then records a "Play" analytics event for this screen.
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio180578");
    }

    /**
     * Builds a row's long-press menu. The group id carries the action and the item id carries the
     * row position, which onContextItemSelected reads back. Nothing is added when there is no
     * playlist or the position is out of range.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Group 6 is track info and appears only when the row has an item.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires isPhoneNotCellular to be true. Notification and
            // alarm entries depend only on their flags.
            if (ringtoneEnabled && isPhoneNotCellular()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches row menu choices. The item id is the row position and the group id selects the
     * action. Groups 1 to 4 and 6 match the entries built above; groups 11 to 19 cover download,
     * playback and cache actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Menu items without a row position fall through to the parent.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int group = menuItem.getGroupId();
        switch (group) {
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Only pendingItem is stored here. Showing the progress dialog makes
                        // onPrepareDialog start the lookup.
                        pendingItem = item;

                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            // Ringtone path: if the app can already write system settings, it goes straight to the
            // storage permission check; otherwise the write-settings screen comes first. True is
            // returned immediately even though the result arrives later.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(USER_CMD_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(USER_CMD_REQUEST_RINGTONE, position);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(USER_CMD_REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(USER_CMD_REQUEST_NOTIFICATION_SOUND, position);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(USER_CMD_REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(USER_CMD_REQUEST_ALARM_SOUND, position);
                    }
                    return true;
                }
                break;

            // Share: the text is built from the row's item; a missing item or playlist shows an
            // error toast and ends the case.
            case 4:
                if (shareEnabled) {
                    String trackLabel = "";
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            trackLabel = buildTrackLabel(item);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            break;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }

                    if (trackLabel.length() == 0) {
                        trackLabel = getString(R.string.listening_to, AppResources.getAppName(this, defaultStatusColor));
                    }

                    // Sends the label as plain text through the system share chooser flow.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                    startActivity(intent);
                    return true;
                }
                break;

            // Group 11 downloads a track and plays it afterwards. A PLAY intent for the service,
            // with the track index, player type, playlist id, manager prefix, title and a pending
            // reload of the saved playlist, is wrapped as a PendingIntent. The cache service fires
            // it when the download completes.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // PendingIntents that differ only in extras are treated as the same one by
                        // the platform, so a distinct request code from IdGenerator keeps each
                        // autoplay command separate.
                        int autoPlayId = IdGenerator.next();

                        Playlist srcPlaylist = playlist;
                        String currentTitle = item.title;

                        Intent cmd = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null, this, AudioService.class);
                        cmd.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", position);
                        cmd.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                        if (srcPlaylist != null) {
                            cmd.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", srcPlaylist.id);
                        }
                        cmd.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX", Radio180578_PlaylistManager.getPrefix());
                        if (currentTitle != null && !currentTitle.isEmpty()) {
                            cmd.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", currentTitle);
                        }

                        // The reload request rides along as a second PendingIntent. The service
                        // can use it to restore the playlist if it has none.
                        Intent loadIntent = Radio180578_PlaylistManager.createLoadIntent(this, "Radio180578_playlist.json");
                        cmd.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayId, cmd, 0);
                        if (pendingIntent != null) {
                            // When the cache service is bound it is called directly. Otherwise the
                            // same download is requested by starting the service with a DOWNLOAD
                            // intent that carries the uri, the autoplay flag and the
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, pendingIntent);
                            } else {
                                Intent cmd2 = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cmd2.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item.uri);
                                cmd2.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                                cmd2.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cmd2);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio180578");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                }
                break;

            // Group 12 downloads without autoplay, under the same downloadable and not-live checks
            // as group 11.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri);
                        } else {
                            Intent cmd = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cmd.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item.uri);
                            cmd.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                            startService(cmd);
                        }
                        return true;
                    }
                }
                break;

            // Group 13 cancels a download, but only while the cache service is bound; otherwise
            // the case falls through.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the row directly, like a row tap.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio180578");
                return true;

            // Group 16 pauses, but only when the row is the service's current track of this same
            // playlist. Any other row does nothing.
            case 16: {
                boolean isTrackPlaying = false;
                if (audioService != null && playlist != null) {
                    Playlist streamingPlaylist = audioService.getPlaylist();
                    isTrackPlaying = playlist.isSamePlaylist(streamingPlaylist);

                    if (isTrackPlaying) {
                        isTrackPlaying &= playlist.isCurrentIndex(position);
                    }
                }

                if (isTrackPlaying) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent cmd = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(cmd);
                    return true;
                }
                break;
            }

            // Group 17 stops, under the same current-track check as pausing.
            case 17: {
                boolean isTrackPlaying = false;
                if (audioService != null && playlist != null) {
                    Playlist streamingPlaylist = audioService.getPlaylist();
                    isTrackPlaying = playlist.isSamePlaylist(streamingPlaylist);

                    if (isTrackPlaying) {
                        isTrackPlaying &= playlist.isCurrentIndex(position);
                    }
                }

                if (isTrackPlaying) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent cmd = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(cmd);
                    return true;
                }
                break;
            }

            // Group 18 rewinds a row. For the current track the service is reset as well. In both
            // cases the stored cache progress for the row's uri is set to 0 when the cache service
            // is bound, and the list is repainted.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    boolean needRefresh = false;
                    if (isTrackPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        needRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        // Force repaint of progress bar.
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Group 19 deletes the cached file, either directly or, when unbound, through a DELETE
            // intent to the cache service.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent cmd = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cmd.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item.uri);
                            startService(cmd);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Handled groups that end with break still report the event as consumed.
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio180578_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is delegated to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Candidate parent activities come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called when the toolbar palette is ready. A swatch of -1 means none, and the controls
     * background is left alone. The status color then goes to applyThemeColors, where -1 means the
     * toolbar theme's text color is resolved instead.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int statusColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout linear = (LinearLayout) findViewById(R.id.music_controls);
            if (linear != null) {
                linear.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(statusColor);
    }

    /**
     * Persists the list scroll position and the playlist's player state and index each time the
     * screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * On returning to a stopped screen with an expandable playlist, an EXPANDED status triggers a
     * fresh expansion and a SAVED status triggers a reload. 86,400,000 ms is one day, passed as
     * the saved file's maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio180578_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping an instance. onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Hook up event handlers.
    @Override
    public void onClick(View v) {
        // Transport buttons. Play, pause and stop do nothing until the service is bound; previous
        // and next fall back to moving the local cursor.
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play first hands this screen's playlist to the service, then starts at the
                // playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent cmd = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                cmd.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                cmd.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                startService(cmd);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio180578");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent cmd = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(cmd);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent cmd = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(cmd);
            }
        } else if (id == R.id.prev) {
            // Previous goes to the service only when it is playing this playlist. Otherwise just
            // the local cursor moves and the list is repainted to show the new current row.
            if (isPlayingThisPlaylist()) {
                Intent cmd = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(cmd);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent cmd = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(cmd);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode state = getPlaylistMode();
            if (state == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles repeat OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the state
            // is read as OFF, so a tap sets ONE_TRACK on the service only.
            Playlist.RepeatMode state = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (state) {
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

    /**
     * Inflates the options menu, then pins or removes the share action and keeps or removes
     * refresh according to the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured only when refresh stays in the menu. A spinner requested earlier
        // is started now that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands off to the parent's three-argument overload with this inflater, which finishes the
        // menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    // Hook up event handlers.
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean itemHandled = false;

        // Handle item selection.
        switch (menuItem.getItemId()) {
            // Stop sends the service its stop action when bound, and counts as handled even when
            // unbound.
            case R.id.stop:
                if (audioService != null) {
                    Intent cmd = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(cmd);
                }
                itemHandled = true;
                break;

            // Share: the label prefers the service's now-playing text. Example: title "Song" and a
            // shareable uri give the formatted "listening to" string for "Song" followed by a
            // space and the uri. Without a service track, the playlist's current item is formatted
            // by buildTrackLabel.
            case R.id.share:
                String trackLabel = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, title);
                    }

                    AudioItem track = this.audioService.getCurrentItem();
                    if (track != null && track.hasShareableUri()) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    trackLabel = buildTrackLabel(item);
                }

                // If nothing produced a label, the app name is shared inside the same "listening
                // to" string.
                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to, AppResources.getAppName(this, defaultStatusColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(intent);
                itemHandled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;

            // Refresh saves the scroll and player state before asking the manager to rebuild the
            // playlist, then logs the event twice, with and without this screen's label.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio180578");
                Analytics.logEvent("Radio", "Refresh", null);
                itemHandled = true;
                break;

            // The shuffle items leave itemHandled false, so the parent also receives them after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;

            // The repeat items count as handled only when a playlist exists; without one they pass
            // to the parent unchanged.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;

            default:
                break;
        }

        if (itemHandled) {
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Builds the managed dialogs. The details dialog inflates a fresh trackInfoView each time it
     * is created, and its contents are filled later in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Radio180578.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        // Both the OK button and cancelling clear
                                        // showingTrackInfo, so a later state save does not reopen
                                        // the dialog.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(Radio180578.this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the running lookup and forgets the item.
                        // removeDialog forces a new dialog to be built the next time it is shown.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Saves everything needed to resume track info after recreation: the item being looked up, the
     * last failed uri, whether the dialog is open, its scroll position and text fields, plus the
     * spinner and refresh flags, expandability and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadTrackInfoHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live only while the dialog is open. Otherwise the saved value
        // is whatever trackInfoScrollY last held.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Finishes a storage permission request. If the first result is granted, the saved row
     * position is set as the matching sound type. The pending code and position are cleared
     * afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case USER_CMD_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case USER_CMD_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case USER_CMD_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed, the saved action moves on to the
     * storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, responseCode, intent);
    }

    /**
     * Runs every time a managed dialog is shown. The details dialog is filled from the saved
     * fields, and for the progress dialog the lookup for pendingItem is started here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The dialog is only filled while it is marked as showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                String value;

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    value = trackInfoTitle;
                    // An empty or missing title is replaced by the no-title string, so the title
                    // line is never blank.
                    if (value == null || value.length() == 0) {
                        value = getString(R.string.track_has_no_title);
                    }
                    title.setText(value);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                value = trackInfoArtist;
                // Each optional section (artist, album, year, the trackInfoShoutcast text and the
                // description) shows its heading, divider and text only when its field is
                // non-empty, and is set to GONE otherwise.
                if (value != null && value.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(value);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                value = trackInfoAlbum;
                if (value != null && value.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(value);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                value = trackInfoYear;
                if (value != null && value.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(value);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                value = trackInfoShoutcast;
                if (value != null && value.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(value);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                value = trackInfoDescription;
                if (value != null && value.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(value);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content. Scrolling earlier would be clamped to the old, shorter
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams go through StreamInfoTask. If this uri is the one that last failed,
                // the network lookup is skipped and an empty result is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        final StreamInfoTask.PlayerListener callback = new Radio180578_TrackInfoPlayerListener(Radio180578.this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        pendingTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;

                    final MetadataCallback callback = new Radio180578_TrackInfoMetadataCallback(Radio180578.this, item);
                    // Asset tracks are read locally: the path is the playlist folder, a slash, and
                    // the uri. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; an
                    // empty or null folder opens "a.mp3" alone.
                    if (item.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(callback);
                        pendingTask = metadataTask;

                        AssetFileDescriptor afd;
                        try {
                            String path = item.uri;

                            StringBuilder sb = new StringBuilder();
                            String dir = playlist != null ? playlist.folder : null;
                            if (dir != null && !"".equals(dir)) {
                                sb.append(dir);
                                sb.append("/");
                            }
                            sb.append(path);
                            String filepath = sb.toString();
                            afd = getAssets().openFd(filepath);

                            metadataTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and an
                            // error runnable is posted to the handler, so the spinner gets
                            // dismissed instead of spinning.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Radio180578_TrackInfoErrorRunnable(Radio180578.this, item));
                            }
                        }
                    } else {
                        // Any other item is looked up by uri with RemoteInfoTask, which reports to
                        // the same metadata callback.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no pending item, for example after a restore that lost it, the progress
                // dialog is dismissed with a failure message on the next loop pass instead of
                // spinning forever.
                if (handler != null) {
                    handler.post(new Radio180578_TrackInfoToastRunnable(Radio180578.this));
                }

                // Records the missing-item case in analytics.
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Binds to the playback service once per start, registers the three local receivers, and
     * brings the controls up to date with whatever the service is already doing.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is reread on every start.
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!playbackBound && !bindRequested) {
            bindRequested = true;

            // The bind intent uses the service's START action and player type 3. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent cmd = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null, this, AudioService.class);
            cmd.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            bindService(cmd, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register BroadcastReceivers
        if (audioReceiver == null) {
            // Each filter lists every action its receiver's onReceive handles, plus the default
            // category.
            IntentFilter aIntentFilter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            aIntentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            aIntentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            aIntentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            aIntentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            aIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, aIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter aIntentFilter2 = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
            aIntentFilter2.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            aIntentFilter2.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, aIntentFilter2);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter aIntentFilter3 = new IntentFilter("com.mivorio.dev130378.app295281.Radio180578.PlaylistManager.broadcast.PLAYLIST_LOADED");
            aIntentFilter3.addAction("com.mivorio.dev130378.app295281.Radio180578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            aIntentFilter3.addAction("com.mivorio.dev130378.app295281.Radio180578.PlaylistManager.broadcast.PLAYLIST_SAVED");
            aIntentFilter3.addAction("com.mivorio.dev130378.app295281.Radio180578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            aIntentFilter3.addAction("com.mivorio.dev130378.app295281.Radio180578.PlaylistManager.broadcast.ERROR");
            aIntentFilter3.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, aIntentFilter3);
            }
        }

        // Runs right away with the current audioService reference. It does nothing until the
        // binding has connected at least once.
        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running. It then cancels the cache
     * sync, unbinds and resets both bind flags, unregisters the receivers, and drops cached views
     * so they are looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio180578_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (playbackBound) {
            unbindService(playbackConnection);
            playbackBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action and clears any deferred spinner request.
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup so its callback cannot reach a destroyed activity. The
        // service reference is dropped too.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets up the screen in a fixed order. The broadcast manager comes first because onStart
     * registers with it; then come the inflated controls, the buttons and the list. After that,
     * saved state is restored, autoplay is read from the intent, and the playlist is either built
     * directly or requested from the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio180578_activity_title);

        // The controls ViewStub is swapped for the radio_controls layout. NO_ID keeps the ids that
        // the inflated layout declares.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                // Not inflated.
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = ((ImageButton) findViewById(R.id.stop));
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list view must exist in the layout; several later calls use recycler without a null
        // check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved only once; later recreations restore the saved -1 and resolve it again.
        if (defaultStatusColor == -1) {
            defaultStatusColor = AppResources.getAccentColor(this);
        }

        boolean processEnabled = false;
        if (savedInstanceState != null) {
            // Retrieve relevant saved values.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // processEnabled becomes true when track info was open or being fetched. In that case
            // the saved playlist is then loaded with a maximum age of 0 instead of one day.
            processEnabled = showingTrackInfo;
            // The last failed uri is restored, so a rotation does not retry a stream that just
            // failed.
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");

            // Retrieve last pending item (e.g. when screen rotates).
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                processEnabled = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the previous title text back on screen straight away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get data from any Intent.
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a rotation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Initialize / show playlist or load / expand a new one.
        if (!Radio180578_PlaylistManager.isLoading(this)) {
            // When the manager is idle, expandability is decided from the track type and file
            // arrays. Expandable playlists are loaded in the background, and the rest are built
            // synchronously here.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio180578_track_types,
                    R.array.Radio180578_track_files);

            // Attempt to load a saved playlist; if it fails, we'll expand one.
            if (playlistExpandable) {
                refreshNeeded = true;

                // Note: When this completes, it will call setupList().
                loadPlaylist(!showingTrackInfo && !processEnabled ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built directly from the four track arrays, with
                // repeat off and the current shuffle mode, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio180578/radio_playlist_295281_130378_180578";
                builder = builder.fromResources(
                        this,
                        R.array.Radio180578_track_files,
                        R.array.Radio180578_track_titles,
                        R.array.Radio180578_track_descriptions,
                        R.array.Radio180578_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                setupList();
            }
        } else {
            // The manager is still busy from an earlier instance, so its broadcast will deliver
            // the playlist. Expandability is only recomputed on a fresh start because recreations
            // restored it above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio180578_track_types,
                        R.array.Radio180578_track_files);
                refreshNeeded = playlistExpandable;
            }

            // A running expansion keeps the refresh spinner going across recreation; it is
            // deferred until the menu exists.
            if (Radio180578_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Allow volume to be set using hardware keys.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Records the display rotation from the window manager, if a default display is available.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors resolve the control color from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * A delayed ad load retries filling the same ad container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Listener for StreamInfoTask that passes results to showTrackInfo for the item it was built
     * with.
     */
    final class ShoutcastMetadataTaskCallback implements StreamInfoTask.PlayerListener {
        private Radio180578 activity;
        private AudioItem loadingItem;

        ShoutcastMetadataTaskCallback(Radio180578 activity, AudioItem item) {
            this.activity = activity;
            this.loadingItem = item;
        }

        @Override
        public final void onStreamInfo(StreamInfo info) {
            activity.showTrackInfo(loadingItem, info);
        }

        @Override
        public final void onError(String html, int code) {
            // Remember the failing stream so the next request skips the lookup.
            activity.lastBadTrackInfoHtml = loadingItem.uri;
            // The failing uri is recorded first, so isNewBadHtml is false for it on the next
            // request and the network lookup is skipped.
            activity.showTrackInfo(loadingItem, StreamInfo.empty());
        }
    }

    /**
     * Metadata listener whose success and error paths both call showTrackInfo with
     * StreamInfo.empty(). The dialog then shows only the item's title and description.
     */
    final class OggVorbisMetadataTaskCallback implements MetadataCallback {
        private Radio180578 activity;
        private AudioItem loadingItem;

        OggVorbisMetadataTaskCallback(Radio180578 activity, AudioItem item) {
            this.activity = activity;
            this.loadingItem = item;
        }

        @Override
        public final void onMetadata(TrackMetadata info) {
            activity.showTrackInfo(loadingItem, StreamInfo.empty());
        }

        @Override
        public final void onError(String message, Throwable e) {
            activity.showTrackInfo(loadingItem, StreamInfo.empty());
        }
    }


    /*=== PRIVATE METHODS ===*/

    private String buildTrackLabel(AudioItem item) {
        // Builds share text from an item. Example: title "Song", artist "A" and year "1999" give
        // "Song (A, 1999)", and a shareable uri is appended after a space. An item without a title
        // uses its uri alone. The result is always wrapped in the "listening to" string, even when
        // empty.
        String trackLabel = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Inside the parentheses, artist, album and year are joined by ", " in that order,
                // and only the parts that are present appear.
                if (hasArtist || hasAlbum || hasYear) {
                    trackLabel = title + " (";
                    if (hasArtist) {
                        trackLabel += artist;
                        if (hasAlbum) {
                            trackLabel += ", " + album;
                        }
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackLabel += album;
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                } else {
                    trackLabel = title;
                }

                if (item.hasShareableUri()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }

                    trackLabel += item.uri;
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }

        // A null item still produces the formatted string, with an empty argument.
        trackLabel = getString(R.string.listening_to, trackLabel);
        return trackLabel;
    }

    /**
     * Shows the playlist in the list. The adapter is created on the first call and repointed on
     * later calls. The saved scroll row is restored, and a pending autoplay request is then served
     * if the service is bound.
     */
    private void setupList() {
        if (recycler == null) {
            return;
        }

        // The adapter gets this activity as context and as both listeners, so row taps and menus
        // reach onItemClick and onCreateItemContextMenu.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio180578));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroller position.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // "listIndex" is written by savePlaybackState; 0 when never saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // The explicit track plays only if the service is stopped, or paused on a different
            // playlist. The request is cleared either way so it never fires twice.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending request the method returns early, leaving autoPlayPending as it
                // was.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() &&
                        !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Moves the service over to the freshly loaded playlist, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Requires both the service and the new playlist. When the service's playlist differs from
        // the screen's field but is the same playlist as the new one, its current index carries
        // over. If the service had no playlist, the new one is simply handed to it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different playlist on the service is left untouched; the new one is not
                    // handed to it at all.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The carried index is trusted only if it still points at the service's
                    // current item. Otherwise the item is searched in the new list, first by item
                    // and then by uri. Example: the current track moved from row 3 to row 5, so
                    // indexOf finds 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or an out-of-range index leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist copies the service's playback state, which savePlaybackState
                // later persists.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shuffle and repeat modes are stored in this named private preferences file.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle mode comes from this screen's playlist first, then from the service, and falls back
     * to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Applies shuffle to this screen's playlist and to the service's playlist object, which can be
     * a different instance. The mode is persisted synchronously with commit, and a toast is shown
     * only when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist streamingPlaylist = null;
        if (audioService != null) {
            streamingPlaylist = audioService.getPlaylist();
        }
        if (streamingPlaylist != null) {
            streamingPlaylist.shuffleMode = shuffleMode;
        }

        // Store shuffle state in preferences.
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name under "PLAYLIST_MODE".
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat goes through the service's setter and then onto the local playlist. It is persisted
     * under "REPEAT_MODE", with the same optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Store repeat state in preferences
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Maps the three RingtoneManager types used in this class to display names; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button id. The cancel listener
     * covers dismissal by back or by touching outside.
     */
    private void showPermissionDialog(String message,
                                     DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Radio180578.this);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(android.R.string.ok, listener);
        alertBuilder.setNegativeButton(android.R.string.cancel, listener);
        alertBuilder.setOnCancelListener(cancelListener);
        alertBuilder.create().show();
    }

    /**
     * Saves the action and row before the prompt so onActivityResult can continue the flow. OK
     * opens the system write-settings screen for this package with request code 50; cancel or
     * dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(final int action, int position) {
        pendingRequestCode = action;
        pendingRequestArg = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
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
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * If storage access is already granted, the sound is set at once and the pending request is
     * cleared. Otherwise either a rationale dialog runs first or the system prompt opens directly,
     * and the result returns to onRequestPermissionsResult.
     */
    private void requestStoragePermission(final int action, int position) {
        pendingRequestCode = action;
        pendingRequestArg = position;

        if (ContextCompat.checkSelfPermission(Radio180578.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio180578.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode as it stands when the user taps
                                        // OK, which is the action stored at the top of this
                                        // method.
                                        ActivityCompat.requestPermissions(Radio180578.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                // The action code doubles as the request code, so onRequestPermissionsResult can
                // tell which sound type was asked for.
                ActivityCompat.requestPermissions(Radio180578.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, action);
            }
        } else {
            switch (action) {
                case USER_CMD_REQUEST_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case USER_CMD_REQUEST_NOTIFICATION_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case USER_CMD_REQUEST_ALARM_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * With -1, the control color is taken from the toolbar theme's text color. If no toolbar theme
     * resolves, the previous controlColor is kept. Any other value is used as given. The accent is
     * the theme's tint of that color, and the control color is applied to play, pause, stop, title
     * and time.
     */
    private void applyThemeColors(int originalColor) {
        if (originalColor == -1) {
            int tool = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (tool != 0) {
                originalColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, tool));
                this.controlColor = originalColor;
            }
        } else {
            this.controlColor = originalColor;
        }

        // The accent defaults to the control color and is replaced only when a toolbar theme
        // resolves.
        accentColor = controlColor;

        int tool = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (tool != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, tool), this.controlColor);
        }

        // Apply custom player colors.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts SetRingtoneService for a row. This requires mounted external storage, a playlist, a
     * valid index, an item, and a track that is not a live stream. The ringtone type also requires
     * isPhoneNotCellular to be true; notification and alarm sounds do not.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (this.isPhoneNotCellular() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The service receives the item, the playlist folder and the sound
                            // type; the folder is needed to locate asset tracks.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when there is no telephony manager or the device reports any phone type other than
     * PHONE_TYPE_NONE. Example: a device reporting PHONE_TYPE_NONE gets false, which hides the
     * ringtone entry.
     */
    private boolean isPhoneNotCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 there is no separate grant for writing system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Expands the refresh action when it exists. Otherwise the request is remembered for
     * onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, so a spinner requested before the menu existed will not
     * start later.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * The pause button shows only when asked for and when the service is playing this playlist;
     * otherwise the play button shows. Example: another screen's playlist is playing, so play is
     * shown whatever the argument is.
     */
    private void updateControlButtons(boolean isPlayButtonVisible) {
        boolean visible = isPlayButtonVisible && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time view is found lazily and cached; if it cannot be found the text is dropped.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is updated even when no title view can be found, so the text still reaches the
     * saved state.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True for a non-null uri that differs from the last failed one; a null uri gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadTrackInfoHtml);
    }

    /**
     * Brings the controls in line with the service, but only when it plays this screen's playlist.
     * The title is refreshed only while trackTitleView is uncached, which happens after playTrack
     * or onStop. The progress updater is started only when playback is running.
     */
    private void syncPlaybackUi() {
        if (audioService == null) {
            return;
        }

        boolean playingThisPlaylist = isPlayingThisPlaylist();
        if (playingThisPlaylist) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 means none is available and shows "0:00".
                int trackPosition = audioService.getPosition();
                setTimeText(trackPosition != -1 ? TimeFormatter.format(trackPosition) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Empty or null messages are ignored. The shared toast is created on first use and then has
     * its text replaced.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, accepting it only within the given age in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long expirationMillis) {
        Intent cmd = new Intent("com.mivorio.dev130378.app295281.Radio180578.PlaylistManager.action.LOAD", null, this, Radio180578_PlaylistManager.class);

        cmd.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio180578_playlist.json");
        cmd.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);

        startService(cmd);
    }

    /**
     * Seeds the manager's static slot with an empty playlist carrying this screen's name, source,
     * shuffle mode and owner. The manager then expands the track arrays named by resource id,
     * saves the result, and broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent cmd = new Intent("com.mivorio.dev130378.app295281.Radio180578.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio180578_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio180578/radio_playlist_295281_130378_180578";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Playlist list = builder.build();
        Radio180578_PlaylistManager.setLoadedPlaylist(list);

        cmd.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", R.array.Radio180578_track_files);
        cmd.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio180578_track_titles);
        cmd.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio180578_track_descriptions);
        cmd.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio180578_track_types);

        cmd.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio180578_playlist.json");
        cmd.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(cmd);

        // The spinner starts now, or waits for the menu; the expanded or error broadcast hides it.
        showRefreshSpinner();
    }

    /**
     * The playlist goes to the manager through the static slot before the SAVE intent is started;
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent cmd = new Intent("com.mivorio.dev130378.app295281.Radio180578.PlaylistManager.action.SAVE", null, this, Radio180578_PlaylistManager.class);

        cmd.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio180578_playlist.json");
        Radio180578_PlaylistManager.setLoadedPlaylist(playlist);

        startService(cmd);
    }

    /**
     * Compared with isSamePlaylist, so this can be true for distinct objects that represent one
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Plays a row. The local cursor moves first, and nothing is sent unless the adapter yields an
     * item and the service is bound. The service receives this playlist and a PLAY intent for the
     * index.
     */
    private void playTrack(int id) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(id);
        }

        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(id) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent cmd = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            cmd.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", id);
            startService(cmd);

            // Clearing the cached title view makes syncPlaybackUi reload the now-playing text.
            trackTitleView = null;
            // If the binding was lost, the same intent is used to bind again. playbackConnection
            // then syncs the controls once it connects.
            if (!playbackBound) {
                bindRequested = true;
                bindService(cmd, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none, along with the playlist's
     * player state name and current index. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Called by the lookup callbacks, possibly off the main thread. Pending state is cleared at
     * once, and dialog work is posted to the handler. The spinner is removed, the detail fields
     * are filled from the item and any stream info, and the details dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Reset pending dialog.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String shoutcast;
                    // A reference comparison with StreamInfo.empty() separates a real result from
                    // the placeholder used for failures and skipped lookups.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        // Example: a description "Jazz" makes the title the item title, two line
                        // breaks, then "Jazz"; an empty description leaves just the item title.
                        trackInfoTitle = streamInfo.getDescription().length() > 0
                                ? item.title + newline + newline + streamInfo.getDescription() : item.title;
                        // The stream block lists online or offline status, current and unique
                        // listeners, the peak, the maximum and the bitrate, one per line.
                        shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + newline +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + newline +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + newline +
                                getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    // Reassign for screen rotations.
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends on whether the item's uri is the one that last
                    // failed.
                    Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }
}
