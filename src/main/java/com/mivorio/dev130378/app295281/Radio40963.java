/*
 * Shows a list of audio or radio items and controls playback through a bound AudioService, mostly
 * by sending it play, pause, stop, next and previous intents. onStart binds the player service and
 * registers three local broadcast receivers, and onStop undoes all of this. The receivers keep the
 * title, time, seek bar and buttons in step with the service, and pick up playlists that
 * Radio40963_PlaylistManager loads, expands or saves as a JSON file. The playlist is built
 * straight from resource arrays, or, when those arrays are expandable, it comes from that manager
 * service. Long-pressing a row offers track info, share, cache and ringtone actions. The ringtone
 * actions go through a write-settings step and a storage-permission step, with pendingRequestCode
 * and pendingRequestArg carrying the request between them.
 */
package com.mivorio.dev130378.app295281;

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

public class Radio40963 extends MivorioActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper;
     * track-info callbacks use it to reach dialogs and views from there.
     */
    private final Handler handler = new Handler();

    /**
     * Keys in the shared "AudioActivity" preferences file; setShuffleMode and setRepeatMode store
     * each mode's enum name() under them.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static boolean enabled = true;

    /**
     * -1 means the accent has not been resolved yet; onCreate fills it from AppResources, and the
     * share text later passes it to AppResources.getAppName.
     */
    int accentColor = -1;
    /**
     * Set only when onToolbarSwatchReady gets a colour other than -1, and then used as the
     * background of the music_controls layout.
     */
    private int toolbarColor;

    /**
     * The list being shown. It can be replaced by the service's own instance when both hold the
     * same playlist, and by the manager's instance when a load or expand broadcast arrives, so
     * code should not keep a reference to an earlier value.
     */
    private Playlist playlist;
    /**
     * True when the track resource arrays must be expanded by the playlist manager. This chooses
     * the load, expand and save path in onCreate, onRestart and onStop, and it survives rotation
     * through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Only cleared, when the cache service disconnects.
     */
    private PlaylistLoader statusTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * A pending ringtone request kept while the user visits the write-settings screen or answers
     * the permission prompt. The code is 1 for ringtone, 2 for notification or 3 for alarm, and
     * the arg is the playlist index. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * A copy of the last text passed to setTrackTitle. It is saved across rotation and compared
     * with the no_track string to decide whether a stopped track's title is blanked.
     */
    private String statusText;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast is reused, so rapid shuffle or repeat taps replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * cacheBound and audioCacheService are set when cacheConnection connects. While
     * audioCacheService is null, the download and delete actions fall back to starting
     * AudioCacheService with intents.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * These start at a fixed default and are replaced by applyThemeColors, which onCreate and
     * onToolbarSwatchReady both call.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * True while the track-info dialog (id 2) should be on screen. It is saved so that a rotation
     * restores the dialog's text, and it is cleared when the dialog is dismissed or cancelled.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The description's scroll offset, read from the dialog's ScrollView in onSaveInstanceState
     * and applied again in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Text for the track-info dialog. onPrepareDialog hides a section whose value is null or
     * empty, and showTrackInfo fills these fields before showing the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched behind the progress dialog (id 3). It is saved as a
     * Parcelable, so a rotation during the fetch keeps it.
     */
    AudioItem pendingItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask pendingLoad;
    /**
     * A uri compared in isNewBadHtml; a live stream whose uri equals this value skips the
     * stream-info fetch and shows empty info at once.
     */
    volatile String lastBadHtml;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * audioService is non-null once playerConnection connects. serviceBound and bindRequested stop
     * onStart from binding a second time while a bind is still under way.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private LocalBroadcastManager localBroadcaster;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * These flags gate the context menu entries and their handlers. Ringtone, notification and
     * alarm start off, and sharing starts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed from
     * the menu.
     */
    private boolean shareMenuShown = true;
    /**
     * Whether the refresh item stays in the options menu; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private boolean autoPlayPending;
    /**
     * Records a request to show refresh progress that came before the menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Each blink run shows or hides the current-time text and then flips this flag, so the time
     * blinks while playback is paused. How often Blinker runs is decided inside Blinker.
     */
    private boolean timeBlinkVisible = false;
    private Blinker blinkController = new Blinker(new Runnable() {

        @Override
        public void run() {
            // currentTimeView is looked up lazily by setTimeText, so the blink does nothing until
            // that lookup has happened.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The display rotation when the activity was created.
     */
    private int rotation = -1;

    /**
     * A track index taken from the launching intent's "AutoPlayTrack" extra, where -1 means none.
     * It is used once, by whichever of onServiceConnected or refreshPlaylistView first finds both
     * the playlist and the service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the bound AudioService and reconciles its playlist with the activity's playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands out the service through serviceRef.get(). The code that follows
            // checks audioService for null, so a null result leaves the playlist untouched.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Brings the title, time and buttons up to whatever state the service reached before
            // this connection was made.
            updatePlaybackUi();

            // A service that is already paused on this playlist starts the time blink, as a Paused
            // broadcast would.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Hand the loaded playlist to an idle service, or adopt the service's copy of the same playlist.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given the activity's playlist
                // without starting playback. The value 3 is the same player type that every play
                // intent here sends as PLAYER_TYPE.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance, so the current index and player state shown in the list
                    // are the service's own. A different playlist is left alone, so the service
                    // keeps playing it.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // An explicit autoplay index takes priority over the generic pending flag, which
                // plays track 0. Both are cleared so that a reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Selects the shared cache file and then merges in this activity's own cache file.
            // Both names are fixed strings.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio40963_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The cache binding is marked gone and statusTask is dropped.
            cacheBound = false;
            statusTask = null;
        }
    };
    /**
     * Polls the service once a second while it plays, moving the seek bar (when present) and the
     * time text. A position of -1 shows "0:00", and the SeekBar clamps the -1 progress to its
     * minimum.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The runnable reschedules itself only while the service is playing, so the
                    // chain stops by itself on pause or stop; updatePlaybackUi starts it again
                    // later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static parentChecker, with the key "material", whether a parent activity
        // can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio40963_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // The result code is not used; canWriteSettings is checked again instead. If the setting
        // is now granted and a request is still pending, the flow moves on to the storage step;
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRequestArg);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        // The superclass still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Clicks from the play, pause and stop buttons, the previous and next controls and the
        // shuffle and repeat indicators all arrive here and are told apart by view id.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Play gives the service this playlist and starts it with the play action at the
            // playlist's current index, or 0 when there is no playlist. Nothing happens before the
            // service is bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio40963");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service is on this playlist, it steps back itself. Otherwise only the local
            // selection moves and the list is redrawn, without starting playback. With no
            // playlist, a toast is shown.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // The MANUAL reason tells the playlist that the user asked for the step.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from getShuffleMode's
            // answer, and the toast states the new mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. A missing playlist
            // counts as OFF, so the first tap asks for ONE_TRACK, although setRepeatMode can only
            // store it in the service then.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every receiver registered in onStart goes through this LocalBroadcastManager, so only
        // broadcasts from inside this app arrive.
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio40963_activity_title);

        // The ViewStub is swapped for the radio_controls layout. An inflated id of -1 (View.NO_ID)
        // keeps the layout root's own id instead of giving it a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only if they are still null; updatePlayPauseButtons uses the
        // same lazy lookup.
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

        // recyclerView is used without a null check here and in many handlers below, so audio_main
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppResources.getAccentColor(this);
        }

        // When the activity is rebuilt in the middle of a track-info fetch, or while that dialog
        // is showing, the playlist load below is passed a maximum age of 0 instead of a day.
        boolean keepExistingPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Every key read here must match the key written in onSaveInstanceState; this one is
            // "LastBad7Html" in both places.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            keepExistingPlaylist = (pendingItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title goes back on screen before the service connects, so the title does
            // not flash blank after a rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the playlist manager is not already busy, an expandable list is loaded from its
        // JSON file with a maximum age of 86400000 ms (24 × 60 × 60 × 1000, one day), and the
        // refresh action is kept. A list that is not expandable is built at once from the four
        // resource arrays.
        if (!Radio40963_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio40963_track_types, R.array.Radio40963_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (showingTrackInfo || keepExistingPlaylist)
                        ? 0L : 86400000L;
                loadPlaylistFile(maxAge);
            }
            else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses this same name for the playlist it hands to the manager.
                builder.name = "Radio40963/radio_playlist_295281_130378_40963";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Radio40963_track_files,
                        R.array.Radio40963_track_titles,
                        R.array.Radio40963_track_descriptions,
                        R.array.Radio40963_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                // This attaches or updates the adapter and may autoplay if the service is already
                // bound.
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is loading or expanding, no new request is started; its broadcast
            // will deliver the playlist. On a fresh start only the flags are set, and an expansion
            // already running shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio40963_track_types, R.array.Radio40963_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio40963_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once and stored in the rotation field.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }

        // -1 tells applyThemeColors to take its colour from the toolbar theme instead of from a
        // swatch.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Uses the managed-dialog API: this runs once per id until removeDialog, and
        // onPrepareDialog runs on each show. Id 2 is the track-info dialog and id 3 is the
        // progress dialog shown while info is fetched.
        Dialog dialog;
        switch (id) {
        case 2:
            // The inflated view is kept in a field so that onPrepareDialog can fill it each time
            // the dialog is shown.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear the flag, so a rotation after the dialog is
                            // dismissed does not show it again.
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
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the fetch and removes dialog 3, so
                    // the next showDialog(3) builds a fresh dialog and onPrepareDialog starts a
                    // new fetch.
                    if (pendingLoad != null) {
                        pendingLoad.cancel(true);
                        pendingLoad = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown as a toolbar action with the share icon, or removed from the
        // menu when shareMenuShown is false.
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when a refresh action is wanted. If showRefreshAction was
        // called before the menu existed, its deferred request is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and its item id carries the playlist index; onContextItemSelected decodes both.
        // For example, Share on row 5 arrives as group 4, id 5.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            // A null item still gets the other entries, but has no info entry and uses the generic
            // title.
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs a phone; hasTelephony also answers true when no TelephonyManager is
            // available.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads are loaded again into the same content layout once the superclass signals the
        // delayed load.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    protected void onDestroy() {
        // A fetch still running here is cancelled, and the service reference is dropped, before
        // the superclass tears down.
        if (pendingLoad != null) {
            pendingLoad.cancel(true);
            pendingLoad = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // This item always answers with the "no current track" toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The share text comes first from the service when it has a track: "listening to" the
        // now-playing text (unless it is empty or equals no_track), plus the item's uri when it
        // can be shared. Otherwise it is built from the playlist's current item, and as a last
        // resort from the app name.
        case R.id.share: {
            String listeningTo = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null
                        && trackName.length() > 0
                        && !trackName.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, trackName);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUri()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                listeningTo = describeNowPlaying(audioItem);
            }
            if (listeningTo.length() == 0) {
                listeningTo = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
            startActivity(intent);
            handled = true;
            break;
        }
        // The scroll position is saved before asking the manager to expand the playlist again; the
        // result comes back as a PLAYLIST_EXPANDED broadcast.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio40963");
            Analytics.logEvent("Radio", "Refresh", null);
            handled = true;
            break;
        // The two shuffle items leave handled false, so after changing the mode the item is also
        // passed to the superclass, which decides the return value.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // The repeat items act only when a playlist exists; otherwise they fall through to the
        // superclass.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        // Stop is sent as an intent to the service class, so it goes to the same service that the
        // play action started.
        case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }
        default:
            break;
        }
        // Anything not handled above goes to the superclass, which decides the return value.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause stores the scroll index and playback state even if the activity is
        // then killed without onStop.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the artist, album, year, shoutcast and description sections has a heading, a
        // divider line and a text view. All three are shown when the value is non-empty and are
        // set to GONE otherwise, so empty sections take no space.
        if (id == 2) {
            if (showingTrackInfo) {
                // The dialog view may not exist yet, and then there is nothing to fill.
                if (trackInfoView == null) {
                    return;
                }

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the "track has no title" string instead.
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the dialog lays out the new text; ScrollView clamps scrollTo to
                        // the content height, which would cut a restored offset short if applied
                        // too early.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Showing the progress dialog is what starts the fetch for pendingItem. With no item,
            // a toast runnable is posted and an error is logged instead.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Radio40963_TrackInfoToastRunnable(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                return;
            }
            // For a live stream, listener counts and bitrate are fetched by StreamInfoTask unless
            // its uri equals lastBadHtml; in that case the dialog is shown at once with
            // StreamInfo.empty().
            if (item.type.isLiveStream()) {
                boolean newBadHtml = isNewBadHtml(item.uri);
                if (newBadHtml) {
                    pendingItem = item;
                    StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio40963_TrackInfoPlayerListener(this, item));
                    pendingLoad = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.uri});
                }
                else {
                    showTrackInfo(item, StreamInfo.empty());
                }
            }
            else {
                // For other items, the metadata callback is filled either from a bundled asset or
                // by a remote task that reads the uri.
                pendingItem = item;
                MetadataCallback callback = new Radio40963_TrackInfoMetadataCallback(this, item);

                if (item.isAsset()) {
                    MetadataTask metadataTask = new MetadataTask(callback);
                    pendingLoad = metadataTask;
                    try {
                        String file = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder is put in front of the asset name; for example
                        // folder "tracks" and uri "a.mp3" open "tracks/a.mp3". A null or empty
                        // folder leaves the name as it is.
                        if (folder != null && !"".equals(folder)) {
                            file = folder + "/" + file;
                        }
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a descriptor (for example when it is stored compressed).
                        AssetFileDescriptor afd = getAssets().openFd(file);
                        metadataTask.execute(new AssetFileDescriptor[]{afd});
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        pendingLoad = null;
                        pendingItem = null;
                        if (this.handler != null) {
                            // removeDialog is posted instead of being called here, because this
                            // code runs while showDialog(3) is still preparing that dialog.
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                }
                else {
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                    pendingLoad = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 come from requestStoragePermission and map to the ringtone,
        // notification and alarm types. The index saved in pendingRequestArg picks the track. A
        // denial does nothing, and every result clears the pending request.
        switch (requestCode) {
        case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable list: after an expansion the manager is asked to expand
        // again, and after a save the file is reloaded if it is less than a day old. Other
        // statuses leave the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Radio40963_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set just before the superclass builds the retained object during a
        // configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The in-flight item is saved only when it exists, so restoring reads null otherwise and
        // no fetch is resumed.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; when it is not
        // written, the restore falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read fresh each time the activity becomes visible.
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binds once per start. BIND_AUTO_CREATE creates the service if it is not running, and
        // bindRequested stays set until onStop unbinds.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The service's state, position, now-playing, track-change and error broadcasts are
        // received only between onStart and onStop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcaster.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // The ringtone service's result and error actions are received here.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcaster.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // The playlist manager's load, no-load, save, expand and error results arrive through this
        // receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app295281.Radio40963.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.Radio40963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.Radio40963.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.Radio40963.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app295281.Radio40963.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcaster.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The UI is refreshed from an already-bound service, since broadcasts were not received
        // while the activity was stopped.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written to its JSON file on stop, unless the manager is
        // already saving or expanding.
        if (playlistExpandable
                && !Radio40963_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcaster.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcaster.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes them be looked up again. Because updatePlaybackUi sets
        // the title only while trackTitleView is null, the next refresh after a restart rewrites
        // the title.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress shown in the toolbar is collapsed.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // A swatch of -1 keeps the current background; the accent colour is applied either way,
        // and -1 there falls back to the theme colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout contents = (LinearLayout) findViewById(R.id.music_controls);
            if (contents != null) {
                contents.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio40963");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index that onCreateItemContextMenu stored. An id of -1
        // belongs to no row and goes to the superclass.
        int index = item.getItemId();
        switch (index) {
        case -1:
            return super.onContextItemSelected(item);
        default:
            break;
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
        // Track info stores the item and shows the progress dialog; onPrepareDialog for id 3
        // starts the fetch and showTrackInfo later shows the result.
        case 6: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;
        }
        // Setting a ringtone first needs the system write-settings permission and then storage
        // permission. Without the first, the user is sent to the settings screen and
        // onActivityResult continues the chain.
        case 1: {
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(1, index);
                }
                else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            break;
        }
        case 2: {
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(2, index);
                }
                else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;
        }
        case 3: {
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(3, index);
                }
                else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;
        }
        // Shares the long-pressed row, not the playing track. A missing item or playlist shows an
        // error toast instead of opening the share sheet.
        case 4: {
            if (shareAllowed) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String listeningTo = describeNowPlaying(audioItem);
                        if (listeningTo.length() == 0) {
                            listeningTo = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        }
        // Download and then play: the play intent is wrapped in a PendingIntent for the cache
        // service to fire after the download. Each PendingIntent gets a fresh IdGenerator request
        // code, because Android treats PendingIntents that differ only in extras as the same one.
        // A nested PendingIntent lets the manager reload the playlist JSON first.
        case 11: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    int requestCode = IdGenerator.next();

                    Playlist currentPlaylist = playlist;
                    String trackTitle = audioItem.title;

                    Intent downloadIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY",
                            null, this, AudioService.class);
                    downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
                    downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio40963_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", trackTitle);
                    }
                    Intent loadIntent = Radio40963_PlaylistManager.createLoadIntent(this,
                            "Radio40963_playlist.json");
                    downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this,
                            requestCode, downloadIntent, 0);

                    // With the cache service bound, startDownload is called directly; otherwise
                    // AudioCacheService is started with the DOWNLOAD action and the same autoplay
                    // intent.
                    if (pendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio40963");
                }
            }
            break;
        }
        // Download only: the same two paths as above, but AUTOPLAY is false and there is no play
        // intent.
        case 12: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        }
        // This delete acts only when the cache service is bound.
        case 13: {
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioCacheService.deleteCachedFile(audioItem.uri);
                }
            }
            break;
        }
        case 14:
        case 15: {
            playTrack(index);
            getEventPrefix();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio40963");
            break;
        }
        // Pause and stop act only when the long-pressed row is the service's current track on this
        // playlist; for any other row they do nothing.
        case 16: {
            if (audioService != null && playlist != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isPlaying) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        }
        case 17: {
            if (audioService != null && playlist != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isPlaying) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        }
        // Reset: when the row is the service's current track, the service is reset and the row's
        // saved progress is set to 0. For any other row, only the saved progress is cleared, and
        // only when the cache service is bound. Either change redraws the list.
        case 18: {
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.reset();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                    }
                    changed = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUri(index), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        }
        // This delete falls back to an AudioCacheService intent when the service is not bound.
        case 19: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        }
        default:
            return super.onContextItemSelected(item);
        }
        // Every group except the default returns true, even when its action did nothing.
        return true;
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; neither
     * action changes anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Receives broadcasts from the AudioService and updates itself accordingly.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // another screen's playback never changes this UI.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra holds the name of an AudioService.PlaybackState constant.
                String stateText = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                // Playing stops the blink and leaves the time text visible.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinkController != null) {
                        if (currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                // Paused shows the play button again and starts the time blink.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkController != null) {
                        blinkController.start();
                    }
                    break;
                // Stopped resets the bar and time to zero. The title is blanked unless it already
                // shows no_track.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkController != null) {
                        if (currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                // Preparing shows the service's now-playing text and resets the bar and time
                // before playback begins.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkController != null) {
                        if (currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                default:
                    break;
                }
                // Rows are redrawn after each state change, so the row that shows the current
                // track's state stays correct.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Text that arrives while the service is stopped is
                // blanked, unless the title already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist replaces the current one. Whether the service should switch to it
            // is worked out first, against the old playlist: it should when the service has no
            // playlist or holds the same one. Repeat is reset to OFF, and the shuffle mode is read
            // before the replacement, so the old list's shuffle mode carries over.
            if ("com.mivorio.dev130378.app295281.Radio40963.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying = false;
                if (audioService != null) {
                    isPlaying = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio40963_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track and state are copied onto the new instance
                    // before the list is redrawn and saved back to its file.
                    transferPlaybackState(playlist);

                    refreshPlaylistView();
                    savePlaylistFile();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app295281.Radio40963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app295281.Radio40963.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;
                if (audioService != null) {
                    isPlaying = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio40963_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    transferPlaybackState(playlist);

                    refreshPlaylistView();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev130378.app295281.Radio40963.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app295281.Radio40963.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Of the error statuses, only a failed expansion needs handling, which hides the
                // refresh progress; load and save errors are ignored.
                String status = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Checks each playlist item's cache record against the files on disk and against what the
     * service is playing, updating the records in the cache service. It runs in the background,
     * reads everything through its activity field, and returns whether any record changed so that
     * onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends
            AsyncTask<Object, Object, Object> {

        Radio40963 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to check, and the
            // result is false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                return new Boolean(changed);
            }

            boolean cacheEnabled = NetworkUtils.isCacheAvailable();
            boolean cacheWhenPossible = NetworkUtils.isDownloadAllowed();

            boolean isPlaylistPlaying = false;
            boolean isCurrentItem = false;

            if (activity.audioService != null) {
                isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem audioItem;
                // When the service is not on this playlist, AudioItem.empty() stands in for the
                // current item, so no row matches it in isSameAs.
                if (isPlaylistPlaying) {
                    audioItem = activity.audioService.getCurrentItem();
                }
                else {
                    audioItem = AudioItem.empty();
                }
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    // Cancellation is checked before each item, so onStop's cancel ends the loop
                    // early.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String file = item.uri;

                    isCurrentItem = item.isSameAs(audioItem);

                    if (activity.audioCacheService.isTracked(file)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(file);
                        // An item flagged as cached whose file is gone, or whose cache is
                        // unavailable, loses the flag.
                        if (cacheItem.cached) {
                            boolean isCached = cacheEnabled && activity.isCachedFile(cacheItem.fileName);

                            if (!isCached) {
                                activity.audioCacheService.setCached(file, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean isCached = cacheEnabled && activity.isCachedFile(cacheItem.fileName);

                            if (isCached) {
                                activity.audioCacheService.setCached(file, true);
                            }
                            else {
                                activity.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued items start downloading once downloads are allowed, but only when
                        // they are downloadable and not live streams.
                        if (cacheWhenPossible && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.uri);
                            }
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            if (!isPlaylistPlaying || !isCurrentItem) {
                                activity.audioCacheService.setStatus(file, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current item's record takes the service's live state: STREAMING or
                    // PLAYING while it plays, PAUSED while it is paused.
                    if (isPlaylistPlaying && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(file, CacheItem.CacheState.STREAMING);
                            }
                            else {
                                activity.audioCacheService.setStatus(file, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(file, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }

                }
            }
            else {
                // Without a bound player, only the cached-file checks run, with the same rules as
                // above.
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String file = item.uri;
                        if (activity.audioCacheService.isTracked(file)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(file);
                            if (cacheItem.cached) {
                                boolean isCached = cacheEnabled && activity.isCachedFile(cacheItem.fileName);

                                if (isCached) {
                                    continue;
                                }
                                activity.audioCacheService.setCached(file, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean isCached = cacheEnabled && activity.isCachedFile(cacheItem.fileName);

                                if (isCached) {
                                    activity.audioCacheService.setCached(file, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResourceId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            nameResourceId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameResourceId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            nameResourceId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResourceId);
    }

    /**
     * Returns "radio_event": "Radio" plus "_event", lower-cased.
     */
    private static String getEventPrefix() {
        String name = "Radio";
        String eventPrefix = name + "_event";
        eventPrefix = eventPrefix.toLowerCase();
        return eventPrefix;
    }

    /**
     * Gives the manager an empty playlist that carries this list's name and modes, and asks it to
     * fill the playlist from the four resource arrays and save the result to the JSON file. The
     * result arrives as PLAYLIST_EXPANDED, and refresh progress is shown in the meantime.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio40963.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio40963_PlaylistManager.class);
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.name = "Radio40963/radio_playlist_295281_130378_40963";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist loadPlaylist = builder.build();
        // The playlist goes through the manager's static current-playlist slot, not through the
        // intent, so it must be set before startService.
        Radio40963_PlaylistManager.setCurrentPlaylist(loadPlaylist);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40963_track_files);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40963_track_titles);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40963_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40963_track_types);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio40963_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an
     * expansion; maxAge is passed to it in milliseconds.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio40963.PlaylistManager.action.LOAD",
                null, this, Radio40963_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME",
                "Radio40963_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio40963.PlaylistManager.action.SAVE",
                null, this, Radio40963_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio40963_playlist.json");
        // The playlist to save is handed over through the same static slot, so it is set before
        // the save intent is sent.
        Radio40963_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later just given the new playlist, which keeps the
        // RecyclerView from rebuilding it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio40963));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the first row saved by savePlaybackState, or to row 0 when nothing was
            // saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on another playlist (&&
            // binds tighter than ||). For example, a service paused on this same playlist is left
            // paused. The autoplay request is used up either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // When no row is completely visible, -1 is stored as row 0. commit() writes
            // synchronously, so the values are on disk before onPause returns.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Copies the service's current track and player state onto a new instance of the same
     * playlist, then gives that instance to the service. If the service holds a different
     * playlist, the method returns early and changes nothing.
     */
    private void transferPlaybackState(Playlist dest) {
        if (audioService != null && dest != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(dest)) {
                        return;
                    }
                    // The service's current index is trusted only if the item at that index really
                    // is the service's current item. Otherwise the item is looked up in dest by
                    // identity and then by uri. An index still not found leaves dest's current
                    // index as it is.
                    int destIndex = audioPlaylist.getCurrentIndex();
                    if (destIndex == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(destIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            destIndex = dest.indexOf(audioItem);
                            if (destIndex == -1) {
                                destIndex = dest.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            destIndex = -1;
                        }
                    }
                    if (dest.isValidIndex(destIndex)) {
                        dest.setCurrentIndex(destIndex);
                    }
                }
                dest.playerState = audioService.getState();
            }
            audioService.setPlaylist(dest);
            audioService.playerType = 3;
        }
    }

    /**
     * A file counts as cached only when the cache service is bound, the name is non-empty and the
     * file exists under the cache path.
     */
    private boolean isCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private void applyThemeColors(int accentColor) {
        // -1 means no swatch colour, so the toolbar theme's text colour is used; themeColor keeps
        // its old value when the theme attribute does not resolve.
        if (accentColor == -1) {
            int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeResourceId));
            }
        }
        else {
            themeColor = accentColor;
        }

        themeAccentColor = themeColor;
        int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            themeAccentColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, themeResourceId),
                    themeColor);
        }

        // Play, pause and stop are tinted with SRC_IN, so only the icon shapes take themeColor.
        // The title and time text use the same colour.
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        buttonView = (ImageView) findViewById(R.id.stop);
        if (buttonView != null) {
            buttonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String prompt) {
        // The mode is set on the activity's playlist and on the service's playlist, which may be
        // the same object, and then stored in preferences. A null or empty prompt skips the toast.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt) {
        // The service is updated through its setter, the local playlist through its field, and the
        // choice is then stored.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    private void updatePlayPauseButtons(boolean playState) {

        // The pause button shows only while playback is on and the service holds this playlist; in
        // every other case the play button shows.
        boolean isPlaying = playState && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so the check is
        // skipped and true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void showRefreshAction() {
        // When the menu item exists, expanding its action view shows the refresh progress.
        // Otherwise the request is stored and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred flag is cleared even when no menu item exists, so a later menu does not
        // show stale progress.
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Nothing is updated unless the service holds this playlist. The title is written only
        // when trackTitleView is null, which playTrack and onStop arrange so that a fresh title is
        // pushed.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position;
                if ((position = audioService.getPosition()) != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                // The once-a-second progress updater is started only while the service is playing.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTimeText(String text) {
        // The time view is looked up once and then cached until onStop; a layout without it makes
        // each call a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", MODE_PRIVATE);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved across
        // rotation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The current index is set first, so the list and the service both see the chosen row.
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem important = null;
        if (adapter != null) {
            important = (AudioItem) adapter.getItem(index);
        }
        // Playback starts only when the adapter has an item at that index and the service is
        // bound; otherwise only the selection moves.
        if (important != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updatePlaybackUi write the new track's
                // title. When the service is not bound yet, the same play intent is used to bind,
                // and onServiceConnected refreshes the UI instead.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void showToast(String text) {
        // Empty or null text shows nothing. The reused toast replaces whatever text it had before.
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

    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device counts as having telephony unless a TelephonyManager exists and reports
        // PHONE_TYPE_NONE.
        boolean hasTelephony =
                telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    private boolean isNewBadHtml(String html) {
        // A null uri is never "new", and a uri equal to lastBadHtml is not new either.
        return html != null && !html.equals(lastBadHtml);
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Called when an info fetch finishes. The pending fields are cleared at once, while the
        // dialog work is posted to the handler so it runs on the main thread.
        pendingLoad = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastInfo;
                    // Non-empty stream info, compared by reference with StreamInfo.empty(), adds
                    // its description under the title after a blank line and builds a shoutcast
                    // block of five lines: online or offline (a status other than 0 means online),
                    // current and unique listeners, peak listeners, maximum listeners and bitrate.
                    if (info != null && info != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getDescription();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        shoutcastInfo =
                                getString(info.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared, so stale values from an earlier track
                    // are hidden. The scroll offset is reset to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    String trackFile = item.uri;

                    // The analytics label depends on whether the item's uri differs from
                    // lastBadHtml.
                    Analytics.logEvent("Radio", "Show Track Info",
                            isNewBadHtml(trackFile) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds the same playlist as this activity, even if it is stopped or
        // paused.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The playlist's mode is returned, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    private String describeNowPlaying(AudioItem audioItem) {
        String listeningTo = "";
        if (audioItem != null) {
            // Builds text such as "Song (Album, Artist, 1999)", where only the non-empty parts
            // appear and the year fills the third slot. A shareable uri is added after a space.
            // Without a title, the bare uri is used. The result is always wrapped in the
            // listening_to string.
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String shoutcast = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                if (hasAlbum || hasArtist || hasShoutcast) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasShoutcast) {
                            details += ", " + shoutcast;
                        }
                    }
                    else if (hasArtist) {
                        details += artist;
                        if (hasShoutcast) {
                            details += ", " + shoutcast;
                        }
                    }
                    else if (hasShoutcast) {
                        details += shoutcast;
                    }
                    title = details + ")";
                }
                listeningTo = audioItem.hasShareableUri()
                        ? (title.length() > 0 ? title + " " : title) + audioItem.uri
                        : title;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                listeningTo = audioItem.uri;
            }
        }
        listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

    private void requestWriteSettingsPermission(final int requestCode, int arg) {
        // The pending request is stored before the dialog opens. OK opens the system
        // write-settings screen for this package with request code 50, which onActivityResult
        // handles; cancel, or dismissing the dialog, clears it.
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                    startActivityForResult(intent, 50);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default: {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;
                }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler,
            DialogInterface.OnCancelListener cancelHandler) {
        // One click handler serves both buttons, telling them apart by the which argument; the
        // cancel handler covers dismissing the dialog without pressing a button.
        android.support.v7.app.AlertDialog dialog =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, handler)
                        .setNegativeButton(android.R.string.cancel, handler)
                        .setOnCancelListener(cancelHandler)
                        .create();
        dialog.show();
    }

    private void requestStoragePermission(final int requestCode, int arg) {
        // The pending request is stored first, so onRequestPermissionsResult can find the track
        // index. Without the permission, either a rationale dialog or the system prompt asks for
        // it, using the ringtone kind as the request code.
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio40963.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        }
        else {
            // When the permission is already granted, the ringtone is set at once and the pending
            // request is cleared.
            switch (requestCode) {
            case 1:
                setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    private void setAsRingtone(int index, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        // Setting a ringtone needs mounted external storage, a playlist, a valid index and an item
        // that is not a live stream, and the ringtone type also needs telephony. Each failure
        // shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist folder and the type go to SetRingtoneService, which
                    // reports back through the RINGTONE_SET or ERROR broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One checker is shared by every instance of this activity and is used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
}
