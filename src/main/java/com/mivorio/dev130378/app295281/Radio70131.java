/*
 * Runs a radio station list screen that shows a Playlist in a RecyclerView and plays it through a
 * bound AudioService. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Radio70131_PlaylistManager, which answers with local
 * broadcasts that replace the shared playlist field. Receivers registered in onStart and
 * unregistered in onStop turn service and manager events into updates of the title, time text,
 * seek bar, play/pause buttons and list rows. A per-track context menu opens a track-info dialog
 * filled by background tasks, sets a track as a system sound after settings and storage permission
 * steps, or shares it as text. Track-info and refresh state survive recreation through the
 * saved-instance bundle.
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
import android.content.res.Resources;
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
 * Acts as click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so user actions on the list end in playTrack, dialog ids 2 and 3, or the
 * sound and share handlers. Most methods read the shared playlist and audioService fields, and
 * either may be null until the playlist arrives and the service connects.
 */
public class Radio70131 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /* PARENT ACTIVITY HANDLING --------------------------------------------------------------------
     */

    private static ParentChecker activityHelper = new ParentChecker();

    /* DISPLAY AND UI ------------------------------------------------------------------------------
     */

    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists; it is saved under
     * StatusText so onCreate can put the same title back, and the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string.
     */
    private String statusText;

    /* SERVICES ------------------------------------------------------------------------------------
     */

    private AudioService audioService;

    /**
     * Non-null only between onStart and onStop; onStart registers it only while it is null, and
     * onStop nulls it after unregistering, so a start without a stop in between does not register
     * it twice.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     */
    private boolean cacheBound;

    /**
     * Taken from the binder's service reference on connect; the download, cancel, progress and
     * delete context-menu paths call it directly when it is set and otherwise start
     * AudioCacheService with intents carrying the same uri.
     */
    private AudioCacheService cacheService;

    /**
     * Listens for RINGTONE_SET and ERROR from SetRingtoneService, with the same null-guarded
     * register and unregister as audioReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives the playlist manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts;
     * this is the only path by which an expandable playlist reaches the screen.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /* SHARED UTILITIES ----------------------------------------------------------------------------
     */

    private LocalBroadcastManager localBroadcaster;

    /**
     * Cancelled and cleared in onStop, so its loop stops at the next isCancelled check and
     * onPostExecute skips the redraw.
     */
    private CacheSyncTask cacheSyncTask;

    /* TRACK INFO DIALOG ---------------------------------------------------------------------------
     */

    private View trackInfoView;

    /**
     * Scroll offset of the track-info ScrollView; onSaveInstanceState reads it from the live view,
     * onPrepareDialog applies it with a posted scrollTo, and showTrackInfo resets it to 0 for
     * every new item.
     */
    int trackInfoScrollY;

    /**
     * These strings feed the track-info dialog; onPrepareDialog hides the heading, divider and
     * text of any optional one that is null or empty, so showTrackInfo sets the ones it has no
     * value for to "" rather than leaving values from a previous track.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    /**
     * Multi-line listener and bitrate summary built by showTrackInfo from StreamInfo; empty for
     * files and for streams whose info was not fetched.
     */
    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose info is being fetched while dialog 3 is up; it is saved as a parcelable so a
     * recreated activity still counts as restoring track info, and it is cleared by cancelling the
     * dialog, by showTrackInfo, by an asset open failure, and in onDestroy.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Background fetch behind dialog 3: a StreamInfoTask for live streams, a MetadataTask for
     * assets, or a RemoteInfoTask otherwise; cancelled when the dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * isNewHtml compares stream uris with this value, and a stream whose uri equals it skips the
     * StreamInfoTask and shows only title and description; volatile makes a write on one thread
     * visible to reads on another.
     */
    volatile String lastBadHtml;

    /* PLAYLIST MANAGEMENT -------------------------------------------------------------------------
     */

    private boolean playlistExpandable;

    /**
     * When true, refreshPlaylistView or onServiceConnected starts track 0 once both playlist and
     * service exist; every such attempt clears it, and onCreate always resets it to false.
     */
    private boolean pendingAutoPlay;

    /* PLAYLIST AND LIST VIEW ----------------------------------------------------------------------
     */

    private boolean retainingInstance;

    /**
     * Its adapter is an AudioListAdapter created in refreshPlaylistView; the receivers and
     * context-menu handlers redraw it with notifyDataSetChanged after state changes.
     */
    protected RecyclerView recyclerView;

    /**
     * Its first completely visible position is stored as listIndex by savePlaylistIndex, and
     * refreshPlaylistView scrolls back to that position.
     */
    protected LinearLayoutManager layoutManager;

    /* PROGRESS ANIMATION --------------------------------------------------------------------------
     */

    private MenuItem refreshMenuItem;

    /**
     * True when a refresh animation was requested before refreshMenuItem existed;
     * onCreateOptionsMenu starts the animation once the item is found, and the value is saved so a
     * rotation keeps the animation running.
     */
    private boolean refreshAnimating;

    /**
     * Keeps the refresh item in the options menu; only an expandable playlist sets it, and it is
     * saved and restored with the other refresh state.
     */
    private boolean needRefreshAction;

    /* TRACK INFO STATE AND PLAYLIST ---------------------------------------------------------------
     */

    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. The manager's LOADED and EXPANDED broadcasts replace it, and
     * onServiceConnected swaps in the service's own instance when both describe the same playlist,
     * so later changes such as shuffleMode reach one shared object.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader playlistTask;

    /* PERMISSION REQUEST --------------------------------------------------------------------------
     */

    private static final int WRITE_EXTERNAL_STORAGE_TYPE_RINGTONE = 1;
    /**
     * Request codes 1 to 3 tell which sound kind a storage permission request was for;
     * onRequestPermissionsResult and setAsSoundWithPermission map them to startSetSound types 1, 2
     * and 4.
     */
    private static final int WRITE_EXTERNAL_STORAGE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int WRITE_EXTERNAL_STORAGE_TYPE_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the saved sound
     * request when a result arrives under this code.
     */
    private static final int SYSTEM_SETTINGS_PERMISSION_REQUEST = 50;

    /* TEMPORARY VARIABLES SAVED BEFORE PROMPTING FOR PERMISSIONS ----------------------------------
     */

    int appNameId = -1;
    /**
     * Request code (1 to 3) saved before a settings or permission prompt so the callback knows
     * which sound kind to continue with; -1 means nothing is pending, and every confirm, cancel
     * and result path resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the track chosen in the context menu, passed along as the first
     * argument of startSetSound; -1 means nothing is pending.
     */
    private int pendingSoundType = -1;

    /* CONTENT VIEW AND UI FIELDS ------------------------------------------------------------------
     */

    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText; progressUpdater posts through it and the blinker
     * toggles its visibility.
     */
    private TextView currentTimeView;
    /**
     * playTrack and onStop null this so updateNowPlayingUi, whose title refresh runs only while it
     * is null, rewrites the title from the service; setTrackTitle finds the view again.
     */
    private TextView titleView;

    /**
     * Only play and pause have their visibility switched, by updatePlayPauseButtons; stop keeps
     * its layout visibility.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /* PREFERENCES ---------------------------------------------------------------------------------
     */

    /** The type of player being used. */
    private PlayerType streamMode = PlayerType.STREAM;

    /** Toast reused whenever a toast needs to be shown. */
    private Toast toast = null;

    /**
     * Overwritten by applyThemeColors with the toolbar theme text color or the swatch text color;
     * the initial value stays only when the theme lookup finds no toolbar_theme style and no
     * swatch color arrives.
     */
    private int textColor = -536870913;
    /**
     * Starts as a copy of textColor in applyThemeColors and becomes the theme's tint of that color
     * when a toolbar_theme style exists.
     */
    private int accentColor = -536870913;

    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop; playTrack rebinds
     * when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind again while the connection is
     * still pending; onStop clears it after unbinding.
     */
    private boolean bindRequested = false;

    /**
     * These flags gate the context-menu entries and their handlers in onContextItemSelected; as
     * initialised, only sharing is enabled.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;

    /**
     * When true the share item is pinned to the toolbar with its icon; when false it is removed
     * from the options menu.
     */
    private boolean showShareAction = true;

    /* helper for blinking the 'current time' text while paused */

    private boolean blinkVisible = false;

    /**
     * Created during construction on the UI thread, so runnables posted to it, such as dialog
     * removal and showTrackInfo's work, run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips currentTimeView between visible and invisible, which makes the time text
     * blink while paused; the Playing, Stopped and Preparing handlers stop the blinker and force
     * the view visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /* SCREEN ORIENTATION --------------------------------------------------------------------------
     */

    private int displayRotation = -1;

    /* PLAYER --------------------------------------------------------------------------------------
     */

    private int autoPlayTrack = -1; // index of track to play when service is ready

    /* helper Runnable to update the 'current time' UI with the current time */

    private Runnable progressUpdater = new Runnable() {
        // Copies the service position into the seek bar, when one is set, and into the time text,
        // showing 0:00 when the position is -1; it reposts itself after 1000 ms only while the
        // service is playing, so a pause or stop ends the loop without removing callbacks.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /* connection to play service */

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder's reference, repaints the now-playing views, and
        // resumes blinking when the service is paused on this playlist. It then reconciles
        // playlists: an empty service receives ours without auto-play, and a service holding the
        // same playlist makes its instance ours. Auto-play comes last because playTrack needs both
        // the service and the adapter's items.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();

            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();

                }
            }

            // The playlist may still be loading through the manager; it then reaches the service
            // later through PlaylistManagerReceiver.
            if (playlist == null)
                return;

            if (audioService == null)
                return;

            Playlist currentPlaylist = audioService.getPlaylist();
            // The service has nothing queued, so it takes this playlist with auto-play off and
            // nothing starts until the user or the auto-play step below chooses a track.
            if (currentPlaylist == null || currentPlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else if (playlist.isSamePlaylist(currentPlaylist)) {
                playlist = currentPlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(currentPlaylist);
            }

            // An AutoPlayTrack extra from the launching intent wins over pendingAutoPlay; both are
            // cleared here so a later rebind after onStop and onStart does not start playback
            // again.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                pendingAutoPlay = false;
                return;
            }

            if (pendingAutoPlay) {
                playTrack(0);

                pendingAutoPlay = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /* connection to cache service */

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder's reference is read without a null check, and switchFile to
            // audio_cache.dat is called before mergeCacheFile with this screen's
            // Radio70131_cache.dat.
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio70131_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // A disconnect clears the bound flag and the playlistTask reference; cacheService
            // keeps its last value.
            cacheBound = false;
            playlistTask = null;
        }
    };

    /* COMMON LIFECYCLE CALLBACKS ------------------------------------------------------------------
     */

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up controls and list, restores track-info and refresh state from the bundle, then
     * decides how to get a playlist. When the manager is idle, an expandable playlist is loaded
     * from file and a fixed one is built straight from the resource arrays; when the manager is
     * busy, only the refresh flags are recomputed and its broadcast delivers the playlist later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio70131_activity_title);

        // With NO_ID as the inflated id the inflated root keeps the id from radio_controls instead
        // of taking the stub's id; a null result hides the stub.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);

            View controlView = controls.inflate();
            if (controlView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up once here; updatePlayPauseButtons repeats the lookup for play and
        // pause if a field is still null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, so layout can skip measuring it on
        // adapter updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while it is still -1; the stored value is later passed to
        // AppResources.getAppName for the fallback share text.
        if (appNameId == -1) {
            appNameId = AppResources.getAccentColor(this);
        }

        // true when the track info dialog was showing or being prepared
        boolean restoringTrackInfo;
        // restoringTrackInfo also becomes true when a fetch was in progress (GettingTrackInfo
        // present), so an open dialog and an unfinished fetch both count.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back at once so the controls show text before the service
            // connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start; after recreation autoPlayTrack stays -1, so a
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Only when the manager is not already loading does this instance ask for a playlist;
        // otherwise a request from a previous instance is still running and its broadcast is
        // awaited.
        if (!Radio70131_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio70131_track_types, R.array.Radio70131_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed instead while track
                // info is showing or being restored.
                if (!showingTrackInfo && !restoringTrackInfo)
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                else
                    maxAgeMillis = 0;

                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed playlist is built synchronously from the files, titles, descriptions and
                // types arrays, using the current playback order, repeat OFF, automatic source and
                // this class as owner, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio70131.this);
                builder.name = "Radio70131/radio_playlist_295281_130378_70131";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio70131_track_files,
                        R.array.Radio70131_track_titles, R.array.Radio70131_track_descriptions,
                        R.array.Radio70131_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaybackOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Flags are recomputed only on a fresh start; after recreation the saved
            // needRefreshAction and playlistExpandable stay. If the manager is expanding, the
            // animation is requested now and shown once the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio70131_track_types, R.array.Radio70131_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio70131_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation in displayRotation when a default display is
        // available.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch color.
        applyThemeColors(-1);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio70131_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means take the text color from the toolbar_theme style; any other value is a swatch text
     * color used as is. accentColor starts as textColor and becomes the theme tint when the style
     * exists. Play, pause and stop icons are tinted with SRC_IN, which keeps their shape and
     * replaces their color, and the title and time texts get the same color.
     */
    private void applyThemeColors(int swatchTextColor) {
        int themeId;

        if (swatchTextColor == -1) {
            themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != Resources.ID_NULL) {
                themeId = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));

                textColor = themeId;
            }
        } else {
            textColor = swatchTextColor;
        }
        accentColor = textColor;

        themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != Resources.ID_NULL)
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, themeId), textColor);

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(textColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(textColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background of -1 means no swatch color, so the controls keep their background and only
        // the text color path runs.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    /**
     * Id 2 is the track-info dialog, built once around an inflated view kept in trackInfoView so
     * onPrepareDialog can fill it; id 3 is an indeterminate progress dialog shown while a fetch
     * runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Radio70131.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so saved state no longer
                            // reopens the dialog and onPrepareDialog stops filling it.
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // allow the dialog to be canceled
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling stops the running fetch and removes dialog 3, so the next
                    // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return dialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog call. For id 2 it copies the track-info strings into the view; for
     * id 3 it starts the fetch that ends in showTrackInfo, which removes dialog 3 and opens dialog
     * 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Filling is skipped when the dialog is not meant to be showing or its view was
                // never inflated.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                // Each optional field below follows one pattern: heading, divider line and text
                // become visible together when the value is non-empty, and all three become GONE
                // otherwise, so an empty section leaves no gap.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description text is laid
                        // out, putting back the offset from before a rotation, or the top for a
                        // new item.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null)
                        header.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                break;
            case 3:
                // A null item closes the dialog and shows a toast; both are posted to the handler
                // so they run after onPrepareDialog returns.
                final AudioItem pendingItem = pendingTrackInfoItem;
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);

                                Toast.makeText(Radio70131.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                    return;
                }

                // Live streams fetch stream info unless their uri equals lastBadHtml, in which
                // case showTrackInfo gets StreamInfo.empty() at once; other items read metadata,
                // assets through a file descriptor opened under the playlist folder and everything
                // else from its uri.
                boolean isStream = pendingItem.type.isLiveStream();
                if (isStream) {
                    if (isNewHtml(pendingItem.uri)) {
                        pendingTrackInfoItem = pendingItem;

                        StreamInfoTask.PlayerListener callback = new Radio70131_TrackInfoPlayerListener(this, pendingItem);

                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(pendingItem.uri);
                    } else {
                        showTrackInfo(pendingItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = pendingItem;

                    MetadataCallback callback = new Radio70131_TrackInfoMetadataCallback(this, pendingItem);

                    if (pendingItem.isAsset()) {
                        MetadataTask task = new MetadataTask(callback);
                        trackInfoTask = task;

                        try {
                            String path = pendingItem.uri;
                            // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null
                            // or empty folder leaves the uri as the asset path.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                path = folder + "/" + path;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        Toast.makeText(Radio70131.this,
                                                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;

                        task.execute(pendingItem.uri);
                    }
                }

                break;
        }
    }

    /**
     * Share is pinned with its icon when showShareAction is set, otherwise removed. Refresh stays
     * only while needRefreshAction is set; the item is kept in refreshMenuItem, and an animation
     * requested before the menu existed (refreshAnimating) is started here, because
     * startRefreshAnimation can only expand an existing item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Asks the shared static ParentChecker, with this activity and the key "material", whether the
     * parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Back from the write-settings screen: if writing settings is now allowed, the saved request
     * code and track index continue into the storage permission step; otherwise both are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == SYSTEM_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1)
                    setAsSoundWithPermission(pendingRequestCode, pendingSoundType);
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Maps request codes 1, 2 and 3 to sound types 1 (ringtone), 2 (notification sound) and 4
     * (alarm sound), using the track index saved in pendingSoundType. An empty grantResults array,
     * as after an interrupted request, counts as denied. The pending values are cleared after
     * every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetSound(pendingSoundType, 1);
                break;
            case WRITE_EXTERNAL_STORAGE_TYPE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetSound(pendingSoundType, 2);
                break;
            case WRITE_EXTERNAL_STORAGE_TYPE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetSound(pendingSoundType, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Reads the player type preference, binds to AudioService unless a bind is pending or done,
     * registers the three local receivers, and repaints the now-playing views; that repaint does
     * nothing until the service has connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service if needed; audioService arrives only in
            // onServiceConnected, so nothing later in onStart can use it on a first bind.
            Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Filters are built with CATEGORY_DEFAULT next to the actions, so broadcasts must match
        // both to reach these receivers.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcaster.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcaster.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app295281.Radio70131.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.Radio70131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.Radio70131.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.Radio70131.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.Radio70131.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcaster.registerReceiver(playlistReceiver, intentFilter);
        }

        updateNowPlayingUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity hands back a retained object for a configuration change; onPause
        // resets it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Back from the background, an expandable playlist is synced with the manager: EXPANDED
        // runs the expansion again and SAVED reloads the file with a one-day (86,400,000 ms)
        // maximum age; any other status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus pl = Radio70131_PlaylistManager.getStatus(this);
            if (pl == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pl == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves everything onCreate reads back. The scroll offset is written only while the dialog is
     * showing and its ScrollView exists; otherwise no value is stored and the restore falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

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

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the list position and playback state before the screen can be stopped or destroyed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistIndex();

        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the service and unregisters all receivers. titleView and seekBar are
     * nulled so the next start looks them up again and updateNowPlayingUi rewrites the title.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio70131_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The fetch is cancelled before super so its callback finds no pending item, and audioService
     * is dropped so nothing keeps using the service after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * huh records whether the item was handled here; when it is false the superclass decides. The
     * two shuffle items change the order but still pass the item on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean huh = false;
        CharSequence text = null;

        switch (item.getItemId()) {
            // The list position is saved first because the expanded playlist's arrival calls
            // refreshPlaylistView, which scrolls back to the stored listIndex.
            case R.id.refresh:
                savePlaylistIndex();

                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio70131");
                Analytics.logEvent("Radio", "Refresh", null);

                huh = true;
                break;

            // Prefers what the service plays: its now-playing text, unless empty or equal to
            // no_track, followed by a space and the current item's uri when shareable. Without an
            // active service it describes this playlist's current item. If both give nothing, the
            // app name is shared in the listening_to text.
            case R.id.share:
                String listeningText;
                String currentTrackTitle = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        currentTrackTitle = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (currentTrackTitle.length() > 0)
                            currentTrackTitle = currentTrackTitle + " ";
                        currentTrackTitle = currentTrackTitle + currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        currentTrackTitle = buildListeningText(playlist.getCurrentItem());
                    }
                }
                if (currentTrackTitle.length() == 0)
                    listeningText = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));
                else
                    listeningText = currentTrackTitle;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);

                huh = true;
                break;

            // Always shows the no_current_track toast and consumes the item.
            case R.id.goto_current_track:
                text = getText(R.string.no_current_track);
                huh = true;
                break;
            // The stop request goes to the service as an intent with its stop action rather than
            // as a direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                huh = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes are applied only when a playlist exists; without one the item falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    huh = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    huh = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    huh = true;
                }
                break;
        }

        if (text != null) {
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }

        return huh || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /* METHODS -------------------------------------------------------------------------------------
     */

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager to load Radio70131_playlist.json, passing maxAgeMillis as the
        // MAX_AGE_MILLISECS extra; the answer arrives as PLAYLIST_LOADED, or as
        // PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio70131.PlaylistManager.action.LOAD", null, this,
                Radio70131_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio70131_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the
     * intent starts; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio70131.PlaylistManager.action.SAVE", null, this,
                Radio70131_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio70131_playlist.json");
        Radio70131_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager a playlist shell with name, automatic source, current shuffle mode, repeat
     * OFF and owner, plus the four resource array ids, the file name and SAVE_AFTER_EXPANDING
     * true. The refresh animation runs until the receiver gets PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio70131.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio70131_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio70131/radio_playlist_295281_130378_70131";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio70131_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", R.array.Radio70131_track_files);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio70131_track_titles);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio70131_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio70131_track_types);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio70131_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The order is applied to both this playlist and the service's, which can be separate objects,
     * and its enum name is stored under PLAYLIST_MODE; commit writes synchronously on the calling
     * thread.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order, String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = order;

        if (audioService != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
                currentPlaylist.shuffleMode = order;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Repeat goes to the service through its setter, to the local playlist directly, and to
     * REPEAT_MODE in the shared preferences file from getPrefs.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved listIndex (0 when none). With both playlist and service present it settles
     * auto-play: a stopped service always starts the requested track, a paused one only when it
     * holds another playlist, and a playing one is left alone; the request is consumed either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio70131));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrack >= 0) {
            // Example: autoPlayTrack 2 and the service paused on this same playlist leave
            // needAutoPlay false, so the flags are cleared and playback is not touched.
            boolean playlistRefreshed = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean needAutoPlay = false;
            if (audioService.isStopped()) {
                needAutoPlay = true;
            } else if (audioService.isPaused()) {
                if (!playlistRefreshed)
                    needAutoPlay = true;
            }

            if (needAutoPlay)
                playTrack(autoPlayTrack);

            autoPlayTrack = -1;
            pendingAutoPlay = false;
            return;
        }

        if (!pendingAutoPlay)
            return;

        boolean playlistRefreshed = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean needAutoPlay = false;
        if (audioService.isStopped()) {
            needAutoPlay = true;
        } else if (audioService.isPaused()) {
            if (!playlistRefreshed)
                needAutoPlay = true;
        }

        if (needAutoPlay)
            playTrack(0);

        pendingAutoPlay = false;
    }

    /* hands the loaded playlist to the audio service, keeping its current track */

    private void synchronizeServicePlaylist(Playlist updatedPlaylist) {
        // Hands updatedPlaylist to the service. When the service holds a different object for the
        // same playlist, the current track carries over: the old index is kept if it still holds
        // the service's current item, otherwise that item is looked up in the new list by identity
        // and then by uri. A different playlist makes the method return without changes. The new
        // list also takes the service's playback state.
        if (audioService != null && updatedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != updatedPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(updatedPlaylist))
                        return;

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: if index 3 of the old list still holds the playing item, 3 is set
                    // on the new list as is; otherwise the lookup result is used, and it is set
                    // only when isValidIndex accepts it.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            trackIndex = updatedPlaylist.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex = updatedPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (updatedPlaylist.isValidIndex(trackIndex))
                        updatedPlaylist.setCurrentIndex(trackIndex);
                }
                updatedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * All work is posted to the handler, so the fetch callbacks can call this from any thread. The
     * pending fields are cleared first so onDestroy and a cancel find nothing left to stop.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Stream info, when present and not the StreamInfo.empty() value, adds its
                    // description to the title and builds the listener summary; otherwise only
                    // title and description are shown.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: title "Jazz FM" and stream description "Smooth" give "Jazz FM",
                        // two line separators, then "Smooth".
                        if (info.getDescription().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getDescription();
                        else
                            trackInfoTitle = item.title;

                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        // A non-zero status value counts as online.
                        String status = info.status != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);

                        trackInfoShoutcast = status +
                                lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                    }

                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // skips filling the view while it is false.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label depends on whether the item's uri differs from
                    // lastBadHtml at the time the dialog opens.
                    Analytics.logEvent("Radio", "Show Track Info",
                            isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones (type 1) a cellular radio; each failure shows its own toast and
     * stops. On success SetRingtoneService receives the item, the playlist folder and the sound
     * type.
     */
    private void startSetSound(int index, int soundType) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(Radio70131.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Radio70131.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index))
            item = playlist.getItem(index);

        if (item == null) {
            Toast.makeText(Radio70131.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(soundType));
            Toast.makeText(Radio70131.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasCellularRadio() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Radio70131.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Saves the request before asking so onActivityResult can continue it; OK opens the system
     * write-settings page for this package, while Cancel or dismissing the dialog clears the
     * pending values.
     */
    private void requestSettingsPermissionAndSet(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                                startActivityForResult(intent, SYSTEM_SETTINGS_PERMISSION_REQUEST);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * Storage permission step: if already granted, the sound is set at once and the pending values
     * are cleared. Otherwise a rationale dialog comes first when the system asks for one, and the
     * request goes out with request code 1 to 3 so onRequestPermissionsResult can tell the sound
     * kinds apart.
     */
    private void setAsSoundWithPermission(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;

        if (ContextCompat.checkSelfPermission(Radio70131.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio70131.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(Radio70131.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });

            } else {
                ActivityCompat
                        .requestPermissions(Radio70131.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
            }

        } else {
            switch (requestCode) {
                case WRITE_EXTERNAL_STORAGE_TYPE_RINGTONE:
                    startSetSound(soundType, 1);
                    break;
                case WRITE_EXTERNAL_STORAGE_TYPE_NOTIFICATION_SOUND:
                    startSetSound(soundType, 2);
                    break;
                case WRITE_EXTERNAL_STORAGE_TYPE_ALARM_SOUND:
                    startSetSound(soundType, 4);
                    break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument:
     * BUTTON_POSITIVE goes ahead and any other button clears the pending values.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Radio70131.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Marks the index as current on the local playlist, checks the adapter has an item there, and
     * only with a service reference gives it this playlist and sends the play action with
     * TRACK_INDEX. titleView is nulled so the next updateNowPlayingUi rewrites the title.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null)
            return;

        if (audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
        startService(intent);

        titleView = null;

        // If the connection dropped while audioService still holds its reference, the play intent
        // is reused to bind again and the UI updates on reconnect; otherwise the views are
        // repainted now.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlayingUi();
        }
    }

    /**
     * NO_POSITION, as with an empty or unlaid list, is stored as 0. The list position, the
     * playlist's playerState name and its current index go into this activity's private
     * preferences in one synchronous commit.
     */
    private void savePlaylistIndex() {
        if (layoutManager == null)
            return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    /**
     * True whenever the service holds the same playlist as this screen, whatever its playback
     * state; the receivers and UI updates use it to ignore events about other playlists.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService == null)
            return false;

        return playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no per-app write-settings check, so this returns true and the
     * settings prompt is skipped.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * With the menu item present its action view is expanded and the pending flag cleared; before
     * the menu exists the request is stored in refreshAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not start
     * the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Acts only for this screen's playlist. While the service is active it rewrites the title when
     * titleView was cleared, shows the position (0:00 when it is -1) and starts progressUpdater
     * when playing; otherwise the time shows 0:00. The play/pause buttons always follow isPlaying.
     */
    private void updateNowPlayingUi() {
        if (audioService == null || !isCurrentPlaylistPlaying())
            return;

        if (audioService.isActive()) {
            if (titleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPos = audioService.getPosition();
            if (seekPos != -1)
                setCurrentTimeText(TimeFormatter.format(seekPos));
            else
                setCurrentTimeText("0:00");

            if (audioService.isPlaying() && currentTimeView != null)
                currentTimeView.postDelayed(progressUpdater, 1000);
        } else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * statusText is recorded before the view lookup, so the text is still saved and restored when
     * the controls are missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Type values match startSetSound: 1 ringtone, 2 notification sound, 4 alarm sound; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", followed
     * by a space and the uri when shareable, placed into listening_to. With no title the uri alone
     * is used, and with neither listening_to gets an empty string.
     */
    private String buildListeningText(AudioItem item) {
        String trackItemText = "";

        if (item != null) {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;

                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;

                String text = itemTitle;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += itemArtist;

                        if (hasAlbum)
                            text += ", " + itemAlbum;

                        if (hasYear)
                            text += ", " + itemYear;
                    } else if (hasAlbum) {
                        text += itemAlbum;

                        if (hasYear)
                            text += ", " + itemYear;
                    } else if (hasYear) {
                        text += itemYear;
                    }

                    text += ")";
                }

                trackItemText = text;

                if (item.hasShareableUri())
                    trackItemText += (trackItemText.length() > 0 ? " " : "") + item.uri;
            } else {
                String itemShowName = item.uri;
                if (itemShowName != null && itemShowName.length() > 0)
                    trackItemText = item.uri;
            }
        }

        return getString(R.string.listening_to, trackItemText);
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as none,
     * and this blocks ringtone setting and hides its menu entry.
     */
    private boolean hasCellularRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    /**
     * A null uri never counts as new, so the stream info fetch is skipped for it.
     */
    private boolean isNewHtml(String htmlFileName) {
        return htmlFileName != null && !htmlFileName.equals(lastBadHtml);
    }

    /**
     * Shuffle and repeat preferences live in this named preferences file, apart from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the local playlist's mode first, then the service's shuffle mode, and SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * One Toast is reused, so quick repeated shuffle or repeat taps replace its text instead of
     * queueing several toasts.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(Radio70131.this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /* HELPER TASKS AND BROADCAST RECEIVERS --------------------------------------------------------
     */

    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Activity whose playlist, cacheService and audioService the background pass reads.
         */
        Radio70131 radio;

        /**
         * For each tracked track it brings cache flags in line with disk: a cached entry whose
         * file is missing, or any cached entry while caching is unavailable, is marked uncached,
         * and a DOWNLOADED entry becomes cached if its file exists or NONE if not. With a service,
         * queued tracks start downloading when allowed and play marks are corrected. The result
         * says whether the list needs a redraw.
         */
        @Override
        protected final Boolean doInBackground(Object... args) {
            boolean updateRequired = false;

            if (radio.playlist != null && radio.cacheService != null) {
                boolean cacheAllowed = NetworkUtils.isCacheAvailable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (radio.audioService != null) {
                    boolean playlistPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When another playlist is playing, the current item is AudioItem.empty(), and
                    // trackIsPlaying also requires playlistPlaying, so no track here counts as
                    // playing.
                    AudioItem currentItem = playlistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = radio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem track = radio.playlist.getItem(i);
                        if (track == null)
                            continue;

                        String key = track.uri;
                        boolean trackIsPlaying = playlistPlaying && track.isSameAs(currentItem);

                        if (radio.cacheService.isTracked(key)) {
                            CacheItem item = radio.cacheService.getCacheItem(key);
                            if (item.cached) {
                                // exists stays false when caching is not available or the file
                                // name is empty, so such entries lose their cached flag.
                                boolean exists = false;
                                if (cacheAllowed && radio.cacheService != null) {
                                    String cachedFilename = item.fileName;
                                    if (cachedFilename != null && cachedFilename.length() > 0) {
                                        String path = radio.cacheService.getCachePath(cachedFilename);
                                        File file = new File(path);
                                        exists = file.exists();
                                    }
                                }

                                if (!exists) {
                                    radio.cacheService.setCached(key, false);
                                    updateRequired = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (cacheAllowed && radio.cacheService != null) {
                                    String cachedFilename = item.fileName;
                                    if (cachedFilename != null && cachedFilename.length() > 0) {
                                        String path = radio.cacheService.getCachePath(cachedFilename);
                                        File file = new File(path);
                                        exists = file.exists();
                                    }
                                }

                                // Both outcomes change the entry, so a redraw is requested either
                                // way.
                                if (exists) {
                                    radio.cacheService.setCached(key, true);
                                } else {
                                    radio.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                updateRequired = true;
                            }

                            CacheItem.CacheState status = item.state;
                            // Queued tracks download only when downloads are allowed and the track
                            // is downloadable and not a live stream; a PLAYING or STREAMING mark
                            // on a track that is not the current one becomes STOPPED.
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    radio.cacheService.download(track.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (!trackIsPlaying) {
                                    radio.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    updateRequired = true;
                                }
                            }
                        }

                        // The current track is marked STREAMING or PLAYING while playing and
                        // PAUSED while paused; in any other state its mark is left unchanged.
                        if (playlistPlaying && trackIsPlaying) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming())
                                    radio.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                else
                                    radio.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                updateRequired = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                updateRequired = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run; no download starts and no play
                    // mark changes.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem track = radio.playlist.getItem(i);
                        if (track == null)
                            continue;

                        String key = track.uri;
                        if (radio.cacheService.isTracked(key)) {
                            CacheItem item = radio.cacheService.getCacheItem(key);
                            if (item.cached) {
                                boolean exists = false;
                                if (cacheAllowed && radio.cacheService != null) {
                                    String cachedFilename = item.fileName;
                                    if (cachedFilename != null && cachedFilename.length() > 0) {
                                        String path = radio.cacheService.getCachePath(cachedFilename);
                                        File file = new File(path);
                                        exists = file.exists();
                                    }
                                }

                                if (!exists) {
                                    radio.cacheService.setCached(key, false);
                                    updateRequired = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (cacheAllowed && radio.cacheService != null) {
                                    String cachedFilename = item.fileName;
                                    if (cachedFilename != null && cachedFilename.length() > 0) {
                                        String path = radio.cacheService.getCachePath(cachedFilename);
                                        File file = new File(path);
                                        exists = file.exists();
                                    }
                                }

                                if (exists) {
                                    radio.cacheService.setCached(key, true);
                                } else {
                                    radio.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                updateRequired = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }

            return new Boolean(updateRequired);
        }

        /**
         * The list is redrawn only when the pass finished uncancelled and changed at least one
         * entry.
         */
        @Override
        protected final void onPostExecute(Boolean updateRequired) {
            if (!isCancelled() && updateRequired && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * LOADED and EXPANDED replace the local playlist with the manager's, keep the current shuffle
     * mode but reset repeat to OFF, sync it into the service and redraw. NOT_LOADED falls back to
     * expanding from the resource arrays. ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.Radio70131.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old local one: true when the service is empty or held the playlist this
                // screen was showing.
                boolean synchronizeNeeded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the shuffle mode of the old playlist carries
                // over to the loaded one.
                Playlist.ShuffleMode savedShuffleMode = getPlaybackOrder();
                Playlist updatedPlaylist = Radio70131_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    synchronizeServicePlaylist(playlist);

                    refreshPlaylistView();

                    // The loaded playlist is written back to the file at once; the EXPANDED path
                    // below does not do this.
                    savePlaylist();

                    if (synchronizeNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // A service paused on this playlist starts the blinker so the time text blinks
                    // as it does after a STATE_CHANGED to Paused.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app295281.Radio70131.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app295281.Radio70131.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean synchronizeNeeded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getPlaybackOrder();
                Playlist updatedPlaylist = Radio70131_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    synchronizeServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (synchronizeNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev130378.app295281.Radio70131.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app295281.Radio70131.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name; valueOf throws on any other
                // string.
                String status = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for SetRingtoneService's RINGTONE_SET and ERROR actions; onReceive only compares
     * the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every event while the service is on another playlist. STATE_CHANGED sets buttons,
     * blinking, time and seek bar per state and redraws the rows; POSITION_CHANGED updates seek
     * bar and time; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows its message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name; valueOf throws on any other
                // string.
                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    case Playing:
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();
                        break;
                    // Stopped resets position and time, and blanks the title unless it already
                    // shows the no_track text, which stays in place.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and zeroes the time, so the
                    // controls look like playback before audio starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, any other text turns into "" when
                // the title shows something besides no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /* ONCLICK HANDLER -----------------------------------------------------------------------------
     */

    @Override
    public void onClick(View view) {
        // Play gives the service this playlist and plays its current index (0 without a playlist);
        // pause and stop send service actions. Prev and next go through the service only when it
        // plays this playlist, otherwise they move this playlist's cursor and redraw, or toast
        // when there is no playlist. Shuffle toggles, and repeat cycles with a toast.
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio70131");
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
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Radio70131.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(Radio70131.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Example: a current mode of ONE_TRACK moves to ALL_TRACKS with the
            // repeating_all_songs toast; without a playlist the cycle starts from OFF.
            Playlist.RepeatMode newRepeatMode = playlist != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (newRepeatMode) {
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

    /* UPDATE UI IN RESPONSE TO PLAY/PAUSE ---------------------------------------------------------
     */

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing on this screen's playlist; otherwise play shows. When both
        // buttons exist, exactly one is visible after each call.
        boolean remotePlaying = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (remotePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (remotePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /* CALLBACK FROM ITEM LIST ---------------------------------------------------------------------
     */

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio70131");
    }

    /* CONTEXT MENU HANDLING -----------------------------------------------------------------------
     */

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Every entry's item id is the track index and its group id names the action: 6 track
        // info, 1 ringtone (also needs a cellular radio), 2 notification sound, 3 alarm sound, 4
        // share. onContextItemSelected switches on the same group ids.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            int groupId = 6;
            int itemId = index;
            int order = 0;
            int titleRes = R.string.audio_context_menu_track_info;
            menu.add(groupId, itemId, order, titleRes);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (canSetRingtone && hasCellularRadio()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (canSetNotification) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarm) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Reads the track index from the item id and dispatches on the group id; any handled group
        // returns true, while an unknown group or id -1 goes to the superclass.
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                // Groups 14 and 15 play the chosen track through playTrack and log a Play event.
                case 14:
                case 15:
                    playTrack(id);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio70131");
                    break;
                // Group 16 pauses only when the service plays this playlist and the chosen track
                // is its current one.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(id)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Group 17 stops only under the same condition as the pause group.
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(id)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Group 18 resets the player if the chosen track is current on the service; with a
                // cache service present, setProgress2 is called with 0 for its uri, and the list
                // is redrawn whenever something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playlistChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();

                            if (cacheService != null)
                                cacheService.setProgress2(playlist.getUri(id), 0);

                            playlistChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(id), 0);

                            playlistChanged = true;
                        }

                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 6 records the item and shows dialog 3, whose onPrepareDialog starts the
                // info fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            item1.type.isLiveStream();

                            pendingTrackInfoItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 builds a PLAY intent for AudioService with track index, player type,
                // playlist id, manager prefix and title, plus a PendingIntent that reloads the
                // playlist file, and wraps it in a PendingIntent given to the cache download as
                // the autoplay callback. Each PendingIntent gets a fresh IdGenerator request code,
                // so the system does not treat it as an earlier one with an equal intent.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String trackTitle = track.title;

                            Intent enqueueIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null, this, AudioService.class);
                            enqueueIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", id);
                            enqueueIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                enqueueIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            enqueueIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio70131_PlaylistManager.getPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty())
                                enqueueIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", trackTitle);

                            Intent loadIntent = Radio70131_PlaylistManager.createLoadIntent(this, "Radio70131_playlist.json");
                            enqueueIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadIntent, 0));

                            PendingIntent callbackIntent = PendingIntent.getService(this, requestCode, enqueueIntent, 0);
                            if (callbackIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(track.uri, false, true, callbackIntent);
                                } else {
                                    // Without a cache service the same download goes out as a
                                    // DOWNLOAD intent with AUTOPLAY true and the callback
                                    // attached.
                                    String step1Uri = track.uri;
                                    Intent serviceIntent = new Intent(
                                            "com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI",
                                            step1Uri);
                                    serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra(
                                            "com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT",
                                            callbackIntent);
                                    startService(serviceIntent);
                                }
                            } else {
                                int message = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio70131");
                        }
                    }
                    break;
                // Group 12 downloads a downloadable, non-live track without autoplay, directly or
                // through a DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri);
                            } else {
                                String step1Uri = track.uri;
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", step1Uri);
                                serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download only when the cache service is connected; there is
                // no intent fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Group 19 deletes the cached file for the track, directly or through a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);
                        if (track != null) {

                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI",
                                        track.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Groups 1 to 3 first make sure writing settings is allowed, through the settings
                // screen if not, then storage permission, then startSetSound; the track index
                // travels as the soundType argument.
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(WRITE_EXTERNAL_STORAGE_TYPE_RINGTONE, id);
                        } else {
                            requestSettingsPermissionAndSet(WRITE_EXTERNAL_STORAGE_TYPE_RINGTONE, id);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(WRITE_EXTERNAL_STORAGE_TYPE_NOTIFICATION_SOUND, id);
                        } else {
                            requestSettingsPermissionAndSet(WRITE_EXTERNAL_STORAGE_TYPE_NOTIFICATION_SOUND, id);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(WRITE_EXTERNAL_STORAGE_TYPE_ALARM_SOUND, id);
                        } else {
                            requestSettingsPermissionAndSet(WRITE_EXTERNAL_STORAGE_TYPE_ALARM_SOUND, id);
                        }
                    }
                    break;
                // Group 4 shares the chosen track's listening text; a missing playlist or item
                // shows a toast and starts nothing.
                case 4:
                    if (canShare) {
                        Intent intent = null;
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } else {
                            AudioItem currentItem = playlist.getItem(id);
                            if (currentItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else {
                                String listeningText = buildListeningText(currentItem);
                                if (listeningText.length() == 0)
                                    listeningText = getString(R.string.listening_to, AppResources.getAppName(this, appNameId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            }
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }
}
