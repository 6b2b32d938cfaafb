/*
 * Shows radio entries in a RecyclerView and drives an audio playback service from them: taps,
 * context menu actions and the transport buttons become intents started on the service, and its
 * local broadcasts update the title, time and play/pause views. The list is built from
 * string-array resources or, when expandable, loaded and expanded by a playlist manager service
 * that returns it through a shared static slot plus a broadcast. Binding and the three receivers
 * are set up in onStart and undone in onStop. Context actions also fetch track info behind a
 * progress dialog, set ringtones after permission steps, share, or control the audio cache.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so every user action on the list or controls lands in a method of this
 * class.
 */
public class Radio243295 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Obtained in onCreate and used for every receiver registration in onStart and unregistration
     * in onStop, so the receivers only hear broadcasts sent through the same local manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
     * stop a second registration of the same receiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Assigned only by cacheConnection; while it is null, the cache actions in
     * onContextItemSelected start the cache service with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * -1 means not yet resolved; onCreate fills it once, and it is later passed to
     * AppResources.getAppName to build the fallback share text.
     */
    int launcherIcon = -1;

    /**
     * The same file name is handed to the playlist manager for load, save, expand and the load
     * intent wrapped into the download-and-play request, so all of them refer to one stored
     * playlist.
     */
    private static final String PLAYLIST_FILE = "Radio243295_playlist.json";

    /**
     * The list shown on screen; it may be swapped for the service's own instance in
     * onServiceConnected or for the manager's shared playlist on loaded and expanded broadcasts.
     */
    private Playlist playlist;

    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; ringtone, alarm and notification start false, so their
     * entries are not offered.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = false;
    private boolean alarmEnabled = false;
    private boolean notificationEnabled = false;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The inflated track info dialog body; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields below are written by showTrackInfo, saved in onSaveInstanceState and
     * restored in onCreate, so the info dialog can be refilled after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null from the context menu choice until
     * showTrackInfo, a cancel or a failed asset open clears it, and it is saved so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Compared against a live stream's uri in isNewHtml; an equal uri skips the stream info fetch.
     * Being volatile, a write on any thread is visible to the UI thread reading it.
     */
    volatile String lastBadHtml;

    /**
     * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;

    /**
     * Request code for the system write-settings screen; it must differ from the storage
     * permission request codes 1 to 3, which reuse the sound type.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * -1 in both means no sound request is waiting; otherwise they hold the type (1 ringtone, 2
     * notification, 3 alarm) and list position across the permission dialogs and the settings
     * screen.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;

    /**
     * Starting values used until applyTheme replaces them from the toolbar theme or from a
     * foreground colour handed to it.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle; it is kept even when no title view exists so it can be
     * saved and restored, and the stop handling compares it with the no_track string.
     */
    private String statusText;

    /**
     * Toggled on each blinker tick to alternate the time view between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service after onStop unbinds.
     */
    private AudioService audioService;

    /**
     * When true, the next refreshTrackList or service connection plays the first entry; both paths
     * reset it once consumed.
     */
    private boolean refreshPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog is meant to be on screen; it is cleared by the dialog's OK
     * or cancel and saved across recreation.
     */
    boolean showingTrackInfo;
    private PlaylistLoader metadataTask;
    /**
     * Created when the activity is constructed, so it posts to the main thread; used to run dialog
     * and toast work after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * needRefresh keeps the refresh menu entry; refreshInProgress remembers that progress must be
     * shown once that entry exists; refreshItem is the entry itself, null when removed or not yet
     * created.
     */
    private boolean needRefresh;
    private boolean refreshInProgress;
    private MenuItem refreshItem;

    private static boolean firstRun = true;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedForConfig;

    /**
     * serviceBound is true only after onServiceConnected; bindRequested is set as soon as
     * bindService is called so onStart and playTrack do not bind twice while the connection is
     * pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Display rotation captured in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;

    /**
     * Named preferences holding PLAYLIST_MODE and REPEAT_MODE; this is a different store from
     * getPreferences, which holds the list scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True when the playlist comes from the playlist manager (loaded, expanded, saved to
     * PLAYLIST_FILE) rather than being built from resources; it is saved across recreation.
     */
    private boolean playlistExpandable;
    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * One toast is reused so repeated shuffle or repeat toggles replace the shown text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    /**
     * List index from the launching intent's AutoPlayTrack extra, -1 when none; it is played once,
     * by whichever of refreshTrackList or onServiceConnected first sees both a playlist and the
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent activity is delegated to the shared checker with the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio243295_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Overriding without calling super means any leave-hint handling in the base activity is
     * skipped here.
     */
    @Override
    protected void onUserLeaveHint() {
        // Do nothing.
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the control stub is inflated before the buttons are looked up, saved state is
     * restored before the playlist source is chosen, and the theme is applied last, after all
     * views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio243295_activity_title);

        // The stub is replaced by the radio_controls layout; with NO_ID as inflated id the
        // inflated root keeps the id from that layout rather than taking the stub's.
        final ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
        if (audioControls != null) {
            audioControls.setLayoutResource(R.layout.radio_controls);
            audioControls.setInflatedId(View.NO_ID);
            if (audioControls.inflate() == null) {
                audioControls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and only wired when found, so a layout without one of them
        // does not crash here.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView its size does not depend on adapter contents, so content changes
        // do not force a relayout of the list itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still at the -1 marker.
        if (launcherIcon == -1) {
            launcherIcon = AppResources.getAccentColor(this);
        }

        boolean preInitedService;

        if (savedInstanceState != null) {
            // preInitedService becomes true when the info dialog was showing or a fetch was
            // pending; it later sets the load max age to 0 instead of one day.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            preInitedService = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                preInitedService = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved now-playing text to the freshly inflated title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            preInitedService = false;
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the autoplay index, so rotating the screen does not start the
        // same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is already loading or expanding, no new load is started here; the
        // activity waits for its broadcast and only updates the menu state.
        boolean playlistAvailable = Radio243295_PlaylistManager.isLoadingOrExpanding(this);

        if (!playlistAvailable) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio243295_track_types, R.array.Radio243295_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // maxAge is 24 * 60 * 60 * 1000 = 86,400,000 ms on a plain launch and 0 when the
                // info dialog or a pending fetch is being restored; the value is passed unchanged
                // as MAX_AGE_MILLISECS.
                long interval = !showingTrackInfo && !preInitedService ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylist(interval);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays. On a
                // new instance playlist and audioService are both null here, so getOrderMode
                // yields SEQUENTIAL.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio243295/radio_playlist_295281_130378_243295";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio243295_track_files,
                        R.array.Radio243295_track_titles,
                        R.array.Radio243295_track_descriptions,
                        R.array.Radio243295_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getOrderMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // On a fresh launch the expandable flag is recomputed so the refresh entry is kept;
            // after recreation the restored values are used as they are.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio243295_track_types, R.array.Radio243295_track_files);
                needRefresh = playlistExpandable;
            }
            // Progress is requested now; if the menu does not exist yet, showRefreshProgress
            // leaves refreshInProgress set and onCreateOptionsMenu shows it later.
            if (Radio243295_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyTheme to read the text colour from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * The Runnable passed to blink on and off.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run flips the time view, so started in the paused state it blinks; the state
        // receiver stops it and forces the view visible again for playing, preparing and stopped,
        // since a tick may have left it invisible.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The title view is looked up lazily and cached; playTrack and onStop null the cache, which
     * also makes refreshPlaybackUi write the service's now-playing text again.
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
     * Same lazy lookup as setTrackTitle; the cached time view is also where progressUpdater and
     * the blinker act.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Reads the service position and reschedules itself every 1000 ms only while the service
     * reports playing, so pausing or stopping ends the loop. A position of -1 shows "0:00". It
     * posts on the seek bar when one is known and otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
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

    /**
     * Builds "radio_event" from the fixed class name "Radio".
     */
    private String getEventName() {
        String className = "Radio";
        String eventName = className.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Seeds the manager's shared slot with an empty playlist carrying only name, modes and owner,
     * then asks the manager service to expand it from the four resource arrays and save it to
     * PLAYLIST_FILE; the result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio243295.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio243295_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio243295/radio_playlist_295281_130378_243295";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getOrderMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio243295_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", R.array.Radio243295_track_files);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio243295_track_titles);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio243295_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio243295_track_types);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Reconciles audio cache records with files on disk and with the playback service's state, off
     * the UI thread; it returns true when any record was changed so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected final void onCancelled() {
            // Do nothing.
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean result = false;
            // Without both a playlist and the cache service nothing is checked and false is
            // returned.
            if (playlist != null && audioCacheService != null) {
                // When isCacheAvailable is false, every hasFile below is false, so cached entries
                // are marked uncached and downloaded ones reset to NONE.
                final boolean online = NetworkUtils.isCacheAvailable();
                final boolean metered = NetworkUtils.isDownloadAllowed();
                if (audioService != null) {
                    // An item counts as current only when the service is playing this same
                    // playlist; otherwise a placeholder from AudioItem.empty() is used for the
                    // comparison.
                    final boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem activeItem = active ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean currentItem = item.isSameAs(activeItem);
                            if (audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(path);
                                // A record marked cached whose file name is empty or whose file is
                                // missing is marked uncached.
                                if (cacheItem.cached) {
                                    boolean hasFile = online && (audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!hasFile) {
                                        audioCacheService.setCached(path, false);
                                        result = true;
                                    }
                                } else {
                                    // A DOWNLOADED record not yet marked cached is marked cached
                                    // if its file exists, otherwise reset to NONE; both outcomes
                                    // count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasFile = online && (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                        if (hasFile) {
                                            audioCacheService.setCached(path, true);
                                        } else {
                                            audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                // The state is read from the record fetched before the updates
                                // above; a QUEUED record starts downloading only when downloads
                                // are allowed and the item is downloadable and not a live stream.
                                CacheItem.CacheState oldState = cacheItem.state;
                                if (metered && oldState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri);
                                    }
                                } else if (oldState == CacheItem.CacheState.PLAYING || oldState == CacheItem.CacheState.STREAMING) {
                                    if (!active || !currentItem) {
                                        audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current item takes its mark from the live player:
                            // STREAMING or PLAYING while playing, PAUSED while paused, unchanged
                            // otherwise.
                            if (active && currentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only file presence is reconciled; playback marks are
                    // left untouched.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(path);
                                if (cacheItem.cached) {
                                    boolean hasFile = online && (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!hasFile) {
                                        audioCacheService.setCached(path, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasFile = online && (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                        if (hasFile) {
                                            audioCacheService.setCached(path, true);
                                        } else {
                                            audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                final AudioCacheService cacheService = audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only for a finished, uncancelled run that changed something.
            if (!isCancelled() && changed.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * index stored by savePosition (0 when none). Finally it consumes a pending autoplay index or
     * refresh request once the service is known.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio243295));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // The track plays when the service reports active, or is paused on a different
            // playlist; example: autoPlayTrack 2 with the service paused on another list plays
            // index 2. The index is cleared even when nothing played.
            if (autoPlayTrack >= 0) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !active)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;
            } else if (refreshPending) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !active)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Moves the playlist cursor, then, only when the adapter has an item at that index and the
     * service is known, gives the service this playlist and starts it with the index so it keeps
     * running independently of the binding.
     */
    private void playTrack(int selection) {
        if (playlist != null) {
            playlist.setCurrentIndex(selection);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(selection) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", selection);
            startService(intent);
            // Dropping the cached title view makes the next refreshPlaybackUi write the new
            // now-playing text.
            trackTitleView = null;
            // When not yet bound, the play intent doubles as the bind intent and the UI refresh is
            // left to onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Always OFF, so the loaded and expanded broadcasts reset the new playlist's repeat mode to
     * OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The playlist's order is used first, then the service's, and SEQUENTIAL when neither is
     * available.
     */
    private Playlist.ShuffleMode getOrderMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Negative selections are ignored; others play the entry and log a Play event.
     */
    @Override
    public final void onItemClick(int selection) {
        if (selection < 0) {
            return;
        }
        playTrack(selection);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio243295");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is shown as an action when enabled and removed otherwise; refresh is kept only when
     * needRefresh is set, and a refresh that started before the menu existed gets its progress
     * shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The mode is set on both this playlist and the service's playlist, which may be the same
     * object, then stored by name under PLAYLIST_MODE with a synchronous commit; a toast appears
     * only for a non-empty message.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Goes through the service's setRepeatMode before setting this playlist's field, then stores
     * the mode name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * With a title, extras go in parentheses in artist, album, year order; example: title "T",
     * artist "A", year "1999", no album gives "T (A, 1999)". A shareable uri is appended after a
     * space. Without a title the bare uri is used, and the result is wrapped in the listening_to
     * string.
     */
    private String buildTrackLabel(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    result = title + " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = title;
                }
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            // No jump is performed; the user only sees the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Share text prefers the service's now-playing text unless it equals no_track, adding
            // the current item's shareable uri; without a track it describes the playlist's
            // current entry, and as a last resort names the app.
            case R.id.share: {
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildTrackLabel(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppResources.getAppName(this, launcherIcon));
                }

                String mimeType = "text/plain";

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType(mimeType);
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(sendIntent);
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so after the mode change the item is also
            // passed to the base class.
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries act only when a playlist exists; otherwise they fall through to the
            // base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is stored first because refreshTrackList restores it after
                // the expanded playlist replaces the list.
                savePosition();
                expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio243295");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        } else {
            return true;
        }
    }

    /**
     * The player type preference is reread on each start. Binding, receiver registration and a UI
     * refresh follow; before the first connection audioService is null and the refresh does
     * nothing.
     */
    @Override
    protected void onStart() {
        super.onStart();

        sourceType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; player type 3 is the
            // value this activity passes on every play request.
            Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.Radio243295.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio243295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio243295.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio243295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio243295.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();

    }

    /**
     * Does nothing unless the service is playing this playlist. The title is written only when no
     * title view is cached, the time is set from the position ("0:00" for -1 or no track), the
     * progress loop starts if playing, and the play/pause buttons follow.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the request, then checks storage permission. Without it, a rationale dialog or a
     * direct request follows, using the type (1 to 3) as request code so
     * onRequestPermissionsResult can map back; with it, the sound is set at once and the pending
     * request cleared.
     */
    private void setSoundWithPermission(int type, int position) {
        boolean rationale = false;
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            rationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (rationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio243295.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale discards the
                                        // pending request.
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }
        switch (type) {
            case 1:
                startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Explains, then opens the system screen that lets this package modify system settings; the
     * answer arrives in onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Below Android M this returns true without asking the system; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen closes, a granted right continues to the storage permission
        // step with the stored request; a refused one discards it.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 equal the sound types used in setSoundWithPermission; an empty grant
     * array counts as denied. The pending request is cleared for every code, including ones passed
     * to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case 1:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and that a ringtone is only set on a device with telephony; it
     * then hands item, folder and type to SetRingtoneService.
     */
    private void startSetRingtone(int selection, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(selection)) {
                    item = playlist.getItem(selection);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing telephony service counts as available; only PHONE_TYPE_NONE reports no phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager systemService = ((TelephonyManager) this.getSystemService(TELEPHONY_SERVICE));
        return systemService == null || (systemService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which value; back or
        // outside-touch dismissal goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Empty or null messages show nothing.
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
     * Context entries carry the list position as item id and the action as group id. Group 6 shows
     * the progress dialog, whose preparation starts the info fetch; sound groups first secure
     * write-settings, then storage permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selection = item.getItemId();
        if (selection == -1) {
            return super.onContextItemSelected(item);
        }
        int id = item.getGroupId();
        // The chosen item is stored before showDialog so onPrepareDialog can read it.
        if (id == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(selection);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(PROGRESS_DIALOG_ID);
                }
            }
            return true;
        }
        switch (id) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, selection);
                    } else {
                        requestWriteSettingsPermission(1, selection);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, selection);
                    } else {
                        requestWriteSettingsPermission(2, selection);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, selection);
                    } else {
                        requestWriteSettingsPermission(3, selection);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selection);
                        if (audioItem != null) {
                            String title = buildTrackLabel(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppResources.getAppName(this, launcherIcon));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, title);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            // Download and play: the play intent is wrapped in a PendingIntent for the cache
            // service to fire once the file is ready. IdGenerator.next gives each PendingIntent
            // its own request code so a later request does not reuse an earlier one with equal
            // intent contents.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selection);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        final int autoplay = IdGenerator.next();
                        Playlist listToPlay = playlist;
                        String title = audioItem.title;
                        Intent manualIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null, this, AudioService.class);
                        manualIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", selection);
                        manualIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                        if (listToPlay != null) {
                            manualIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", listToPlay.id);
                        }
                        manualIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX", Radio243295_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            manualIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", title);
                        }
                        // The manager's load intent for PLAYLIST_FILE travels along so the player
                        // can reload the playlist identified by PLAYLIST_ID.
                        Intent loadIntent = Radio243295_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        manualIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, autoplay, manualIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(cacheIntent);
                        }
                        String eventName = getEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio243295");
                        return true;
                    }
                }
                break;
            // Download only, with autoplay false in the fallback intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selection);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the request falls through and
            // nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(selection);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15: {
                playTrack(selection);
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio243295");
                return true;
            }
            // Pause and stop act only when the selected row is the current entry of the playlist
            // the service is playing.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            }
            // Resets the saved progress of the entry to 0, also resetting the player when it is
            // the current entry of the active playlist, then redraws the list so the row shows the
            // cleared progress.
            case 18: {
                boolean flush = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selection)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(selection), 0);
                        }
                        flush = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(selection), 0);
                        flush = true;
                    }
                    if (flush) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes through the bound cache service when available, otherwise through a DELETE
            // intent to the cache service.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selection);
                    if (audioItem != null) {
                        String path = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(path);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", path);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Known groups whose conditions failed still report the item as handled.
        return true;
    }

    /**
     * Nothing is added for an invalid index. Entries use the action as group id and the position
     * as item id, matching the decoding in onContextItemSelected; the ringtone entry also needs
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int selection) {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(selection)) {
            item = playlist.getItem(selection);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, selection, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, selection, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, selection, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, selection, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, selection, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Play starts the playlist's current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                startService(intent);

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio243295");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service;
            // otherwise only the playlist cursor moves and the list is redrawn.
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            // Toggles between SEQUENTIAL and SHUFFLE based on the effective order mode and
            // announces the new state.
            if (getOrderMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The playlist's repeat mode is cycled; without one, OFF is assumed.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Saves the playlist file when it is manager-owned and the manager is not already saving or
     * expanding, then stops the cache sync, unbinds, unregisters the receivers, drops cached views
     * so the next start finds them again, and collapses refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio243295_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * With a menu entry, progress is shown now and the flag cleared; without one, the flag makes
     * onCreateOptionsMenu show it once the menu is built.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * For manager-owned lists the stored status decides the resync: EXPANDED expands again, SAVED
     * reloads with a one-day max age of 86,400,000 ms; other statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio243295_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate. The scroll offset is taken from the live dialog
        // only while it is shown; otherwise the field is not written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * Called when the service is bound to this activity.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; from here on audioService is used
            // by every play, pause and stop path.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A playlist already paused in the service makes the time view blink right away.
            if (audioService != null && isPlaybackActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist activeList = audioService.getPlaylist();
                if (activeList != null && activeList.size() != 0) {
                    // When the service plays the same playlist its instance is adopted, so the
                    // cursor and state moved by the service are shown; if the service has no list
                    // or an empty one, this playlist is handed to it. A different non-empty list
                    // is left alone.
                    if (playlist.isSamePlaylist(activeList)) {
                        playlist = activeList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activeList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An autoplay index waits here when the service was not yet bound while
                // refreshTrackList ran.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                    return;
                }
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        /**
         * Only invoked when the service disconnects unexpectedly.
         */
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service switches to the shared cache file first and then merges this
     * activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio243295_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            metadataTask = null;
        }
    };

    /**
     * Reacts to the playlist manager's results: a loaded or expanded list replaces the shown one,
     * a missing list triggers expansion, and an expansion error ends refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        /**
         * Called after playlist already holds newList. When the service's list is another copy of
         * the same playlist, its current entry is located in newList, by index if it still
         * matches, else by item, then by uri; example: service at index 4 playing X, X at 6 in
         * newList, so newList moves to 6. Then the service gets newList.
         */
        private void applyPlaylistLoaded(Playlist newList) {
            if (audioService != null && newList != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    Playlist.prepare();
                    if (!serviceList.isEqualTo(playlist)) {
                        // A service busy with a different playlist keeps it; nothing is handed
                        // over.
                        if (!serviceList.isSamePlaylist(newList)) {
                            return;
                        }
                        int newIndex = serviceList.getCurrentIndex();
                        if (newIndex == -1 || !AudioItem.areSame(serviceList.getItem(newIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                newIndex = newList.indexOf(currentItem);
                                if (newIndex == -1) {
                                    newIndex = newList.indexOfUri(currentItem.uri);
                                }
                            } else {
                                newIndex = -1;
                            }
                        }
                        if (newList.isValidIndex(newIndex)) {
                            newList.setCurrentIndex(newIndex);
                        }
                    }
                    newList.playerState = audioService.getState();
                }
                audioService.setPlaylist(newList);
                audioService.playerType = 3;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // activeList and both modes are read before playlist is replaced, so the new list
            // inherits the old list's shuffle mode while repeat goes back to OFF; the loaded list
            // is saved back to PLAYLIST_FILE and given to the service if it was active or had
            // none.
            if ("com.mivorio.dev130378.app295281.Radio243295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist savedList = playlist;
                boolean activeList = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(savedList)) {
                        activeList = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getOrderMode();
                Playlist loadedList = Radio243295_PlaylistManager.getSharedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistLoaded(playlist);
                    refreshTrackList();
                    savePlaylistFile();
                    if (activeList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaybackActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app295281.Radio243295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A stored playlist that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app295281.Radio243295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded list without a save, since expandPlaylist
                // already asked the manager to save after expanding; progress is hidden even when
                // no list was returned.
                Playlist savedList = playlist;
                boolean activeList = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(savedList)) {
                        activeList = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getOrderMode();
                Playlist loadedList = Radio243295_PlaylistManager.getSharedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistLoaded(playlist);
                    refreshTrackList();
                    if (activeList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev130378.app295281.Radio243295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing.
            } else if ("com.mivorio.dev130378.app295281.Radio243295.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error changes the UI, by ending the refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name that PlaylistStatus does not define.
                    PlaylistStatus reason = PlaylistStatus.valueOf(status);
                    switch (reason) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Both the set and the error broadcast of the ringtone service are received; neither branch
     * changes anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service is playing this
     * playlist; broadcasts about another playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                // The state name is parsed with valueOf, which throws for a null or undefined
                // name; after any state change the list is redrawn so row states follow.
                String state = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up here and only here, so it is found after the
                        // first stop.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks the title unless it already shows no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position defaults to 0 when the extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a real text arriving while the player is stopped
                // and the title is not no_track becomes blank, matching the stop handling.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    message = "";
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a broadcast without a message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * player state name and current index; refreshTrackList scrolls back to this row.
     */
    private void savePosition() {
        int position = -1;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * The flag is also gated by isPlaybackActive, so a service playing another playlist leaves
     * play visible here; exactly one of play and pause is shown when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * True only when the service is known and plays a playlist that isSamePlaylist reports as this
     * one.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainedForConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info view is kept in trackInfoView for onPrepareDialog and the scroll save; OK or cancel
     * clears showingTrackInfo. Cancelling the progress dialog stops the running fetch and removes
     * the dialog so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case INFO_DIALOG_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case PROGRESS_DIALOG_ID: {
                ProgressDialog result = new ProgressDialog(this);
                result.setMessage(getString(R.string.getting_track_info));
                result.setIndeterminate(true);
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return result;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each showing of the progress dialog starts a fetch for pendingItem: stream info for live
        // streams, local metadata for assets, remote metadata otherwise; results return through
        // callbacks built with this activity and the item.
        if (id == PROGRESS_DIALOG_ID) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml is not queried again; empty stream
                    // info is shown instead.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.PlayerListener streamCallback = new Radio243295_TrackInfoPlayerListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                MetadataCallback metadataCallback = new Radio243295_TrackInfoMetadataCallback(this, item);
                if (item.isAsset()) {
                    MetadataTask localTask = new MetadataTask(metadataCallback);
                    infoTask = localTask;
                    try {
                        String path = item.uri;
                        // Asset paths are prefixed with a non-empty playlist folder; example:
                        // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        // When the asset cannot be opened the fetch state is cleared and a
                        // fallback task is posted with the item.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoFallbackTask(this, item));
                        }
                    }
                    return;
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(metadataCallback);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
            } else {
                if (handler != null) {
                    // Removal is posted so it runs after the dialog framework finishes preparing
                    // the dialog.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(PROGRESS_DIALOG_ID);
                            Toast.makeText(Radio243295.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
            return;
        }

        // Fills the info view from the trackInfo fields; a missing title shows track_has_no_title,
        // and each other field shows its heading, rule and text only when non-empty.
        if (id == INFO_DIALOG_ID && showingTrackInfo && trackInfoView != null) {
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                title.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
            }
            View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
            View artistRule = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistLabel != null) {
                    artistLabel.setVisibility(View.VISIBLE);
                }
                if (artistRule != null) {
                    artistRule.setVisibility(View.VISIBLE);
                }
                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistLabel != null) {
                    artistLabel.setVisibility(View.GONE);
                }
                if (artistRule != null) {
                    artistRule.setVisibility(View.GONE);
                }
                if (artist != null) {
                    artist.setVisibility(View.GONE);
                }
            }
            View albumLabel = trackInfoView.findViewById(R.id.album_heading);
            View albumRule = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumLabel != null) {
                    albumLabel.setVisibility(View.VISIBLE);
                }
                if (albumRule != null) {
                    albumRule.setVisibility(View.VISIBLE);
                }
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumLabel != null) {
                    albumLabel.setVisibility(View.GONE);
                }
                if (albumRule != null) {
                    albumRule.setVisibility(View.GONE);
                }
                if (album != null) {
                    album.setVisibility(View.GONE);
                }
            }
            View yearLabel = trackInfoView.findViewById(R.id.year_heading);
            View yearRule = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearLabel != null) {
                    yearLabel.setVisibility(View.VISIBLE);
                }
                if (yearRule != null) {
                    yearRule.setVisibility(View.VISIBLE);
                }
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearLabel != null) {
                    yearLabel.setVisibility(View.GONE);
                }
                if (yearRule != null) {
                    yearRule.setVisibility(View.GONE);
                }
                if (year != null) {
                    year.setVisibility(View.GONE);
                }
            }
            View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastLabel != null) {
                    shoutcastLabel.setVisibility(View.VISIBLE);
                }
                if (shoutcastRule != null) {
                    shoutcastRule.setVisibility(View.VISIBLE);
                }
                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastLabel != null) {
                    shoutcastLabel.setVisibility(View.GONE);
                }
                if (shoutcastRule != null) {
                    shoutcastRule.setVisibility(View.GONE);
                }
                if (shoutcast != null) {
                    shoutcast.setVisibility(View.GONE);
                }
            }
            View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
            View descriptionRule = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionLabel != null) {
                    descriptionLabel.setVisibility(View.VISIBLE);
                }
                if (descriptionRule != null) {
                    descriptionRule.setVisibility(View.VISIBLE);
                }
                if (description != null) {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll offset is applied in a posted runnable so it runs after the
                        // description has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionLabel != null) {
                    descriptionLabel.setVisibility(View.GONE);
                }
                if (descriptionRule != null) {
                    descriptionRule.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Clears the fetch state at once, then on the main thread replaces the progress dialog with
     * the info dialog. Details other than the StreamInfo.empty() instance add their description
     * after a blank line and a status block; example: title "S", description "D" gives "S", two
     * line separators, "D".
     */
    void showTrackInfo(final AudioItem info, final StreamInfo details) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);
                    if (details != null && details != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = details.getDescription().length() > 0 ?
                                info.title + nl + nl + details.getDescription() :
                                info.title;
                        // A non-zero status reads as online, zero as offline, followed by the
                        // listener counts and bitrate, each on its own line.
                        trackInfoShoutcast = getString(details.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                nl +
                                getString(R.string.metadata_current_listeners,
                                        details.currentListeners, details.uniqueListeners) +
                                nl +
                                getString(R.string.metadata_peak_listeners, details.peakListeners) +
                                nl +
                                getString(R.string.metadata_max_listeners, details.maxListeners) +
                                nl +
                                getString(R.string.metadata_bitrate, details.bitrate);
                    } else {
                        trackInfoTitle = info.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared and the description comes from the item,
                    // so no values from an earlier info dialog remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = info.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG_ID);
                    Analytics.logEvent("Radio", "Show Track Info", (isNewHtml(info.uri) ? "Valid 7.html" : "Invalid 7.html"));
                }
            });
        }
    }

    /**
     * A null uri counts as not new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands in the
     * second case.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio243295.PlaylistManager.action.LOAD", null, this, Radio243295_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent;
        intent = new Intent("com.mivorio.dev130378.app295281.Radio243295.PlaylistManager.action.SAVE", null, this, Radio243295_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The playlist is placed in the shared slot before the service is started, since the save
        // intent carries only the file name.
        Radio243295_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * -1 means read the text colour from the toolbar theme; the accent is a tint derived from that
     * colour when the theme exists. Views are looked up fresh here, so the local names shadow the
     * button fields. As a colour int -1 is opaque white, so a white foreground also takes the
     * theme path.
     */
    private void applyTheme(int defaultTextColor) {
        if (defaultTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            textColor = defaultTextColor;
        }
        accentColor = textColor;
        int colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (colorTheme != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, colorTheme), textColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int rawColor, int foregroundColor) {
        // A raw colour of -1 leaves the controls background unchanged; the foreground colour is
        // applied in either case.
        if (rawColor != -1) {
            toolbarColor = rawColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(foregroundColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Any running info fetch is cancelled and the service reference dropped before the base class
     * tears down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

}
