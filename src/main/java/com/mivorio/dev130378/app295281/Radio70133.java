/*
 * Shows a list of audio tracks and controls playback of it through a bound AudioService, sending
 * it play, pause, stop, previous and next intents and mirroring its broadcasts in the title, time,
 * seek bar and play/pause buttons. The playlist is built at once from resource arrays, or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by the Radio70133_PlaylistManager
 * service, which answers with local broadcasts that PlaylistManagerReceiver turns back into the
 * shared playlist field. A row's context menu leads to ringtone, notification and alarm setting
 * through a two-step permission flow, sharing, cache downloads, and a track-info dialog filled by
 * background tasks. onStart binds the service and registers the receivers; onStop saves, unbinds
 * and unregisters them, so broadcasts are handled only between those two calls.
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

public class Radio70133 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Dialog ids for showDialog: DIALOG_ID_GETTING_TRACK_INFO is the progress dialog whose
     * onPrepareDialog starts the fetch, and DIALOG_ID_TRACK_INFO is the result dialog that
     * showTrackInfo opens once that fetch ends.
     */
    final static int DIALOG_ID_TRACK_INFO = 2;
    final static int DIALOG_ID_GETTING_TRACK_INFO = 3;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the fixed key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean enabled = true;

    /**
     * -1 means no colour chosen yet; onCreate replaces it with the theme accent colour, which is
     * later passed to AppResources.getAppName for the fallback share text.
     */
    int themeColor = -1;
    private String statusText;
    /**
     * Together with pendingPermissionAction, this remembers which context-menu group (1 ringtone,
     * 2 notification, 3 alarm) and which row index wait for a permission answer across dialogs,
     * the system settings screen and the permission callback; -1 in either field means nothing is
     * pending, and every outcome resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionAction = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Tint colours for the control buttons and labels; applyToolbarColors recomputes both from the
     * toolbar theme or from the colour passed in.
     */
    private int normalColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;
    /**
     * audioBound is true only between onServiceConnected and unbinding or disconnection, while
     * audioBindRequested stops onStart from issuing a second bindService before the first
     * connection callback arrives; onStop clears both after unbinding.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private AudioService audioService;
    /**
     * Filled only by cacheConnection; while audioCacheService is null, the download, delete and
     * autoplay-download actions fall back to starting AudioCacheService with intents.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Gates for the context-menu entries; they are checked both when the menu is built and again
     * when an entry is chosen. With these initial values only the share entry appears.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped by each run of blinkHelper, which alternates the time label between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track-info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * reach its text views and scroll view.
     */
    private View trackInfoView;
    /**
     * The track-info fields below hold the text shown in the dialog; onSaveInstanceState writes
     * them and onCreate reads them back, so an open dialog keeps its content across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; non-null while the progress dialog is up. It is saved
     * as the "GettingTrackInfo" parcelable, and a restored value makes onCreate load the playlist
     * with a max age of 0.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URL by isNewBadHtml; volatile so a write from another thread is seen
     * by the UI thread. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; onPrepareDialog fills the dialog
     * views only while it is set.
     */
    boolean showingTrackInfo;
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by onServiceConnected or updateAdapter, whichever first sees both a playlist and a
     * service, and then reset to -1.
     */
    private int autoPlayIndex = -1;
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as a playlist and the service are both present;
     * onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again by the next
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the refresh menu entry, or null when the menu has none. refreshSpinning
     * records a request to show refresh progress that arrived before the menu existed, and
     * onCreateOptionsMenu acts on it. needRefresh decides whether the refresh entry stays in the
     * menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean needRefresh;
    /**
     * The list on screen; after a bind it may be the very object the service holds (see
     * onServiceConnected), so changes to its index or modes can reach the service directly.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist treats as this
     * one. Controls, the service receiver and the UI refresh use it so that events of a playlist
     * started elsewhere do not drive this screen.
     */
    private boolean isCurrentPlaylistActive()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onItemClick(int position)
    {
        // A negative position is dropped so playTrack never receives one.
        if (position < 0)
            return;
        playTrack(position);

        // track play event
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        // Logged after every play started from a row tap, with a fixed category, action and label.
        Analytics.logEvent("Radio", "Play", "Radio70133");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The menu entries use the row position as their item id and the action as their group id
        // (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected reads both
        // back. An invalid index yields no menu entries.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem track = playlist.getItem(position);
        if (track != null)
        {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            // With no track at this index the header falls back to a generic title and no info
            // entry is offered.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony; hasTelephony reports true when there is no
        // TelephonyManager or the phone type is not NONE.
        if (ringtoneAllowed && hasTelephony())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio70133_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent screen is decided by the shared static checker, not by this
        // instance.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the one requestWriteSettingsPermission uses for the system
        // write-settings screen. On return, if writing is now allowed and a request is pending,
        // the flow moves on to the storage-permission step; otherwise the pending request is
        // dropped.
        switch (requestCode)
        {
        case 50:
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingPermissionAction != -1)
                {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionAction);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionAction = -1;
            }
        }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // The click handler serves play, pause, stop, previous, next, shuffle and repeat, told
        // apart by view id.
        if (v == null)
            return;
        int viewId = v.getId();
        if (viewId == R.id.play)
        {
            // Play works only with a bound service: it first hands over this playlist so the
            // service plays this list, then starts the play action at the playlist's current
            // index, or 0 when there is no playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                // The same player-type value 3 is set on the service and sent as an extra,
                // matching every other place in this class that talks to the service.
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
                serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);

                // track play event
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio70133");
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                // Pause and stop are sent even when another screen's playlist is active, since
                // only a bound service is required.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev)
        {
            // If the service already plays this playlist it changes track itself. Otherwise only
            // the local cursor moves and the list is redrawn; nothing starts playing.
            if (isCurrentPlaylistActive())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                // Neither a matching service playlist nor a local playlist exists, so the user is
                // told there is no playlist.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isCurrentPlaylistActive())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // toggle shuffle mode
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // switch repeat mode
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
            {
            case OFF:
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            }
            case ONE_TRACK:
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            }
            case ALL_TRACKS:
            {
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateItemContextMenu; -1 marks an entry that
        // is not tied to a row, and the base class handles it. Every group handled below returns
        // true, even when a gate flag blocks the action.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId())
        {
        case 1:
        {
            // Groups 1 to 3 run the same flow with their own group number: if writing system
            // settings is already allowed, go straight to the storage-permission step; otherwise
            // first send the user to the write-settings screen, and onActivityResult resumes from
            // there.
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(1, index);
                }
                else
                {
                    requestWriteSettingsPermission(1, index);
                }
            }
            break;
        }
        case 2:
        {
            if (notificationAllowed)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(2, index);
                }
                else
                {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;
        }
        case 3:
        {
            if (alarmAllowed)
            {
                if (canWriteSettings())
                {
                    requestRingtonePermission(3, index);
                }
                else
                {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;
        }
        case 4:
        {
            if (shareAllowed)
            {
                // resId records why sharing failed: no playlist, or no item at this row. A share
                // intent is built only when an item is found, and otherwise the matching error is
                // shown.
                int resId = 0;
                Intent shareIntent = null;
                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null)
                    {
                        String text = buildShareText(item2);
                        if (text.length() == 0)
                        {
                            // Empty share text falls back to "listening to" with the app name.
                            text = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else
                    {
                        resId = R.string.error_could_not_get_selected_item;
                    }
                }
                else
                {
                    resId = R.string.error_no_playlist;
                }
                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                }
                else if (resId != 0)
                {
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
            }
            break;
        }
        case 11:
        {
            // Download-then-play: rows without a track, with a non-downloadable track or with a
            // live stream are skipped. The play intent for AudioService carries the row index,
            // player type, playlist id, manager action prefix and title, and is wrapped in a
            // PendingIntent so the cache service can start playback once the file is ready.
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(index);
                if (track == null || !track.isDownloadable() || track.type.isLiveStream())
                {
                    break;
                }
                int id = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String trackTitle = track.title;
                Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null,
                    this, AudioService.class);
                intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null)
                {
                    intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX", Radio70133_PlaylistManager.getActionPrefix());
                if (trackTitle != null && !trackTitle.isEmpty())
                {
                    intent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", trackTitle);
                }
                // Add intent to reload playlist
                Intent loadPlaylistIntent = Radio70133_PlaylistManager.createLoadIntent(this, "Radio70133_playlist.json");
                intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                PendingIntent pi = PendingIntent.getService(this, id, intent, 0);
                if (pi != null)
                {
                    // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                    // the URI, autoplay true and the play PendingIntent starts the service.
                    if (audioCacheService != null)
                    {
                        audioCacheService.startDownload(track.uri, false, true, pi);
                    }
                    else
                    {
                        Intent cacheIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
                            null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", track.uri);
                        cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", pi);
                        startService(cacheIntent);
                    }
                }
                else
                {
                    // When no PendingIntent is obtained, the failure is reported and the method
                    // returns before logging a play event.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // track play event
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio70133");
            }
            break;
        }
        case 12:
        {
            // Plain download with autoplay false, using the same eligibility test as the
            // download-then-play group.
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(index);
                if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(track.uri);
                    }
                    else
                    {
                        Intent downloadIntent =
                            new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;
        }
        case 13:
        {
            // Cancelling needs the bound cache service; there is no intent fallback.
            if (playlist != null && audioCacheService != null)
            {
                AudioItem track = playlist.getItem(index);
                if (track != null)
                {
                    audioCacheService.cancelDownload(track.uri);
                }
            }
            break;
        }
        case 6:
        {
            if (playlist != null)
            {
                // Only the track is remembered here; showing the progress dialog triggers
                // onPrepareDialog, which starts the fetch.
                AudioItem track = playlist.getItem(index);
                if (track != null)
                {
                    pendingTrack = track;
                    showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                }
            }
            break;
        }
        case 14:
        case 15:
        {
            playTrack(index);

            // track play event
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio70133");

            break;
        }
        case 16:
        {
            // pause this track only if it is the current track
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        }
        case 17:
        {
            // stop this track only if it is the current track
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        }
        case 18:
        {
            // stop this track and reset its saved progress
            boolean needUpdateUi = false;
            // Resetting clears saved progress to 0 through the cache service. For the current
            // track of the active playlist the player is reset as well; for any other row only the
            // progress is cleared, and only when the cache service is bound. The list is redrawn
            // only when something changed.
            if (audioService != null && playlist != null)
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.reset();
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                    }
                    needUpdateUi = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setProgress2(playlist.getUri(index), 0);
                    needUpdateUi = true;
                }
                if (needUpdateUi)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }
        case 19:
        {
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(index);
                if (track != null)
                {
                    // A bound cache service deletes the file directly; otherwise a DELETE intent
                    // with the URI starts it.
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteCachedFile(track.uri);
                    }
                    else
                    {
                        Intent deleteIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null,
                            this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;
        }
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // broadcastManager must exist before onStart registers the receivers with it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio70133_activity_title);

        // Inflate playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View mainView = stub.inflate();
            if (mainView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the controls inflated just above, so they are looked up only now;
        // clicks go to this activity's onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The list has fixed size and a vertical linear layout manager, which savePlaylistState
        // and updateAdapter also use for scroll positions.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = AppResources.getAccentColor(this);
        }

        // Set when the activity is recreated in the middle of a track-info fetch; it forces the
        // playlist load below to use a max age of 0.
        boolean waitingForTrackInfoSaved = false;
        if (savedInstanceState != null)
        {
            // Restores the values written by onSaveInstanceState under the same keys; a restored
            // status text is pushed straight into the title view.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                waitingForTrackInfoSaved = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay index is read only on a fresh launch, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // Unless the manager is already loading, an expandable playlist is requested from the
        // manager service and arrives later by broadcast, while a fixed playlist is built here at
        // once from the four resource arrays.
        if (!Radio70133_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio70133_track_types, R.array.Radio70133_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                long maxAgeMs;
                // A max age of 0 is sent while the track-info dialog is showing or a fetch was
                // pending; otherwise it is 86,400,000 ms, which is 24 hours.
                if (showingTrackInfo || waitingForTrackInfoSaved)
                {
                    maxAgeMs = 0L;
                }
                else
                {
                    maxAgeMs = 86400000L;
                }
                loadPlaylist(maxAgeMs);
            }
            else
            {
                // At this point playlist is still null and the service is bound only from onStart,
                // so on a fresh instance getPlaylistMode returns SEQUENTIAL and repeat starts as
                // OFF.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio70133/radio_playlist_295281_130378_70133";
                builder = builder.fromResources(
                    this,
                    R.array.Radio70133_track_files, R.array.Radio70133_track_titles,
                    R.array.Radio70133_track_descriptions, R.array.Radio70133_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        }
        else
        {
            // A load is already running: a fresh start recomputes the expandable and refresh
            // flags, while a restore keeps its saved values; if the manager is expanding, the
            // refresh progress is shown, or remembered until the menu exists.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio70133_track_types, R.array.Radio70133_track_files);
            }
            if (Radio70133_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout2 = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout2);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the text colour from the toolbar theme until
        // onToolbarSwatchReady supplies a real colour.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
        case DIALOG_ID_TRACK_INFO:
        {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time;
            // both OK and cancel clear showingTrackInfo, so the dialog is not restored after
            // recreation once dismissed.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        }
        case DIALOG_ID_GETTING_TRACK_INFO:
        {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops a running fetch task, forgets the pending track
            // and removes the dialog, so the next showDialog creates it anew and onPrepareDialog
            // starts a new fetch. With no running task, nothing is cleared.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progress;
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is visible it is forced into the toolbar with its own icon; otherwise the
        // entry is removed from the menu.
        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh entry stays only when needRefresh is set; it is cached for showRefreshItem,
        // and a progress request made before the menu existed is applied now.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // A delayed ad request targets the same content layout that onCreate loaded into.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    protected void onDestroy()
    {
        // Stops any running fetch and drops the references to the pending track and the service
        // before the activity goes away.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        // This entry always answers with the no-current-track message.
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
        {
            // The scroll position and track state are saved before the playlist is expanded again
            // from resources.
            savePlaylistState();
            refreshPlaylist();

            // track refresh event
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio70133");
            Analytics.logEvent("Radio", "Refresh", null);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_on:
        {
            // The shuffle entries leave handled false, so after the mode change the item is still
            // passed to the base class.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }
        case R.id.shuffle_mode_off:
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }
        case R.id.repeat_mode_off:
        {
            // The repeat entries act only when a playlist exists; without one, the item falls
            // through to the base class.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_all:
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_single:
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        }
        case R.id.stop:
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        }
        case R.id.share:
        {
            // Share text prefers the service: its now-playing text, unless empty or equal to the
            // no-track string, wrapped in "listening to", then a space and the track URI when it
            // is shareable. Without a service track it uses the playlist's current item through
            // buildShareText, and an empty result falls back to the app name.
            String shareString = "";
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                {
                    shareString = getString(R.string.listening_to, title);
                }
                AudioItem track = audioService.getCurrentItem();
                if (track != null && track.hasShareableUri())
                {
                    if (shareString.length() > 0)
                    {
                        shareString += " ";
                    }
                    shareString += track.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                AudioItem track = playlist.getCurrentItem();
                shareString = buildShareText(track);
            }
            if (shareString.length() == 0)
            {
                shareString = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
            startActivity(sendIntent);
            handled = true;
            break;
        }
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        // Saving here keeps the list position and track state even when the activity is then
        // destroyed without onStop.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before every showing of a managed dialog, so the info views are refreshed from the
        // trackInfo fields each time, not only on creation.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty or missing title shows the track-has-no-title text.
                    String str = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle :
                        getString(R.string.track_has_no_title);
                    titleView.setText(str);
                }
                // Each section (artist, album, year, stream stats, description) has a heading, a
                // divider and a text view; all three are shown when the text is non-empty and set
                // to GONE otherwise, so empty sections leave no gap.
                View view1 = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                TextView view3 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (view1 != null)
                    {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (view3 != null)
                    {
                        view3.setText(trackInfoArtist);
                        view3.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view1 != null)
                    {
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }
                    if (view3 != null)
                    {
                        view3.setVisibility(View.GONE);
                    }
                }
                view1 = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                view3 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (view1 != null)
                    {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (view3 != null)
                    {
                        view3.setText(trackInfoAlbum);
                        view3.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view1 != null)
                    {
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }
                    if (view3 != null)
                    {
                        view3.setVisibility(View.GONE);
                    }
                }
                view1 = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                view3 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (view1 != null)
                    {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (view3 != null)
                    {
                        view3.setText(trackInfoYear);
                        view3.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view1 != null)
                    {
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }
                    if (view3 != null)
                    {
                        view3.setVisibility(View.GONE);
                    }
                }
                view1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                view3 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (view1 != null)
                    {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (view3 != null)
                    {
                        view3.setText(trackInfoShoutcast);
                        view3.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view1 != null)
                    {
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }
                    if (view3 != null)
                    {
                        view3.setVisibility(View.GONE);
                    }
                }
                view1 = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                view3 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (view1 != null)
                    {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (view3 != null)
                    {
                        view3.setText(trackInfoDescription);
                        view3.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied through post, so it runs after the
                        // new text has been set, not during this preparation call.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            scrollview.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (view1 != null)
                    {
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null)
                    {
                        view2.setVisibility(View.GONE);
                    }
                    if (view3 != null)
                    {
                        view3.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_ID_GETTING_TRACK_INFO)
        {
            // The progress dialog starts the fetch for pendingTrack. A live stream whose URL
            // differs from lastBadHtml is queried by StreamInfoTask; otherwise the dialog opens at
            // once with StreamInfo.empty(), which setTrackInfo treats as having no stream data.
            if (pendingTrack != null)
            {
                final AudioItem item = pendingTrack;
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        pendingTrack = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio70133_TrackInfoPlayerListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingTrack = item;
                    // Other tracks use a metadata callback: asset files through MetadataTask and
                    // everything else through RemoteInfoTask with the URI. The running task is
                    // kept in trackInfoTask so cancel and onDestroy can stop it.
                    MetadataCallback listener = new Radio70133_TrackInfoMetadataCallback(this, item);
                    if (item.isAsset())
                    {
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        try
                        {
                            // Asset paths are prefixed with the playlist folder when there is one;
                            // for example folder "radio" and URI "a.mp3" open "radio/a.mp3".
                            String fileName = item.uri;
                            String subdir = (playlist != null) ? playlist.folder : null;
                            if (subdir != null && !"".equals(subdir))
                            {
                                fileName = subdir + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            metadataTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and an
                            // error runnable is posted to the UI thread instead of opening the
                            // dialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null)
                            {
                                handler.post(new Radio70133_TrackInfoErrorRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // With no pending track there is nothing to fetch; a toast runnable is posted and
                // the case is logged.
                if (handler != null)
                {
                    handler.post(new Radio70133_TrackInfoToastRunnable(this));
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the pending permission types passed to requestPermissions,
        // mapped to RingtoneManager types; the row index comes from pendingPermissionAction. Both
        // pending fields are reset afterwards for every code, granted or not.
        switch (requestCode)
        {
        case 1:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionAction = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable playlist is refreshed on return: an EXPANDED manager status leads to
        // another expansion, SAVED to a reload with a 24-hour max age, and any other status to
        // nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Radio70133_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMs = 86400000L;
                loadPlaylist(maxAgeMs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is handing over an instance; the next onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending track is stored only when set, so onCreate can tell whether a fetch was
        // interrupted.
        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is showing; otherwise the key is
        // not written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type preference is re-read on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action with player type 3 and BIND_AUTO_CREATE;
        // audioBindRequested prevents a second request until onStop unbinds.
        if (!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null,
                this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null, so every start registers it exactly once.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev130378.app295281.Radio70133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app295281.Radio70133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app295281.Radio70133.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev130378.app295281.Radio70133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev130378.app295281.Radio70133.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // The controls are refreshed from any service reference still held from before; a new
        // connection refreshes them again in onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable)
        {
            if (!Radio70133_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing the cached title view makes the next updatePlaybackUi re-read the now-playing
        // text, since it writes the title only while that view is null; the seek bar is looked up
        // again as well.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int actionBarColor)
    {
        // -1 means no vibrant colour was found, so the controls keep their background; the toolbar
        // colours are applied either way.
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(actionBarColor);
    }

    /**
     * The body is empty and does not call super, so no base-class behaviour runs when the user
     * leaves.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text: the title, then in brackets whichever of album, artist and year are
     * non-empty, joined by ", ", then a space and the URI when it is shareable; a track with no
     * title contributes only its URI. For example title "Song", empty album, artist "Band" and
     * year "1999" give "Song (Band, 1999)". The result is always wrapped in the "listening to"
     * string, and a null track wraps an empty string.
     */
    private String buildShareText(AudioItem track)
    {
        String title = "";
        if (track != null)
        {
            title = track.title;
            if (title != null && title.length() > 0)
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (track.hasShareableUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += track.uri;
                }
            }
            else
            {
                title = "";
                String fileName = track.uri;
                if (fileName != null && fileName.length() > 0)
                {
                    title = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    private boolean canWriteSettings()
    {
        // On API 23 and later, writing system settings needs the user's explicit grant; earlier
        // versions always report true here.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Second step of setting a sound: it needs external-storage write permission. If missing, it
     * explains first when the platform asks for a rationale, then requests with the pending type
     * as the request code, and onRequestPermissionsResult completes the action. If granted, the
     * sound is set at once and the pending fields cleared.
     */
    private void requestRingtonePermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingPermissionAction = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // Explain why the permission is needed before asking for it again
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            switch (i)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Request permission
                                ActivityCompat.requestPermissions(Radio70133.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionType);
                                break;
                            }
                            // Cancel, or any other button, abandons the pending request, as does
                            // dismissing the dialog.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionType = -1;
                                pendingPermissionAction = -1;
                                break;
                            }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionAction = -1;
                        }
                    });
            }
            else
            {
                // Show OS system permission request dialog
                ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            switch (type)
            {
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
            pendingPermissionType = -1;
            pendingPermissionAction = -1;
        }
    }

    /**
     * First step when writing settings is not yet allowed: after confirmation it opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles
     * on return.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingPermissionAction = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    switch (i)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionType = -1;
                        pendingPermissionAction = -1;
                        break;
                    }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingPermissionType = -1;
                    pendingPermissionAction = -1;
                }
            });
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button constant;
     * the cancel listener covers back and outside taps.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    private void applyToolbarColors(int activityColor)
    {
        // -1 takes the text colour of the toolbar theme, kept only when the theme attribute
        // resolves; otherwise the colour passed in is used. activeColor is then a tint derived
        // from that normal colour.
        if (activityColor == -1)
        {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0)
            {
                int darkToolbar = ThemeUtils.getThemeStyle(this, styleId);
                normalColor = ThemeUtils.getTextColor(darkToolbar);
            }
        }
        else
        {
            normalColor = activityColor;
        }
        activeColor = normalColor;
        int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0)
        {
            int darkToolbar = ThemeUtils.getThemeStyle(this, styleId);
            activeColor = ThemeUtils.getTintColor(darkToolbar, normalColor);
        }

        // Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape and replaces
        // its colour; the title and time labels get the same colour as text.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
        {
            button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView labelView = (TextView) findViewById(R.id.track_title);
        if (labelView != null)
        {
            labelView.setTextColor(normalColor);
        }
        labelView = (TextView) findViewById(R.id.time_current);
        if (labelView != null)
        {
            labelView.setTextColor(normalColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null)
        {
            button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each run reads the service position, updates the seek bar when present and the time label,
     * showing "0:00" for -1, then schedules itself again 1000 ms later only while playing, so the
     * loop ends on its own when playback stops.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private void updatePlaybackUi()
    {
        // Acts only when the service plays this playlist. The title is set only when
        // trackTitleView is null, that is after onStop or playTrack cleared it, so titles set by
        // broadcasts are not overwritten. The first progress tick is scheduled one second ahead
        // while playing.
        if (audioService != null && isCurrentPlaylistActive())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // When playing this playlist, play is hidden and pause shown; in every other case play is
        // shown and pause hidden, so exactly one of the two is visible whenever both views exist.
        boolean show_play = (playing && isCurrentPlaylistActive());
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (!show_play)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (!show_play)
            {
                pauseButton.setVisibility(View.GONE);
            }
            else
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setCurrentTimeText(String label)
    {
        // The label is found lazily and cached; if the layout has none, the call does nothing.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(label);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when there is no title view, so the text is still saved and
        // restored by the state bundle.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The service object comes from the ServiceBinder's reference; the UI is refreshed
            // right away and the time label starts blinking if this playlist is paused.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            updatePlaybackUi();
            if ((audioService != null && isCurrentPlaylistActive())
                && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinkHelper != null)
                {
                    blinkHelper.start();
                }
            }
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist serviceList = audioService.getPlaylist();
                    // Playlist reconciliation: a service without a playlist, or with an empty one,
                    // receives this playlist; a service already holding the same playlist keeps
                    // its own object, which this activity and the adapter then adopt so both sides
                    // share one index and state. A different playlist in the service is left
                    // alone.
                    if (serviceList == null || serviceList.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSamePlaylist(serviceList))
                    {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                    // A pending autoplay runs here once the service is known: the launch index
                    // first, otherwise track 0 when autoPlayPending is set; both markers are then
                    // cleared.
                    if (autoPlayIndex >= 0)
                    {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only audioBound is cleared; audioService keeps its last reference and
            // audioBindRequested stays set.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // After connecting, the cache switches to the shared cache file and then merges this
            // screen's own cache file into it, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio70133_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // On disconnect the bound flag and cacheLoader are cleared; audioCacheService keeps
            // its last reference.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    private String getRingtoneTypeName(int type)
    {
        // Maps the three RingtoneManager types to user-facing names; any other type throws
        // IllegalArgumentException, and callers here pass only those three.
        String result = null;
        switch (type)
        {
        case RingtoneManager.TYPE_ALARM:
            result = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            result = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            result = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    private void setRingtone(int index, int type)
    {
        // Checks run in order and each failure ends with a toast: external storage mounted, a
        // playlist present, a valid row with an item, not a live stream, and telephony for the
        // ringtone type. Only then does SetRingtoneService receive the item, the playlist folder
        // and the type.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
        if (item != null)
        {
            if (item.type.isLiveStream())
            {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
        else
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
    }

    private static String getAnalyticsEvent()
    {
        // Always yields "radio_event": the joined text "Radio_event" lower-cased.
        String event = "Radio" + "_event";
        event = event.toLowerCase();
        return event;
    }

    private void loadPlaylist(long maxAgeMs)
    {
        // The manager service loads the named JSON file, honouring the max age;
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts,
        // and on the latter calls refreshPlaylist.
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio70133.PlaylistManager.action.LOAD", null, this, Radio70133_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio70133_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    private void refreshPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio70133.PlaylistManager.action.EXPAND", null,
            this.getApplicationContext(), Radio70133_PlaylistManager.class);
        // An empty playlist with this screen's name and modes is handed to the manager before the
        // EXPAND request, which then supplies the four resource array ids, the file name and a
        // request to save after expanding.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio70133/radio_playlist_295281_130378_70133";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio70133_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio70133_track_files);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio70133_track_titles);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio70133_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio70133_track_types);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio70133_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress shows until PLAYLIST_EXPANDED arrives or an ERROR broadcast carries
        // ERROR_EXPANDING.
        showRefreshItem();
    }

    private void updateAdapter()
    {
        if (recyclerView == null)
            return;
        // The adapter is created once and from then on only given the new playlist, so the
        // RecyclerView keeps the same adapter across reloads.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio70133));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the "listIndex" saved by savePlaylistState in this activity's own
        // preferences, defaulting to 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int oldIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(oldIndex);
            }
        }
        // Without both a playlist and a service, autoplay waits for onServiceConnected.
        if (playlist == null || audioService == null)
        {
            return;
        }
        if (autoPlayIndex >= 0)
        {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            // Autoplay starts only when the service is stopped, or paused on another playlist, so
            // a paused track of this playlist is never replaced. Example: autoPlayIndex 2 while
            // this playlist is paused plays nothing, yet the index still resets to -1.
            if (audioService.isStopped() || (audioService.isPaused() && !sameList))
            {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
            autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList))
            {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * The playlist's mode is used, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // The mode is set on the local playlist and on the service's playlist, which may be the
        // same object, then stored by name under PLAYLIST_MODE; commit writes synchronously. A
        // toast appears only for a non-empty message.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        if (audioService != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                serviceList.shuffleMode = mode;
            }
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * getPreferences file that holds the list position and track state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service receives the new repeat mode through its own setter before the local
        // playlist is updated and the mode saved by name.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void playTrack(int index)
    {
        // The current index is set on the playlist, but the track is read from the adapter, so the
        // index must be valid for the adapter's list. Without a track or a bound service nothing
        // is started.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (track != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX",
                    index);
                startService(intent);
                // Clearing the cached title view lets the next updatePlaybackUi show the new
                // track's title.
                trackTitleView = null;
                // When the service object exists but is not bound, the same play intent is used to
                // bind again with flag 1, which is BIND_AUTO_CREATE; otherwise the controls are
                // refreshed at once.
                if (!audioBound)
                {
                    audioBindRequested = true;
                    bindService(intent, audioConnection, 1);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio70133.PlaylistManager.action.SAVE", null, this, Radio70133_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio70133_playlist.json");
        // The playlist is handed to the manager through its static slot before the SAVE request
        // starts, since the intent itself carries only the file name.
        Radio70133_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and state over to a newly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // The check compares the service's playlist with this.playlist, which callers have
                // just set to the new list; when they are equal only the player state is copied. A
                // service playing a different playlist is left untouched and the method returns
                // early.
                if (!servicePlaylist.isEqualTo(this.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }
                    // The service's index is kept when its item still matches the service's
                    // current item; otherwise the current item is looked up in the new list by
                    // item, then by URI. Example: index 3 holds X but the service plays Y, found
                    // at 5, so the new current index is 5. An invalid result leaves the new list's
                    // index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = playlist.indexOf(current);
                            if (index == -1)
                            {
                                index = playlist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index))
                    {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            // With no playlist in the service, the new one is handed over without any index
            // matching.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    private boolean cachedFileExists(String fileName)
    {
        // False without a cache service or with an empty name; otherwise it checks the file at the
        // cache service's path on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // reports none.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // Stores the first fully visible row, using 0 when none is fully visible, along with
            // the player state name and current index when a playlist exists; nothing is saved
            // without a layout manager.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
            {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        // The fetch state is cleared at once, and the dialog work is posted to the handler so it
        // runs on the UI thread. showingTrackInfo is set before showDialog because onPrepareDialog
        // fills the views only while that flag is true.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    setTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);

                    String label = (isNewBadHtml(item.uri)) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent("Radio", "Show Track Info", label);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo streamInfo)
    {
        // Real stream info is compared by reference with StreamInfo.empty(). With it, the title
        // gains two line breaks and the stream description when there is one, and the stats block
        // has five lines: online or offline (status non-zero means online), current and unique
        // listeners, peak, maximum and bitrate.
        if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (streamInfo.getDescription().length() > 0)
                ? item.title + lineSeparator + lineSeparator + streamInfo.getDescription()
                : item.title;
            StringBuilder info = new StringBuilder();
            info.append(getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
            info.append(lineSeparator);
            info.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners));
            info.append(lineSeparator);
            info.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners));
            info.append(lineSeparator);
            info.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners));
            info.append(lineSeparator);
            info.append(getString(R.string.metadata_bitrate, streamInfo.bitrate));
            trackInfoShoutcast = info.toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so those dialog sections stay hidden;
        // the description is the item's own.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewBadHtml(String url)
    {
        // True when the URL is non-null and differs from lastBadHtml, including when lastBadHtml
        // is null; a null URL gives false.
        boolean isNewBadHtml = false;
        if (url != null)
        {
            if (!url.equals(lastBadHtml))
            {
                isNewBadHtml = true;
            }
        }
        return isNewBadHtml;
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is created and reused, so each new message replaces the text of the one on
            // screen instead of queueing another.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showRefreshItem()
    {
        // Expanding the refresh item's action view shows the progress; if the menu does not exist
        // yet, the request is kept in refreshSpinning for onCreateOptionsMenu.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    private void hideRefreshItem()
    {
        // Collapses the progress view if the item exists and always clears any remembered request.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * The Blinker runs this toggle repeatedly; it is started when playback pauses and stopped on
     * the other states, which also force the label back to visible.
     */
    private Blinker blinkHelper = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView == null)
                return;
            currentTimeView.setVisibility((blinkOn) ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
        }
    });

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.Radio70133.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Autoplay is decided before the playlist is replaced: true when the service holds
                // no playlist or the same one as the old list. The mode is read while the old list
                // is still in place, so the loaded list takes over the old shuffle mode while
                // repeat is reset to OFF.
                boolean autoPlay = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    autoPlay = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio70133_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The new list is reconciled with the service, shown, saved back through the
                    // manager and, when autoPlay holds (which needs a non-null service), handed to
                    // the service before the controls and blink state are refreshed.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null && isCurrentPlaylistActive())
                        && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app295281.Radio70133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist that could not be loaded is rebuilt by expanding it from resources.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev130378.app295281.Radio70133.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement as for a loaded playlist, but without saving, since the expand
                // request already asked the manager to save; the refresh progress is hidden even
                // when no playlist came back.
                boolean autoPlay = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    autoPlay = (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio70133_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.mivorio.dev130378.app295281.Radio70133.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev130378.app295281.Radio70133.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra(
                    "com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The status name is turned into the enum with valueOf, which throws for an
                    // unknown name; only ERROR_EXPANDING changes the UI, by hiding the refresh
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service is playing this playlist.
            if (!isCurrentPlaylistActive())
                return;
            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name. Preparing and Playing show the
                // pause button and stop blinking; Stopped resets progress, shows play and clears
                // the title unless it already reads no-track; Paused shows play and starts
                // blinking. Every state change redraws the list afterwards.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                case Preparing:
                {
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkHelper != null && currentTimeView != null)
                    {
                        blinkHelper.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                }
                case Stopped:
                {
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkHelper != null && currentTimeView != null)
                    {
                        blinkHelper.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                }
                case Playing:
                {
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinkHelper != null && currentTimeView != null)
                    {
                        blinkHelper.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case Paused:
                {
                    updatePlayPauseButtons(false);
                    if (blinkHelper != null)
                    {
                        blinkHelper.start();
                    }
                    break;
                }
                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 and is shown as formatted time, and on the
                    // seek bar when one is known.
                    int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string; when the service is stopped and the
                // current title is not no-track, the title is blanked instead. Example: stopped,
                // title "Song", new text "Song" gives an empty title.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action))
            {
                // An error message, when present, replaces the title text.
                String message = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // Reconciles the cache states of the playlist's tracks with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Radio70133 activity;

        @Override
        protected Boolean doInBackground(Object... params)
        {
            // activity is read without a null check, so it must be assigned before execute. The
            // work runs off the UI thread and needs both a playlist and a cache service;
            // cancellation is checked before each row.
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean allowNetwork = NetworkUtils.isCacheAvailable();
                boolean resumeDownloads = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean autoPlay = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays this playlist, its current item marks the playing
                    // row; otherwise AudioItem.empty() serves as the comparison item.
                    AudioItem playerItem = (autoPlay) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean playing = (item.isSameAs(playerItem));
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem serviceItem = activity.audioCacheService.getCacheItem(uri);
                                // A row marked cached whose file is gone, or for which
                                // NetworkUtils.isCacheAvailable is false, is marked uncached. A
                                // DOWNLOADED row not yet marked cached becomes cached if its file
                                // exists, or drops back to NONE.
                                if (serviceItem.cached)
                                {
                                    boolean isCached = allowNetwork && activity.cachedFileExists(serviceItem.fileName);
                                    if (!isCached)
                                    {
                                        activity.audioCacheService.setCached(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (serviceItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isCached = allowNetwork && activity.cachedFileExists(serviceItem.fileName);
                                    if (isCached)
                                    {
                                        activity.audioCacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // The state was read before the updates above. Queued downloads
                                // resume when allowed and the track is downloadable and not a live
                                // stream; a PLAYING or STREAMING row that is not the playing one
                                // is set to STOPPED.
                                CacheItem.CacheState state = serviceItem.state;
                                if (resumeDownloads && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!autoPlay || !playing)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The playing row gets STREAMING or PLAYING while the service plays,
                            // PAUSED while it is paused, and is left alone otherwise.
                            if (autoPlay && playing)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run; no playback states are changed.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem serviceItem = activity.audioCacheService.getCacheItem(uri);
                                if (serviceItem.cached)
                                {
                                    boolean isCached = allowNetwork && activity.cachedFileExists(serviceItem.fileName);
                                    if (!isCached)
                                    {
                                        activity.audioCacheService.setCached(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (serviceItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isCached = allowNetwork && activity.cachedFileExists(serviceItem.fileName);
                                    if (isCached)
                                    {
                                        activity.audioCacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            // Reports whether any cache state changed, so the UI redraws only when needed.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled())
            {
                if (result.booleanValue())
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
