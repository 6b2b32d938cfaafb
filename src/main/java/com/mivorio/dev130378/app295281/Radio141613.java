/*
 * Runs a radio playlist screen: it shows the playlist in a RecyclerView, binds to AudioService for
 * playback and keeps the play, pause, title and time controls in step through local broadcasts
 * from that service. The playlist is either built straight from resource arrays or, when
 * expandable, loaded, expanded and saved by Radio141613_PlaylistManager, which answers through
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * undoes both, so the playlist, audioService and serviceBound fields change across those calls.
 * Context menu entries let the user fetch track info into dialogs, drive the cache service, and
 * set a track as a ringtone, notification or alarm sound after a chain of permission requests.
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
import android.text.format.DateUtils;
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
 * Implements the adapter's item-click and context-menu callbacks, so taps and long presses on list
 * rows are routed back into this activity with the row index.
 */
public class Radio141613 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Dialog ids for showDialog and onCreateDialog: TRACK_INFO_DIALOG shows the fields gathered
     * for a track, and GET_TRACK_INFO_DIALOG is the spinner shown while those fields are fetched.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * These three values are passed both as the pending request type and as the runtime-permission
     * request code, and each maps to one RingtoneManager type in requestStorageAndSetRingtone and
     * onRequestPermissionsResult.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_REQUEST = 2;
    private static final int ALARM_SOUND_REQUEST = 3;
    /**
     * File name handed to the playlist manager for load, save and expand requests, and to the
     * download completion load intent.
     */
    private static final String PLAYLIST_FILENAME = "Radio141613_playlist.json";
    private static final String CACHE_FILENAME = "Radio141613_cache.dat";

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();
    private static boolean defaultFlag = true;

    /**
     * The sound request waiting on a permission or the settings screen, with its row index; -1 in
     * either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    protected LinearLayoutManager mLayoutManager;
    protected RecyclerView recyclerView;
    /**
     * Overwritten from PodcastPreferences in onStart; the intents sent to the service pass player
     * type 3 directly.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
     * while the connection callback is still outstanding.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Flags that decide which context menu entries are added and acted on; the three sound entries
     * start disabled and sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the toolbar share action is always shown with an icon; when false it is removed
     * from the options menu.
     */
    private boolean shareIconEnabled = true;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * One Toast is created and reused, so a new message replaces the text of the visible one
     * rather than queueing another.
     */
    private Toast toast = null;

    /**
     * A no-argument Handler is tied to the looper of the thread that builds the activity, so
     * runnables posted from task callbacks run on that thread.
     */
    private final Handler handler = new Handler();

    private boolean blinkVisible = false;
    /**
     * Each run flips the elapsed-time view between visible and invisible, so repeated runs make it
     * blink while playback is paused; stopBlinking restores visibility.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Keeps the elapsed time (and seek bar, if any) in step with the service while it plays.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With a seek bar present, the bar and the text are both updated and the next tick is
            // posted on the bar; without one, only the text is updated and the tick is posted on
            // the time view.
            if(audioService != null) {
                if(progressBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position, which is shown as 0:00.
                    if(position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules only while playing, so the loop ends by itself when playback
                    // pauses or stops; updatePlaybackUi starts it again.
                    if(audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if(position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if(audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service object from the binder.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

            // Save the bound state.
            serviceBound = true;

            // Update the UI.
            updatePlaybackUi();

            // When the service is paused on this activity's playlist, the time starts blinking as
            // soon as the connection is made.
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Playlist handoff: if the service already holds the same playlist, this activity
            // adopts the service's copy so the current index and state are shared; if the service
            // holds none, it is given this one. A different non-empty service playlist is left
            // alone.
            if(playlist != null && audioService != null) {
                // See if the bound service has a different playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        // The two playlists are the same, use the service's version.
                        playlist = servicePlaylist;
                        // Every handoff to the service sets player type 3 and turns autoplay off,
                        // the same pair used in playTrack and the context menu actions.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launching intent wins over pendingAutoPlay; both are
                // reset after playing so the start happens once per launch.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if(pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service object from the binder.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

            // Save the bound state.
            cacheBound = true;

            // The cache file is switched before this activity's cache file is merged, so the merge
            // runs against the selection just made.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache task is dropped together with the connection it relied on.
            cacheTask = null;
        }
    };

    private AudioCacheService audioCacheService;
    private PlaylistLoader cacheTask;
    /**
     * Track info fields filled by the metadata callbacks or setStreamTrackInfo, shown by
     * onPrepareDialog, and saved and restored across recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    AudioItem currentItem;
    TrackInfoTask currentTask;
    boolean showingTrackInfo;
    /**
     * Holds the uri of a stream whose status info could not be read; isNewTrackInfoHtml compares
     * against it. Volatile, so a write from a background callback is seen by the UI thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Last text passed to setTrackTitle; saved in the bundle and compared against the no_track
     * string when playback stops.
     */
    private String statusText;
    private Playlist playlist;
    /**
     * Asks for the refresh spinner to start once the refresh menu item exists; startRefreshSpinner
     * sets it when the menu has not been created yet.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether the refresh item stays in the options menu; set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;

    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private int toolbarColor;
    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    private SyncTask syncTask;

    /**
     * -1 means the accent colour has not been resolved; onCreate fills it from AppResources.
     */
    int accentColor = -1;
    /**
     * Track index from the launching intent to play once the service and playlist are ready; -1
     * means none.
     */
    private int autoPlayTrack = -1;

    private View trackInfoView;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio141613_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * @return Always returns false.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int presetTextColor, int lowProfileTextColor) {
        // -1 means no preset colour, so the control bar keeps its previous background; the
        // low-profile colour is still passed on to applyThemeColors.
        if(presetTextColor != -1) {
            toolbarColor = presetTextColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(lowProfileTextColor);
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * Reconciles each playlist row's cache entry with the files on disk and with the service's
     * player state in the background, then redraws the list if anything changed. It runs against
     * the activity's playlist and cache service fields, and onStop cancels it.
     */
    final class SyncTask extends AsyncTask {
        Radio141613 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean needsUpdate = false;
            // Without a playlist and a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean useCache = NetworkUtils.isCacheAvailable();
                boolean allowDownloads = NetworkUtils.isDownloadAllowed();
                String uri;
                CacheItem item;
                AudioItem ai;

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playerItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every row, so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        ai = activity.playlist.getItem(i);
                        if (ai == null) {
                            continue;
                        }
                        uri = ai.uri;
                        boolean matchesPlayerItem = ai.isSameAs(playerItem);
                        if (activity.audioCacheService.isTracked(uri)) {
                            item = activity.audioCacheService.getCacheItem(uri);
                            // A row flagged cached loses the flag when caching is off or its file
                            // is missing; for example useCache false gives availableToPlay false
                            // and setCached(uri, false) even if the file exists.
                            if (item.cached) {
                                boolean availableToPlay = useCache && activity.isCachedFileAvailable(item.fileName);
                                if (!availableToPlay) {
                                    activity.audioCacheService.setCached(uri, false);
                                    needsUpdate = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean availableToPlay = useCache && activity.isCachedFileAvailable(item.fileName);
                                if (availableToPlay) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needsUpdate = true;
                            }
                            CacheItem.CacheState cacheItemState = item.state;
                            // Queued rows start downloading only when downloads are allowed and
                            // the item is downloadable and not a live stream.
                            if(allowDownloads && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if(ai.isDownloadable() && !ai.type.isLiveStream()) {
                                    activity.audioCacheService.download(ai.uri);
                                }
                            } else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !matchesPlayerItem)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                needsUpdate = true;
                            }
                        }

                        // Only the row that is the service's current item of this playlist goes on
                        // to mirror the player state.
                        if (!isCurrentPlaylist || !matchesPlayerItem) {
                            continue;
                        }

                        CacheItem.CacheState newState;
                        // Playing and streaming gives STREAMING, playing from a file gives
                        // PLAYING, paused gives PAUSED; any other state leaves the row as it is
                        // and does not count as a change.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                newState = CacheItem.CacheState.STREAMING;
                            } else {
                                newState = CacheItem.CacheState.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            newState = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }

                        activity.audioCacheService.setStatus(uri, newState);
                        needsUpdate = true;
                    }
                } else {
                    // With no service bound only the cached flags are reconciled; no downloads are
                    // queued and no player state is mirrored.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        ai = activity.playlist.getItem(i);
                        if (ai == null) {
                            continue;
                        }
                        uri = ai.uri;
                        if (activity.audioCacheService.isTracked(uri)) {
                            item = activity.audioCacheService.getCacheItem(uri);
                            if (item.cached) {
                                boolean availableToPlay = useCache && activity.isCachedFileAvailable(item.fileName);
                                if (!availableToPlay) {
                                    activity.audioCacheService.setCached(uri, false);
                                    needsUpdate = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean availableToPlay = useCache && activity.isCachedFileAvailable(item.fileName);
                                if (availableToPlay) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
            }
            // Boxed because the task is a raw AsyncTask whose result travels as Object to
            // onPostExecute.
            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object retval) {
            Boolean b = (Boolean)retval;
            boolean needsUpdate = b.booleanValue();
            // No redraw when the task was cancelled, nothing changed, or the list view is gone.
            if (isCancelled() || !needsUpdate || activity.recyclerView == null) {
                return;
            }
            RecyclerView.Adapter iadapter = activity.recyclerView.getAdapter();
            if (iadapter != null) {
                iadapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState		The saved UI state when the activity is restarting.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio141613_activity_title);

        // The control bar stub is filled with the radio controls layout; NO_ID leaves the inflated
        // root with the id from that layout, and the stub is hidden if inflation yields nothing.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if(controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(ViewStub.NO_ID);
            if(controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not cached and wired only if present, so layouts without
        // one of them still work.
        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        if(stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        // Set up our recycler view.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        if(accentColor == -1) accentColor = AppResources.getAccentColor(this);

        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was open or a fetch was running at save
        // time; it decides the max age passed to the playlist load below.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            currentItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(currentItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplies the saved status text so the title survives recreation.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent startIntent = getIntent();
        // The autoplay extra is read only on a fresh launch, not on recreation, so rotating the
        // screen does not restart a track.
        if(startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the manager is idle, an expandable playlist is requested from the saved file with a
        // one-day max age, or 0 while track info is shown or being restored; otherwise the
        // playlist is built directly from the resource arrays.
        if(!Radio141613_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio141613_track_types, R.array.Radio141613_track_files);
            if(playlistExpandable) {
                refreshNeeded = true;
                schedulePlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The built playlist carries this class as owner, AUTOMATIC source, the current
                // shuffle mode and repeat off, the same settings refreshPlaylist uses.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio141613/radio_playlist_295281_130378_141613";
                Playlist.PlaylistBuilder loadedBuilder = playlistBuilder.fromResources(this, R.array.Radio141613_track_files, R.array.Radio141613_track_titles, R.array.Radio141613_track_descriptions, R.array.Radio141613_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getPlaylistMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();
                refreshList();
            }
        } else {
            // Try to get the expanded playlist.
            if(savedInstanceState == null) refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio141613_track_types, R.array.Radio141613_track_files);

            // The spinner is shown only while expanding, not while loading a saved playlist.
            if(Radio141613_PlaylistManager.isExpanding(this)) {
                // Show progress indicator while we wait for the playlist to be expanded.
                startRefreshSpinner();
            }
        }

        // Tell the activity that the volume controls originate here.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad banner.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Get current screen rotation.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors resolve the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Starting colours, kept only when no toolbar theme resolves in applyThemeColors.
     */
    private int themeTextColor = -536870913;
    private int themeAccentColor = -536870913;

    /**
     * Uses the given text colour, or resolves one from the toolbar theme when given -1; the accent
     * colour is the theme's tint based on that text colour, falling back to the text colour. The
     * play, pause and stop icons are tinted and the title and time texts coloured with the text
     * colour.
     */
    private void applyThemeColors(int presetTextColor) {
        if(presetTextColor == -1) {
            int resolvedTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resolvedTheme != 0) {
                themeTextColor = presetTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, resolvedTheme));
            }
        } else {
            themeTextColor = presetTextColor;
        }

        themeAccentColor = themeTextColor;
        int resolvedTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resolvedTheme != 0) {
            themeAccentColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, resolvedTheme), themeTextColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if(pauseImage != null) {
            pauseImage.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
        if(trackTitleTextView != null) {
            trackTitleTextView.setTextColor(themeTextColor);
        }

        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if(currentTimeTextView != null) {
            currentTimeTextView.setTextColor(themeTextColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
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
    protected void onPause() {
        super.onPause();
        // The list position and playback state are written on every pause, so refreshList can
        // scroll back to them later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops any track info fetch and drops the references that its callback and the dialogs
        // would use.
        if(currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        currentItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item being fetched is saved only while a fetch is running; onCreate treats its
        // presence as a track info restore.
        if(currentItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", currentItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog view only while the dialog is showing;
        // otherwise the last stored value is kept.
        if(showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once per start with player type 3; the connection callback fills audioService and
        // hands the playlist over.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when null and onStop unregisters and nulls it, keeping
        // registrations paired with start and stop.
        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.Radio141613.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio141613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio141613.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio141613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio141613.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // With no connection yet this does nothing; the connection callback runs it again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if(playlistExpandable && !Radio141613_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if(syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if(serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again; updatePlaybackUi only resets the
        // title while trackTitleView is null.
        trackTitleView = null;
        progressBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react to a restart: an expanded result triggers
        // refreshPlaylist, and a saved one is reloaded with a one-day max age.
        if(playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio141613_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflate the menu.
     *
     * @param menu The options menu object that we're adding entries to.
     * @return true if the menu is ready to display.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get the menu inflater and then the menu.
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is forced into the toolbar with an icon when enabled, and removed from
        // the menu otherwise.
        if(shareIconEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // When a refresh was requested before the menu existed, the spinner starts now that the
        // item is available.
        if(refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When menu items are selected, handle them and return true.  Return false if we did NOT handle the menu item here.
     *
     * @param item						The menu item that was tapped by the user.
     * @return							A boolean value indicating whether or not the menu tap was handled in this method.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean found = false;

        switch (item.getItemId()) {
        // This entry only shows a toast and does not move the list.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            found = true;
            break;
        case R.id.refresh:
            // The list position is saved before the refresh so it can be restored when the
            // refreshed list is shown.
            savePlaybackState();  // Save location in playlist to use later.
            refreshPlaylist();  // Kick off the download & save process.
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio141613");
            Analytics.logEvent("Radio", "Refresh", null);
            found = true;
            break;
        case R.id.stop:
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            found = true;
            break;
        case R.id.share:
            // Share text: with an active service it is the listening_to string around the
            // now-playing text, skipped when empty or equal to no_track, then a space and the item
            // uri if shareable; otherwise it comes from the playlist's current item; the app name
            // is the fallback.
            String shareText = "";
            if(audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.hasShareableUri()) {
                    if(shareText.length() > 0)
                        shareText = shareText + " ";
                    shareText = shareText + currentItem.uri;
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if(shareText.length() == 0)
                shareText = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            found = true;
            break;
        // The shuffle cases leave found false, so the item is also passed on to the superclass.
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat changes count as handled only when a playlist exists.
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                found = true;
            }
            break;
        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                found = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                found = true;
            }
            break;
        }

        if(!found) {
            if(super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        } else {
            return true;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState; both OK and cancel clear showingTrackInfo so a recreated
                // activity does not show the dialog again.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }

            case GET_TRACK_INFO_DIALOG:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and removes the dialog, so the next
                // showDialog builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            currentItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each field group (heading, divider line and text) is shown only when its value
                // is non-empty and hidden otherwise; an empty title falls back to
                // track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastCastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastCastHeading != null)
                            shoutcastCastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastCastLine != null)
                            shoutcastCastLine.setVisibility(View.VISIBLE);
                        if (shoutcastCastText != null) {
                            shoutcastCastText.setText(trackShoutcast);
                            shoutcastCastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastCastHeading != null)
                            shoutcastCastHeading.setVisibility(View.GONE);
                        if (shoutcastCastLine != null) shoutcastCastLine.setVisibility(View.GONE);
                        if (shoutcastCastText != null) shoutcastCastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the dialog has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case GET_TRACK_INFO_DIALOG:
            {
                // Preparing the spinner dialog starts the fetch for currentItem: live streams use
                // StreamInfoTask unless the uri matches lastBadHtml, in which case empty info is
                // shown at once; assets use MetadataTask on a file descriptor; everything else
                // uses RemoteInfoTask with the uri.
                final AudioItem item = currentItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfoHtml(item.uri)) {
                            currentItem = item;
                            StreamInfoTask task = new StreamInfoTask(new TrackInfoDownloadCallback(this, item));
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }

                    currentItem = item;
                    MetadataCallback updater = new Radio141613_TrackInfoMetadataCallback(this, item);

                    if(item.isAsset()) {
                        MetadataTask task = new MetadataTask(updater);
                        currentTask = task;
                        try {
                            String audioFilename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the item uri; folder
                            // "radio" with "a.mp3" gives "radio/a.mp3", and a null or empty folder
                            // gives "a.mp3".
                            String mediaPath = folder != null && !"".equals(folder) ? folder + "/" + audioFilename : audioFilename;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(mediaPath)});
                            return;
                        } catch(IOException e) {
                            // A missing asset clears the fetch state and posts the error runnable
                            // instead of starting a task.
                            e.printStackTrace();
                            currentTask = null;
                            currentItem = null;

                            if(handler != null) handler.post(new Radio141613_TrackInfoErrorRunnable(this, item));
                            return;
                        }
                    }

                    RemoteInfoTask task = new RemoteInfoTask(updater);
                    currentTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }

                // Reached only when there is no item to fetch; an error toast is posted and the
                // failure logged.
                if (handler != null) handler.post(new Radio141613_ToastErrorRunnable(this));

                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
        }
    }

    /**
     * Sets mode and optionally shows a Toast with a message.
     *
     * @param shuffleMode The mode to set.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The shuffle mode goes to both the local playlist and the service's playlist, then is
        // committed to preferences by name under PLAYLIST_MODE.
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save the mode in preferences.
        SharedPreferences prefs = getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if(e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }

        // Show feedback to the user if asked.
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets mode and optionally shows a Toast with a message.
     *
     * @param mode The mode to set.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The repeat mode is set through the service and on the local playlist, then committed
        // under REPEAT_MODE; commit writes before returning.
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save the mode in preferences.
        SharedPreferences prefs = getAppPreferences();
        if(prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if(e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        // Show feedback to the user if asked.
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private SharedPreferences getAppPreferences() {
        // Private preference file shared with any code that opens the same name.
        return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", Context.MODE_PRIVATE);
    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Called when the playlist item is selected.
     *
     * @param index						The index of the song that they tapped.
     */
    @Override
    public void onItemClick(int index) {
        // Negative indices are ignored; any other index goes to playTrack, which checks it against
        // the adapter.
        if(index < 0) return;

        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio141613");
    }

    /**
     * Create the context menu.
     * @param menu
     * @param contextMenuIndex
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int contextMenuIndex) {
        // The group id encodes the action and the item id carries the row index, which
        // onContextItemSelected decodes; for example sharing row 5 is group 4, item 5. Nothing is
        // added for an invalid index.
        if(playlist == null || !playlist.isValidIndex(contextMenuIndex)) return;

        AudioItem item = playlist.getItem(contextMenuIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, contextMenuIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony as well as the flag; hasTelephony counts a missing
        // TelephonyManager as telephony present.
        if (ringtoneAllowed && hasTelephony())
            menu.add(1, contextMenuIndex, 0, R.string.audio_context_menu_ringtone);

        if (notificationAllowed)
            menu.add(2, contextMenuIndex, 0, R.string.audio_context_menu_notification_sound);

        if (alarmAllowed)
            menu.add(3, contextMenuIndex, 0, R.string.audio_context_menu_alarm_sound);

        if(shareAllowed)
            menu.add(4, contextMenuIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateItemContextMenu; -1 passes the item to the
        // superclass.
        int contextMenuIndex = item.getItemId();
        if(contextMenuIndex == -1) return super.onContextItemSelected(item);

        switch(item.getGroupId()) {
        case 1: // ring tone
            if(ringtoneAllowed) {
                // With write-settings access the storage permission step runs directly; otherwise
                // the settings screen is requested first and onActivityResult resumes the chain
                // with the pending code and index.
                if (canWriteSettings())
                    requestStorageAndSetRingtone(RINGTONE_REQUEST, contextMenuIndex);
                else
                    requestWriteSettingsPermission(RINGTONE_REQUEST, contextMenuIndex);
            }
            break;
        case 2: // notification sound
            if(notificationAllowed) {
                if (canWriteSettings())
                    requestStorageAndSetRingtone(NOTIFICATION_SOUND_REQUEST, contextMenuIndex);
                else
                    requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST, contextMenuIndex);
            }
            break;
        case 3: // alarm sound
            if(alarmAllowed) {
                if (canWriteSettings())
                    requestStorageAndSetRingtone(ALARM_SOUND_REQUEST, contextMenuIndex);
                else
                    requestWriteSettingsPermission(ALARM_SOUND_REQUEST, contextMenuIndex);
            }
            break;
        case 4: // share
            if(shareAllowed) {
                Intent shareIntent = null;
                int stringResource;
                if(playlist != null) {
                    AudioItem item2 = playlist.getItem(contextMenuIndex);
                    if (item2 != null) {
                        // Share text for one row is built by buildNowPlayingText, with the app
                        // name as the fallback.
                        String shareText = buildNowPlayingText(item2);
                        if (shareText.length() == 0)
                            shareText = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        stringResource = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, stringResource, Toast.LENGTH_LONG).show();
                    }
                } else {
                    stringResource = R.string.error_no_playlist;
                    Toast.makeText(this, stringResource, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) startActivity(shareIntent);
            }
            break;
        case 6: // info
            if(playlist != null) {
                AudioItem playlistItem = playlist.getItem(contextMenuIndex);
                if(playlistItem != null) {
                    // Setting currentItem before showDialog is what makes onPrepareDialog start
                    // the fetch for this row.
                    playlistItem.type.isLiveStream();
                    currentItem = playlistItem;
                    showDialog(GET_TRACK_INFO_DIALOG);
                }
            }
            break;
        case 11: // Cache download
            if(playlist != null) {
                AudioItem playlistItem = playlist.getItem(contextMenuIndex);
                if(playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                    // The request code is part of a PendingIntent's identity and extras are not,
                    // so each pending intent gets a code from IdGenerator.next to keep it from
                    // matching an existing one.
                    int requestCode = IdGenerator.next();
                    Playlist app = playlist;
                    String title = playlistItem.title;

                    // Intent that plays the track once the download completes.
                    Intent downloadCompleteIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null, this, AudioService.class);
                    downloadCompleteIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", contextMenuIndex);
                    downloadCompleteIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                    if(app != null)
                        downloadCompleteIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", app.id);
                    downloadCompleteIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX", Radio141613_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty())
                        downloadCompleteIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", title);
                    Intent playCompleteIntent = Radio141613_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    downloadCompleteIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playCompleteIntent, 0));

                    PendingIntent result = PendingIntent.getService(this, requestCode, downloadCompleteIntent, 0);
                    if(result == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // A bound cache service is called directly; otherwise a DOWNLOAD intent
                    // carries the uri, autoplay true and the pending play intent.
                    if(audioCacheService != null) {
                        audioCacheService.startDownload(playlistItem.uri, false, true, result);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", playlistItem.uri);
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", result);
                        startService(intent);
                    }

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio141613");
                }
            }
            break;
        case 12: // Cache add to queue
            if(playlist != null) {
                AudioItem playlistItem = playlist.getItem(contextMenuIndex);
                if(playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                    // Queues the download through the bound cache service, or by intent with
                    // autoplay false.
                    if(audioCacheService != null) {
                        audioCacheService.download(playlistItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", playlistItem.uri);
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case 13: // Cache cancel download
            // Cancelling needs a bound cache service; without one nothing happens.
            if(playlist != null && audioCacheService != null) {
                AudioItem playlistItem = playlist.getItem(contextMenuIndex);
                if(playlistItem != null) {
                    audioCacheService.cancelDownload(playlistItem.uri);
                }
            }
            break;
        case 14: // Play
        case 15: // Resume
            playTrack(contextMenuIndex);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio141613");
            break;
        case 16: // Pause
            // Pause and stop act only when this row is the service's current item in this same
            // playlist.
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuIndex)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case 17: // Stop
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuIndex)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case 18: // Stop playing and delete cache
            // If this row is playing, the player is reset first; either way the row's cache
            // progress is set to 0 through a bound cache service and the list is redrawn.
            if(audioService != null && playlist != null) {
                boolean deleted = false;
                if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.reset();
                    if(audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(contextMenuIndex), 0);
                    }
                    deleted = true;
                } else if(audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(contextMenuIndex), 0);
                    deleted = true;
                }

                if(deleted) {
                    RecyclerView.Adapter iadapter = recyclerView.getAdapter();
                    if(iadapter != null) {
                        iadapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19: // Cache delete
            if(playlist != null) {
                AudioItem playlistItem = playlist.getItem(contextMenuIndex);
                if(playlistItem != null) {
                    // Deletes the cached file through the bound service, or with a DELETE intent
                    // when not bound.
                    if(audioCacheService != null) {
                        audioCacheService.deleteFile(playlistItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", playlistItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        // Every group handled above reports the item as consumed.
        return true;
    }

    private void schedulePlaylistLoad(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
        // PlaylistManagerReceiver; not loaded leads to an expand.
        Intent load = new Intent("com.mivorio.dev130378.app295281.Radio141613.PlaylistManager.action.LOAD", null, this, Radio141613_PlaylistManager.class);
        load.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        load.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }

    /**
     * Can be called from task callbacks: the fetch state is cleared at once, and the dialog swap
     * is posted so the spinner is removed, fields are filled, scroll is reset and the info dialog
     * is shown in that order.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        currentTask = null;
        currentItem = null;

        if (handler != null) handler.post(new Runnable() {
            public void run() {
                removeDialog(GET_TRACK_INFO_DIALOG);
                setStreamTrackInfo(item, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
                // The analytics label depends on whether the uri matches lastBadHtml.
                Analytics.logEvent("Radio", "Show Track Info", isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

    /** Fills the track info fields from a live stream's status information. */
    private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
        String metadata;
        // Compared by identity with the shared empty instance; empty or null info leaves the title
        // alone and the metadata blank.
        if(info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");

            // A non-empty stream description is appended to the title after a blank line.
            if(info.getDescription().length() > 0)
                trackTitle = item.title + separator + separator + info.getDescription();
            else
                trackTitle = item.title;

            // Five lines: online when status is nonzero, current and unique listeners, peak,
            // maximum and bitrate.
            metadata = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackTitle = item.title;
            metadata = "";
        }
        trackShoutcast = metadata;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Builds title plus details in brackets: artist, album and year joined by commas in that
     * order, for example title T with artist A and year Y gives "T (A, Y)", and album B alone
     * gives "T (B)". A shareable uri is appended after a space; with no title the uri alone is
     * used, and the result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        details = details + artist;
                        if(hasAlbum) details = details + ", " + album;
                        if(hasYear) details = details + ", " + year;
                    } else if(!hasAlbum) {
                        if(hasYear) details = details + year;
                    } else {
                        details = details + album;
                        if(hasYear) details = details + ", " + year;
                    }
                    title = details + ")";
                }
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing this activity's playlist; play shows in
        // every other case.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty file name and a file that exists at
        // the cache path.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private boolean isNewTrackInfoHtml(String html) {
        // Takes a uri despite the parameter name; false for null or for the uri recorded as bad.
        return html != null && !html.equals(lastBadHtml);
    }

    /** Hands the new playlist to the service, keeping the service's current track selected. */
    private void syncPlaylist(Playlist provider) {
        // Hands the given playlist to the service but keeps the service's current track: if the
        // service's copy still points at its current item that index is used, otherwise the item
        // is looked up in the new playlist by equality and then by uri. A playlist of a different
        // identity is not handed over at all.
        if(audioService != null && provider != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                if(!servicePlaylist.isEqualTo(playlist)) {
                    if(!servicePlaylist.isSamePlaylist(provider)) {
                        return;
                    }
                    int selectedItem = servicePlaylist.getCurrentIndex();
                    if(selectedItem == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedItem), audioService.getCurrentItem())) {
                        AudioItem serviceSelectedItem = audioService.getCurrentItem();
                        if(serviceSelectedItem != null) {
                            selectedItem = provider.indexOf(serviceSelectedItem);
                            if(selectedItem == -1)
                                selectedItem = provider.indexOfUri(serviceSelectedItem.uri);
                        } else {
                            selectedItem = -1;
                        }
                    }
                    // Make sure the selected item is still in the new playlist.
                    if(provider.isValidIndex(selectedItem)) {
                        provider.setCurrentIndex(selectedItem);
                    }
                }
                // The service's player state is copied so rows show the right state after the
                // swap.
                provider.playerState = audioService.getState();
            }
            audioService.setPlaylist(provider);
            audioService.playerType = 3;
        }
    }

    private void playTrack(int index) {
        if(playlist != null) {
            // The local current index moves even when the service is not bound yet.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // Plays only if the adapter has an item at the index and the service is bound; the
        // playlist is handed over before the PLAY intent so the index refers to it.
        if((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes updatePlaybackUi reset the title for the new
            // track.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                // When not bound, the same intent is used to bind, and the UI update waits for the
                // connection callback.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio141613.PlaylistManager.action.SAVE", null, this, Radio141613_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is published through the manager's static setter before the SAVE intent, so
        // the service has it when it handles the save.
        Radio141613_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the title can still be saved
        // and restored.
        statusText = title;
        if(trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String time) {
        if(currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void startRefreshSpinner() {
        // Without a menu item yet, remember to start once the menu is created.
        if (refreshMenuItem != null) {
            // With a menu item the spinner starts and the pending flag is cleared; without one the
            // flag defers the start to onCreateOptionsMenu.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private void startBlinking() {
        if(blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Visibility is restored because the blinker may have left the time view invisible.
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if(progressBar == null) progressBar = (SeekBar)findViewById(R.id.seekbar);
        if(progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlaybackUi() {
        // Acts only when the service holds this playlist; an active service sets the title (only
        // when no view is cached), the time, and restarts the one-second progress loop while
        // playing.
        if(audioService != null && isPlayingCurrentPlaylist()) {
            if(audioService.isActive()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if(audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Order of preference: the local playlist's mode, then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        if(mode == null) {
            if(playlist != null) {
                return playlist.shuffleMode;
            }
            if(audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void refreshPlaylist() {
        // Ask the playlist manager to expand the playlist; it broadcasts when done.
        Intent expand = new Intent("com.mivorio.dev130378.app295281.Radio141613.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio141613_PlaylistManager.class);
        // A fresh playlist with the standard settings is published for the manager to fill from
        // the resource arrays; SAVE_AFTER_EXPANDING has the manager store the result, and
        // PLAYLIST_EXPANDED stops the spinner.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio141613/radio_playlist_295281_130378_141613";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Radio141613_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expand.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", R.array.Radio141613_track_files);
        expand.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio141613_track_titles);
        expand.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio141613_track_descriptions);
        expand.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio141613_track_types);
        expand.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expand.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        // Show progress indicator while we wait for the playlist to be expanded.
        startRefreshSpinner();
    }

    /** Refresh the list.
     */
    private void refreshList() {
        if(recyclerView == null) return;

        // Set up adapter and populate list.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio141613));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore last list position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            // listIndex is written by savePlaybackState; 0 is used when it was never saved.
            int index = prefs.getInt("listIndex", 0);
            if(mLayoutManager != null)
                mLayoutManager.scrollToPosition(index);
        }

        if(playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another playlist; the
            // launch index is cleared even when nothing starts.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if(!pendingAutoPlay) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    private void requestStorageAndSetRingtone(int requestType, int index) {
        // The pending code and index are stored first because the rationale dialog and the
        // permission result both read them later.
        pendingRequestCode = requestType;
        pendingRequestIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog asks first and OK requests the permission
            // with the pending code; cancel or negative clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                ActivityCompat.requestPermissions(Radio141613.this, permissions, pendingRequestCode);
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                };
                showConfirmDialog(message, dialogListener, cancelListener);
                return;
            }
            String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            // The result arrives in onRequestPermissionsResult, keyed by the request type.
            ActivityCompat.requestPermissions(this, permissions, requestType);
            return;
        }

        // With the permission held the sound is set at once and the pending request cleared.
        switch(requestType) {
            case RINGTONE_REQUEST:
                setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_SOUND_REQUEST:
                setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_SOUND_REQUEST:
                setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestType, int index) {
        pendingRequestCode = requestType;
        pendingRequestIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen that grants this app permission to modify settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        };
        showConfirmDialog(message, dialogListener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == WRITE_SETTINGS_REQUEST) {
            boolean hasWriteSettings = canWriteSettings();
            if (hasWriteSettings) {
                // Access granted and a pending request present resumes at the storage permission
                // step; otherwise the pending request is dropped.
                if (pendingRequestCode != -1 && pendingRequestIndex != -1) {
                    requestStorageAndSetRingtone(pendingRequestCode, pendingRequestIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case RINGTONE_REQUEST:
                // Uses the index stored before the request; the pending fields are cleared
                // afterwards whatever the result or code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    private boolean canWriteSettings() {
        // Write-settings access is checked from API 23; earlier versions report it as granted.
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setItemAsSound(int index, int soundType) {
        String state = Environment.getExternalStorageState();
        // Needs mounted external storage, a playlist, a valid index and a non-live item; ringtones
        // also need telephony. SetRingtoneService receives the item, folder and type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if(playlist != null) {
                AudioItem item;
                if(playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams can't be set as ringtones or notification sounds.
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones can't be set on devices without telephony.
                    if(!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        int baseString;

        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                baseString = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                baseString = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                baseString = R.string.alarm_sound;
                break;

            default:
                // Every caller in this class passes one of the three RingtoneManager types, so
                // this branch is not reached from here.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(baseString);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onClick(View v) {
        if(v == null) {return;}

        int id = v.getId();
        if(id == R.id.play) {
            // Play hands the playlist over and starts at its current index, or index 0 when there
            // is no playlist.
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                int startIndex = 0;
                if(playlist != null) {
                    startIndex = playlist.getCurrentIndex();
                }
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", startIndex);
                intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio141613");
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(id == R.id.prev) {
            // Previous and next go to the service when it is playing this playlist; otherwise only
            // the local cursor moves and the list is redrawn.
            if(isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.next) {
            if(isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast saying the new state.
            if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            // The cycle starts from the playlist's repeat mode, so a tap moves to the next one.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            switch(mode) {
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

    private void savePlaybackState() {
        if(mLayoutManager != null) {
            // Saves the first fully visible row, or 0 when none is, along with the player state
            // name and current track when a playlist exists.
            int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Gets the ID representing this activity's events for analytics.
     *
     * @return The event ID.
     */
    private static String getAnalyticsEvent() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If this playlist isn't playing at the moment, this activity isn't really interested.
            if(!isPlayingCurrentPlaylist()) return;

            // stateString must name an AudioService.PlaybackState constant; valueOf throws for
            // anything else.
            if("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);

                // Update the UI based on the new state.
                switch(AudioService.PlaybackState.valueOf(stateString)) {
                // Preparing shows pause, stops blinking and resets the time; Stopped resets
                // progress and blanks the title unless it shows no_track; Playing runs
                // updatePlaybackUi to restart the progress loop; Paused shows play and blinks.
                case Preparing:
                    if(audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if(progressBar != null) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // The list is redrawn after any state change so the rows show the new state.
                RecyclerView.Adapter iadapter = recyclerView.getAdapter();
                if (iadapter != null)
                    iadapter.notifyDataSetChanged();
            } else if("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                if(progressBar != null) {
                    // A missing position extra reads as 0 and shows 0:00.
                    int msecs = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(msecs);
                    setCurrentTimeText(TimeFormatter.format(msecs));
                } else {
                    int msecs = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(msecs));
                }
            } else if("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; when the service is stopped and the title holds real
                // text, the title is blanked instead.
                if(nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                // Service errors replace the title text; a missing message leaves it alone.
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev130378.app295281.Radio141613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isUsedByService is worked out against the old playlist before it is replaced:
                // true when the service has no playlist or the same one.
                boolean isUsedByService = false;

                // See if this playlist is used by the service.
                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                        isUsedByService = true;
                }

                // The loaded playlist keeps the current shuffle mode but repeat is reset to OFF,
                // then it is synced, listed, saved and handed to the service if it was using it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio141613_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if(isUsedByService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Blinking resumes when the service is paused on the newly loaded playlist.
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if("com.mivorio.dev130378.app295281.Radio141613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is expanded from the resources instead.
                refreshPlaylist();
            } else if("com.mivorio.dev130378.app295281.Radio141613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isUsedByService = false;

                // See if this playlist is used by the service.
                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                        isUsedByService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio141613_PlaylistManager.getCurrentPlaylist();
                // Same handling as a load without the save, since the expand request already asks
                // the manager to save; the spinner stops even when no playlist arrived.
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();

                    if(isUsedByService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stop the progress indicator that has shown us a refresh is happening.
                stopRefreshSpinner();
            } else if("com.mivorio.dev130378.app295281.Radio141613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev130378.app295281.Radio141613.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if(status == null) {
                    return;
                }

                // status must name a PlaylistStatus constant; only an expand error stops the
                // spinner, and other errors are ignored here.
                switch(PlaylistStatus.valueOf(status)) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
