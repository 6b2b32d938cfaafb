/*
 * Runs a radio screen: it lists tracks from a playlist built from resource arrays, drives an audio
 * playback service through intents, and keeps the title, elapsed time and play or pause buttons in
 * step with that service. onCreate inflates the controls and then either builds the playlist
 * directly or asks a playlist manager service to load or expand it. That result comes back as a
 * local broadcast, which replaces the playlist and rebinds the list adapter. onStart binds the
 * playback service and registers the local receivers, and onStop saves an expandable playlist,
 * unbinds the service and unregisters the receivers, so the live service link and receivers exist
 * only between those two calls. Row context menus open a track info dialog fed by background fetch
 * tasks, start downloads through a cache service, share a text label, or set a track as a
 * ringtone, notification or alarm sound after write-settings and storage permission checks.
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
 * The activity is its own click listener for the play, pause, stop, previous, next, shuffle and
 * repeat controls. It also receives the adapter's row taps and row context-menu requests, so a
 * single instance handles both the control bar and the track list.
 */
public class Radio141612 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    // Playlist
    private static final String PLAYLIST_FILENAME = "Radio141612_playlist.json";

    // Cache
    private static final String CACHE_FILENAME = "Radio141612_cache.dat";

    // Intent extras
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

    private static boolean initialState = true;
    /**
     * Static, so one checker is shared by every instance of this screen. isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Remembers a refresh-spinner request made before the options menu existed.
     * onCreateOptionsMenu replays it once refreshItem is available, and it is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * The playlist the list shows. It is replaced whenever the playlist manager reports a load or
     * expansion, and it may become the service's own instance when the service already holds the
     * same playlist.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Every control path
     * checks it for null, because taps can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * Filled only by cacheConnection. The download, cancel, reset and delete menu actions fall
     * back to starting the cache service by intent when this is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Dropped when the cache service disconnects.
     */
    private PlaylistLoader loadTask;
    /**
     * Cancelled and cleared in onStop, so a sync started for one visible session does not outlive
     * it.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * The track-info fields below are written by showTrackInfo, read by onPrepareDialog when it
     * fills dialog 2, and saved and restored across recreation under the TrackInfo keys.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Non-null while a track-info fetch is pending. It is parcelled on save, and a restored
     * non-null value makes onCreate request a full playlist load instead of the one-day cached
     * one.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata, remote or stream info task. It is cancelled with interruption in
     * onDestroy or when the progress dialog is cancelled.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against an item's uri by isNewBadHtml. Because the field is volatile, a write from
     * another thread is seen by the next read here.
     */
    volatile String lastBadHtml;
    /**
     * pendingPermission and pendingTrack hold the sound type (1 ringtone, 2 notification, 3 alarm)
     * and the row index while a permission dialog or system screen is open. A value of -1 means
     * nothing is pending.
     */
    private int pendingPermission = -1;
    private int pendingTrack = -1;
    /**
     * Overwritten in onStart from PodcastPreferences. The intents sent from this screen still pass
     * the literal player type 3.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean serviceBound;
    private boolean serviceStarted = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When true, the next service connection or setupPlaylistView plays track 0. onCreate resets
     * it to false on each creation.
     */
    private boolean resumePending;
    /**
     * Index taken from the AUTOPLAY_TRACK extra. It is consumed and reset to -1 by the first of
     * onServiceConnected or setupPlaylistView that finds both playlist and service ready.
     */
    private int autoPlayTrack = -1;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Text and icon tint for the controls. The default is white with an alpha of 0xDF;
     * applyThemeColor replaces it with the toolbar theme's or the swatch's text color.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * A value of -1 means not yet resolved. onCreate fills it from AppResources, and the share
     * fallback passes it when asking for the app name.
     */
    int accentColor = -1;
    private int accentTint = 0xDFFFFFFF;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds. The handlers in
     * onContextItemSelected check the same flags again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread; the fetch paths use it to touch dialogs.
     */
    private final Handler handler = new Handler();
    private MenuItem refreshItem;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private int toolbarColor;
    private int lastRotation = -1;
    /**
     * Each tick of the blinker flips the elapsed-time view between visible and invisible. Starting
     * with blinkVisible false means the first tick hides the time, and the second tick shows it
     * again.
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
    /**
     * Declared after the blinker that uses it; the runnable reads the field when it runs, not when
     * it is built, so the order of declaration does not matter.
     */
    private boolean blinkVisible = false;
    /**
     * Last text given to setTrackTitle. It is saved and restored so the title survives recreation,
     * and it is compared with the no_track string when playback stops.
     */
    private String statusText;
    boolean showingTrackInfo;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    // Controls states
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String timeStr = TimeFormatter.format(progress);
                        setCurrentTime(timeStr);
                    }
                    else {
                        // With no position, the seek bar still receives -1 while the text falls
                        // back to "0:00".
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        String timeStr = TimeFormatter.format(progress);
                        setCurrentTime(timeStr);
                    }
                    else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * On connect, the service is first given this screen's playlist if it holds none. If it
     * already holds the same playlist, the activity adopts the service's instance so that current
     * index and player state are shared. A pending auto-play index or resume request is then run.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // The title and buttons are refreshed before the playlist is reconciled. While the
            // playlist is still null, isPlaylistActive is false and this refresh does nothing.
            updateNowPlaying();
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced without auto-play. A different
                // non-empty playlist in the service is left alone, so music from another screen
                // keeps playing.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is repointed at the service's instance so that row
                        // highlights follow the index the service moves.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }

                // An explicit auto-play index takes precedence over a plain resume. Both are
                // cleared here so a reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                }
                else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connect, the service is switched to its shared cache file and this screen's own cache
     * file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeCacheFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * The pending fetch is cancelled and its item dropped before the superclass tears down, so a
     * late callback finds no item to show.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A color of -1 means "use the toolbar theme's text color". If no theme attribute resolves,
     * tintColor keeps its previous value. For example, applyThemeColor(0xFF000000) tints play,
     * pause, stop, the title and the time black, and accentTint is then derived from that color
     * through the toolbar theme when one exists.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
                tintColor = color;
            }
        } else {
            tintColor = color;
        }

        accentTint = tintColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentTint = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, themeId), tintColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(tintColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(tintColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * From Android M onward, changing system sounds needs the user-granted write-settings
     * permission; earlier versions grant it at install, so the method returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever of the three parts are non-empty, then
     * appends the uri for remote items. For example, title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)". An item without a title falls back to its uri. The label is
     * always wrapped in the listening_to format string, even when it is empty.
     */
    private String formatTrackLabel(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if (name != null && name.length() > 0) {
                label = name;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                            if (hasYear) {
                                label += ", " + year;
                            }
                        } else if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }

                    label += ")";
                }
                if (audioItem.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }

                    label += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    label = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * A null html returns false. Otherwise the method returns true when the value differs from
     * lastBadHtml, and the live-stream info path uses that to decide whether to fetch at all.
     */
    private boolean isNewBadHtml(String html) {
        if (html == null) {
            return false;
        }
        return !html.equals(lastBadHtml);
    }

    /**
     * True only when both the service and the playlist exist and the service holds the same
     * playlist. Most UI updates driven by the service are gated on this.
     */
    private boolean isPlaylistActive() {
        boolean active = false;
        if (audioService != null && playlist != null) {
            active = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return active;
    }

    /**
     * Needs the cache service to resolve the path; with no service, or with a null or empty name,
     * it reports false.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * The playlist manager is handed an empty shell carrying this screen's fixed name, shuffle
     * mode, repeat OFF and owner class through the static setCurrentPlaylist. The track arrays
     * travel as resource ids, and SAVE_AFTER_EXPANDING is set. The outcome arrives as a
     * PLAYLIST_EXPANDED or ERROR broadcast, which stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev130378.app295281.Radio141612.PlaylistManager.action" +
                        ".EXPAND", null, getApplicationContext(),
                Radio141612_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio141612/radio_playlist_295281_130378_141612";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio141612_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio141612_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio141612_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio141612_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio141612_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio141612_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-casing "Radio" and appending "_event" gives "radio_event".
     */
    private static String getEventName() {
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Uses a preference file named after the AudioActivity string rather than this activity's own
     * preferences, so the repeat and shuffle choices written here sit in that shared file.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Maps the three RingtoneManager types to their display names, which are used in error toasts.
     * Any other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a device that reports
     * PHONE_TYPE_NONE is treated as unable to use a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The age limit is passed through as MAX_AGE_MILLISECS. onCreate sends 86400000 ms, one day,
     * for a fast load and 0 when it wants a fresh one. The reply arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev130378.app295281.Radio141612.PlaylistManager.action.LOAD",
                null, this, Radio141612_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        trackPlayEvent();
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and
     * the item id carries the row position, which onContextItemSelected reads back as the track
     * index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a device with telephony; the other sound
            // types need only their flag.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not consulted: the permission is read
     * again, and a still-missing grant drops the pending request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermission != -1 && pendingTrack != -1) {
                    setTrackAsSound(pendingPermission, pendingTrack);
                }
            } else {
                pendingPermission = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Controls callbacks
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or at 0 when there is no playlist, with player type 3.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int startupTrackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", startupTrackIndex);
                playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                trackPlayEvent();
            }
        } else if (id == R.id.pause) {
            final Intent pauseIntent;
            if (audioService != null) {
                pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            final Intent stopIntent;
            if (audioService != null) {
                stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, stepping is left to the service. Otherwise
            // only the local index moves and the list redraws, so the choice is applied on the
            // next play.
            if (isPlaylistActive()) {
                // Send intent to player service
                Intent startIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(startIntent);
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
            // Same split as previous: the service steps when this playlist is active, otherwise
            // the local index advances with reason MANUAL.
            if (isPlaylistActive()) {
                // Send intent to player service
                Intent startIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(startIntent);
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
            // The shuffle toggle sends SEQUENTIAL to SHUFFLE and every other mode to SEQUENTIAL,
            // with a toast naming the new state.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // mode starts from the playlist's repeat mode, so each tap moves to the next one.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the starting
            // mode is OFF, so a tap selects ONE_TRACK.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * An item id of -1 is not a row action and goes to the superclass. Any case below that ends in
     * break reaches the final return true, so the item counts as handled even when nothing ran;
     * only the default case defers to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int which = item.getItemId();
        if (which == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only records the item and shows dialog 3. The actual fetch starts in
        // onPrepareDialog when that progress dialog is prepared.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(which);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        Intent intent = null;
        Intent serviceIntent;
        switch (groupId) {
            // Sound actions need write-settings first. Without it, the type and row are parked and
            // the user is sent to the system screen, and onActivityResult resumes from there.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(1, which);
                    } else {
                        requestWriteSettingsPermission(1, which);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(2, which);
                    } else {
                        requestWriteSettingsPermission(2, which);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setTrackAsSound(3, which);
                    } else {
                        requestWriteSettingsPermission(3, which);
                    }
                    return true;
                }
                break;
            // The share text is the formatted track label, with an app-name label only if that
            // text comes back empty; a missing item or playlist shows a toast instead.
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(which);
                        if (audioItem != null) {
                            String title = formatTrackLabel(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AppResources.getAppName(this, accentColor));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download-and-play builds a PendingIntent that will later start the play action with
            // this row's index, player type 3, the playlist id, the manager's action prefix, the
            // title and a nested PendingIntent that reloads the playlist file. Separate
            // IdGenerator request codes keep these PendingIntents from matching each other. The
            // play intent goes to the cache service directly when it is bound, or else travels in
            // a DOWNLOAD intent with AUTOPLAY set.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(which);
                    // Live streams and items that report they are not downloadable are skipped,
                    // and the case falls to break.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = track.title;
                        Intent activityIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null,
                                this, AudioService.class);
                        activityIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", which);
                        activityIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            activityIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        activityIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio141612_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            activityIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio141612_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        activityIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this,
                                requestCode,
                                activityIntent,
                                0);
                        // If no PendingIntent could be made, an error toast is shown and the item
                        // still counts as handled.
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null) {
                            cacheService.startDownload(track.uri,
                                    false,
                                    true,
                                    pendingPlayIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI",
                                    track.uri);
                            cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT",
                                    pendingPlayIntent);
                            startService(cacheIntent);
                        }
                        trackPlayEvent();
                        return true;
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(which);
                    // Plain download follows the same route as download-and-play, but with
                    // AUTOPLAY false and no play intent.
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI",
                                audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(which);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Both ids simply play the row.
            case 14:
            case 15:
                playTrack(which);
                trackPlayEvent();
                return true;
            case 16:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is holding, so they cannot pause another screen's music.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            // Reset stops the service and zeroes the saved progress when the row is the service's
            // current track; for any other row it zeroes only the cached progress. The list
            // redraws if either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(which), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(which), 0);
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
            case 19:
                // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(which);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI",
                                audioItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio141612_activity_title);

        // The music_controls stub is turned into the radio_controls layout. NO_ID keeps the
        // inflated root's own id, and the stub is hidden if nothing was inflated.
        ViewStub controlsView =
                (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.radio_controls);
            controlsView.setInflatedId(View.NO_ID);
            View controls = controlsView.inflate();
            if (controls == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppResources.getAccentColor(this);
        }

        boolean playListLoading = false;
        boolean showingTrackInfo = false;
        // Restores the fields written in onSaveInstanceState under the same keys, including the
        // saved status text, which is put back into the title view straight away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress at save time counts as loading, which later forces a
            // fresh playlist load with a zero age limit.
            if (trackInfoItem != null) {
                playListLoading = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play index is taken from the intent only on a fresh start, so a rotation does
        // not replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePending = false;

        // When the manager is idle, an expandable playlist is requested from the manager with the
        // Refresh action enabled, while a fixed one is built straight from the four resource
        // arrays and shown at once. When the manager is busy, only the flags are set and the
        // spinner is resumed if an expansion is running.
        if (!Radio141612_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio141612_track_types,
                    R.array.Radio141612_track_files);
            if (playlistExpandable) {
                // Enable Refresh option
                needRefreshAction = true;
                // Example: a fresh start with no dialog shown asks for a playlist at most one day
                // old (86400000 ms); a restored track-info state asks with 0.
                boolean fastLoad = (!showingTrackInfo && !playListLoading);
                loadPlaylist(fastLoad ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio141612/radio_playlist_295281_130378_141612";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Radio141612_track_files,
                        R.array.Radio141612_track_titles,
                        R.array.Radio141612_track_descriptions,
                        R.array.Radio141612_track_types);
                // The built playlist gets the same fixed name, AUTOMATIC source, repeat OFF and
                // owner class as the shell in expandPlaylist, so isSamePlaylist can match the two.
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                setupPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio141612_track_types,
                        R.array.Radio141612_track_files);
                // On a restore these flags come from the saved state instead.
                needRefreshAction = playlistExpandable;
            }
            if (Radio141612_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Listen for media volume buttons.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, linearLayout);

        // The current rotation is recorded for later comparison.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies the theme's default tint now; onToolbarSwatchReady applies the swatch colors
        // later.
        applyThemeColor(-1);
    }

    // Dialog 2 shows the track info, dialog 3 is the progress shown while fetching it.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so that onPrepareDialog can fill its rows
                // and onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout
                        .audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a dismissed dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface
                                .OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes dialog 3, so the next
                // request builds a fresh one and prepares a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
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

        if (shareEnabled) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, linearLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        int itemId = item.getItemId();
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeat;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // The scroll position is saved before expanding, so the reloaded list can scroll back
            // to it through setupPlaylistView.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio141612");
                Analytics.logEvent("Radio", "Refresh", null);

                processed = true;
                break;
            // The share text prefers the service's now-playing text, unless that text is the
            // no_track placeholder, and appends the uri for remote items. Without a service track
            // it uses the playlist's current item label, and with nothing at all it falls back to
            // a label built from the app name.
            case R.id.share:
                String trackText = "";
                Intent shareIntent;
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }

                        trackText = trackText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = formatTrackLabel(playlist.getCurrentItem());
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to,
                            AppResources.getAppName(this, accentColor));
                }

                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackText);
                startActivity(shareIntent);
                processed = true;
                break;
            // The repeat entries here pass no message, so no toast is shown, and they act only
            // when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    processed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService
                            .getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
            // Shuffle entries leave processed false, so the superclass also receives the item
            // after the mode has been set.
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                processed = false;
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                processed = false;
                break;
        }

        if (!processed) {
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 fills title, artist, album, year, stream status and description from the
        // track-info fields. A row whose text is null or empty has its heading, divider and text
        // hidden.
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            titleText.setText(trackTitle);
                        } else {
                            // An empty title shows the track_has_no_title string instead of
                            // leaving the line blank.
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Initialize Artist row
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Album row
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Year row
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast row
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Description row
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the dialog has been laid out; scrolling earlier would be
                            // limited by a zero content height.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Dialog 3 is where the fetch actually starts, and the method picks one of three
            // tasks. A live stream whose uri differs from lastBadHtml gets a StreamInfoTask, while
            // a matching uri shows empty info at once. An asset gets a MetadataTask on an opened
            // asset descriptor, and anything else gets a RemoteInfoTask.
            case 3: {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            StreamInfoTask.PlayerListener streamCallback = new Radio141612_TrackInfoPlayerListener(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                        break;
                    }

                    trackInfoItem = audioItem;
                    MetadataCallback callback = new Radio141612_TrackInfoMetadataCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(callback);
                        infoTask = metadataTask;
                        try {
                            String uri = audioItem.uri;
                            String subFolder = (playlist != null) ? playlist.folder : null;
                            // The playlist's folder is prefixed for assets; for example, folder
                            // "radio" and uri "a.mp3" open "radio/a.mp3".
                            if (subFolder != null && !"".equals(subFolder)) {
                                uri = subFolder + "/" + uri;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(uri);
                            metadataTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(audioItem.title);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{audioItem.uri});
                    }

                    break;
                }
                else {
                    // With no item to describe, a toast runnable is posted and the error is logged
                    // to analytics.
                    if (handler != null) {
                        handler.post(new Radio141612_TrackInfoToastRunnable(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]
            grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermission = -1;
        pendingTrack = -1;
    }

    /**
     * Parks the sound type and row index first, because the answer arrives later through
     * onActivityResult. OK opens the system write-settings screen for this package with request
     * code 50, while cancel, the negative button or a back-out clear the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingPermission = type;
        pendingTrack = track;

        DialogInterface.OnClickListener listener;

        listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent
                                (android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermission = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener;

        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermission = -1;
                pendingTrack = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent
     * starts, so the service saves this exact object.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev130378.app295281.Radio141612.PlaylistManager.action.SAVE",
                null, this, Radio141612_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio141612_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Lines a newly delivered playlist up with what the service is playing, then gives it to the
     * service. If the service's list differs from the current one and is not the same playlist as
     * the new one, it returns early and the service keeps its own list.
     */
    private void setCurrentPlaylistFromManager(Playlist activePlaylist) {
        if (audioService != null && activePlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(activePlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if its item matches the service's
                    // current item. Otherwise the new playlist is searched for that item, first by
                    // identity and then by uri; an index of -1 leaves the current index untouched.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = activePlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = activePlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (activePlaylist.isValidIndex(index)) {
                        activePlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied so the new playlist reports the same
                // state as the one it replaces.
                activePlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(activePlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returning to an expandable playlist either re-expands it when the manager last reported
     * EXPANDED, or reloads the saved file with a one-day age limit when it last reported SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status =
                    Radio141612_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Records that a non-configuration instance is being retained; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // serviceStarted guards against a second bind while the first is still waiting for
        // onServiceConnected. The START intent binds with BIND_AUTO_CREATE, so binding alone
        // creates the service.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so every start pairs with one stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281" +
                    ".SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app295281.Radio141612.PlaylistManager.broadcast" +
                            ".PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio141612.PlaylistManager.broadcast" +
                    ".PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio141612.PlaylistManager.broadcast" +
                    ".PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio141612.PlaylistManager.broadcast" +
                    ".PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio141612.PlaylistManager.broadcast" +
                    ".ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Refreshes the title, time and buttons if the service is already bound from before.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving one.
        if (playlistExpandable && !Radio141612_PlaylistManager.isSaving(this)) savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Clearing serviceStarted with the unbind lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title and seek bar views are dropped so that later updates find them again;
        // because titleView is null, updateNowPlaying rewrites the title on the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means the swatch has no color, so the controls keep their background
        // while the text tint is still applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(textColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Uses the audio_main layout, which holds the music_controls stub, the recycler list and the
     * ad container that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Finds the time view lazily, because it lives inside the inflated controls and may be looked
     * up before or after inflation.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Moves the playlist index and looks the row up through the adapter; nothing is sent unless
     * both the item and the service exist. Clearing titleView makes updateNowPlaying rewrite the
     * title, and an unbound service is bound with the same play intent so the connection callback
     * refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter;
        adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            titleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores its enum name under
     * REPEAT_MODE with a synchronous commit. A null or empty info skips the toast, as the menu
     * entries use.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String info) {
        if (audioService != null) audioService.setRepeatMode
                (repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String text = repeatMode.name();
                editor.putString("REPEAT_MODE", text);
                editor.commit();
            }
        }

        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    /**
     * The shuffle mode is set on this playlist and on whatever playlist the service holds, even a
     * different one, then saved by name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String info) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist listenNowPlaylist = null;
        if (audioService != null) listenNowPlaylist = audioService
                .getPlaylist();
        if (listenNowPlaylist != null) {
            listenNowPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String text = mode.name();
                editor.putString("PLAYLIST_MODE", text);
                editor.commit();
            }
        }
        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    /**
     * Needs external storage write access before copying a sound. Without it, the method shows a
     * rationale dialog when the system asks for one or requests the permission directly, using the
     * sound type as the request code that onRequestPermissionsResult maps back. With access, it
     * starts at once and clears the pending pair; for example, type 2 becomes TYPE_NOTIFICATION.
     */
    private void setTrackAsSound(int type, int track) {
        pendingPermission = type;
        pendingTrack = track;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                .PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio141612.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermission);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermission = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermission = -1;
                                pendingTrack = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            int ringtoneType = RingtoneManager.TYPE_RINGTONE;
            switch (type) {
                case 1:
                    startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    startSetRingtone(track, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    startSetRingtone(track, ringtoneType);
                    break;
            }
            pendingPermission = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Both buttons share one listener and are told apart by the which argument; a back-out goes to
     * the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface
            .OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clears the fetch state at once, then on the main thread swaps the progress dialog for dialog
     * 2. Non-empty stream info gives the title plus a blank line and the stream description, and a
     * status block (online or offline, current and unique listeners, peak, maximum, bitrate)
     * separated by the platform line separator. Empty or null info, such as the StreamInfo.empty()
     * passed for a matching lastBadHtml, shows only the title. The info is compared with
     * StreamInfo.empty() by reference.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (info != null && info != StreamInfo.empty()) {
                        String crlf = System.getProperty("line.separator");

                        if (info.getDescription().length() > 0) {
                            trackTitle = audioItem.title + crlf + crlf + info
                                    .getDescription();
                        } else {
                            trackTitle = audioItem.title;
                        }
                        trackShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + crlf + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + crlf + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + crlf + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are blanked, which hides those rows; the description
                    // comes from the item itself, and the scroll is reset to the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml
                            (audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Null or empty messages are ignored; the single Toast is created on first use and its text
     * replaced after that.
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
     * When the refresh item does not exist yet, the request is stored in startProgressWhenReady
     * for onCreateOptionsMenu; when it does exist, its action view is expanded now and the flag
     * cleared.
     */
    private void startRefreshAnimation() {
        boolean needStartProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needStartProgress = false;
        }
        startProgressWhenReady = needStartProgress;
    }

    /**
     * statusText is updated even when no title view is found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
     * telephony when the type is a ringtone. The first failure shows a toast naming the sound
     * type. Only then is SetRingtoneService started with the item, the playlist folder and the
     * type.
     */
    private void startSetRingtone(int atIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        } else if (playlist.isValidIndex(atIndex))
            audioItem = playlist.getItem(atIndex);

        if (audioItem == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        } else if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && ringtoneType ==
                RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string
                            .unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
        } else {
            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
            ringtoneIntent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", audioItem);
            ringtoneIntent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            ringtoneIntent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(ringtoneIntent);
        }
    }

    /**
     * Collapses the spinner if the menu exists, and in every case clears any pending request so it
     * is not replayed.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void trackPlayEvent() {
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio141612");
    }

    /**
     * Does nothing unless the service holds this playlist. The title is written only when
     * titleView is not cached, so the service's now-playing text does not overwrite a status set
     * since. The progress ticks start 1 s later only while playing.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    String time = TimeFormatter.format(position);
                    setCurrentTime(time);
                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only while playing this playlist; in every other case play shows. Of
     * the two buttons found, exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean listenNowEnabled = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (listenNowEnabled) {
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
            if (listenNowEnabled) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * private preferences under listIndex. It also stores the player state name and current index
     * when a playlist exists, and setupPlaylistView scrolls back to listIndex.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        String stateStr = playlist.playerState.name();
                        String playerStateKey = "playerState";
                        editor.putString(playerStateKey, stateStr);
                        int currentTrack = playlist.getCurrentIndex();
                        String currentTrackKey = "currentTrack";
                        editor.putInt(currentTrackKey, currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the saved row. A
     * pending auto-play or resume then plays when the service is stopped, or paused on a different
     * playlist.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        SharedPreferences prefs;
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio141612);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int initialTrackIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(initialTrackIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean listenNow = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this is the same test as the parenthesised one
                // below: for example, a paused service on this same playlist does not restart.
                if (audioService.isStopped() || audioService
                        .isPaused() && !listenNow) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending resume the method returns here, before resumePending is
                // cleared.
                if (!resumePending) {
                    return;
                }
                boolean listenNow = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService
                        .isPaused() && !listenNow)) {
                    playTrack(0);
                }
            }
            resumePending = false;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and
     * with the current playback state, off the main thread. The activity field must be set before
     * execute, since doInBackground reads through it. The returned Boolean tells onPostExecute
     * whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio141612 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean success = false;

            Playlist pl = activity.playlist;
            if (pl != null && activity.cacheService != null) {
                boolean cacheAvailable = NetworkUtils.isCacheAvailable();
                boolean connected = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean listenNow = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist is not the service's, each item is compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem listenNowItem = (listenNow) ? activity
                            .audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();
                    // The loop checks for cancellation before each item, so onStop's cancel ends
                    // it between items.
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean listenNowTrack = audioItem.isSameAs(listenNowItem);
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // An entry marked cached loses that mark when the cache is unavailable
                            // or its file is gone. A DOWNLOADED entry becomes cached if its file
                            // exists, or is reset to NONE otherwise.
                            if (cacheItem.cached) {
                                if (!(cacheAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setCached(uri, false);
                                    success = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setCached(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                success = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloadable items start downloading when a download is
                            // allowed. PLAYING or STREAMING marks on any row that is not the
                            // service's current track become STOPPED.
                            if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!listenNow || !listenNowTrack)) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                success = true;
                            }
                        }
                        // The current track takes STREAMING, PLAYING or PAUSED from the service.
                        // When the service is neither playing nor paused, the record is left as it
                        // is.
                        if (listenNow && listenNowTrack) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(uri, newState);
                            success = true;
                        }
                    }
                } else {
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached) {
                                if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setCached(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setCached(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            success = true;
                        }
                    }
                }
            }

            return new Boolean(success);
        }

        @Override
        protected final void onPostExecute(Object param) {
            Boolean result = (Boolean) param;
            // The list redraws only if the task was not cancelled and at least one record changed.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore all broadcasts from the audio service if the playlist is
            // not the active one.
            if (!isPlaylistActive()) return;

            // The state extra is parsed with Enum.valueOf, so a missing extra throws
            // NullPointerException and an unknown name throws IllegalArgumentException.
            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateExtra = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateExtra);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking with the
                    // time left visible, and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View
                                        .VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets progress, shows play, stops blinking and clears the title
                    // unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById
                                    (R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View
                                        .VISIBLE);
                            }
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string
                                        .no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes title and time, which also restarts the progress ticks,
                    // then shows pause and stops blinking.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View
                                        .VISIBLE);
                            }
                        }
                        break;
                    // Paused shows play and starts the blinker, so the frozen time flashes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Each state change redraws the rows so the current-track marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from SEEK_POSITION with 0 as default; the seek bar is updated
                // only if it has been found.
                int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION",
                            0);
                    String timeStr = TimeFormatter.format(position);
                    setCurrentTime(timeStr);
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. While stopped, a title that is not
                // already no_track becomes blank instead of taking the new text.
                String newTitle = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    newTitle = "";
                }
                setTrackTitle(newTitle);
            } else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * The manager's replies come through here: load success, load failure that triggers an
     * expansion, expansion success, save, and error. A successful load or expansion replaces the
     * playlist with repeat OFF and the current shuffle mode, lines it up with the service and
     * rebinds the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.Radio141612.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // listenNow is computed before playlist is replaced, so it compares the service
                // against the old list; a service holding no playlist also counts.
                boolean listenNow = (audioService != null) && (audioService
                        .getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio141612_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // A loaded playlist always starts with repeat OFF and keeps the current
                    // shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylistFromManager(playlist);
                    setupPlaylistView();
                    // A loaded playlist is saved again right away, and the service receives it
                    // only when it was already following this screen.
                    savePlaylist();
                    if (listenNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A paused service on this playlist resumes the blinking time.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService
                                .PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app295281.Radio141612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to expanding from the resource arrays, whose
                // PLAYLIST_EXPANDED reply arrives through this receiver.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app295281.Radio141612.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean listenNow = (audioService != null) && (audioService
                        .getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio141612_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylistFromManager(playlist);
                    setupPlaylistView();
                    if (listenNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app295281.Radio141612.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs handling, because it ends the spinner; save and load
                // errors are ignored. The status is parsed with valueOf, so an unknown name
                // throws.
                String status = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
