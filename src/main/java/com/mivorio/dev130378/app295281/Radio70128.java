/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService by sending it action intents. The playlist is either built at once from four
 * resource arrays or, when it is expandable, loaded or expanded by the Radio70128_PlaylistManager
 * service. The manager, the audio service and the ringtone service report back through local
 * broadcasts, which three inner receivers turn into playlist swaps and UI updates. onStart binds
 * the audio service and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters, so every call that uses audioService has to cope with it being null. Context menu
 * actions for track info and ringtone, notification or alarm sounds are parked in pending fields
 * while a dialog or permission request is open, and the matching callback resumes them.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for AudioListAdapter, so every control in the screen routes back into
 * methods of this class.
 */
public class Radio70128 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * A single checker shared by all instances; isParentReachable asks it whether the "material"
     * parent can be reached from this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the accent color has not been resolved yet; onCreate fills it from AppResources,
     * and the share actions pass it when they look up the app name for their fallback text.
     */
    int accentColor = -1;

    private int toolbarColor;
    /**
     * The sound action waiting on a permission (1 ringtone, 2 notification, 3 alarm, as the
     * context menu group ids) and the list position it applies to; -1 in both means nothing is
     * waiting, and each accept, cancel, grant or denial path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * The item whose track info is being fetched for dialog 3; it is saved under
     * "GettingTrackInfo" so that a recreated activity knows a lookup was running and loads the
     * playlist with a max age of 0.
     */
    AudioItem pendingItem;
    private Playlist playlist;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Starting values only; applyColors replaces primaryColor from the toolbar theme or the swatch
     * text color, and derives secondaryColor from it as a tint.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private AudioService audioService;
    /**
     * serviceBound turns true only once the connection callback runs, while serviceBindRequested
     * is set as soon as bindService is called, so onStart does not bind a second time while a
     * connection is still pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Each flag gates one context menu entry and re-checks it when the entry is chosen; with the
     * values shown, only the share entry is added.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * When true the share item is pinned to the action bar with an icon; when false it is removed
     * from the options menu.
     */
    private boolean shareInActionBar = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The last text put in the title view; it is saved in the instance state so the title survives
     * recreation, and the receivers compare it with the no_track string before blanking it.
     */
    private String statusText;

    /**
     * True while the track info dialog (id 2) is meant to be open; the dialog's OK and cancel
     * handlers clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description; onSaveInstanceState reads it from the
     * dialog's ScrollView and onPrepareDialog scrolls back to it, while showTrackInfo resets it to
     * 0 for each new item.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Records a refresh animation request made before the options menu existed;
     * onCreateOptionsMenu starts the animation once the refresh item can be found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists, whose
     * contents can be rebuilt by the manager.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that the manager has to expand; it decides
     * whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * Blink phase for the paused time display; the blinker shows the time view when this is true
     * and flips it on every tick.
     */
    private boolean blinkVisible = false;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * One Toast kept for the life of the activity, so shuffle and repeat messages replace the text
     * shown instead of queueing behind each other.
     */
    private Toast toast = null;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper; track info
     * callbacks use it to touch dialogs from there.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio70128_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Radio70128.parentChecker.isReachable(this, "material");
    }

    private int displayRotation = -1;

    /**
     * Returns "radio_event", the lower-cased screen type followed by "_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls stub is inflated before the buttons are looked up, the
        // RecyclerView and its layout manager are set before any playlist is attached, and saved
        // state is read before choosing how to load the playlist.
        super.onCreate(savedInstanceState);

        boolean resuming = savedInstanceState != null;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio70128_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // With -1 (View.NO_ID) as inflated id, the inflated root keeps the id given in its own
            // layout; if inflation yields no view the stub is hidden instead.
            musicControlsStub.setInflatedId(-1);
            View view = musicControlsStub.inflate();
            if (view == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The lookups come after the stub inflation so buttons inside the inflated controls layout
        // can be found; missing buttons are simply left without a listener.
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
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip a full layout pass on item updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppResources.getAccentColor(this);
        }

        // Set when a track info lookup was running at save time; together with showingTrackInfo it
        // makes the playlist load ask for a max age of 0 below.
        boolean haveTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                haveTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring the title here shows the last status text at once, before the audio
                // service has connected and sent fresh text.
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not replay
        // the AutoPlayTrack request; -1 means no track is to be started.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is not busy, an expandable list is loaded from its JSON file and a
        // plain list is built straight from the resource arrays; while it is busy, the activity
        // only restores its flags and waits for the manager's broadcast.
        if (!Radio70128_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio70128_track_types, R.array.Radio70128_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day in milliseconds is 86,400,000; that value is sent as MAX_AGE_MILLISECS on
                // a normal start, while 0 is sent when a track info dialog is open or a lookup was
                // pending.
                long maxAge = (showingTrackInfo || haveTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The name identifies this playlist; the same name is used by refreshPlaylist, so
                // a list built here and one expanded by the manager carry the same name.
                builder.name = "Radio70128/radio_playlist_295281_130378_70128";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio70128_track_files, R.array.Radio70128_track_titles, R.array.Radio70128_track_descriptions, R.array.Radio70128_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // On first creation playlist and audioService are both still null here, so
                // getPlaylistMode yields SEQUENTIAL.
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                // refreshList attaches the adapter for the new list and scrolls to the saved list
                // position.
                refreshList();
            }
        } else {
            if (!resuming) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio70128_track_types, R.array.Radio70128_track_files);
                // Only a fresh start recomputes these; on recreation the values restored from the
                // bundle are kept.
                needRefreshAction = playlistExpandable;
            }
            if (Radio70128_PlaylistManager.isExpanding(this)) {
                // The animation request is remembered until the menu exists if the refresh item is
                // not there yet.
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is captured once, at creation, into displayRotation.
            this.displayRotation = display.getRotation();
        }

        // -1 tells applyColors to take the text color from the toolbar theme instead of a given
        // color.
        applyColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
        // removed, are ignored.
        if (!(position >= 0)) {
            return;
        }

        playTrackAt(position);

        String type = Radio70128.getAnalyticsEventName();
        String screenName = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio70128");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, so devices reporting PHONE_TYPE_NONE do not get
        // it.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position placed there by onCreateItemContextMenu; items with no
        // position go to the superclass.
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        // The group id picks the action; groups 11 to 19 work on the cache and playback of the
        // selected row, and any unknown group is passed to the superclass.
        switch (item.getGroupId()) {
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the metadata
                        // lookup for pendingItem, and showTrackInfo later swaps it for dialog 2.
                        showDialog(3);
                    }
                }
                break;
            }

            case 1:
                if (!ringtoneMenuEnabled) break;
                // Setting a sound needs the WRITE_SETTINGS grant first, which goes through a
                // system settings screen and returns through onActivityResult with code 50;
                // setSoundWithPermission then checks storage permission.
                if (canWriteSettings()) {
                    setSoundWithPermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
                break;

            case 2:
                if (!notificationMenuEnabled) break;
                if (canWriteSettings()) {
                    setSoundWithPermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
                break;

            case 3:
                if (!alarmMenuEnabled) break;
                if (canWriteSettings()) {
                    setSoundWithPermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
                break;

            case 4: {
                if (!shareMenuEnabled) break;
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String description = describeItem(audioItem);
                        // If the description is empty the share text falls back to the
                        // listening_to text with the app name.
                        if (description.length() == 0) description = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, description);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }

            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Downloads the track and plays it when the download finishes: the
                    // AudioService play intent is wrapped in a PendingIntent and handed to the
                    // cache service, which can fire it later; live streams and items that cannot
                    // be downloaded are skipped.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Request codes come from IdGenerator so each PendingIntent differs from
                        // earlier ones; PendingIntents with the same request code and an equal
                        // intent would otherwise be matched to the existing one.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                        if (playlist != null) playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX", Radio70128_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", title);
                        // A second PendingIntent lets the play intent ask the playlist manager to
                        // load the saved JSON playlist if the audio service needs it.
                        Intent loaderIntent = Radio70128_PlaylistManager.createLoadIntent(this, "Radio70128_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loaderIntent, 0);
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is requested by starting AudioCacheService with the
                            // DOWNLOAD action and the play intent as autoplay target.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent streamIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                streamIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
                                streamIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                                streamIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(streamIntent);
                            }
                            String type = Radio70128.getAnalyticsEventName();
                            String screenName = getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio70128");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same download as group 11 but without autoplay, either through the bound
                        // cache service or by starting it with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent streamIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            streamIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
                            streamIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                            startService(streamIntent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs the bound cache service; without it the request is dropped.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                playTrackAt(position);
                String type = Radio70128.getAnalyticsEventName();
                String screenName = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio70128");
                break;
            }

            case 16: {
                // Pause and stop (group 17) act only when the row is the current track of the list
                // the service is playing, so they cannot affect an unrelated playback.
                if (audioService != null && playlist != null) {
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentList && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent2);
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentList && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            case 18: {
                // Resets the row's saved position to 0; for the current track the player is reset
                // as well, and any change redraws all rows so progress marks update.
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentList && playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            // The cache position is keyed by the item's uri, playlist.getUri(position),
                            // not by the raw list position.
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes the cached file through the bound service, or by starting
                        // AudioCacheService with the DELETE action when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent streamIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            streamIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
                            startService(streamIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every known group reports the selection as handled, even when a guard made it do
        // nothing.
        return true;
    }

    /**
     * Builds "Title (artist, album, year)" from whichever parts are non-empty, adds the uri if the
     * item says it is shareable, and wraps the result in the listening_to text. For example title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; only an album "B" gives
     * "Song (B)"; no artist, album or year leaves "Song". With no title, the uri alone is used.
     */
    private String describeItem(AudioItem item) {
        String description = "";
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
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                description = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    private void setSoundWithPermission(int requestCode, int position) {
        // The pending values are stored before any dialog so the rationale buttons and
        // onRequestPermissionsResult know which sound and row to act on.
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, a confirm dialog explains why storage access is
            // needed; only OK goes on to the system permission request, and Cancel, Back or
            // outside tap clear the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio70128.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
                return;
            }
            // No rationale needed: the system request is made at once, and the result arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Maps the menu action to the sound type passed on: 1 stays 1 (ringtone), 2 stays 2
        // (notification), 3 becomes 4 (alarm), the values getSoundTypeName names.
        switch (requestCode) {
            case 1:
                setSound(position, 1);
                break;
            case 2:
                setSound(position, 2);
                break;
            case 3:
                setSound(position, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    /**
     * Asks for confirmation, then opens the system screen where the user can allow this app to
     * modify system settings; the result returns to onActivityResult with request code 50, which
     * resumes the pending action if the grant was given.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so the listener has to tell OK from Cancel by the
        // button value: OK is DialogInterface.BUTTON_POSITIVE and anything else counts as a
        // refusal.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position holds an item, that it is not a live stream and that a ringtone is only set on a
     * phone; each failure shows its own toast. On success SetRingtoneService gets the item, the
     * playlist folder and the type, and reports back through broadcasts.
     */
    private void setSound(int position, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int ringtoneType) {
        int resId;
        // Only 1, 2 and 4 have names and any other value throws IllegalArgumentException; every
        // caller in this class passes one of those three.
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private boolean canWriteSettings() {
        // Before API 23 apps could write system settings with a manifest permission, so no runtime
        // check is made and true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only an explicit
        // PHONE_TYPE_NONE, as on Wi-Fi-only devices, counts as no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when asking for the write settings permission
        if (requestCode == 50) {
            // Re-entering setSoundWithPermission means storage permission is checked next, so one
            // menu action can pass through both grants in turn; if the user did not grant settings
            // access the pending action is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from setSoundWithPermission and map to sound types 1, 2 and 4;
        // the row comes from pendingPosition, saved before the request. The pending values are
        // cleared after every result, including denials.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingPosition = -1;
    }

    private void applyColors(int color) {
        // -1 means take the text color from the toolbar theme; if the theme attribute is missing,
        // primaryColor keeps its previous value.
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, resId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor starts equal to primaryColor and becomes the theme's tint of it when the
        // theme attribute resolves.
        secondaryColor = primaryColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, resId), primaryColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN so their shapes take the primary
        // color, and the title and time text use the same color.
        ImageView image1 = (ImageView) findViewById(R.id.play);
        if (image1 != null) {
            image1.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView image2 = (ImageView) findViewById(R.id.pause);
        if (image2 != null) {
            image2.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        ImageView image3 = (ImageView) findViewById(R.id.stop);
        if (image3 != null) {
            image3.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch was found, so the controls frame keeps its background; the text color
        // is applied in either case.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsFrame = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsFrame != null) {
                controlsFrame.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Connects the activity to AudioService and then reconciles state, because the service may
     * already be playing this or another playlist when the activity starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service; if it yields null, the checks below
            // leave the UI untouched.
            Radio70128.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio70128.this.serviceBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                if (isPlaylistActive()) {
                    // A paused service playing this list makes the time display blink, as after a
                    // Paused broadcast.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }

            // If the service has no list or an empty one, it is given ours without starting
            // playback; if it holds the same playlist, the activity adopts the service's instance
            // so the current index and state match what is playing; a different playlist in the
            // service is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }

                    // A track requested by the launch intent is started once the service is
                    // available, then the request is cleared so it runs only once.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrackAt(0);
                        autoPlayFirst = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference is kept until onDestroy nulls it.
            Radio70128.this.serviceBound = false;
        }
    };

    /**
     * Refreshes the controls only when the service is playing this activity's playlist. A position
     * of -1 shows "0:00", and while playing the progressUpdater is started one second later to
     * keep the time moving.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    // The title is filled only when the title view was dropped, as playTrackAt and
                    // onStop do, so fresh text is fetched once instead of on every call.
                    setTitleText(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when the service is bound, a playlist is loaded and the service's playlist is the
     * same playlist as this one.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTitleText(String title) {
        // statusText is updated even when no title view exists, so the text can still be saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * volatile so a value written on another thread is seen by isNewBadHtml; it is saved and
     * restored with the instance state.
     */
    volatile String lastBadHtml;

    private boolean isNewBadHtml(String url) {
        // True for any non-null url that differs from lastBadHtml; a null url gives false.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cacheFileExists(String fileName) {
        // False when the cache service is not bound or the name is empty; otherwise the cache path
        // for the name must exist on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Called when a metadata lookup finishes. The task and pending item are cleared first so a
     * late cancel of the progress dialog does nothing, and the dialog switch is posted to the
     * handler so it runs on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void setStreamTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String details;
        // StreamInfo.empty() is compared by reference; for a real result the title gets the stream
        // description after a blank line, e.g. "Title", blank line, "Jazz", and the details list
        // online status, current and unique listeners, peak, maximum and bitrate, one per line.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getDescription().length() > 0
                    ? item.title + lineSeparator + lineSeparator + streamInfo.getDescription() : item.title;
            details = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            details = "";
        }
        trackInfoShoutcast = details;
        // Artist, album and year are set empty so onPrepareDialog hides those sections for
        // streams, and the description comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is built once around an inflated view kept in trackInfoView so onPrepareDialog
        // can refill it for each item; dialog 3 is an indeterminate progress dialog whose cancel
        // stops a running lookup.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                Radio70128.this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                        })
                        .create();
                return dialog;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // cancel(true) may interrupt the lookup thread; removeDialog discards
                            // the dialog so the next showDialog(3) builds a fresh one.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section (title, artist, album, year, stream details, description) shows its
                // heading, divider line and text only when its value is non-empty, and hides all
                // three otherwise; the title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleView != null) {
                        String text;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        trackInfoTitleView.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView label = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setText(trackInfoArtist);
                            label.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    label = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setText(trackInfoAlbum);
                            label.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    label = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setText(trackInfoYear);
                            label.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    label = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setText(trackInfoShoutcast);
                            label.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    label = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (label != null) {
                            label.setText(trackInfoDescription);
                            label.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the newly set text has
                                // been laid out; scrolling earlier would be limited by the old
                                // content height.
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
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Picks the lookup by item kind: live streams query the stream server with
                // StreamInfoTask unless their url matches lastBadHtml, in which case empty info is
                // shown at once; assets are read with MetadataTask from an asset file descriptor;
                // other tracks are read remotely with RemoteInfoTask. Each task reports to a
                // listener that ends in showTrackInfo.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;

                            final StreamInfoTask.PlayerListener listener = new Radio70128_TrackInfoPlayerListener(this, item);

                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        final MetadataCallback trackInfoListener = new Radio70128_TrackInfoMetadataCallback(this, item);
                        if (item.isAsset()) {
                            MetadataTask metadataTask = new MetadataTask(trackInfoListener);
                            trackInfoTask = metadataTask;
                            try {
                                String assetName = item.uri;
                                // Assets are stored under the playlist folder when one is set, so
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item nothing can be looked up, so the dialog is closed with a
                    // failure message and the case is logged.
                    if (handler != null) {
                        handler.post(new Radio70128_TrackInfoToastRunnable(this));
                    }

                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }

                break;

            default:
                break;
        }
    }

    /**
     * Marks the row as current, then asks the service to play that index. The item is taken from
     * the adapter, so a position the adapter does not hold plays nothing; without a bound service
     * only the index changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", position);
                startService(intent);

                // Discard the instance so the title will be refreshed.
                trackTitleView = null;

                // If the service is not bound yet, the play intent also serves to bind it, and the
                // connection callback refreshes the UI; otherwise the UI is refreshed now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Shows the current playlist: creates the adapter the first time, or swaps the list into the
     * existing one, then scrolls to the index saved by saveListPosition.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio70128));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // A pending autoplay request starts only when the service is active or is paused on
        // another playlist, so a paused track of this same list is not restarted; either way the
        // request is cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isActive() || (audioService.isPaused() && !isCurrentList)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isActive() || (audioService.isPaused() && !isCurrentList)) {
                    playTrackAt(0);
                }

                autoPlayFirst = false;
            }
        }
    }

    /**
     * A shared preference file for playback modes (PLAYLIST_MODE, REPEAT_MODE), separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist's mode is used, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode retVal = null;

        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else if (audioService != null) {
                retVal = audioService.getShuffleMode();
            } else {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return retVal;
    }

    private Playlist.RepeatMode repeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be a separate
     * object, persists its name and shows the status text if given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * The service's repeat mode is set through its own method, the local playlist's through its
     * field, and the mode name is persisted; an empty status shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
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
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Reuses the single toast so quick successive taps replace the message instead of stacking;
     * empty text is ignored.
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Pins the share item with an icon, or removes it, according to shareInActionBar.
        if (shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only when the playlist can be refreshed; an
        // animation requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items update the mode and then still go to the superclass, because handled is
        // set false for them; repeat items reach the superclass only when there is no playlist.
        boolean handled = true;

        /*
         * handled stays true when the menu item was dealt with here; it is
         * false for unknown items, which go to the superclass.
         */

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                saveListPosition();
                refreshPlaylist();

                String type = Radio70128.getAnalyticsEventName();
                String screenName = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio70128");
                Analytics.logEvent("Radio", "Refresh", null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text, unless it is the no_track
                // text, followed by the current item's uri if shareable; without a playing service
                // it describes the playlist's current item, and if nothing is found it names the
                // app.
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            description = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem item3 = audioService.getCurrentItem();
                    if (item3 != null && item3.hasShareableUri()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += item3.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        description = describeItem(playlist.getCurrentItem());
                    }
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                break;

            case R.id.stop:
                // Stop from the options menu is sent to the service whichever playlist it is
                // playing.
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action with player type 3 binds and creates the service; the requested flag
        // prevents a second bind before the connection arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered with LocalBroadcastManager only when its field
        // is null, and onStop unregisters it and nulls the field, so starts and stops stay paired
        // and no receiver is registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.Radio70128.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70128.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio70128.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date at once if the service was still bound from before.
        updatePlaybackUi();
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (an empty list or a
     * row taller than the screen), along with the playlist's player state and current index;
     * refreshList reads the row index back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back by onCreate; the description scroll is read from the
        // open dialog only while it is showing, so the last stored value is reused otherwise.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Receives the audio service's state, position, text and error broadcasts, and ignores all of
     * them while the service is playing a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrentList = isPlaylistActive();

            if (!isCurrentList) return;

            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                // The STATE extra must hold the exact name of a PlaybackState constant for valueOf
                // to find it.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        updatePlaybackUi();

                        // Playing and Preparing stop the blink and make the time visible again,
                        // Paused starts the blink, and Stopped also resets the seek bar, the time
                        // and the title.
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player clears the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // All rows are redrawn after any state change so their playing or paused marks
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes to the seek bar when one was found and is always shown as
                // formatted time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track text; while stopped, non-empty text is blanked
                // unless the title already shows no_track, so a stopped player does not show a
                // track name.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTitleText(nowPlaying);
            } else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager: after a load or an expansion the manager's current playlist
     * replaces this one, a failed load starts an expansion from the resource arrays, and an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.Radio70128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new list only if it has none or holds the same playlist;
                // this is decided before the local playlist is replaced, so it compares against
                // the old list.
                boolean startAudio = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        startAudio = true;
                    }
                }
                // getPlaylistMode is called before playlist is replaced, so the old list's shuffle
                // mode carries over; repeat is reset to OFF.
                Playlist.RepeatMode repeatMode = repeatModeOff();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist listCopy = Radio70128_PlaylistManager.getCurrentPlaylist();
                if (listCopy != null) {
                    playlist = listCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setPlaylistFromService carries the service's current track and state into
                    // the new list before it is shown; the loaded list is then saved back through
                    // the manager.
                    setPlaylistFromService(playlist);

                    refreshList();

                    savePlaylist();

                    if (startAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app295281.Radio70128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expanding the resource arrays,
                // which also starts the refresh animation.
                refreshPlaylist();
            } else if ("com.mivorio.dev130378.app295281.Radio70128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startAudio = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        startAudio = true;
                    }
                }
                Playlist.RepeatMode repeatMode = repeatModeOff();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist listCopy = Radio70128_PlaylistManager.getCurrentPlaylist();
                if (listCopy != null) {
                    playlist = listCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromService(playlist);

                    refreshList();

                    // No save here, because the expansion request told the manager to save after
                    // expanding.
                    if (startAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev130378.app295281.Radio70128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app295281.Radio70128.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    /**
     * Expands the refresh item's action view as a progress indicator, or records the request if
     * the menu is not built yet.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when the item exists and clears any deferred request, so a later
     * menu build does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * On connection stores the cache service, switches it to the shared cache file and merges this
     * screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Radio70128.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio70128.this.cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio70128_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio70128.this.cacheBound = false;
            Radio70128.this.loadTask = null;
        }
    };

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than the given age; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long ageInMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio70128.PlaylistManager.action.LOAD", null, Radio70128.this, Radio70128_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio70128_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev130378.app295281.Radio70128.PlaylistManager.action.SAVE", null, Radio70128.this, Radio70128_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio70128_playlist.json");
        // The manager saves the static current playlist, so it is set before the SAVE request is
        // started.
        Radio70128_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private PlaylistLoader loadTask;

    /**
     * Seeds the manager with an empty playlist carrying this list's name and modes, then asks it
     * to fill it from the four resource arrays and save the result. Completion arrives as
     * PLAYLIST_EXPANDED, failure as ERROR with ERROR_EXPANDING; both stop the animation started
     * here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio70128.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio70128_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio70128/radio_playlist_295281_130378_70128";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio70128_PlaylistManager.setCurrentPlaylist(builder.build());

        int filesArrayId = R.array.Radio70128_track_files;
        int titlesArrayId = R.array.Radio70128_track_titles;
        int descriptionsArrayId = R.array.Radio70128_track_descriptions;
        int trackTypesArrayId = R.array.Radio70128_track_types;
        String fileName = "Radio70128_playlist.json";
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", filesArrayId);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", titlesArrayId);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsArrayId);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesArrayId);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and plays its current index, or 0 when there
            // is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String type = Radio70128.getAnalyticsEventName();
                    String screenName = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio70128");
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
                // Previous and next go to the service when it is playing this list; otherwise only
                // the local current index moves and the rows are redrawn, without starting
                // playback.
                if (isPlaylistActive()) {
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
                if (isPlaylistActive()) {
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
                // Toggles between SEQUENTIAL and SHUFFLE and shows which mode is now on.
                Playlist.ShuffleMode currentMode = getPlaylistMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The cycle starts from the playlist's current repeat mode, or from OFF.
                Playlist.RepeatMode loopMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                switch (loopMode) {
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

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause;
        // Pause shows only while playing this activity's playlist; in every other case play is
        // shown, and the two buttons are never visible together.
        if (isPlaying && isPlaylistActive()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Toggles the elapsed time display while playback is paused
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view between visible and invisible; Playing, Stopped and
            // Preparing stop the blink and set it visible again.
            TextView time = currentTimeView;
            if (time != null) {
                time.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time from the service's position and reposts itself every second
     * while the service is playing, so the loop stops by itself once playback stops; a position of
     * -1 shows "0:00".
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
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Keeps the current track and player state of the service's copy of this playlist
    private void setPlaylistFromService(Playlist playlist) {
        // Callers pass this.playlist itself, so the isEqualTo check compares the service's list
        // with the new list. A different playlist returns without handing over. For the same
        // playlist the current index is recovered: the service list's index if its item is the
        // service's current item, otherwise the new list is searched by item and then by uri. E.g.
        // the item at index 3 in the old list and at index 5 in the new list yields 5.
        if (audioService != null && playlist != null) {
            Playlist playlistFromService = audioService.getPlaylist();
            if (playlistFromService != null) {
                Playlist.prepare();
                if (!playlistFromService.isEqualTo(this.playlist)) {
                    if (!playlistFromService.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = playlistFromService.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playlistFromService.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a list, and the service then
                // receives this list with player type 3.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; the service
     * connection or refreshList starts it once and resets it.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;

    /**
     * The running metadata lookup, if any; the progress dialog's cancel and onDestroy cancel it,
     * and showTrackInfo clears it.
     */
    TrackInfoTask trackInfoTask;

    @Override
    protected void onDestroy() {
        // Cancelling the lookup and dropping the service reference means a late result no longer
        // reaches this activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved when the screen stops, unless the manager is already saving.
        if (playlistExpandable) {
            if (!Radio70128_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The service is unbound only if bound; clearing both flags lets the next onStart bind
        // again.
        if (serviceBound) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBindRequested = false;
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

        // The cached views are dropped so they are looked up again after a restart, which also
        // makes updatePlaybackUi refresh the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return an expandable list is rebuilt if the manager last expanded it, or reloaded
        // with a one-day age if it was last saved.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio70128_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private CacheSyncTask cacheTask;

    /**
     * Runs off the main thread to reconcile the cache service's records for each playlist item
     * with the files on disk and the playback state, returning whether rows need redrawing; radio
     * must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio70128 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = radio.playlist;
            boolean refreshUi = false;

            // Nothing is checked without a playlist and a bound cache service; the loops stop
            // early once the task is cancelled.
            if (playlist != null && radio.audioCacheService != null) {
                boolean cacheEnabled = NetworkUtils.isCacheAvailable();
                boolean autoDownload = NetworkUtils.isDownloadAllowed();

                if (radio.audioService != null) {
                    boolean matchedList = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // Items are matched against the service's current item only when the service
                    // plays this playlist; otherwise AudioItem.empty() stands in for it.
                    AudioItem currentItem = matchedList ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uriText = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (radio.audioCacheService.isTracked(uriText)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uriText);
                                // A cached item whose file is gone, or whose cache is disabled, is
                                // marked not cached; a DOWNLOADED item not yet flagged becomes
                                // cached if its file exists, else its state goes to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && radio.cacheFileExists(cacheItem.fileName))) {
                                        radio.audioCacheService.setCached(uriText, false);
                                        refreshUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && radio.cacheFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setCached(uriText, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uriText, CacheItem.CacheState.NONE);
                                    }
                                    refreshUi = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items download now if downloads are allowed; PLAYING or
                                // STREAMING marks on anything but the current track of this list
                                // are reset to STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING)) && (!matchedList || !isCurrentItem)) {
                                    radio.audioCacheService.setStatus(uriText, CacheItem.CacheState.STOPPED);

                                    refreshUi = true;
                                }
                            }

                            // The current track's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; in any other state it is
                            // left as is and does not by itself ask for a redraw.
                            if (matchedList && isCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(uriText, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(uriText, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(uriText, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                refreshUi = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run: cached items keep
                    // their flag when the file exists, and DOWNLOADED items are resolved to cached
                    // or NONE.
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uriText = item.uri;

                            if (radio.audioCacheService.isTracked(uriText)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uriText);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && radio.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setCached(uriText, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && radio.cacheFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setCached(uriText, true);
                                    } else {
                                        radio.audioCacheService.setStatus(uriText, CacheItem.CacheState.NONE);
                                    }
                                }

                                refreshUi = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(refreshUi);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean update = (Boolean) result;
            // Rows are redrawn only when the task finished without being cancelled and found a
            // change.
            if (!isCancelled() && update && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The activity's content is the audio_main layout, which holds the controls stub, the recycler
     * and the ad area that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
