/*
 * Presents one radio playlist in a list and drives playback through a bound AudioService,
 * exchanging playlists, play/pause/stop commands and progress with that service. The playlist is
 * either built straight from resource arrays or loaded and expanded by the
 * Radio40962_PlaylistManager service, which hands the result back through its static current
 * playlist and reports by local broadcast. The receivers reconcile each new playlist with the one
 * the service already holds, so the list and the player show the same selection. Playback state
 * returns through AudioServiceReceiver broadcasts and through onServiceConnected. onStart binds
 * the service and registers the receivers, and onStop unbinds, unregisters and saves the playlist.
 * Context menu entries start ringtone setting behind a write-settings and storage permission
 * chain, and also handle sharing, cache downloads and a track info dialog.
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
 * Screen that binds AudioService, shows the playlist in a RecyclerView through AudioListAdapter,
 * and answers control-button clicks, row clicks and row context menus. It holds both the
 * activity's playlist and a reference to the service, and keeps the two in step.
 */
public class Radio40962 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Created in onCreate and used without a null check by several methods, such as playTrack and
     * the broadcast receivers, so those methods must not run before onCreate has assigned it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean ready = true;
    /**
     * Request id of the ringtone action in progress: 1 ringtone, 2 notification sound, 3 alarm
     * sound, or -1 when none. It must survive the permission dialog or the settings screen, so it
     * is kept as a field rather than passed along.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name, this holds the playlist index of the item chosen in the context menu,
     * because requestStoragePermissionThenSet receives the menu item id as that index. It is reset
     * to -1 together with pendingPermissionRequest.
     */
    private int pendingRingtoneType = -1;
    /**
     * When true, track 0 is played once both the playlist and the service are available.
     * onServiceConnected and refreshPlaylistView clear it after use so that it fires at most once.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 when none was
     * given. It takes precedence over pendingAutoPlay and is reset to -1 once it has been
     * consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists and is
     * saved across recreation under NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh animation was requested before refreshMenuItem existed.
     * onCreateOptionsMenu replays the request once the menu item has been found.
     */
    private boolean progressWhenReady;
    /**
     * Assigned only in onCreateOptionsMenu. Null means the menu has not been built yet or has no
     * refresh item, and startRefreshAnimation then defers through progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. This decides
     * whether refresh, save-on-stop and reload-on-restart happen at all.
     */
    private boolean playlistExpandable;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and the Stopped handling
     * compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Found lazily with findViewById. onStop and playTrack reset it to null, which forces the next
     * lookup and lets updatePlaybackUi refill the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily and reset to null in onStop. When it is null, progressUpdater schedules
     * itself on timeCurrentView instead.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Current playlist of the activity. onServiceConnected can swap it for the service's own
     * instance when both describe the same playlist, and from then on both share one object.
     */
    private Playlist playlist;
    private PlaylistLoader pendingRingtoneTask;
    /**
     * A single Toast is reused, so a new message replaces the text of one already showing instead
     * of stacking up a queue.
     */
    private Toast toast = null;
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * serviceBinding marks a bind call still in flight, so onStart will not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Connection for AudioService. On connect it refreshes the UI, settles which playlist instance
     * the activity and the service share, and then runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder that holds a reference to the service.
            // The result of get() can be null, which is why audioService is checked below.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            
            // initialize UI to current state of service
            updatePlaybackUi();
            
            // When the service is paused on this playlist, the time text starts blinking so that a
            // paused state restored at connect time looks the same as one reported by broadcast.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                final AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkController != null)
                        blinkController.start();
                }
            }

            // This needs both a playlist and the service. If the playlist has not arrived yet, the
            // PlaylistManagerReceiver does the hand-over later.
            if (playlist != null && audioService != null) {
                // if the service is already running & has a playlist, use 
                // it in preference to reloading from file
                Playlist servicePlaylist = audioService.getPlaylist();
                // A missing or empty service playlist is replaced by the activity's one, with
                // player type 3 and autoplay disabled, so that connecting never starts playback on
                // its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // existing playlist invalid or empty, switch to requested one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = (3);
                    audioService.setAutoPlay(false);
                } else {
                    // check if playlists are synced
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // playlists match, use the service's one
                        playlist = servicePlaylist;

                        // force playback type to match last set in activity
                        audioService.playerType = (3);
                        audioService.setAutoPlay(false);

                        // connect recycler view to service's playlist
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit autoplay index is played before the generic pendingAutoPlay flag.
                // Both are cleared afterwards so that a later reconnect, for example after onStop
                // and onStart, does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here. audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
        
    };
    
    /**
     * Connection for AudioCacheService. On connect it keeps the service, points it at
     * audio_cache.dat and merges this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            // The switch must come before the merge, because the merge adds the entries of
            // Radio40962_cache.dat to whichever file is active.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio40962_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears pendingRingtoneTask along with the bound flag, but leaves audioCacheService
            // referenced.
            cacheServiceBound = false;
            pendingRingtoneTask = null;
        }
        
    };

    /**
     * Null until onServiceConnected and again after onDestroy. Callers check it before sending
     * commands.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheConnection; audioCacheService itself is the reference that the context menu
     * actions test.
     */
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * These four flags gate both the context-menu entries and their handlers. Only share starts
     * out enabled here.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * -1 means not yet resolved; onCreate then reads the accent colour from AppResources.
     */
    int accentColor = -1;
    
    /**
     * Mirrors AudioService broadcasts in the controls: state changes update the buttons and the
     * blink, position updates the seek bar and time, and text and error update the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String action = intent.getAction();
            
            // Broadcasts about a playlist other than this one are dropped, so a second screen
            // cannot overwrite these controls with another list's progress.
            if (!isCurrentPlaylistPlaying())
                return;
            
            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                // update data
                String stateStr = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
                // stateStr must name a PlaybackState constant, since valueOf throws for any other
                // string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // The blinker may have left the time INVISIBLE while paused, so Playing stops
                    // it and forces the view visible again.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Preparing resets the seek bar and the time to zero before the new track
                    // reports any position, and shows the pause button at once.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Paused starts the blinker, which alternates the time text's visibility until
                    // another state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Stopped resets progress and, unless the title already reads no_track, blanks
                    // it. For example, after stopping "Song X", statusText becomes "".
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // update visible list item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes to both the seek bar and the time text in the same units, and
                // TimeFormatter turns it into text such as "0:00".
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                // An empty or null text shows no_track. While stopped, a non-empty text is blanked
                // unless the title already reads no_track, in line with the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a broadcast without a message is
                // ignored.
                String message = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }        
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions. onReceive
     * reads the action but changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String action = intent.getAction();

            if (!"com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Static and shared by every instance; isParentReachable asks it whether the "material" parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Handles the playlist manager's results. Loaded and expanded playlists replace the current
     * one and are reconciled with the service, a failed load falls back to expanding, and an
     * expanding error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app295281.Radio40962.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it tests whether the service has no
                // playlist or still holds the old one. Computing it after the swap would compare
                // the new playlist instead.
                boolean attachToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // A playlist from the manager always starts with repeat OFF and keeps the shuffle
                // mode currently in effect.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                // The manager hands its result over through a static field rather than the
                // broadcast extras. A null result leaves the current playlist and the UI
                // untouched.
                Playlist newPlaylist = Radio40962_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // reconcile the new playlist with the service's one
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Saves the loaded playlist back through the manager; the EXPANDED branch
                    // below has no such call because expandPlaylist already asks for
                    // SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    // The hand-over uses the attachToService value computed before the swap, so a
                    // service playing some unrelated playlist keeps it.
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = (3);
                    }

                    updatePlaybackUi();

                    // As in onServiceConnected, a paused service on this playlist starts the
                    // blinker after the reload.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        final AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkController != null)
                                blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app295281.Radio40962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist could be loaded, the list is rebuilt from the resource
                // arrays by expanding.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app295281.Radio40962.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                Playlist newPlaylist = Radio40962_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // reconcile the new playlist with the service's one
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = (3);
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app295281.Radio40962.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING needs
                // action, because it is the case where a refresh animation runs.
                String status = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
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

    // Gives the service's playlist to the new one, keeping the selected track and playback state
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. Otherwise the new playlist ends
        // with the service's state and is handed to the service with player type 3.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // the selected index only needs syncing when the service has another playlist
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // When the service holds a playlist that is unrelated to the new one, the
                    // method returns before setPlaylist, so the service keeps playing its own
                    // list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // make selected index match service's playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else
                            index = -1;
                    }
                    // An index of -1 or one out of range leaves the new playlist's selection as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Carries the service's playing, paused or stopped state into the new playlist, so
                // that rows draw the right state.
                newPlaylist.playerState = audioService.getState();  // keep playback state
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = (3);
        }
    }
    
    // From Material theme
    private int toolbarColor;
    /**
     * Default colours used until applyToolbarTheme resolves them from the theme or from the
     * toolbar swatch.
     */
    private int toolbarThemeColor = 0xDFFFFFFF;
    private int toolbarTintColor = 0xDFFFFFFF;
    
    /**
     * Builds share text as title plus an optional parenthesised list of album, artist and year in
     * that order, then the uri when it is shareable. For example, title "Song", no album, artist
     * "Band", year "1999" gives "Song (Band, 1999)". An item without a title uses its uri, and the
     * result is passed through the listening_to format string.
     */
    private String buildTrackLabel(AudioItem item) {
        // result should be like "This is the name of the selected track (Album Name, Band Name, 1999)"
        String trackName = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String albumName = item.album;
                String artistName = item.artist;
                String year = item.year;
                
                boolean haveAlbum = (albumName != null && albumName.length() > 0);
                boolean haveArtist = (artistName != null && artistName.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                trackName = item.title;
                // The comma placement depends on which fields are present: only the first part
                // present gets no leading comma. For example, album "A" with year "2001" gives
                // "(A, 2001)", and year alone gives "(2001)".
                if (haveAlbum || haveArtist || haveYear) {
                    trackName = item.title + " (";
                    if (!haveAlbum) {
                        if (haveArtist) {
                            trackName += artistName;
                            if (haveYear) {
                                trackName += ", " + year;
                            }
                        } else if (haveYear) {
                            trackName += year;
                        }
                    } else {
                        trackName += albumName;
                        if (haveArtist) {
                            trackName += ", " + artistName;
                            if (haveYear) {
                                trackName += ", " + year;
                            }
                        } else if (haveYear) {
                            trackName += ", " + year;
                        }
                    }
                    trackName += ")";
                }
                // The shareable uri is appended after a space, or used alone when the label so far
                // is empty.
                if (item.hasShareableUri())
                    trackName = trackName.length() > 0 ? trackName + " " + item.uri :
                        item.uri;
            } else {
                if (item.uri != null && item.uri.length() > 0)
                    trackName = item.uri;
            }
        }
        
        trackName = getString(R.string.listening_to, trackName);
        return trackName;
    }

    /**
     * Runs the ringtone action once WRITE_EXTERNAL_STORAGE is granted. It first records the
     * request and the item index, because when permission is missing the work resumes later in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermissionThenSet(int requestId, int id) {
        pendingPermissionRequest = requestId;
        pendingRingtoneType = id;

        // When permission is missing, the system request uses requestId as its request code, and
        // that code is what onRequestPermissionsResult switches on.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener onDialogResult = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio40962.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onDialogResult, onCancel);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
            // Returns without doing anything now; the pending fields stay set until the permission
            // result arrives.
            return;
        }

        // Permission is granted, so just do it
        switch (requestId) {
            case 1:
                setRingtoneOrSound(id, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(id, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(id, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared only on this direct path; the asynchronous paths clear the values in their own
        // callbacks.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load Radio40962_playlist.json, passing maxCacheAge in
     * milliseconds. Callers pass 0 or one day, which is 1000*60*60*24 = 86,400,000. The result
     * returns as a PlaylistManagerReceiver broadcast.
     */
    private void loadPlaylist(long maxCacheAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio40962.PlaylistManager.action.LOAD", null, this, Radio40962_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio40962_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    /**
     * Fills the track info fields and shows the info dialog. The pending task and item are cleared
     * at once, and the dialog work runs in a Runnable posted to the handler created with the
     * activity.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo shoutcastInfo) {
        pendingTrackTask = null;
        pendingTrackItem = null;

        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it calls onCreateDialog and onPrepareDialog again and starts a new
                    // fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String listingSeparator = System.getProperty("line.separator");

                    String shoutcastInfoText;
                    boolean haveShoutcastInfo = false;
                    // A null value, or the object that StreamInfo.empty() returns, counts as no
                    // stream details, and then only the item title is shown.
                    if (shoutcastInfo != null && shoutcastInfo != StreamInfo.empty())
                        haveShoutcastInfo = true;
                    if (haveShoutcastInfo) {
                        // A non-empty stream description is put under the title after a blank
                        // line, using the platform line separator.
                        trackInfoTitle = shoutcastInfo.getDescription().length() > 0 ?
                                item.title + listingSeparator +
                                listingSeparator + shoutcastInfo.getDescription() :
                                item.title;

                        // Any non-zero status shows as online and zero shows as offline. The
                        // listener counts, peak, maximum and bitrate then follow on separate
                        // lines.
                        String streamStatus = shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        String currentListenerCount = getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        String peakListenerCount = getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners);
                        String maxListenerCount = getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);

                        shoutcastInfoText =
                                streamStatus + listingSeparator +
                                        currentListenerCount + listingSeparator +
                                        peakListenerCount + listingSeparator +
                                        maxListenerCount + listingSeparator +
                                        bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfoText = "";
                    }
                    trackInfoShoutcast = shoutcastInfoText;

                    // Artist, album and year are blanked so that onPrepareDialog hides those
                    // sections for both stream and file items.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh info dialog opens scrolled to the top; only a recreated one restores
                    // its saved scroll position.
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    boolean validTrackInfoHtml = isNewTrackInfoHtml(item.uri);
                    Analytics.logEvent("Radio", "Show Track Info",
                            validTrackInfoHtml ? "Valid 7.html" : "Invalid 7.html");
                }
            });
    }

    /**
     * Applies the shuffle mode to both the activity's and the service's playlist objects, which
     * may be distinct, and stores its name in shared preferences under PLAYLIST_MODE. A toast
     * appears only for non-empty text, which lets menu callers pass null to stay silent.
     */
    void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist p = null;
        if (audioService != null)
            p = audioService.getPlaylist();
        if (p != null)
            p.shuffleMode = shuffleMode;

        // preserve setting for the next time the activity is created
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Unlike shuffle, repeat reaches the service through setRepeatMode instead of through its
     * playlist field. The value is saved under REPEAT_MODE, and the toast rule is the same as in
     * setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = (repeatMode);

        // preserve setting for the next time the activity is created
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Uri of a stream whose info lookup is remembered as bad. It is restored across recreation
     * under LastBad7Html and is volatile because it may be read off the main thread.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * Returns false for a null uri or for one equal to lastBadTrackInfoHtml. In that case
     * onPrepareDialog skips the network lookup and shows empty stream info.
     */
    private boolean isNewTrackInfoHtml(String html) {
        boolean topLevelCorrect = html != null && !html.equals(lastBadTrackInfoHtml);
        return topLevelCorrect;
    }
    
    /**
     * Item whose info is being fetched. It is saved as a Parcelable, so a recreated activity can
     * redo the fetch, and onCreate then also forces a fresh playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task. Cancelling the progress dialog or destroying the activity cancels it with
     * interruption.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and applied in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Ids for the managed dialogs, used by onCreateDialog and onPrepareDialog and by showDialog
     * and removeDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Keys in the activity's private preferences: list scroll position, player state name and
     * current track index.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private View trackInfoView;

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing
     * the dialog without a button goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist;
     * otherwise the play button shows. For example, a Playing broadcast for this playlist hides
     * play and shows pause.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean cond = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (cond)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (cond)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Records the pending action and asks the user to allow system settings changes. OK opens the
     * system write-settings screen with request code 50, whose result onActivityResult handles,
     * and Cancel clears the pending values.
     */
    private void requestWriteSettingsThenSet(final int requestId, final int id) {
        pendingPermissionRequest = requestId;
        pendingRingtoneType = id;

        // display an alert dialog first, then call the activity that handles the settings change
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri has to match this app's package, otherwise the
                                // settings screen opens for another app or none.
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Below API 23 there is no runtime write-settings check, so the method returns true there.
     */
    private boolean canWriteSettings() {
        boolean check = true;
        if (Build.VERSION.SDK_INT >= 23) {
            //noinspection AndroidLintNewApi
            check = Settings.System.canWrite(this);
        }
        return check;
    }

    /**
     * Reports a device without telephony, which cannot get a ringtone. When no TelephonyManager is
     * available the device is treated as phone-capable.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = true;
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            int type = telManager.getPhoneType();
            phoneCapable = (type != TelephonyManager.PHONE_TYPE_NONE);
        }
        return phoneCapable;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsThenSet. The result code is ignored,
        // and the permission is checked again directly, because the settings screen is the only
        // place the user can grant it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Resumes the chain at the storage-permission step only when both pending values
                // are still set; a denial clears them.
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1)
                    requestStoragePermissionThenSet(pendingPermissionRequest, pendingRingtoneType);
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null or empty text is ignored. The Toast is made once with empty text and then reused with
     * setText.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means the text colour comes from the theme's toolbar_theme style; any other value is used
     * as given. If the theme attribute is missing under -1, toolbarThemeColor keeps its previous
     * value. The tint colour is derived the same way, but only the theme colour is applied to the
     * controls below.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            // get toolbar color from theme
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, resId));
                toolbarThemeColor = toolbarColor;
            }
        } else
            toolbarThemeColor = toolbarColor;
        toolbarTintColor = toolbarThemeColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            int themeId = ThemeUtils.getThemeStyle(this, resId);
            toolbarTintColor = ThemeUtils.getTintColor(themeId, toolbarThemeColor);
        }

        // controls built into the activity need to be updated here
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(toolbarThemeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(toolbarThemeColor);

        view = (ImageView) findViewById(R.id.stop);
        if (view != null)
            view.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, telephony for ringtones. Each failure shows a long toast. On success
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setRingtoneOrSound(int index, int ringtoneType) {
        // test to see if external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // find the AudioItem
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    // handle streaming files here (can't set as ringtone or notification)
                    if (item.type.isLiveStream()) {
                        String type = getRingtoneTypeLabel(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, type);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only TYPE_RINGTONE needs telephony; notification and alarm sounds can
                        // still be set on a device without it.
                        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            String type = getRingtoneTypeLabel(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, type);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the time view lazily and ignores the call when the layout has none.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    /**
     * Selects the index in the playlist, reads the item from the adapter, hands the playlist to
     * the service and starts playback of that index. It does nothing without an adapter item or a
     * connected service, so the adapter must show this same playlist.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = (3);
                audioService.setAutoPlay(false);

                // The play action and class come from the service instance, and the track index
                // travels as an extra, which the service uses to pick the track.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);

                startService(playIntent);
                // Resetting the cached title view makes the next updatePlaybackUi call reload the
                // title from the service's now-playing text.
                trackTitleView = null;
                // If not bound yet, binds with the same intent so that this screen receives the
                // service reference; otherwise the UI is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE); //binding to service
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so a later save or Stopped check still
     * sees the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Maps the three RingtoneManager types to user-facing names and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String type;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }

    /**
     * Returns "radio" followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Handle clicks on the player control buttons
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = (3);
                    // Play resumes at the playlist's current index, or 0 without a playlist, and
                    // the command also carries player type 3.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);

                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio40962");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // While the service holds this playlist, it handles prev itself. Otherwise only
                // the local selection moves and the list is redrawn, and nothing plays.
                if (isCurrentPlaylistPlaying()) {  // true if selected playlist matches the service's
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {  // true if selected playlist matches the service's
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.indicator_shuffle) {
                // toggle state
                if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // toggle state
                Playlist.RepeatMode currMode = playlist != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currMode) {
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

    // Handle clicks in the main album list
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION which is -1, are ignored.
        if (position < 0) {
            return;
        }

        // point player at selected item
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio40962");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the playlist index and the group id selects the action;
        // onCreateItemContextMenu builds entries in this form. A group whose condition fails
        // breaks out to the final return true, so the selection still counts as handled.
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 start the ringtone flow. Write-settings permission is checked
                    // first and the storage permission afterwards, and the request id 1, 2 or 3
                    // carries the sound type through every step.
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            requestStoragePermissionThenSet(1, itemId);
                        else
                            requestWriteSettingsThenSet(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings())
                            requestStoragePermissionThenSet(2, itemId);
                        else
                            requestWriteSettingsThenSet(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings())
                            requestStoragePermissionThenSet(3, itemId);
                        else
                            requestWriteSettingsThenSet(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    // Sharing sends the text label from buildTrackLabel instead of the audio file.
                    // An empty label falls back to listening_to with the app name.
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        // share a description of the music rather than the file
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(itemId);
                            if (item2 != null) {
                                String audioItemText = buildTrackLabel(item2);

                                if (audioItemText.length() == 0)
                                    audioItemText = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
                                String audioItem = audioItemText;
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, audioItem);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                // Download then play. An AudioService PLAY intent for this index, playlist and
                // title is wrapped in a PendingIntent that the cache service fires when the file
                // is ready. A second PendingIntent lets the service reload
                // Radio40962_playlist.json.
                case 11:  // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // create intent to call service on download completion
                                final int requestId = IdGenerator.next();
                                Playlist selectedPlaylist = playlist;
                                String title = audioItem.title;

                                Intent audioServiceIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null, this, AudioService.class);
                                audioServiceIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", itemId);
                                audioServiceIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                                if (selectedPlaylist != null)
                                    audioServiceIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", selectedPlaylist.id);
                                audioServiceIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX", Radio40962_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                    audioServiceIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", title);

                                Intent loaderIntent = Radio40962_PlaylistManager.createLoadIntent(this,
                                        "Radio40962_playlist.json");
                                audioServiceIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loaderIntent, 0));

                                PendingIntent playIntent = PendingIntent.getService(this, requestId, audioServiceIntent, 0);
                                if (playIntent != null) {
                                    // if the service is already connected, issue the download command
                                    // directly -- otherwise, start the remote service
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false,
                                                true, playIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", playIntent);

                                        startService(cacheIntent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio40962");
                                } else
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();

                                return true;
                            }
                        }
                    }
                    break;
                // Download without playback. It uses the direct call when connected and otherwise
                // a DOWNLOAD intent with AUTOPLAY false. Live streams and items that are not
                // downloadable are skipped.
                case 12:  // download without playing
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);

                                    startService(cacheIntent);
                                }
                                return true;
                            }
                        }
                    }
                    break;
                case 13:  // remove
                    // Removing needs a connected cache service. Group 19 below also works without
                    // one by sending a DELETE intent instead.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            audioCacheService.deleteCachedFile(item2.uri);
                            return true;
                        }
                    }
                    break;
                case 16:
                    // Pause and stop act only when the item is the current index of the playlist
                    // the service holds, so the menu cannot pause a track that is not playing.
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (currentTrack) {
                            audioService.playerType = (3);
                            audioService.setAutoPlay(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);

                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (currentTrack) {
                            audioService.playerType = (3);
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);

                            return true;
                        }
                    }
                    break;
                case 18:  // reset
                    // Reset rewinds the stored progress of the item to 0. When it is the playing
                    // track, the service is reset first. The call returns true only after the list
                    // has been redrawn.
                    boolean needsRefresh = false;
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        if (currentTrack) {
                            audioService.playerType = (3);
                            audioService.setAutoPlay(false);

                            audioService.reset();
                            if (audioCacheService != null)
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            needsRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                                needsRefresh = true;
                            }
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 14:
                // Groups 14 and 15 both play the chosen index through playTrack.
                case 15:  // play
                    playTrack(itemId);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio40962");

                    return true;
                case 19:  // delete
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item2.uri);
                                return true;
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item2.uri);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                    }
                    break;
                case 6:
                    // Track info stores the item and shows the progress dialog, whose
                    // onPrepareDialog starts the fetch. It returns true even when no item was
                    // found.
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            boolean localTrack = !item2.type.isLiveStream();
                            // move info loading to dialog
                            pendingTrackItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } else
            return super.onContextItemSelected(item);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = (MenuItem) menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // Once refreshMenuItem exists, a deferred progressWhenReady request can start the
        // animation.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio40962_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With an inflated id of -1, which is View.NO_ID, the inflated controls keep the id
            // from their own layout root.
            viewStub.setInflatedId(-1);

            View inflatedViewStub = viewStub.inflate();
            if (inflatedViewStub == null)
                viewStub.setVisibility(View.GONE);
        }

        // add event listeners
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppResources.getAccentColor(this);

        // Restores the track info dialog state, the title and the refresh flags. The title is
        // reapplied at once so that a rotation does not blank it.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity, for
        // example on rotation, does not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file, and any
        // other playlist is built directly from the resource arrays.
        if (!Radio40962_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio40962_track_types,
                R.array.Radio40962_track_files);
            
            if (playlistExpandable) {
                needRefreshAction = true;
                
                // A track info dialog being shown or fetched forces a maximum age of 0; otherwise
                // a saved file up to one day old is accepted, which is 86,400,000 ms.
                boolean needsRefresh = showingTrackInfo || pendingTrackItem != null;
                loadPlaylist(needsRefresh ? 0 : 1000 * 60 * 60 * 24);
            } else {
                // Builds the playlist from four parallel resource arrays: files, titles,
                // descriptions and types. It gets a fixed name, AUTOMATIC source, the current
                // shuffle mode, repeat OFF and this class as owner.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                    builder.name = "Radio40962/radio_playlist_295281_130378_40962";
                Playlist.PlaylistBuilder loaded = builder
                    .fromResources(this, R.array.Radio40962_track_files,
                        R.array.Radio40962_track_titles, R.array.Radio40962_track_descriptions,
                        R.array.Radio40962_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getCurrentShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is loading or expanding, only a fresh start recomputes the refresh
            // flags, since saved state already holds them. An expansion in progress restarts the
            // animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio40962_track_types,
                    R.array.Radio40962_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio40962_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Stores the display rotation seen at creation in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        
        applyToolbarTheme(-1);
    }

    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private int displayRotation = -1;

    /**
     * With a menu item, the animation starts and the deferred flag is cleared. Without one, the
     * flag records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        else
            progressWhenReady = true;
        if (refreshMenuItem != null)
            progressWhenReady = false;
    }

    /**
     * Collapses the action view when it exists and always clears the deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled with interruption in onStop when set.
     */
    private CacheSyncTask trackInfoTask;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadTrackInfoHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Only while the service holds this playlist: it sets title, time and buttons from the
     * service, and starts the one-second progress loop if audio is playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int seekPosition = audioService.getPosition();
                // A position of -1 means none is known and shows "0:00"; any other value is
                // formatted by TimeFormatter.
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
     * Attaches a new adapter on first use or gives the existing one the current playlist, scrolls
     * to the saved list index, then runs any pending autoplay.
     */
    void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                this, playlist, R.layout.audio_list_row_radio40962));
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // scroll recyclerview to saved position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        int listIndex = 0;
        if (settings != null) {
            listIndex = settings.getInt(LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as stopped, or paused on another playlist. For example, a service paused
                // on this same playlist is left paused, and the autoplay index is still consumed.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !serviceMatches)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean serviceMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !serviceMatches)
                    playTrack(0);
            } else
                return;
            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getPlaylistPreferences() {
        // A preference file shared by name, so the shuffle and repeat choices saved here live in
        // one file under the AudioActivity name.
        return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getCurrentShuffleMode() {
        // Returns the activity playlist's mode, then the service's, and SEQUENTIAL when neither
        // exists. The local variable is always null on entry, so the first test always passes.
        Playlist.ShuffleMode currentShuffleMode = null;
        if (currentShuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return currentShuffleMode;
    }

    private void savePlaylistPosition() {
        // Saves the first fully visible row, or 0 when none is fully visible, together with the
        // playlist's player state name and current index, into the activity's private preferences.
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // save settings
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, firstVisibleItem);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing, on the seek bar when present
     * and otherwise on the time text, and stops once playback stops. A position of -1 shows
     * "0:00".
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Despite its name, this only checks that the service holds the same playlist as the activity;
     * the service may be paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
        return playing;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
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
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog interrupts the running fetch and forgets the
                // item, so a late result no longer arrives in pendingTrackTask.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the views only while showingTrackInfo is true, so a dialog restored after
                // it was closed is left empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleView != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                        trackInfoTitleView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoArtist);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (infoTextView != null)
                            infoTextView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoAlbum);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (infoTextView != null)
                            infoTextView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoYear);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (infoTextView != null)
                            infoTextView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoShoutcast);
                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (infoTextView != null)
                            infoTextView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (infoTextView != null) {
                            infoTextView.setText(trackInfoDescription);
                            infoTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after layout. Before layout the
                                // content has no height and scrollTo would stay at 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (infoTextView != null)
                            infoTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams are queried for stream details, except a uri equal to the last
                    // bad one, which gets empty info at once. Other items read metadata from the
                    // bundled asset or from the remote file.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfoHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask.PlayerListener controller = new Radio40962_TrackInfoPlayerListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(controller);
                            pendingTrackTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        MetadataCallback controller = new Radio40962_TrackInfoMetadataCallback(this, item);

                        if (item.isAsset()) {
                            MetadataTask metadataTask = new MetadataTask(controller);
                            pendingTrackTask = metadataTask;
                            try {
                                String fileName = item.uri;
                                String parent = playlist != null ? playlist.folder : null;
                                // Asset path is folder/uri when the playlist has a non-empty
                                // folder, otherwise the uri alone. For example, folder "radio" and
                                // uri "a.mp3" give "radio/a.mp3".
                                String path = parent != null && !"".equals(parent) ?
                                    parent + "/" + fileName :
                                    fileName;
                                metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTrackTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Radio40962_TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(controller);
                            pendingTrackTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item, a toast runnable is posted and the failure is logged to
                    // Analytics.
                    if (handler != null) {
                        handler.post(new Radio40962_TrackInfoToastRunnable(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also requires telephony, matching the check in setRingtoneOrSound.
        if (ringtoneAllowed && isPhoneCapable())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

        if (notificationSoundAllowed)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

        if (alarmSoundAllowed)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareAllowed)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first, so the list can return to it after the
                // expanded playlist replaces the adapter's data.
                savePlaylistPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio40962");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // share playing song
                String trackName = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        trackName = getString(R.string.listening_to, trackTitle);

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (trackName.length() > 0)
                            trackName += " ";
                        trackName += item2.uri;
                    }
                } else {
                    if (playlist != null) {
                        // playback isn't started yet, so get current selection from playlist
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem item2 = playlist.getCurrentItem();
                            trackName = buildTrackLabel(item2);
                        }
                    }

                }

                if (trackName.length() == 0)
                    trackName = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(sendIntent);
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
        } else
            return true;  // finished processing
        return false;
    }

    /**
     * Seeds the manager's static current playlist with an empty playlist configured like the one
     * in onCreate, then asks the manager to expand the four resource arrays into it and save the
     * result to Radio40962_playlist.json.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio40962.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio40962_PlaylistManager.class);

            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio40962/radio_playlist_295281_130378_40962";
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getCurrentShuffleMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.ownerClassName = getClass().getName();
        // The static hand-over must happen before startService, because the manager expands into
        // whatever playlist is current when it runs.
        Radio40962_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40962_track_files);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40962_track_titles);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40962_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40962_track_types);

        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio40962_playlist.json");

        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The animation runs until the EXPANDED or ERROR_EXPANDING broadcast stops it, or until
        // onStop.
        startRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on each pause means the scroll position and selection survive a process kill.
        savePlaylistPosition();
        retainedForConfigChange = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        sourceType = PodcastPreferences.getPlayerType(this);

        // The two flags stop a second bindService while one is pending; onStop clears them after
        // unbinding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);

            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE); //binding to service
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets it back to null, so a receiver is registered at most once per start.
        if (audioServiceReceiver == null) {
            // Create filter for the various Intents
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new BroadcastReceiver and register it
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            // Create filter for the various Intents
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new BroadcastReceiver and register it
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter2);
        }

        if (playlistManagerReceiver == null) {
            // Create filter for the various Intents
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.Radio40962.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio40962.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio40962.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio40962.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio40962.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new BroadcastReceiver and register it
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        
        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio40962_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are looked up again after restart, since the layout may have changed in between.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

        // note that the service will continue running after the UI is stopped
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Hands the current playlist to the manager through its static field before starting the SAVE
     * action for Radio40962_playlist.json; the order matters because the service reads that field.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio40962.PlaylistManager.action.SAVE", null,
            this, Radio40962_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio40962_playlist.json");
        Radio40962_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarTheme(toolbarTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Created with the activity, so posted runnables such as showTrackInfo's run on the main
     * thread.
     */
    private final Handler handler = new Handler();

    // toggles the visibility of the time text while playback is paused
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility = timeBlinkOn ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private boolean timeBlinkOn = false;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio40962_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Brings cache entries for every playlist item in line with the files on disk and with what
     * the service plays, and reports whether anything changed so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] arrayOfObject) {
            // don't do anything if the playlist or the cache service isn't set up yet
            boolean changed = false;
            // Does nothing until both the playlist and the cache service exist, and then returns
            // false.
            if (playlist != null && audioCacheService != null) {
                boolean connected = NetworkUtils.isCacheAvailable();
                boolean wifiConnected = NetworkUtils.isDownloadAllowed();

                if (audioService != null) {
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item, so no row counts as the playing one.
                    AudioItem currentItem = playlistMatches ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileNamePart = item.uri;
                            boolean itemMatches = item.isSameAs(currentItem);

                            if (audioCacheService.isTracked(fileNamePart)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fileNamePart);
                                if (cacheItem.cached) {
                                    // A cached entry whose file is gone, or any cached entry when
                                    // isCacheAvailable is false, is marked uncached.
                                    boolean cachedExists = connected && audioCacheService != null && cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 && new File(audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!cachedExists) {
                                        audioCacheService.setCached(fileNamePart, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry becomes cached if its file exists, and
                                    // otherwise drops back to NONE.
                                    boolean cachedExists = connected && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (cachedExists)
                                        audioCacheService.setCached(fileNamePart, true);
                                    else
                                        audioCacheService.setStatus(fileNamePart, CacheItem.CacheState.NONE);

                                    changed = true;
                                }
                                // queued items are queued again on wifi, stale playing states are stopped
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded again when downloads are allowed. A
                                // PLAYING or STREAMING entry that is no longer the service's
                                // current item is set to STOPPED.
                                if (wifiConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistMatches || !itemMatches) {
                                        audioCacheService.setStatus(fileNamePart, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if (playlistMatches && itemMatches) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        // streaming
                                        audioCacheService.setStatus(fileNamePart, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        // cached
                                        audioCacheService.setStatus(fileNamePart, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(fileNamePart, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // service isn't running, just restore cache to match file availability
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fileNamePart = item.uri;

                            if (audioCacheService.isTracked(fileNamePart)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fileNamePart);
                                if (cacheItem.cached) {
                                    boolean cachedExists = connected && audioCacheService != null && cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 && new File(audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (cachedExists)
                                        continue;
                                    audioCacheService.setCached(fileNamePart, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedExists = connected && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (cachedExists)
                                        audioCacheService.setCached(fileNamePart, true);
                                    else
                                        audioCacheService.setStatus(fileNamePart, CacheItem.CacheState.NONE);
                                } else
                                    continue;

                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // update activity
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus currentStatus = Radio40962_PlaylistManager.readStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (currentStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }
}
