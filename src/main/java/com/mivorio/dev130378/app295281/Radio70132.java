/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * reflecting the title, elapsed time and play/pause state in the controls. Playlists come from
 * Radio70132_PlaylistManager through service intents (load, expand, save), and the results return
 * as local broadcasts to PlaylistManagerReceiver, which replaces currentPlaylist and hands it to
 * the service through syncPlaylist. AudioServiceReceiver ignores service broadcasts unless the
 * service holds this activity's playlist. onStart binds the service and registers the three
 * receivers, and onStop saves the playlist, unbinds and unregisters them. Item context menus carry
 * the action as the group id and the playlist index as the item id.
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

public class Radio70132 extends MivorioActivity
implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Checks whether a parent activity is reachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background color of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * Text currently shown as the track title.
     */
    private String statusText;

    /**
     * Starts at -1 as a not-yet-set marker. onCreate fills it from AppResources.getAccentColor,
     * and the share actions pass it to AppResources.getAppName when there is no track label to
     * use.
     */
    int appIconRes = -1;

    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop. The
     * null check in onStart keeps a second start from registering a duplicate receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Manager for local broadcasts
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Registered for the SetRingtoneService RINGTONE_SET and ERROR actions alongside the other
     * receivers in onStart, and released in onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives the playlist manager's loaded, not-loaded, expanded, saved and error broadcasts. It
     * is registered only between onStart and onStop, and local broadcasts are not delivered to an
     * unregistered receiver, so results sent while the activity is stopped do not reach it.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Constant for setting up a permission callback (%1).
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;

    /**
     * Request code used when going through the system settings change
     * permission check
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Constant for setting up a permission callback (%2).
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;

    /**
     * Constant for setting up a permission callback (%3).
     */
    private static final int REQUEST_ALARM_PERMISSION = 3;

    /**
     * Permission request code for inner callback. Set value before requesting,
     * since we need it before the permission is acquired (in case the user needs
     * to be asked).
     */
    private int pendingPermissionCode = -1;

    /**
     * Index for inner callback. Set value before requesting since we need it
     * before the permission is acquired (in case the user needs to be asked).
     */
    private int pendingItemIndex = -1;

    /**
     * Dialog for when we're getting track info
     */
    private static final int TRACK_INFO_WORKING_DIALOG = 3;

    /**
     * Dialog for when we're showing track info
     */
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Task for getting remote or local track information.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Cancelled and cleared in onStop. The task reads the playlist and both services through its
     * activity field, so that field must point at this instance before the task runs.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The View currently associated with the track info dialog, if there is one
     * and if it's showing or was most recently shown.
     */
    private View trackInfoView;

    /**
     * The item for which we are getting information, if we are getting
     * information (and not showing the dialog for it).
     */
    AudioItem trackInfoItem;

    /**
     * Flag to indicate whether the playlist can be expanded from resources.
     */
    private boolean playlistExpandable;

    /**
     * The last 7.html path that yielded no success.
     */
    volatile String lastBadHtml;

    /**
     * Flag to indicate whether we are showing track info.
     */
    boolean showingTrackInfo;

    /**
     * Scroll position of track info dialog
     */
    int trackInfoScrollY;

    /**
     * Title text for the track info dialog. When fillTrackInfo has stream data, it is the item
     * title followed by two line separators and the stream description. It is saved and restored
     * under TrackInfoTitle.
     */
    String trackInfoTitle;

    /**
     * Album line for the track info dialog. fillTrackInfo sets it to an empty string, which makes
     * onPrepareDialog hide the album heading, divider and text.
     */
    String trackInfoAlbum;

    /**
     * Artist line for the track info dialog. An empty or null value hides the artist heading,
     * divider and text in onPrepareDialog.
     */
    String trackInfoArtist;

    /**
     * Year line for the track info dialog. It follows the same rule as the other sections: shown
     * only when non-empty.
     */
    String trackInfoYear;

    /**
     * "Shoutcast" information for the track info dialog
     */
    String trackInfoShoutcast;

    /**
     * Description section of the track info dialog, copied from the item. When it is non-empty,
     * onPrepareDialog also restores the saved scroll position of the dialog.
     */
    String trackInfoDescription;

    /**
     * Flag to indicate whether the refresh action should be shown.
     */
    private boolean needRefreshAction;

    /**
     * Flag to indicate whether we should show the progress indicator when the action is
     * available.
     */
    private boolean startProgressWhenReady;

    /**
     * Reference to the refresh action. Can be null.
     */
    private MenuItem refreshItem;

    /**
     * Flag to indicate whether we should start playing the first track when the playlist
     * loads.
     */
    private boolean playFirstOnLoad;

    /**
     * Flag to indicate whether we retained the instance.
     */
    private boolean retainingInstance;

    /*
     * Components to use for the recycler view.
     */
    protected RecyclerView recyclerView;

    /**
     * Vertical layout manager for recyclerView. savePosition reads the first fully visible row
     * from it, and updatePlaylistView scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this activity shows. It can be replaced by a playlist loaded or expanded by the
     * manager, or by the service's own object when both describe the same playlist. For that
     * reason, playlists are compared with isSamePlaylist throughout rather than by reference.
     */
    private Playlist currentPlaylist;

    private PlaylistLoader playlistLoader;

    /**
     * Replaced in onStart by the value from PodcastPreferences.getPlayerType, so STREAM holds only
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Toast pointer so we have just one toast on screen at a time.
     */
    private Toast toast = null;

    /**
     * Looked up lazily by resetProgress and cleared in onStop. While it is null, progress updates
     * change only the time text.
     */
    private SeekBar seekBar;

    /**
     * Time text that setCurrentTime looks up on first use. The blinker toggles its visibility
     * while playback is paused.
     */
    private TextView timeView;

    /**
     * Cached title view. playTrack and onStop set it to null, and refreshPlayerUi writes the title
     * only when it is null, so the next refresh fetches the now-playing text again.
     */
    private TextView titleView;

    /**
     * Looked up once and then shown or hidden by updateControls, opposite to the pause button.
     */
    private ImageButton playButton;

    /**
     * Hidden by updateControls unless the caller reports playback running and the service holds
     * this activity's playlist.
     */
    private ImageButton pauseButton;

    /**
     * Gets its click listener in onCreate. updateControls does not change its visibility.
     */
    private ImageButton stopButton;

    /**
     * Colors of the controls until the toolbar swatch is known.
     */
    private int controlColor = 0xdfffffff, controlAccentColor =
            0xdfffffff;

    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop. playTrack
     * uses it to choose between binding and just refreshing the UI.
     */
    private boolean serviceBound = false;

    /**
     * Set when a bind has been requested but the connection callback has not arrived yet. onStart
     * checks it together with serviceBound so that no second bind is requested in between. onStop
     * clears it only when it also unbinds.
     */
    private boolean serviceBinding = false;

    /**
     * These flags gate the ringtone, notification, alarm and share entries of the item context
     * menu and the matching actions; with these initial values, only sharing is offered. blinkOn
     * holds the visibility the blinker applies on its next tick.
     */
    private boolean ringtoneAllowed = false,
            notificationAllowed = false,
            alarmAllowed = false,
            shareAllowed = true,
            shareMenuVisible = true,
            blinkOn = false;

    /**
     * Utility for running functions in the drawing UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Current display rotation, if we know it.
     */
    private int displayRotation = -1;

    /**
     * Track index taken from the starting intent's AutoPlayTrack extra on a fresh launch, or -1
     * when there is none. onServiceConnected or updatePlaylistView consumes it, whichever first
     * runs with both a service and a playlist. updatePlaylistView may clear it without playing
     * when the service is already busy.
     */
    private int autoPlayTrack = -1;

    /**
     * Activity's reference to the audio (or "music") service
     */
    private AudioService audioService;

    /**
     * An object that receives binder objects from the audio service in order to update
     * the UI.
     */
    private ServiceConnection playerConnection =  new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object. The null checks below cover
            // the case where that reference yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // We can try refreshing the UI here, since we have a binder now.
            refreshPlayerUi();

            // When the service is paused on this activity's playlist, the time display starts
            // blinking right away, as it would after a Paused broadcast.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Try starting to play.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks takes this activity's playlist. A service holding the
                // same playlist keeps its own object, and the activity adopts that object so both
                // share the same current index and state. Any other playlist in the service is
                // left untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                    currentPlaylist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Make sure the recycler view adapter has the right playlist.
                    AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A requested track wins over playFirstOnLoad, and both are cleared so playback
                // starts only once. Example: launched with AutoPlayTrack 2, the connection plays
                // track 2, and later playlist loads find nothing pending and start nothing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Activity's reference to the audio cache service
     */
    private AudioCacheService audioCacheService;

    /**
     * State of binding to audio cache service.
     */
    private boolean cacheBound;

    /**
     * An object that receives binder objects from the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder layout as the player service: the service object is read from the
            // binder's serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // On every connection, switchFile runs first with the common cache name, then
            // mergeCacheFile with the activity-specific name.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio70132_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The playlist loader reference is dropped together with the cache binding.
            playlistLoader = null;
        }
    };

    /**
     * Blinker that makes the "time" part of the UI blink by toggling its
     * visibility.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view: blinkOn says what to apply now and is then inverted,
            // so two ticks restore the original visibility. Nothing happens while timeView is
            // null.
            if (timeView != null) {
                if (blinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Format an information string, based on if/how the file is tagged.
     *
     * @param item
     * @return
     */
    private String getTrackLabel(AudioItem item) {
        // Builds "title (artist, album, year)" from whichever tags are non-empty, adds a shareable
        // URI after a space, and falls back to the URI alone for untitled items. The result is
        // always passed through R.string.listening_to. Example: title Song, artist Band, year 1999
        // and no album give "Song (Band, 1999)" before formatting.
        String trackInfoLabel = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0, hasAlbum =
                        album != null && album.length() > 0, hasYear =
                        year != null && year.length() > 0;
                String trackInfo = "";
                // The parenthesis opens only when at least one tag exists, so a title with no
                // artist, album or year stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    trackInfo += trackTitle + " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                } else {
                    trackInfo = trackTitle;
                }
                // hasShareableUri decides whether the item's URI is included. A space separates it
                // from any label already built.
                if (item.hasShareableUri()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
                trackInfoLabel = trackInfo;
            } else {
                // Untitled item: the label is the URI when it is non-empty, and stays empty
                // otherwise.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    trackInfoLabel = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackInfoLabel);
    }

    /**
     * Takes a permission request code and a track item index, and sets the
     * ringtone once the storage permission is available.
     *
     * @param requestCode
     * @param index
     */
    private void requestStoragePermission(int requestCode, int index) {
        // The code and index are stored before any dialog or request. The rationale buttons and
        // onRequestPermissionsResult read these fields later, not the arguments.
        pendingPermissionCode = requestCode;
        pendingItemIndex = index;
        // Only WRITE_EXTERNAL_STORAGE is checked here. Both callers reach this method only after
        // canWriteSettings has passed.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted. Ask first with rationale if
            // user has previously denied permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why first.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the rationale with back or an outside touch abandons the
                        // request.
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Requests the permission with the stored code, so
                            // onRequestPermissionsResult can route a grant to the matching
                            // ringtone type.
                            ActivityCompat.requestPermissions(Radio70132.this,
                                    new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    },
                                    pendingPermissionCode);
                        }
                        break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel, or any other button, abandons the request and clears the
                            // pending values.
                            pendingPermissionCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                };

                String permissionRationale = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionRationale,
                        clickListener,
                        cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
            // With the permission already held, the ringtone is set at once. An unrecognized code
            // sets nothing, and the pending values are cleared either way.
            case REQUEST_NOTIFICATION_PERMISSION:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_PERMISSION:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            case REQUEST_RINGTONE_PERMISSION:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Loads a saved playlist.
     *
     * @param maxSecs
     *        The amount of time elapsed, in milliseconds, before the save file is
     *        considered too old to use.
     */
    private void loadPlaylist(long maxSecs) {
        // Asks Radio70132_PlaylistManager to load the saved JSON playlist. PlaylistManagerReceiver
        // handles the PLAYLIST_LOADED reply, and answers PLAYLIST_NOT_LOADED by expanding from
        // resources. The age limit goes into the MAX_AGE_MILLISECS extra, so callers pass
        // milliseconds: 24 * 60 * 60 * 1000 = 86,400,000 for one day.
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio70132.PlaylistManager.action.LOAD", null,
                this, Radio70132_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME",
                "Radio70132_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxSecs);
        startService(intent);
    }

    /**
     * Shows metadata/stream information in track info dialog.
     *
     * @param item
     * The playlist item
     * @param streamInfo
     * Metadata/stream information
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Clearing the task and item ends the fetching phase. onSaveInstanceState stops saving
        // GettingTrackInfo, and the working dialog's cancel listener no longer finds a task to
        // cancel.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // The dialog work is posted to the handler, which was created together with the
            // activity. This lets callers on any thread use this method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters here: the working dialog is removed, the fields are filled,
                    // the scroll is reset to the top and showingTrackInfo is set before
                    // showDialog, because onPrepareDialog fills the view only while
                    // showingTrackInfo is true.
                    removeDialog(TRACK_INFO_WORKING_DIALOG);
                    fillTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // The label is "Valid 7.html" unless the item's URI is null or equals
                    // lastBadHtml.
                    Analytics.logEvent(
                            "Radio",
                            "Show Track Info",
                            isNewBadHtml(item.uri)
                            ? "Valid 7.html"
                                    : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Set the shuffle mode on the activity's playlist, the service's playlist
     * and in the preferences.
     *
     * @param shuffleMode
     * @param message
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is written to the activity's playlist, to the service's playlist object, and to
        // the preferences under PLAYLIST_MODE as the enum name. Each target is skipped when it is
        // missing.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is up to date before the method
                // returns.
                editor.commit();
            }
        }

        // Menu actions pass null and change the mode silently. The shuffle indicator passes a
        // message, which becomes a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Set the repeat mode on the service, the activity's playlist and in the
     * preferences.
     *
     * @param repeatMode
     * @param message
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Unlike shuffle, repeat is set through the service's setRepeatMode rather than by editing
        // its playlist. The activity's playlist and the REPEAT_MODE preference are updated as
        // well.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.Radio70132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before currentPlaylist is replaced. The service is updated only when
                // it has no playlist or is playing the playlist this activity showed until now.
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist()
                                .isSamePlaylist(currentPlaylist));
                // Repeat is reset to OFF for every delivered playlist. Shuffle carries over from
                // the current playlist, then the service, then SEQUENTIAL.
                Playlist.RepeatMode repeatMode = getRepeatOff();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Radio70132_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    currentPlaylist = loaded;

                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // When the service holds the same playlist, syncPlaylist copies the service's
                    // current index and playback state into the new object before the list is
                    // redrawn.
                    syncPlaylist(currentPlaylist);

                    updatePlaylistView();
                    // The loaded playlist, now carrying the current modes, is written back to
                    // storage.
                    savePlaylistState();

                    if (syncService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app295281.Radio70132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so the playlist is built from the resource
                // arrays instead.
                requestPlaylistExpand();
            } else if ("com.mivorio.dev130378.app295281.Radio70132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as PLAYLIST_LOADED, but with no save, because the expand request
                // already asks the manager to save after expanding. The refresh indicator is
                // stopped at the end.
                boolean syncService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist()
                                .isSamePlaylist(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatOff();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Radio70132_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    currentPlaylist = loaded;

                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylist(currentPlaylist);

                    updatePlaylistView();

                    if (syncService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not a playlist came back, so the refresh animation stops after
                // every expansion reply.
                hideRefreshProgress();
            } else if ("com.mivorio.dev130378.app295281.Radio70132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev130378.app295281.Radio70132.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent
                        .getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, as valueOf requires.
                    // Load and save errors need no action here.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING: {
                        /*
                         * We won't get a new expanded playlist, so stop the
                         * animating refresh indicator.
                         */
                        hideRefreshProgress();
                        break;
                    }
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Utility method to make asking for some permissions simpler
     *
     * @param message
     * @param clickListener
     * @param cancelListener
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by its which argument.
        // Back or an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean isPlayingPlaylist() {
        // False when either the service or the playlist is missing. Otherwise the answer comes
        // from currentPlaylist.isSamePlaylist on the service's playlist.
        boolean isPlayingPlaylist = false;
        if (audioService != null && currentPlaylist != null) {
            isPlayingPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlayingPlaylist;
    }

    /**
     * Updates play/pause controls.
     *
     * @param isPlaying
     */
    private void updateControls(boolean isPlaying) {
        // Pause shows only when the caller says playback is running and the service holds this
        // playlist; otherwise play shows. Example: while the service plays another activity's
        // playlist, play stays visible here.
        boolean isPlayingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton
                .setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     * True if the path is not the last 7.html path that failed.
     */
    private boolean isNewBadHtml(String path) {
        // A null path yields false, so onPrepareDialog shows empty info for a stream without a URI
        // instead of starting a request.
        return path != null && !path.equals(lastBadHtml);
    }

    private void requestSettingsPermission(final int requestCode, int requestIndex) {
        // Pending values are stored first, because the flow continues in onActivityResult once the
        // system settings screen closes.
        pendingPermissionCode = requestCode;
        pendingItemIndex = requestIndex;

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        };

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    // Opens the system screen where the user can let this package modify system
                    // settings. REQUEST_WRITE_SETTINGS_PERMISSION identifies the return in
                    // onActivityResult.
                    Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    i.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                    startActivityForResult(i, REQUEST_WRITE_SETTINGS_PERMISSION);
                }
                break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        };

        String permissionRationale = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionRationale, clickListener, cancelListener);
    }

    /**
     * Prepare the playlist to play in a service.
     *
     * @param playlist
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds this very playlist object, no index is carried
                // over.
                Playlist.prepare();

                // When the objects differ but describe the same playlist, the service's position
                // is carried over. Its index is kept if it still points at the service's current
                // item; otherwise that item is searched in the new playlist, first by item and
                // then by URI. Example: index 3 no longer matches the playing item, which is found
                // at 5, so 5 becomes the current index.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        // A service busy with a different playlist is left untouched: the method
                        // returns before setPlaylist.
                        return;
                    }
                    int servicePlayStartIndex = servicePlaylist
                            .getCurrentIndex();
                    if (servicePlayStartIndex == -1
                            || !AudioItem.areSame(
                                    servicePlaylist.getItem(servicePlayStartIndex),
                                    audioService.getCurrentItem())) {
                        /*
                         * Try for a better index.
                         */
                        servicePlayStartIndex = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePlayStartIndex = playlist.indexOf(currentItem);
                            if (servicePlayStartIndex == -1) {
                                servicePlayStartIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                    }
                    // A result of -1 or an index out of range leaves the playlist's own current
                    // index unchanged.
                    if (playlist.isValidIndex(servicePlayStartIndex)) {
                        playlist.setCurrentIndex(servicePlayStartIndex);
                    }
                }

                // The playlist also takes the service's playback state, which savePosition later
                // stores as playerState.
                playlist.playerState = audioService.getState();
            }

            // Reached when the service had no playlist or holds the same playlist. In both cases
            // the service ends up holding this object.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /*
     * Reuse the same toast all the time.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is created on first use, and its text is replaced on each later call, so a
            // new message takes over the one on screen. Null or empty text shows nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /*
     * Display different colors based on an app-dependent swatch. If swatch is -1 (undetermined), use
     * theme color.
     */
    private void applyToolbarColor(int swatch) {
        // -1 means no swatch is known yet. The toolbar theme's text color is used when the theme
        // attribute resolves; otherwise controlColor keeps its previous value.
        if (swatch == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatch = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(
                        this, toolbarTheme));
                controlColor = swatch;
            }
        } else {
            controlColor = swatch;
        }

        // The accent color starts equal to the control color and is replaced by the theme's tint
        // for that color when a toolbar theme exists.
        controlAccentColor = controlColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlAccentColor = ThemeUtils.getTintColor(
                    ThemeUtils.getThemeStyle(this, toolbarTheme),
                    controlColor);
        }

        // Buttons are tinted with SRC_IN, which keeps each icon's shape but paints it in
        // controlColor. The title and time texts take the same color.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(controlColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(controlColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(controlColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set selected track as the desired ringtone kind
     *
     * @param index
     * Index of the item in the playlist
     * @param type
     * Type of ringtone (notification, alarm, etc.)
     */
    private void setRingtone(int index, final int type) {
        // Checks run in this order: external storage mounted, playlist present, index valid, item
        // found, not a live stream, and phone hardware for the ringtone type. The first failed
        // check shows a long toast, naming the ringtone kind where the message takes one.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {

                        // Notification and alarm sounds are allowed on any device; only
                        // TYPE_RINGTONE needs phone hardware. Example: a device with
                        // PHONE_TYPE_NONE that picks ringtone gets the
                        // unable_to_set_ringtone_on_wifi toast.
                        if (hasPhoneHardware() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The work itself goes to SetRingtoneService, which receives the item,
                            // the playlist folder and the type as extras.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                        Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                            .show();
        }
    }

    private void setCurrentTime(String time) {
        // The view is looked up on first use. Updates are dropped while the layout has no
        // time_current view.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    /**
     * Plays the item with the given index.
     *
     * @param itemIndex
     */
    private void playTrack(int itemIndex) {
        // The playlist's current index moves first, so the service receives a playlist that
        // already points at the chosen track.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(itemIndex);
        }

        AudioItem selectedItem = null;
        // The item is read from the adapter at the same index. When no item is found there,
        // nothing is played.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(itemIndex);
        }

        if (selectedItem != null) {
            // Without a connected service nothing is started, though the playlist's current index
            // has already moved.
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", itemIndex);
                startService(intent);
                // Clearing titleView makes the next refreshPlayerUi rewrite the title from the
                // service's now-playing text.
                titleView = null;

                // When the service is not bound, binding with the same intent leads to
                // onServiceConnected, which refreshes the UI. Otherwise the UI is refreshed right
                // away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Updates the track title string.
     *
     * @param title
     * The new track title
     */
    private void setTrackTitle(String title) {
        // statusText keeps the last title even when the view is missing. It is saved across
        // recreation and compared with R.string.no_track by the broadcast handling.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Convert ringtone type (e.g., RingtoneManager.TYPE_RINGTONE) to description.
     *
     * @param type
     * Given type
     *
     * @return Description
     */
    private String getRingtoneTypeName(int type) {
        // Only the alarm, notification and ringtone types map to a name, and any other type
        // throws. setRingtone is called only with those three constants.
        int rc = 0;
        switch (type) {
        case RingtoneManager.TYPE_ALARM: {
            rc = R.string.alarm_sound;
        }
        break;
        case RingtoneManager.TYPE_NOTIFICATION: {
            rc = R.string.notification_sound;
        }
        break;
        case RingtoneManager.TYPE_RINGTONE: {
            rc = R.string.ringtone;
        }
        break;
        default: {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        }
        return getString(rc);
    }

    private static String getEventName() {
        // Lower-cases the type name and adds a suffix, so "Radio" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Returns the default repeat mode for this activity.
     */
    private Playlist.RepeatMode getRepeatOff() {
        // Applied to every playlist the manager delivers, so repeat starts at OFF after each load
        // or expansion.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Expand playlist from the activity's resources.
     */
    private void requestPlaylistExpand() {
        // Sends an EXPAND request. The manager receives the resource array ids for files, titles,
        // descriptions and track types, the JSON file name, and a flag to save once expanded. The
        // reply arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio70132.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio70132_PlaylistManager.class);
        // The builder sets the name, the automatic source, the current shuffle mode, repeat OFF
        // and this class as owner. The built playlist is placed in the manager before the request
        // is started.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio70132/radio_playlist_295281_130378_70132";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        // Go ahead and set it directly in the manager.
        Radio70132_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio70132_track_files);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio70132_track_titles);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio70132_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio70132_track_types);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME",
                "Radio70132_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the refresh progress now, or when the options menu first supplies the refresh
        // item.
        updateRefreshItem();
    }

    private void updatePlaylistView() {
        // The adapter is created once, with this activity as context, click listener and
        // context-menu listener. Later calls only hand it the new playlist.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio70132));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            // Scrolls to the row savePosition stored in the activity-private preferences, or to
            // row 0 when nothing was saved.
            SharedPreferences user = getPreferences(0);
            if (user != null) {
                int listIndex = user.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (currentPlaylist != null) {
                if (audioService != null) {
                    // Runs only with both a playlist and a service. A pending track, or a
                    // first-track request, plays when the service has no track or is paused on
                    // another playlist; otherwise the request is dropped. Example: the service has
                    // a track and is playing another playlist without being paused, so
                    // autoPlayTrack is cleared without playing.
                    if (autoPlayTrack >= 0) {
                        boolean isServicePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        // Because && binds tighter than ||, this reads: no track has started yet,
                        // or the service is paused on a different playlist.
                        if (!audioService.hasTrack() ||
                                audioService.isPaused() && !isServicePlaylist) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                    } else if (playFirstOnLoad) {
                        boolean isServicePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        if (!audioService.hasTrack() ||
                                audioService.isPaused() && !isServicePlaylist) {
                            playTrack(0);
                        }
                    } else {
                        // With nothing pending, the method ends here and playFirstOnLoad stays as
                        // it is.
                        return;
                    }
                    playFirstOnLoad = false;
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file. It is separate from the
        // activity-private preferences used for the list position.
        return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // The mode comes from the activity's playlist, then the service, and falls back to
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // The first completely visible row is saved. -1, which is returned when no row is
            // fully visible, is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    // The playlist's player state name and current index are stored next to the
                    // row under playerState and currentTrack.
                    if (currentPlaylist != null) {
                        editor.putString("playerState",
                                currentPlaylist.playerState.name());
                        editor.putInt("currentTrack",
                                currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isFileCached(String filename) {
        boolean isFileCached = false;
        // Asks the cache service for the path of the cached copy and checks that the file exists
        // on disk. Without the service, or for a null or empty name, the answer is false.
        if (audioCacheService != null && filename != null && filename.length() > 0) {
            File cachedFile = new File(audioCacheService.getCachePath(filename));
            isFileCached = cachedFile.exists();
        }
        return isFileCached;
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private boolean canWriteSettings() {
        // Before Android M there is no runtime write-settings permission, so the check passes;
        // from M on, Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasPhoneHardware() {
        // A missing TelephonyManager counts as phone hardware. Otherwise any phone type other than
        // PHONE_TYPE_NONE does.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh progress, or remembers to start it once the refresh
     * item exists.
     */
    private void updateRefreshItem() {
        // Expanding the refresh action view serves as the progress indicator. When the item does
        // not exist yet, startProgressWhenReady makes onCreateOptionsMenu start it later.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void resetProgress() {
        // Puts the seek bar back to 0 and the time to "0:00". Used when playback stops.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        // Make sure that if we later have a refresh item, it doesn't start to
        // animate.
        startProgressWhenReady = false;
    }

    private void refreshPlayerUi() {
        // Nothing is updated unless the service exists and holds this activity's playlist.
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.isActive()) {
                    // The title is written only when titleView has been cleared, so a title set by
                    // a broadcast is not overwritten on every refresh.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 is shown as "0:00".
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        setCurrentTime(TimeFormatter.format(ms));
                    } else {
                        setCurrentTime("0:00");
                    }
                    // While the service plays, progressUpdater is scheduled one second out, and it
                    // keeps rescheduling itself from there.
                    if (audioService.isPlaying()) {
                        if (timeView != null) {
                            timeView.postDelayed(
                                    progressUpdater,
                                    1000L);
                        }
                    }
                } else {
                    setCurrentTime("0:00");
                }

                updateControls(audioService.isPlaying());
            }
        }
    }

    private void savePlaylistState() {
        // Sends a SAVE request for the JSON file. The playlist object reaches the manager through
        // setCurrentPlaylist below, and the PLAYLIST_SAVED reply needs no action in the receiver.
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio70132.PlaylistManager.action.SAVE", null,
                this, Radio70132_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME",
                "Radio70132_playlist.json");

        // The playlist object is handed to the manager directly rather than
        // through the intent.
        Radio70132_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs once a second while the service plays. It moves the seek bar when one exists,
            // updates the time text, and posts itself again through whichever view it used. When
            // the service is no longer playing, nothing is reposted and the chain ends.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int ms = audioService.getPosition();
                    if (ms != -1) {
                        setCurrentTime(TimeFormatter.format(ms));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /*
     * Track changes related to media loading/playback.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            /*
             * Ignore broadcasts unless the service is playing this activity's
             * playlist.
             */
            if (!isPlayingPlaylist()) {
                return;
            }

            // The state extra must name a PlaybackState constant, as valueOf requires.
            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent
                        .getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(newState);
                switch (state) {

                // Playing refreshes the title and time, restarts the per-second updates, shows
                // pause and stops the blinking so the time stays visible.
                case Playing:
                    refreshPlayerUi();

                    updateControls(true);
                    stopBlinking();

                    break;
                // Paused shows the play button and makes the elapsed time blink.
                case Paused:
                    updateControls(false);
                    startBlinking();

                    break;
                // Preparing shows the new track's now-playing text and resets the position to zero
                // before playback begins.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updateControls(true);
                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // Stopped resets the progress and clears the title, unless the title already shows
                // the no-track text.
                case Stopped:

                    resetProgress();

                    updateControls(false);

                    stopBlinking();

                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                // Song list has a "now playing" indicator - update it now.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when it is missing. The seek bar moves
                // only when one was found.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text is blanked while the
                // service is stopped and the title shows anything other than no-track. Example:
                // after a stop with the title "Song", a late text update leaves the title empty.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {

                /*
                 * Display error text from the service, if present
                 */
                String text = intent
                        .getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    private void stopBlinking() {
        // Once blinking stops, the time view is shown, so the last blink does not leave it
        // hidden.
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the cached
     * files and the service's playback.
     */
    final class CacheSyncTask extends
    AsyncTask<Void, Void, Boolean> {
        /**
         * Set by whoever creates the task. Every read in doInBackground and onPostExecute goes
         * through it.
         */
        Radio70132 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a background thread, reading the playlist and both services through the
            // activity.
            Playlist playlist = activity.currentPlaylist;
            boolean statusChange = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Caching availability and download permission are read once, before the loops,
                // and apply to every item.
                boolean isCachingEnabled = NetworkUtils.isCacheAvailable(), isDownloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService
                            .getPlaylist());
                    // When the service plays another playlist, the !isServicePlaylist test below
                    // on its own moves any PLAYING or STREAMING entry here to STOPPED.
                    AudioItem serviceItem = isServicePlaylist ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int maxIndex = activity.currentPlaylist.size();

                    statusChange = false;
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // loop at the next item.
                    for (int itemIndex = 0; itemIndex < maxIndex && !isCancelled(); itemIndex++) {
                        AudioItem item = activity.currentPlaylist.getItem(itemIndex);
                        if (item != null) {
                            String itemFile = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);

                            if (activity.audioCacheService.isTracked(itemFile)) {
                                CacheItem currentCacheItem = activity.audioCacheService
                                        .getCacheItem(itemFile);
                                // A cached flag is dropped when caching is disabled or the file is
                                // gone.
                                if (currentCacheItem.cached) {
                                    boolean fileExists = isCachingEnabled
                                            && activity.isFileCached(currentCacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setCached(itemFile, false);
                                        statusChange = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry without the cached flag is marked cached
                                    // if its file exists, and reset to NONE otherwise. Both
                                    // outcomes count as a change.
                                    if (currentCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = isCachingEnabled
                                                && activity
                                                .isFileCached(currentCacheItem.fileName);
                                        if (fileExists) {
                                            activity.audioCacheService.setCached(itemFile, true);
                                        } else {
                                            activity.audioCacheService.setStatus(itemFile,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        statusChange = true;
                                    }
                                }

                                // Queued downloads start only when downloads are allowed and the
                                // item is downloadable and not a live stream.
                                CacheItem.CacheState state = currentCacheItem.state;
                                if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // Entries still marked playing or streaming that are not the
                                    // service's current item are set to STOPPED.
                                    if (!isServicePlaylist || !isServiceItem) {
                                        activity.audioCacheService.setStatus(itemFile,
                                                CacheItem.CacheState.STOPPED);
                                        statusChange = true;
                                    }
                                }
                            }

                            // The service's current item becomes STREAMING or PLAYING while
                            // playing, PAUSED while paused, and is left alone when stopped.
                            if (isServicePlaylist && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemFile,
                                                CacheItem.CacheState.STREAMING);
                                        statusChange = true;
                                    } else {
                                        activity.audioCacheService.setStatus(itemFile,
                                                CacheItem.CacheState.PLAYING);
                                        statusChange = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemFile,
                                            CacheItem.CacheState.PAUSED);
                                    statusChange = true;
                                }
                            }
                        }
                    }
                } else {
                    /*
                     * No service: only check that the cached files are still
                     * present.
                     */
                    int maxIndex = activity.currentPlaylist.size();
                    statusChange = false;
                    for (int itemIndex = 0; itemIndex < maxIndex && !isCancelled(); itemIndex++) {
                        AudioItem item = activity.currentPlaylist.getItem(itemIndex);
                        if (item != null) {
                            String itemFile = item.uri;
                            if (activity.audioCacheService.isTracked(itemFile)) {
                                CacheItem currentCacheItem = activity.audioCacheService
                                        .getCacheItem(itemFile);
                                if (currentCacheItem.cached) {
                                    boolean fileExists = isCachingEnabled
                                            && activity.isFileCached(currentCacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setCached(itemFile, false);
                                        statusChange = true;
                                    }
                                } else {
                                    if (currentCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = isCachingEnabled
                                                && activity
                                                .isFileCached(currentCacheItem.fileName);
                                        if (fileExists) {
                                            activity.audioCacheService.setCached(itemFile, true);
                                        } else {
                                            activity.audioCacheService.setStatus(itemFile,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        statusChange = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService s = activity.audioCacheService;
            }
            // statusChange decides in onPostExecute whether the list is redrawn.
            return new Boolean(statusChange);
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The adapter is refreshed only after an uncancelled run that changed at least one
            // status.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle stateIn) {
        super.onCreate(stateIn);

        // The local broadcast manager must exist before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio70132_activity_title);

        // Set up control buttons.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            // The controls layout is inflated into the stub. With View.NO_ID, the inflated view
            // keeps the id from its own layout.
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // Each control button gets this activity as its click listener, and onClick tells them
        // apart by view id.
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

        /*
         * Set up recycler view.
         */
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that changes to its items do not change its own
        // size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconRes == -1) {
            appIconRes = AppResources.getAccentColor(this);
        }

        boolean canReuseEverything = false;
        // Restoring state: the keys mirror those written in onSaveInstanceState.
        // canReuseEverything becomes true when the track info dialog was showing or its data was
        // still being fetched.
        if (stateIn != null) {
            showingTrackInfo = stateIn.getBoolean("ShowingTrackInfo");
            canReuseEverything = showingTrackInfo;
            lastBadHtml = stateIn.getString("LastBad7Html");
            trackInfoItem = (AudioItem) stateIn
                    .getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                canReuseEverything = true;
            }

            trackInfoTitle = stateIn.getString("TrackInfoTitle");
            trackInfoAlbum = stateIn.getString("TrackInfoAlbum");
            trackInfoArtist = stateIn.getString("TrackInfoArtist");
            trackInfoYear = stateIn.getString("TrackInfoYear");
            trackInfoShoutcast = stateIn.getString("TrackInfoShoutcast");
            trackInfoDescription = stateIn.getString("TrackInfoDescription");
            trackInfoScrollY = stateIn.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before the service reports anything.
            statusText = stateIn.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = stateIn
                    .getBoolean("StartProgressWhenActionReady");

            needRefreshAction = stateIn
                    .getBoolean("NeedRefreshAction");

            playlistExpandable = stateIn
                    .getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh launch, so recreation does not start the
        // track again.
        if (startingIntent != null && stateIn == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file, and any
        // other playlist is built directly from the resource arrays. When the manager is busy, no
        // new request is sent, and the refresh indicator starts if it is expanding.
        if (!Radio70132_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio70132_track_types,
                    R.array.Radio70132_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, so a normal start uses a saved
                // playlist only if it is at most one day old.
                long maxSecs = 24 * 60 * 60 * 1000L;
                if (showingTrackInfo || canReuseEverything) {
                    /*
                     * Accept a saved playlist of any age when restoring state.
                     */
                    maxSecs = 0L;
                }
                loadPlaylist(maxSecs);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with repeat OFF and the current shuffle mode, and shown without going through
                // the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio70132/radio_playlist_295281_130378_70132";
                Playlist.PlaylistBuilder resourceBuilder = builder
                .fromResources(this,
                        R.array.Radio70132_track_files,
                        R.array.Radio70132_track_titles,
                        R.array.Radio70132_track_descriptions,
                        R.array.Radio70132_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                currentPlaylist = resourceBuilder.build();

                updatePlaylistView();
            }
        } else {
            // On recreation, the restored playlistExpandable and needRefreshAction are kept. On a
            // fresh start, they are recomputed from the resource arrays.
            if (stateIn == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio70132_track_types,
                        R.array.Radio70132_track_files);

                needRefreshAction = playlistExpandable;
            }
            if (Radio70132_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // The hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, ad);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        /*
         * Set control colors
         */
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs. TRACK_INFO_DIALOG inflates the info layout and keeps it in
        // trackInfoView for onPrepareDialog and onSaveInstanceState. TRACK_INFO_WORKING_DIALOG is
        // an indeterminate progress dialog.
        switch (id) {
        case TRACK_INFO_DIALOG:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(
                    R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the info dialog either way clears showingTrackInfo, so the
                            // saved state no longer records it as showing.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        case TRACK_INFO_WORKING_DIALOG:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling aborts the fetch and removes the dialog, so the next showDialog
                    // builds a fresh one. With no task running, the dialog just closes.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(TRACK_INFO_WORKING_DIALOG);
                    }
                }
            });
            return pd;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

        case TRACK_INFO_DIALOG:
            // The info view is filled only while showingTrackInfo is set. Each section below shows
            // its heading, divider and text when its value is non-empty, and hides all three
            // otherwise.
            if (showingTrackInfo && trackInfoView != null) {

                // Set up metadata dialog.
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title falls back to R.string.track_has_no_title.
                    titleText.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading),
                        artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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

                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading), albumLine = trackInfoView
                                .findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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

                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading), yearLine = trackInfoView
                                .findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading), shoutcastLine = trackInfoView
                                .findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading),
                        descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        /*
                         * Honor the scroll position we possibly restored.
                         */
                        final ScrollView scroll = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after the current layout pass.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0,
                                            trackInfoScrollY);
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
        case TRACK_INFO_WORKING_DIALOG:
            // Preparing the working dialog is what starts the fetch, so each
            // showDialog(TRACK_INFO_WORKING_DIALOG) with trackInfoItem set begins a new task.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                boolean isStream = item.type.isLiveStream();
                if (isStream) {
                    // A live stream gets a StreamInfoTask unless its URI is the last one that
                    // failed. In that case, empty info is shown without a request.
                    if (isNewBadHtml(item.uri)) {
                        // A new request for 7.html.
                        trackInfoItem = item;
                        StreamInfoTask.PlayerListener l = new Radio70132_TrackInfoPlayerListener(this, item);

                        StreamInfoTask streamInfoTask = new StreamInfoTask(l);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {item.uri});
                    } else {
                        /*
                         * Show empty track information, since this path failed
                         * before.
                         */
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Other items use a metadata callback. Assets are read locally through a file
                    // descriptor, and anything else is fetched as a remote URI.
                    trackInfoItem = item;
                    MetadataCallback l = new Radio70132_TrackInfoMetadataCallback(this, item);

                    if (item.isAsset()) {
                        MetadataTask metadataTask = new MetadataTask(l);
                        trackInfoTask = metadataTask;
                        try {
                            String filename = item.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            // The asset path joins the playlist folder and the item's URI.
                            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String assetPath = folder != null && !"".equals(folder)
                                    ? folder + "/" + filename : filename;
                            AssetFileDescriptor fd = getAssets().openFd(
                                    assetPath);
                            metadataTask.execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException e) {
                            // A missing or unreadable asset clears the fetch state. Then, on the
                            // handler, the working dialog closes and an error toast appears.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_WORKING_DIALOG);
                                        Toast.makeText(
                                                Radio70132.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        /*
                         * The item's file location is assumed to be a URL.
                         */
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(l);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch: the dialog closes with an error toast
                // and the failure is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_WORKING_DIALOG);
                            Toast.makeText(Radio70132.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                Analytics.logEvent(
                        "Radio",
                        "Show Track Info",
                        "Error (AudioItem null)");
            }
            break;
        }
    }

    private void fillTrackInfo(AudioItem item, StreamInfo metadata) {
        String trackShoutcast;
        // Real stream data is anything non-null that is not the StreamInfo.empty() object,
        // compared by reference.
        if (metadata != null && metadata != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // The stream description follows the title after an empty line. With no description,
            // the title stands alone.
            trackInfoTitle = metadata.getDescription().length() > 0 ? item.title + newLine
                    + newLine + metadata.getDescription() : item.title;
            // A status other than 0 reads as online. The Shoutcast block has five lines: status,
            // current and unique listeners, peak, maximum, and bitrate.
            String status = getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            trackShoutcast = status
                    + newLine
                    + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate,
                            metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackShoutcast = "";
        }
        trackInfoShoutcast = trackShoutcast;
        // Artist, album and year are always blanked here, so the info dialog hides those sections
        // for every item shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shareMenuVisible is set, the share action is always shown in the toolbar with its
        // icon; otherwise it is removed.
        if (shareMenuVisible) {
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

        // The refresh item is kept only when a refresh is possible. If an expansion was requested
        // before the menu existed, its progress starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu's return value comes from the base class call.
        boolean rc = super.onCreateOptionsMenu(inflater, menu, true);
        return rc;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad into the same container that onCreate used.
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, ad);
    }

    /**
     * Cancels the track info task and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.refresh: {
            // The list position is saved before expanding, so updatePlaylistView scrolls back to
            // the same row when the expanded playlist arrives.
            savePosition();
            requestPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent(
                    "Radio",
                    "Refresh",
                    "Radio70132");
            Analytics.logEvent(
                    "Radio",
                    "Refresh",
                    null);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_on: {
            // Shuffle items leave handled false, so the base class also receives the selection and
            // its result is returned.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }
        case R.id.repeat_mode_off: {
            // Repeat items are consumed only when a playlist exists; otherwise they go to the base
            // class.
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (currentPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        }
        case R.id.stop: {
            // Stop goes through the service's stop action. The item is consumed even without a
            // service.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        case R.id.share: {
            String subject = "";
            // While the service is active, the share text is its now-playing text (unless that is
            // the no-track string) plus a shareable URI. Otherwise the playlist's current item is
            // described with getTrackLabel.
            if (audioService != null && audioService.isActive()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    subject = getString(R.string.listening_to, trackTitle);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null) {
                    if (item2.hasShareableUri()) {
                        if (subject.length() > 0) {
                            subject = subject + " ";
                        }
                        subject = subject + item2.uri;
                    }
                }
            } else {
                // Describe the currently selected track
                if (currentPlaylist != null) {
                    if (currentPlaylist.getCurrentIndex() != -1) {
                        subject = getTrackLabel(currentPlaylist.getCurrentItem());
                    }
                }
            }

            // With nothing to describe, the app's name is shared through the same listening_to
            // text.
            if (subject.length() == 0) {
                subject = getString(R.string.listening_to,
                        AppResources.getAppName(this, appIconRes));
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, subject);
            startActivity(share);

            handled = true;
            break;
        }
        default: {
            handled = false;
        }
        }

        // Unhandled items go to the base class. false is returned only when neither this method
        // nor the base class handles the item.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            // Consume the event
            return true;
        }

        return false;
    }

    /**
     * Handles button clicks.
     */
    @Override
    public void onClick(View sender) {
        if (sender != null) {
            int id = sender.getId();
            if (id == R.id.play) {
                // Play installs this activity's playlist in the service and starts the current
                // index, or 0 when there is no playlist. Nothing happens until the service is
                // connected.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Radio70132.this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.mivorio.dev130378.app295281.extra.PLAYER_TYPE",
                            3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(
                            "Radio",
                            "Play",
                            "Radio70132");
                }
            } else if (id == R.id.pause) {
                // Pause and stop only send the service's action. The controls change when
                // AudioServiceReceiver gets a state change, not here.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Radio70132.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio70132.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it holds this playlist. Otherwise only
                // the playlist's current item moves and the list is redrawn, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Radio70132.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        // Just move the current item back and refresh
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Radio70132.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        // Just advance current item and refresh
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a toast.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The cycle starts from the playlist's current repeat mode, or from OFF.
                Playlist.RepeatMode repeatMode = currentPlaylist != null
                        ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF, each with its own toast.
                switch (repeatMode) {
                case OFF: {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode,
                            getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored. Any other index goes to playTrack, which does nothing when
        // the adapter has no item there.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(
                "Radio",
                "Play",
                "Radio70132");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry uses the group id for the action and the playlist index as the item id, and
        // onContextItemSelected decodes both. Entries are added only for a valid index.
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(index)) {
                AudioItem selectedItem = currentPlaylist.getItem(index);
                if (selectedItem != null) {
                    // The track info entry is offered only when the item exists. A missing item
                    // gets a generic header instead.
                    menu.setHeaderTitle(selectedItem.title);
                    menu.add(6, index, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed) {
                    // Only devices with phone hardware get the ringtone option.
                    if (hasPhoneHardware()) {
                        menu.add(1, index, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationAllowed) {
                    menu.add(2, index, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, index, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, index, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index. -1 means the entry did not come from the item
        // menu, so it goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item is remembered and the working dialog shown, and preparing that
        // dialog starts the fetch.
        if (groupId == 6) {
            // Track info
            if (currentPlaylist != null) {
                AudioItem selectedItem = currentPlaylist.getItem(index);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    trackInfoItem = selectedItem;
                    showDialog(TRACK_INFO_WORKING_DIALOG);
                }
            }
            return true;
        }

        Intent intent;
        boolean logPlayEvent = false;
        switch (groupId) {
        // Ringtone, notification and alarm share one chain. Without write-settings access, the
        // settings screen comes first and onActivityResult continues with the storage permission;
        // with access, the storage step runs now.
        case 1: {
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_RINGTONE_PERMISSION, index);
                } else {
                    requestSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
                }
                return true;
            }
            break;
        }
        case 2: {
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_NOTIFICATION_PERMISSION, index);
                } else {
                    requestSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, index);
                }
                return true;
            }
            break;
        }
        case 3: {
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_ALARM_PERMISSION, index);
                } else {
                    requestSettingsPermission(REQUEST_ALARM_PERMISSION, index);
                }
                return true;
            }
            break;
        }
        case 4: {
            if (shareAllowed) {
                // Share builds a plain-text send intent from the item's label. Errors show a toast
                // and fall through to the final return true.
                intent = null;
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(index);
                    if (selectedItem != null) {
                        String subject = getTrackLabel(selectedItem);
                        if (subject.length() == 0) {
                            subject =
                                    getString(R.string.listening_to,
                                            AppResources.getAppName(this, appIconRes));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, subject);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }

                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
            }
            break;
        }
        case 11: {
            // Download and then play
            if (currentPlaylist != null) {
                AudioItem selectedItem = currentPlaylist.getItem(index);
                if (selectedItem != null && selectedItem.isDownloadable()
                        && !selectedItem.type.isLiveStream()) {
                    // Two fresh ids from IdGenerator keep the play and reload PendingIntents
                    // apart. PendingIntents with matching intents and request codes would
                    // otherwise be shared.
                    int requestCode = IdGenerator.next();
                    Playlist playlist = currentPlaylist;
                    String title = selectedItem.title;
                    // The play intent names the track index, the player type, the playlist id and
                    // the manager's action prefix. It also carries a pending intent that reloads
                    // the saved JSON playlist.
                    Intent playIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID",
                                playlist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio70132_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio70132_PlaylistManager.createLoadIntent(this,
                            "Radio70132_playlist.json");
                    playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // With a bound cache service the download starts directly. Otherwise a
                    // DOWNLOAD intent starts the cache service with the source URI, autoplay on,
                    // and the autoplay intent.
                    if (autoplayIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI",
                                    selectedItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(intent);
                        }
                        logPlayEvent = true;
                    } else {
                        // If no PendingIntent could be built, an error toast is shown and no play
                        // event is logged.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            }
            break;
        }
        case 12: {
            // Download only
            if (currentPlaylist != null) {
                AudioItem selectedItem = currentPlaylist.getItem(index);
                if (selectedItem != null && selectedItem.isDownloadable()
                        && !selectedItem.type.isLiveStream()) {
                    // Download only: the same two routes as the group above, but with AUTOPLAY
                    // false and no play intent.
                    if (audioCacheService != null) {
                        audioCacheService.download(selectedItem.uri);
                        return true;
                    }
                    intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI",
                            selectedItem.uri);
                    intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }
            break;
        }
        case 13: {
            // Cancelling needs the bound cache service. Without it, the selection falls through to
            // the final return true.
            if (currentPlaylist != null && audioCacheService != null) {
                AudioItem selectedItem = currentPlaylist.getItem(index);
                if (selectedItem != null) {
                    audioCacheService
                    .cancelDownload(selectedItem.uri);
                    return true;
                }
            }
            break;
        }
        // Both play groups start the track and log a play event.
        case 14:
        case 15:
            playTrack(index);
            logPlayEvent = true;
            break;
        case 16: {
            // Pause a playlist item.
            if (audioService != null && currentPlaylist != null
                    && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                    && currentPlaylist.isCurrentIndex(index)) {
                // Pause and stop act only on the item the service is currently playing from this
                // same playlist.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent service = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(service);
                return true;
            }
            break;
        }
        case 17: {
            // Stop a playlist item.
            if (audioService != null && currentPlaylist != null
                    && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                    && currentPlaylist.isCurrentIndex(index)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent service = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(service);
                return true;
            }
            break;
        }
        case 18: {
            // Reset a playlist item.
            if (audioService != null && currentPlaylist != null) {
                // Reset: for the current item, the service is reset and the stored progress set to
                // 0. Any other item only has its stored progress set to 0, which needs the cache
                // service.
                boolean reset = false;
                if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.reset();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress2(currentPlaylist
                                .getUri(index), 0);
                    }
                    reset = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(currentPlaylist
                            .getUri(index), 0);
                    reset = true;
                }
                // The list is redrawn so the reset shows.
                if (reset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
            break;
        }
        case 19: {
            // Delete a cached file.
            if (currentPlaylist != null) {
                AudioItem selectedItem = currentPlaylist.getItem(index);
                if (selectedItem != null) {
                    // The bound cache service deletes the file directly. Otherwise a DELETE intent
                    // starts the service with the item's URI.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(selectedItem.uri);
                        return true;
                    }
                    intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI",
                            selectedItem.uri);
                    startService(intent);
                    return true;
                }
            }
            break;
        }
        default: {
            return super.onContextItemSelected(item);
        }
        }

        // Reached by the download-and-play and play groups and by any group whose conditions
        // failed; only the first two set logPlayEvent. All these cases consume the item.
        if (logPlayEvent) {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent(
                    "Radio",
                    "Play",
                    "Radio70132");
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Save the ringtone for the selected audio item.
        switch (requestCode) {
        case REQUEST_RINGTONE_PERMISSION: {
            // The index comes from pendingItemIndex, stored before the request. A denied or empty
            // result sets nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case REQUEST_NOTIFICATION_PERMISSION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case REQUEST_ALARM_PERMISSION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        }

        // Clear the pending request indicator and the associated index.
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio70132_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so one checker object serves every instance of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (REQUEST_WRITE_SETTINGS_PERMISSION == requestCode) {
            /*
             * Returning from settings doesn't mean the permission was granted,
             * so check again.
             */
            if (canWriteSettings()) {
                // The chain continues only if a request is still pending, which means both pending
                // values are set.
                if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingPermissionCode,
                            pendingItemIndex);
                }
            } else {
                // Write access is still missing, so the pending request is dropped.
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, independently of the saved-instance-state
        // path.
        savePosition();
        // Cleared here, and set again by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed. After an expansion, the playlist is expanded
        // again; after a save, it is reloaded with the one-day limit. Other statuses change
        // nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio70132_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle saved) {
        super.onRestoreInstanceState(saved);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // GettingTrackInfo is saved only while a fetch is pending. onCreate then treats the
        // restored state as reusable.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read from the live view only while it is showing.
        // Otherwise TrackInfoScrollY is not written, and onCreate falls back to 0.
        if (showingTrackInfo) {
            // Save the scroll position of the track info dialog
            if (trackInfoView != null) {
                View scrollView = trackInfoView
                        .findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY",
                            trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);

        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences
                .getPlayerType(this);

        // No new bind is requested while the service is bound or a bind is pending. serviceBinding
        // covers the gap until onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        /*
         * Register the broadcast receivers
         */
        if (audioServiceReceiver == null) {
            // All receivers are registered with LocalBroadcastManager, so only broadcasts from
            // within this app's process reach them. Each filter lists the actions its receiver
            // handles.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app295281.Radio70132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70132.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date in case the service is already connected.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop, unless a save or an expansion is already
        // under way.
        if (playlistExpandable) {
            /*
             * Save the playlist unless the manager is already saving or
             * expanding it.
             */
            if (!Radio70132_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistState();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        /*
         * Close services and receivers
         */

        if (serviceBound) {
            // Unbinding resets both flags, so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager
            .unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager
            .unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped and looked up again later. A null titleView also makes
        // refreshPlayerUi rewrite the title.
        titleView = null;
        seekBar = null;

        // Stops the refresh animation and clears any pending start of it.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int controlSwatch) {
        // A real swatch colors the control bar's background, and -1 leaves the background alone.
        // The control swatch goes to applyToolbarColor, which falls back to the theme for -1.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(controlSwatch);
    }
}
