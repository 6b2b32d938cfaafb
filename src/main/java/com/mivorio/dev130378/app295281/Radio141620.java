/*
 * Shows a fixed radio playlist in a RecyclerView and drives a bound AudioService, sending it
 * start-service intents and reflecting its playback state, position and now-playing text from
 * local broadcasts. The playlist is either built directly from resource arrays or loaded, expanded
 * and saved in the background by Radio141620_PlaylistManager, whose results arrive as broadcasts
 * handled by PlaylistManagerReceiver. onStart binds the audio service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so most service work is
 * skipped while audioService is still null. Row context menus lead to permission flows that end in
 * SetRingtoneService, to share intents, to cache download and delete requests, or to a track-info
 * dialog filled by background tasks. The activity, its receivers, its dialogs and its tasks all
 * share the playlist, audioService and pending-track-info fields.
 */
package com.mivorio.dev130378.app295281;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import java.lang.ref.WeakReference;

public class Radio141620 extends MivorioActivity implements View.OnClickListener,
    AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is the only
     * place it is consulted here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private LocalBroadcastManager localBroadcast;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;
    /**
     * Overwritten by applyTheme when a swatch colour is passed or the toolbar theme attribute
     * resolves; otherwise this initial value stays and is what the buttons and texts are tinted
     * with.
     */
    private int themeColor = -536870913;
    private int themeAccent = -536870913;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause, so it
     * is true only between a configuration-change retain and the next pause.
     */
    private boolean retained;
    /**
     * Decides where the playlist comes from: when true it is loaded, expanded and saved through
     * Radio141620_PlaylistManager; when false onCreate builds it directly from the resource
     * arrays. It is also saved in instance state.
     */
    private boolean playlistExpandable;
    /**
     * Consumed and cleared both in onServiceConnected and in updateList, whichever sees a playlist
     * and a service first; autoPlayTrack takes precedence over it when both are set.
     */
    private boolean playFirstTrack;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * True from the moment bindService is requested until onStop, so onStart and playTrack do not
     * issue a second bind while the first connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Set only by the connection callbacks and cleared in onStop; playTrack checks it to decide
     * between binding and simply refreshing the views.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Read from PodcastPreferences in onStart; the intents built in this class pass the player
     * type 3 to the service rather than this value.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The ringtone, notification and alarm flags start false and are not reassigned in this class,
     * so those context-menu entries are not added and their handlers do nothing; only sharing
     * starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls the share action in onCreateOptionsMenu: when true it is pinned to the action bar
     * with an icon, otherwise it is removed from the menu.
     */
    private boolean shareMenu = true;
    /**
     * Toggled by the blinker on each tick, so the time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; -1 means the display could not be
     * obtained.
     */
    private int rotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start only;
     * -1 means no auto-play. It is reset to -1 as soon as onServiceConnected or updateList acts on
     * it, so the track starts once.
     */
    private int autoPlayTrack = -1;
    /**
     * Blinks the elapsed-time text while paused. Every place that stops the blinker also forces
     * the view VISIBLE, because stopping mid-cycle could otherwise leave the text hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Polls the service once a second to move the seek bar and elapsed-time text. It reschedules
     * itself only while the service reports playing, so pausing or stopping ends the loop;
     * refreshPlayerViews restarts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means the service has no position, so the bar gets -1 and
                    // the text falls back to "0:00" instead of a formatted time.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Layouts without a seek bar still get the time text updated, and the next
                    // poll is posted on the time view instead of on the bar.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
     * no_track string before blanking the title.
     */
    private String statusText;
    /////////////////////////////////// Start Track Info /////////////////////////////
    private View trackInfoView;
    /**
     * True while the track-info dialog is meant to be open; onPrepareDialog fills the dialog only
     * when this is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The track-info strings are filled by showTrackInfo and read by onPrepareDialog; they
     * round-trip through instance state so a recreated dialog shows the same content.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the track-info scroll view, captured in onSaveInstanceState and
     * re-applied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched: set by the track-info context action, read by
     * onPrepareDialog to start the right task, and cleared once the result or a failure arrives.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so the progress dialog's cancel handler and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write made on one thread is visible to the UI thread when isNewBadHtml
     * compares a uri against it. It is restored from and saved to instance state.
     */
    volatile String lastBadHtml;
    /////////////////////////////////// End Track Info ///////////////////////////////
    /////////////////////////////////// Start Permissions /////////////////////////////
    private int permissionRequest = -1;
    /**
     * The permission fields carry the pending action kind (1 ringtone, 2 notification, 3 alarm)
     * and the row position across the settings screen and the permission dialog; -1 in either
     * means nothing is pending.
     */
    private int permissionIndex = -1;
    /////////////////////////////////// End Permissions ///////////////////////////////
    //////////////////// Start Action Bar & Refresh ////////////////////
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner should be shown; if the menu item does not exist yet,
     * onCreateOptionsMenu expands it once the menu is built.
     */
    private boolean refreshProgress;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is set when the playlist is
     * expandable and is saved in instance state.
     */
    private boolean needRefresh;
    //////////////////// End Action Bar & Refresh ////////////////////
    int appIconRes = -1;
    //////////////////// Start Resources //////////////////////////
    @NonNull private static String getEventName() { return "Radio".toLowerCase() + "_" + "event"; }
    /**
     * Analytics title comes from the same string resource used for the toolbar title in onCreate.
     */
    @Override @NonNull protected String getActivityTitleForAnalytics() { return getString(R.string.Radio141620_activity_title); }
    @Override @NonNull protected String getActivityTypeForAnalytics() { return "Radio"; }
    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override protected boolean isToolbarEnabled() {
        return true;
    }
    @Override protected boolean isDetailActivity() {
        return false;
    }
    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }
    ///////////////////// End Resources ///////////////////////////
    @Override public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        Analytics.logEvent("Radio", "Play", "Radio141620");
    }

    /**
     * Each added entry uses its group id to name the action (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and its item id to carry the row position, which onContextItemSelected reads
     * back. Invalid rows get no menu at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        // The track-info entry is offered only for a real item; a null item just gets the generic
        // header.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone needs a telephony device; notification, alarm and share depend only on their
        // flags.
        if (ringtoneAllowed && hasPhone()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * When the cache service connects it first switches to the shared cache file and then merges
     * this activity's own cache file; the calls run in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio141620_cache.dat");
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops the playlist loader reference.
            cacheBound = false;
            playlistLoader = null;
        }
    };
    /**
     * Connection to AudioService; the binder is expected to be a ServiceBinder whose serviceRef
     * holds the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs only after audioService is assigned, because refreshPlayerViews does nothing
            // while it is null.
            refreshPlayerViews();

            // A service that is paused on this playlist resumes the blinking time text, matching
            // what the Paused broadcast would have done had the activity been listening.
            if (audioService != null && isCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // If the service has no playlist, it gets this one; if it already holds the same
            // playlist, the activity adopts the service's instance and points the adapter at it,
            // so both share one current index. A different playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // Auto-play from the launching intent takes precedence; both flags are cleared so
                // the track is started only once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the service's
     * playback, off the UI thread. The radio field must be set before execute, since
     * doInBackground dereferences it without a null check. The result is a Boolean telling
     * onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio141620 radio;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (radio.playlist != null && radio.cacheService != null) {
                // The first flag gates the on-disk file check for cached items, and the second
                // lets queued items start downloading.
                boolean hasNetwork = NetworkUtils.isCacheAvailable();
                boolean wifiOnly = NetworkUtils.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean isCurrentList = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service is on another playlist, items are compared against
                    // AudioItem.empty(), and the playback-state block further down is skipped for
                    // every row.
                    AudioItem currentItem = isCurrentList ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    // The loop checks isCancelled on every item, so cancel(true) from onStop ends
                    // the scan between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (radio.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                                // An entry flagged cached keeps the flag only when the first flag
                                // is true, the entry has a non-empty file name and that file
                                // exists in the cache path; otherwise the flag is cleared and a
                                // redraw is requested.
                                if (cacheItem.cached) {
                                    boolean downloaded = hasNetwork
                                        && radio.cacheService != null
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && (new File(radio.cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!downloaded) {
                                        radio.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = hasNetwork
                                        && radio.cacheService != null
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && (new File(radio.cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (downloaded) {
                                        radio.cacheService.setCached(uri, true);
                                    } else {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when the second flag allows
                                // it, and only if the item is downloadable and not a live stream.
                                if (wifiOnly && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentList || !currentTrack)) {
                                    radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // the entry as the checks above left it.
                            if (isCurrentList && currentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file reconciliation runs; no playback
                    // states are touched.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean downloaded = hasNetwork
                                        && radio.cacheService != null
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && (new File(radio.cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!downloaded) {
                                        radio.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = hasNetwork
                                        && radio.cacheService != null
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && (new File(radio.cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (downloaded) {
                                        radio.cacheService.setCached(uri, true);
                                    } else {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Rows are redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // no feedback is shown for either result
            if ("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of load, expand, save and error requests sent to
     * Radio141620_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.Radio141620.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service with
                // the old list; a service without a playlist also counts as current.
                boolean wasCurrentList = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                // The reloaded list always starts with repeat OFF, while its shuffle mode is taken
                // from the list it replaces, or the service's, through getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio141620_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synchronised before the adapter is refreshed, so the current
                    // index carried over from the service's list is what the rows show;
                    // savePlaylist then writes the loaded list back to the JSON file.
                    syncServicePlaylist(playlist);
                    updateList();
                    savePlaylist();
                    if (wasCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerViews();

                    // After a load the blinker is restarted when the service is paused on this
                    // playlist, in the same way as in onServiceConnected.
                    if (audioService != null && isCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app295281.Radio141620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was found or it was too old, so the list is rebuilt from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app295281.Radio141620.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as after a load, but the list is not saved here because the
                // expand request already asked the manager to save after expanding, and the player
                // views are not refreshed.
                boolean wasCurrentList = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio141620_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (wasCurrentList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returns no list.
                hideRefreshItem();
            } else if ("com.mivorio.dev130378.app295281.Radio141620.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do on save
            } else if ("com.mivorio.dev130378.app295281.Radio141620.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds a PlaylistStatus name; an unknown name makes valueOf throw
                // IllegalArgumentException. Only ERROR_EXPANDING has an effect, which is to stop
                // the refresh spinner.
                String errorValue = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (errorValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            // cache broadcasts are ignored here
        }
    }

    /**
     * Every broadcast is ignored unless this activity's playlist is the one the service is
     * playing, so another playlist's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                // The state extra must be a PlaybackState name; a missing extra or an unknown name
                // throws from valueOf.
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the bar and time to
                        // zero, so the controls react before audio starts.
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop drops the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Stopping clears the title unless it is showing the no_track message,
                        // which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the views, which restarts the one-second progress
                        // polling.
                        refreshPlayerViews();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so per-row indicators follow the
                // service. This assumes the recycler view exists, which onCreate sets up.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0 and shows as the formatted time for 0.
                    int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(position);
                    setTimeText(time);
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track message. While the service is
                // stopped, a real text is shown only if the current title is null or no_track;
                // otherwise the title is blanked so a stopped player does not keep a stale title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // this is OK to set
                        } else {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do on track change
            } else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                // Errors without a message leave the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    //////////////////////////// Start Media Handling ////////////////////////////////////////
    private void updatePlayPauseButtons(boolean show) {
        // the pause button is only shown while this playlist is the one playing
        boolean playing = show && isCurrentPlaylist();
        // Buttons are looked up lazily, so this works before onCreate has cached them and keeps
        // working if a layout lacks one.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * True only when a service is bound, a playlist exists and the service holds the same
     * playlist.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Does nothing unless this playlist is the service's current one. The title is written only
     * when titleView is null, as after playTrack or onStop clear it, so a cached title view keeps
     * its text; polling restarts only while playing.
     */
    private void refreshPlayerViews() {
        if (audioService != null) {
            if (isCurrentPlaylist()) {
                if (audioService.isActive()) {
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        time = TimeFormatter.format(position);
                    } else {
                        time = "0:00";
                    }
                    setTimeText(time);

                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressRunnable, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                // Buttons follow isPlaying, so a paused service shows the play button.
                updatePlayPauseButtons(audioService.isPlaying());
             }
         }
     }
    //////////////////////////// End Media Handling ////////////////////////////////////////
    @Override public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands this playlist to the service and starts from the playlist's current index, or
        // 0 without a playlist, with player type 3.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startIndex = 0;
                if (playlist != null) {
                    startIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", startIndex);
                intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                startService(intent);
                Analytics.logEvent("Radio",
                    "Play",
                    "Radio141620");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing another list, previous and next only move this
            // playlist's cursor and redraw the rows, with no service call; without a playlist a
            // toast is shown.
            if (isCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                // just move to the previous item
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The starting mode is the playlist's, so this button moves on to the next one.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The mode is written to both the activity's list and the service's list object, then
     * persisted under "PLAYLIST_MODE" with a synchronous commit; a null or empty message
     * suppresses the toast.
     */
    private void setShuffleMode(@NonNull Playlist.ShuffleMode mode, @Nullable String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Goes through audioService.setRepeatMode rather than a field, updates the local list and
     * persists "REPEAT_MODE"; the menu passes a null message, so no toast is shown for menu
     * changes.
     */
    private void setRepeatMode(@NonNull Playlist.RepeatMode mode, @Nullable String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast is created on first use and reused, so rapid changes replace the text on screen
     * instead of queueing a series of toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; the shuffle and repeat settings are stored in this named
     * file, not in the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", 0);
    }

    /**
     * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid row, not a live
     * stream, and a telephony device when the type is RINGTONE. Each failure shows a toast;
     * otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        boolean storageExists = false;

        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            storageExists = true;
        }
        if (storageExists) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio141620.this,
                            getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds pass this check even without telephony;
                        // only the ringtone type needs a phone.
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            Intent altIntent = new Intent(this, SetRingtoneService.class);
                            altIntent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
                            altIntent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            altIntent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(altIntent);
                        }
                    }
                } else {
                    Toast.makeText(Radio141620.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio141620.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio141620.this,
                getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Every control and list view looked up in this class is expected in audio_main or in the
     * controls stub inflated in onCreate.
     */
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 means none was supplied, so the colour falls back to the text colour of the
     * toolbar theme when that attribute resolves. The accent starts equal to the theme colour and
     * is replaced by the theme's tint colour when available. Play, pause, stop, title and time
     * views are tinted.
     */
    private void applyTheme(int swatchColor) {
        if (swatchColor == -1) {
            // we don't have a swatch but we may have a base theme.
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, resId));
                themeColor = swatchColor;
            }
        } else {
            themeColor = swatchColor;
        }
        // default accent color is same as theme color.
        themeAccent = themeColor;

        // if the base theme specifies an accent color then use that instead
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            themeAccent = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, resId), themeColor);
        }

        ImageView iv;
        iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv;
        tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * The controls background changes only when a real swatch arrives, while the button colour is
     * always passed on to applyTheme, which treats -1 as "use the theme".
     */
    @Override protected void onToolbarSwatchReady(int swatchColor, int buttonColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(buttonColor);
    }

    /**
     * statusText is stored before the view lookup, so the text survives for instance state even
     * when the layout has no title view.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    /**
     * The playlist index is set before the adapter lookup, and the item must exist in the adapter
     * and a service must be bound before anything is sent. A position outside the adapter
     * therefore only moves the playlist cursor.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the cached title view makes refreshPlayerViews fetch the title from the
            // service again, since it writes the title only when this reference is null.
            titleView = null;

            // The play intent doubles as the bind intent when not yet bound; once bound, only the
            // views are refreshed.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerViews();
            }
        }
    }
    /**
     * Seeds the manager's static current playlist with one carrying only name, source, shuffle,
     * repeat and owner, then asks the manager to fill it from the four resource arrays and save it
     * to the JSON file. The answer comes back as PLAYLIST_EXPANDED or ERROR, and the refresh
     * spinner starts now.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev130378.app295281.Radio141620.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio141620_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio141620/radio_playlist_295281_130378_141620";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio141620_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", R.array.Radio141620_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio141620_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio141620_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio141620_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio141620_playlist.json");
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshItem();
    }

    /**
     * The static current playlist is set before the service starts, so the manager writes this
     * activity's list to the JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev130378.app295281.Radio141620.PlaylistManager.action.SAVE", null, this, Radio141620_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio141620_playlist.json");
        Radio141620_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * maxAgeMillis is the age limit passed to the manager: onCreate passes 0 when restoring and
     * 86,400,000 otherwise, which is 24 × 60 × 60 × 1000 ms, one day. A rejected file comes back
     * as PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev130378.app295281.Radio141620.PlaylistManager.action.LOAD", null, this, Radio141620_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio141620_playlist.json");
        loadIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }
    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null
            || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Creates the adapter on the first call and re-points it afterwards, then scrolls to the row
     * saved under "listIndex" by savePreferences (default 0). Auto-play starts only when the
     * service is stopped, or paused on a different playlist; an active or paused-here service is
     * never interrupted, yet the pending flags are cleared either way.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter receives this activity as context, click listener and context-menu listener,
        // which is why onItemClick and onCreateItemContextMenu are called.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio141620));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean wasCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused()) {
                    // paused on a different playlist
                    if (!wasCurrentList) {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
                // if both are true then the auto-play takes precedence
                playFirstTrack = false;
            } else if (playFirstTrack) {
                boolean wasCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused()) {
                    if (!wasCurrentList) {
                        // paused on a different playlist
                        playTrack(0);
                    }
                }
                playFirstTrack = false;
            }
        }
    }

    /**
     * Hands a replacement playlist to the service while keeping its current track. If the
     * service's list is not equal to the activity's list and is not the same playlist, it returns
     * and the service keeps its own list. Otherwise the old index is reused when it still points
     * at the service's current item, or the item is searched in the new list, first as an object
     * and then by uri; an index of -1 leaves the new list's cursor alone.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                if (!oldList.isEqualTo(playlist)) {
                    if (!oldList.isSamePlaylist(newList)) {
                        return;
                    }
                    // Example: the old list's index 2 no longer matches the service's current
                    // item, which sits at index 4 of the new list; the search finds 4 and the new
                    // list's cursor is set to 4.
                    int index = oldList.getCurrentIndex();
                    if (index == -1
                        || !AudioItem.areSame(
                        oldList.getItem(index),
                        audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1) {
                                index = newList
                                    .indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the index was kept, so savePreferences
                // stores the service's state.
                newList.playerState = audioService.getState();
            }

            // Reached whenever the old list is null or the early return was not taken; the service
            // ends up holding newList with player type 3.
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Called by the info task listeners once a result is ready; the work is posted through a
     * Handler created with this activity, so dialog calls run on its thread. Progress dialog 3 is
     * removed before dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo stats) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = null;
                    // No stream statistics means only the item title is shown and the statistics
                    // section stays hidden through an empty string.
                    if (stats == null || stats == StreamInfo.empty()) {
                        trackTitle = item.title;
                        shoutcast = "";
                    } else {
                        // A non-empty stream description is appended to the title after a blank
                        // line.
                        boolean hasArtist = stats.getDescription().length() > 0;
                        String newLine = System.getProperty("line.separator");
                        if (hasArtist) {
                            trackTitle = item.title + newLine + newLine + stats.getDescription();
                        } else {
                            trackTitle = item.title;
                        }

                        StringBuilder builder = new StringBuilder();
                        // A status other than 0 prints the online text; the listener counts and
                        // bitrate follow on separate lines, each formatted into its string
                        // resource.
                        builder.append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_peak_listeners, stats.peakListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_max_listeners, stats.maxListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_bitrate, stats.bitrate));
                        shoutcast = builder.toString();
                    }
                    trackAlbum = "";
                    trackArtist = "";
                    trackYear = "";
                    trackShoutcast = shoutcast;
                    trackDescription = item.description;

                    // Scroll resets to the top for a fresh result; only a restored dialog keeps an
                    // earlier offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * OK and Cancel share one listener that branches on the button, and dismissing by back or
     * outside touch goes to cancelListener.
     */
    private void showPermissionDialog(@NonNull String message, @NonNull DialogInterface.OnClickListener listener, @NonNull DialogInterface.OnCancelListener cancelListener) {
         new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so it returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the pending action, then either clears it on cancel or opens the system
     * write-settings screen for this package with request code 50; onActivityResult continues from
     * there.
     */
    private void requestSettingsPermission(int request, int position) {
        permissionRequest = request;
        permissionIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequest = -1;
                            permissionIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            permissionRequest = -1;
                            permissionIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequest = -1;
                    permissionIndex = -1;
                }
            });
    }
    /**
     * Stores the pending action. If storage is already granted (0 is PERMISSION_GRANTED), the
     * action runs at once and the pending fields are cleared. Otherwise a rationale dialog or a
     * direct request follows, using the action kind as request code, so onRequestPermissionsResult
     * can map it back.
     */
    private void requestStoragePermission(int request, int index) {
        permissionRequest = request;
        permissionIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int result = ContextCompat.checkSelfPermission(this, permission);
        if (result != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequest = -1;
                                    permissionIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the stored permissionRequest, which
                                    // equals the request argument unless another request replaced
                                    // it while the dialog was open.
                                    ActivityCompat.requestPermissions(
                                        Radio141620.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequest);
                                    break;
                                default:
                                    permissionRequest = -1;
                                    permissionIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequest = -1;
                            permissionIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        } else {
            switch (request) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequest = -1;
            permissionIndex = -1;
        }
    }

    /**
     * Codes 1 to 3 match the action kinds used as request codes; an empty grant array, as when the
     * request is interrupted, does nothing. The pending fields are cleared after every result,
     * including codes passed to the superclass.
     */
    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequest = -1;
        permissionIndex = -1;
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu, and the group id picks the
     * action. An id of -1 is passed to the superclass. Every handled group returns true even when
     * nothing was done.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
            // Starts track info: the item is stored and progress dialog 3 is shown;
            // onPrepareDialog for that dialog starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            // Write-settings access is requested first when missing, and storage access follows
            // once it is granted.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Share text comes from describeItem; only when it is empty does it
                            // fall back to the listening_to message with the app name.
                            String itemText = describeItem(selectedItem);
                            String title = itemText;
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                    AppResources.getAppName(this, appIconRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Download-then-play: a play intent for this row carries the playlist id, the
            // manager's action prefix, the title and a pending reload of the JSON playlist. It is
            // wrapped in a PendingIntent that the cache service fires after the download.
            // Non-downloadable items and live streams are skipped.
            case 11:
                {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            boolean blocked = !selectedItem.isDownloadable() || selectedItem.type.isLiveStream();
                            if (!blocked) {
                                int requestCode = IdGenerator.next();
                                String title = selectedItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);

                                if (playlist != null) {
                                    playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", playlist.id);
                                }

                                String pmPrefix = Radio141620_PlaylistManager.getActionPrefix();
                                playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX", pmPrefix);

                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", title);
                                }
                                Intent reloadIntent = Radio141620_PlaylistManager.createLoadIntent(this, "Radio141620_playlist.json");

                                // Each PendingIntent takes a new code from IdGenerator, because
                                // the system treats PendingIntents with equal intents and request
                                // codes as one.
                                PendingIntent aipi = PendingIntent.getService(this, IdGenerator.next(),
                                    reloadIntent,
                                    0);
                                playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT", aipi);

                                PendingIntent pi = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                                // When the cache service is not bound, the download request goes
                                // as a DOWNLOAD intent with the autoplay PendingIntent attached.
                                if (pi != null) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(selectedItem.uri, false, true, pi);
                                    } else {
                                        // not bound to the cache service, so start it with a download request
                                        Intent intent2 = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                        intent2.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", selectedItem.uri);
                                        intent2.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                                        intent2.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", pi);
                                        startService(intent2);
                                    }
                                    Analytics.logEvent("Radio",
                                        "Play",
                                        "Radio141620");
                                } else {
                                    Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } return true;
            // Plain download without playback, with the same skip rule and the same bound or
            // intent fallback.
            case 12:
                {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            boolean blocked = !selectedItem.isDownloadable() || selectedItem.type.isLiveStream();
                            if (!blocked) {
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri);
                                } else {
                                    // not bound to the cache service, so start it with a download request
                                    Intent intent2 = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    intent2.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", selectedItem.uri);
                                    intent2.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                                    startService(intent2);
                                }
                            }
                        }
                    }
                } return true;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                {
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                } return true;
            // Both groups simply play the row and log the play.
            case 14:
            case 15:
                {
                    playTrack(position);
                    Analytics.logEvent("Radio",
                        "Play",
                        "Radio141620");
                } return true;
            // Pause and stop are sent only when the row is the current track of the playlist the
            // service is playing.
            case 16:
                {
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } return true;
            case 17:
                {
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } return true;
            // When the row is the service's current track, the service is reset and the cached
            // progress is zeroed; for any other row only the cached progress is zeroed, if the
            // cache service is bound. Rows are redrawn only after a change.
            case 18:
                {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } return true;
            // Deletes the cached file through the bound service or, when unbound, through a DELETE
            // intent to the cache service.
            case 19:
                {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", selectedItem.uri);
                                startService(intent2);
                            }
                        }
                    }
                } return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds "title (album, artist, year)" with only the parts present, then appends the uri when
     * it can be shared, and wraps the result in listening_to. For example, title "Song", no album,
     * artist "A" and year "1999" give "Song (A, 1999)". An item without a title uses its uri, and
     * a null item yields an empty inner text.
     */
    private String describeItem(@Nullable AudioItem ai) {
        String item = "";
        if (ai != null && ai.title != null && ai.title.length() > 0) {
            item = ai.title;
            String album = ai.album;
            String artist = ai.artist;
            String year = ai.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                item += " (";

                if (hasAlbum) {
                    item += album;
                    if (hasArtist) {
                        item += ", " + artist;
                    }
                    if (hasYear) {
                        item += ", " + year;
                    }
                } else if (hasArtist) {
                    item += artist;
                    if (hasYear) {
                        item += ", " + year;
                    }
                } else if (hasYear) {
                    item += year;
                }
                item += ")";

            }
            if (ai.hasShareableUri()) {
                if (item.length() > 0) {
                    item += " ";
                }
                item += ai.uri;
            }
        } else { // title was empty, fall back to the uri
            if (ai != null && ai.uri != null && ai.uri.length() > 0) {
                item = ai.uri;
            }
        }
        return getString(R.string.listening_to, item);
    }

    /**
     * True when the url is non-null and differs from lastBadHtml; while lastBadHtml is null, any
     * non-null url counts as new.
     */
    private boolean isNewBadHtml(String url) {
        boolean different = url != null && !url.equals(lastBadHtml);
        return different;
    }

    /**
     * The repeat entries need a playlist. The shuffle entries do not set handled, so they are also
     * passed to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.share) {
            // When the service is active, the text is the now-playing text, unless it is empty or
            // no_track, followed by the current item's shareable uri; otherwise it is the
            // playlist's current item; if still empty, the app name.
            String title = "";
            if (audioService != null && audioService.isActive()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem ai = audioService.getCurrentItem();
                if (ai != null && ai.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += ' ';
                    }
                    title += ai.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                title = describeItem(playlist.getCurrentItem());
            }
            if (title.length() == 0) {
                title = getString(R.string.listening_to,
                    AppResources.getAppName(this, appIconRes));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.refresh) {
            // Saves the scroll position before expanding, so the list can return to it when the
            // new list arrives.
            savePreferences();
            expandPlaylist();
            Analytics.logEvent("Radio",
                "Refresh",
                "Radio141620");
            Analytics.logEvent("Radio",
                "Refresh",
                null);
            handled = true;
        } else if (id == R.id.goto_current_track) {
            // Always shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }

        if (handled) {
            return true;
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Dialog 2 inflates the track-info layout and keeps it in trackInfoView for onPrepareDialog;
     * its OK and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog
     * whose cancel stops the running task.
     */
    @SuppressLint("InflateParams")
    @Override protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling removes the dialog only when a task exists; with no task the
                        // dialog is left to the normal cancel handling.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before each showing. For dialog 2 it fills the sections from the trackX fields, hiding
     * heading, divider and text of any empty one. For dialog 3 it starts the fetch matching the
     * pending item's type.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {

            if (showingTrackInfo && trackInfoView != null) {
                View v;
                TextView tv;
                v = trackInfoView.findViewById(R.id.title_text);
                if (v != null) {
                    tv = (TextView)v;
                    // An empty or missing title shows track_has_no_title rather than a blank line.
                    tv.setText(trackTitle == null || trackTitle.length() == 0 ?
                        getString(R.string.track_has_no_title) : trackTitle);
                }
                v = trackInfoView.findViewById(R.id.artist_heading);
                View v2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist == null || trackArtist.length() == 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                v = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum == null || trackAlbum.length() == 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                v = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear == null || trackYear.length() == 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast == null || trackShoutcast.length() == 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                v = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription == null || trackDescription.length() == 0) {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // description has been laid out; scrolling at once would use a view with
                        // no height yet.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                // Live streams fetch stream statistics only when isNewBadHtml reports the uri as
                // new; otherwise the dialog opens at once with empty statistics.
                if (pendingItem.type.isLiveStream()) {
                    if (isNewBadHtml(pendingItem.uri)) {
                        final AudioItem item = pendingItem;
                        trackInfoTask = new StreamInfoTask(
                            new Radio141620_TrackInfoPlayerListener(this, item));
                        // On the field's raw type a lone String would reach the task in an Object[].
                        trackInfoTask.execute(new String[] {pendingItem.uri});
                    } else {
                        showTrackInfo(pendingItem, StreamInfo.empty());
                    }
                } else {
                    final AudioItem item = pendingItem;
                    MetadataCallback callback =
                        new Radio141620_TrackInfoMetadataCallback(this, item);
                    // Asset items open the file from the APK assets, prefixed with the playlist
                    // folder when one is set: folder "audio" and uri "a.mp3" give "audio/a.mp3".
                    // Other items are read from their uri by RemoteInfoTask.
                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio141620_TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(pendingItem.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new NoTrackFailure(this));
                }
                Analytics.logEvent("Radio",
                    "Show Track Info",
                    "Error (AudioItem null)");
            }
        }
    }

    /**
     * Holds weak references, so a posted failure does not keep a finished activity alive; it
     * clears the pending item and closes the progress dialog.
     */
    private static class TrackInfoFailure implements Runnable {
        WeakReference<Radio141620> radioWR;
        WeakReference<AudioItem> itemWR;

        public TrackInfoFailure(Radio141620 parent, AudioItem item) {
            super();
            radioWR = new WeakReference<Radio141620>(parent);
            itemWR = new WeakReference<AudioItem>(item);
        }

        @Override
        public void run() {
            Radio141620 radio = radioWR.get();
            if (radio != null) {
                radio.pendingItem = null;
                radio.removeDialog(3);
            }
        }
    }

    /**
     * Like TrackInfoFailure, but also shows the could-not-get-item toast.
     */
    private static class NoTrackFailure implements Runnable {
        WeakReference<Radio141620> radioWR;

        public NoTrackFailure(Radio141620 parent) {
            super();
            radioWR = new WeakReference<Radio141620>(parent);
        }

        @Override
        public void run() {
            Radio141620 radio = radioWR.get();
            if (radio != null) {
                radio.pendingItem = null;
                radio.removeDialog(3);
                Toast.makeText(radio, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Refresh exists only when needRefresh is set, and refreshItem is cached so the spinner can be
     * driven later; a spinner requested before the menu existed is expanded here. The menu is
     * finished by the superclass's three-argument overload.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenu) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Expands the refresh action view now if the item exists; otherwise leaves refreshProgress
     * true so onCreateOptionsMenu expands it later.
     */
    private void updateRefreshItem() {
        boolean show = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            show = false;
        }
        refreshProgress = show;
    }

    /**
     * Collapses the spinner when the item exists and always clears the pending flag, so a later
     * menu build does not show it again.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgress = false;
    }
    /**
     * Request code 50 is the write-settings screen. Once access is granted the stored action moves
     * on to the storage step; without it the pending action is dropped.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && permissionIndex != -1) {
                    requestStoragePermission(permissionRequest, permissionIndex);
                }
            } else {
                permissionRequest = -1;
                permissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the controls and list, restores the dialog and status state, then either builds the
     * playlist from resources or asks the manager to load it. When the manager is already loading
     * or expanding, it waits for that broadcast instead of starting a second request.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        Intent intent = getIntent();

        setToolbarTitle(R.string.Radio141620_activity_title);
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id defined in radio_controls.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Radio141620.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Radio141620.this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(Radio141620.this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The recycler view is required here; later code calls it without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appIconRes == -1) {
            appIconRes = AppResources.getAccentColor(this);
        }

        boolean restoring = false;
        if (savedInstanceState != null) {
            // Restoring is true when the info dialog was open or a fetch was pending, and it
            // forces a load with maximum age 0.
            restoring = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            showingTrackInfo = restoring;
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoring = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play comes only from a fresh launch, so a rotation does not restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        playFirstTrack = false;

        if (!Radio141620_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio141620_track_types, R.array.Radio141620_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // One day, 86,400,000 ms, on a fresh start; 0 when restoring.
                long max = restoring ? 0 : 86400000;
                loadPlaylist(max);
            } else {
                // A non-expandable list is built at once from the four resource arrays with repeat
                // OFF and the current shuffle mode, then shown.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio141620/radio_playlist_295281_130378_141620";
                Playlist.PlaylistBuilder b = builder.fromResources(this,
                        R.array.Radio141620_track_files, R.array.Radio141620_track_titles,
                        R.array.Radio141620_track_descriptions, R.array.Radio141620_track_types);
                b.source = Playlist.PlaylistSource.AUTOMATIC;
                b.shuffleMode = getPlaylistMode();
                b.repeatMode = Playlist.RepeatMode.OFF;
                b.ownerClassName = getClass().getName();

                playlist = b.build();
                updateList();
            }
        } else {
            // After recreation these flags come from the saved state, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio141620_track_types, R.array.Radio141620_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already running gets its spinner back.
            if (Radio141620_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE))
            .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Applies the theme fallback colours now; onToolbarSwatchReady applies them again when the
        // swatch arrives.
        applyTheme(-1);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override protected void onResume() {
        super.onResume();
    }
    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When returning from the background, an EXPANDED list is expanded again and a SAVED one is
     * reloaded if it is under one day old; other statuses do nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio141620_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the audio service with a START intent (player type 3) unless bound or binding,
     * registers each receiver once, and refreshes the controls for a service that may already be
     * bound.
     */
    @Override protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                // BIND_AUTO_CREATE creates the service if it is not running; the views are filled
                // in onServiceConnected.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Receivers are registered with the local broadcast manager, so they see only
            // broadcasts sent in this process.
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.Radio141620.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio141620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio141620.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio141620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio141620.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Has an effect only when the service is still bound from before; a new binding refreshes
        // in onServiceConnected.
        refreshPlayerViews();
    }

    /**
     * Flags a configuration-change retain; onPause clears it.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override protected void onPause() {
        super.onPause();
        // Writes the scroll and player state each time the activity pauses, before it may be
        // killed.
        savePreferences();
        this.retained = false;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, for updateList to scroll back to,
     * plus the playlist's player state and current index.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The track-info scroll offset is read from the live view only while the dialog is showing;
     * otherwise the stored value is not written.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // lastBadHtml is always saved, even when null, so the restore in onCreate sets the same
        // value.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);


        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds, unregisters all three receivers and drops the cached views. onStart
     * repeats the binding and registration.
     */
    @Override protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio141620_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            // Both flags are reset so the next onStart issues a fresh bind.
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are looked up again on next use, since setTrackTitle and the Stopped handler
        // re-find them when null.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Cancels an outstanding info fetch and drops the service reference before the superclass
     * tears the activity down.
     */
    @Override protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
}
