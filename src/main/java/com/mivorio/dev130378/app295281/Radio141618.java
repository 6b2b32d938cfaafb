/*
 * Drives a radio-style audio list screen. It shows a playlist in a RecyclerView, forwards play,
 * pause, stop, skip, shuffle and repeat requests to a bound AudioService by sending it action
 * intents, and mirrors the service's state back into the controls through local broadcasts. The
 * playlist comes from Radio141618_PlaylistManager, which is started with load, expand or save
 * intents and answers with broadcasts. Those broadcasts replace the playlist field and pass it to
 * the service through syncPlaylistState. A second bound service, AudioCacheService, takes download
 * and per-track progress requests. A per-row context menu routes track info, sharing and ringtone,
 * notification or alarm sounds; the sounds go through write-settings and storage permission steps
 * first. Binding and receiver registration happen in onStart and are undone in onStop, so the
 * service and receiver fields are only usable between those two calls.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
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

/**
 * The activity is the adapter's click and context-menu listener, so row taps arrive in onItemClick
 * and row menus are built in onCreateItemContextMenu. The same object also handles the transport
 * buttons through onClick.
 */
public class Radio141618 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance. isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It stays null until the
     * bind completes, which is why nearly every caller null-checks it before sending intents.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects and cleared when it disconnects; while it is null,
     * download and delete requests are sent as startService intents instead of direct calls.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a sync running in the background cannot report back
     * after the screen has stopped.
     */
    private CacheSyncTask refreshTask;
    /**
     * Inflated once by onCreateDialog for dialog 2 and kept, so onPrepareDialog can refill the
     * same views each time that dialog is shown.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description. onSaveInstanceState captures it,
     * onCreate restores it, and onPrepareDialog applies it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, read by onPrepareDialog, and survive
     * recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is set together with pendingTask, and both are
     * cleared when the result is shown or the progress dialog is cancelled.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    /**
     * Volatile so that a write made on another thread is seen by the main thread when
     * isNewTrackInfoHtml compares a stream URI with it.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * True when the playlist is built by the manager's expand step rather than directly from
     * resources. When true, onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the service and the playlist are available, but only
     * when no explicit autoPlayTrack was given.
     */
    private boolean autoPlayPending;
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed, so
     * onCreateOptionsMenu can expand the refresh item once it has been created.
     */
    private boolean showProgressOnRefresh;
    /**
     * Controls whether the refresh menu item is kept at all. It is set in onCreate for expandable
     * playlists and restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. onPrepareDialog only fills the
     * dialog when it is set, and the dialog's OK button and cancel both clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 is the "not yet read" marker; onCreate replaces it with the app accent colour, which is
     * used when building share text.
     */
    int accentColor = -1;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and the list row waiting for a
     * permission answer. Both go back to -1 once the request is finished or refused.
     */
    private int pendingSetType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick repeated taps replace the text on screen
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Tints for the control bar; applyToolbarColors overwrites these defaults from the toolbar
     * theme or the swatch text colour.
     */
    private int controlColor = 0xdfffffff;
    private int highlightColor = 0xdfffffff;
    /**
     * audioBound is true only while the connection is live. bindRequested stops onStart from
     * binding a second time while the first bind is still pending.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu. An action is offered in onCreateItemContextMenu, and
     * acted on in onContextItemSelected, only while its switch is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created during activity construction; showTrackInfo posts its dialog work through it so that
     * the result callbacks end up touching views from this handler's thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index passed in the launching intent under "AutoPlayTrack". It is consumed (reset to
     * -1) the first time the service and playlist are both present.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder bind) {
            // The service comes from the binder's serviceRef; audioBound is set at once, but all
            // later use is guarded by the null check below.
            audioService = (AudioService) ((ServiceBinder) bind).serviceRef.get();

            audioBound = true;

            // Updates the title, time and buttons straight away in case the service is already
            // playing this list.
            refreshPlayback();

            if (audioService != null) {
                // A paused service on this same list gets the blinking time display, matching what
                // the Paused broadcast does later.
                if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }

                if (playlist != null) {
                    Playlist existingPlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, counts as freshly started and
                    // simply takes this activity's list; with a non-empty foreign list it is left
                    // alone.
                    boolean isJustStarted = (existingPlaylist == null) || (existingPlaylist.size() == 0);

                    if (isJustStarted) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        // the player is already running - see if it is this playlist
                        if (playlist.isSamePlaylist(existingPlaylist)) {
                            // Adopting the service's own instance means index and state changes
                            // the service makes are the ones the list adapter draws.
                            playlist = existingPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.setPlaylist(existingPlaylist);
                            }
                        }
                    }

                    // An explicit autoplay index from the intent wins over the generic
                    // autoPlayPending flag, which would start index 0; both are consumed so
                    // playback starts only once.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder bind) {
            // Takes the service from the binder's serviceRef and marks the cache as usable for the
            // context menu actions and CacheSyncTask.
            audioCacheService = (AudioCacheService) ((ServiceBinder) bind).serviceRef.get();

            cacheServiceBound = true;

            // The shared cache file is selected first so that this screen's own cache file is
            // merged into it rather than into whichever file was active before.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio141618_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The loader is dropped along with the cache service binding.
            playlistLoader = null;
        }
    };

    /**
     * Each tick flips the time display between visible and invisible, so a paused track shows a
     * blinking time; stop paths in the receiver restore VISIBLE.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible; // alternate
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text, then reposts itself one second
     * later only while the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 from getPosition means nothing has played yet, shown as "0:00"; any other
                    // value is formatted by TimeFormatter.
                    final int INITIAL_POSITION = -1;
                    int position = audioService.getPosition();

                    if (position != INITIAL_POSITION) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Same refresh without a seek bar; the repost is attached to the time view
                    // instead.
                    final int INITIAL_POSITION = -1;
                    int position = audioService.getPosition();

                    if (position != INITIAL_POSITION) {
                        setTimeText(TimeFormatter.format(position));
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
     * Builds "title (artist, album, year)" from whichever parts are non-empty, adds the URI when
     * it is shareable, and wraps the result in the listening_to string. For example, title "Song",
     * artist "Ann" and year "Y" give "Song (Ann, Y)". With a shareable URI u this becomes "Song
     * (Ann, Y) u". A track with no title falls back to its URI alone.
     */
    private String describeTrack(AudioItem audio) {
        final String separator = ", ";

        String info = "";

        if (audio != null) {
            String title = audio.title;

            if (title != null && title.length() > 0) {
                String artist = audio.artist;
                String album = audio.album;
                String year = audio.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                StringBuilder sb;

                // The parenthesis is only opened when at least one of artist, album or year is
                // present, so a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += separator + album;
                        }

                        if (hasYear) {
                            sb = new StringBuilder();
                            sb.append(title).append(separator).append(year);
                            title = sb.toString();
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            sb = new StringBuilder();
                            sb.append(title).append(separator).append(year);
                            title = sb.toString();
                        }
                    } else if (hasYear) {
                        sb = new StringBuilder();
                        sb.append(title).append(year);
                        title = sb.toString();
                    }

                    title += ")";
                }

                // The URI is only appended for items that report a shareable URI, with a single
                // space after any title text.
                if (audio.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    info = title + audio.uri;
                } else {
                    info = title;
                }
            } else {
                // An untitled item uses its raw URI whether or not it is shareable; a null or
                // empty URI leaves the info empty.
                String uri = audio.uri;

                if (uri != null && uri.length() > 0) {
                    info = audio.uri;
                }
            }
        }

        // The format string is applied even when info is empty, so callers always get a string
        // back, never null.
        return getString(R.string.listening_to, info);
    }

    /**
     * Applies a track as ringtone (1), notification (2) or alarm (3) sound once the storage write
     * permission is held. The type and row are stored first, so the permission callbacks can
     * finish the job later.
     */
    private void setSoundForTrack(int type, int index) {
        pendingSetType = type;
        pendingItemIndex = index;

        // Without the permission nothing is set now; onRequestPermissionsResult performs the same
        // switch after the user answers.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending type doubles as the request code, which is how
                                    // onRequestPermissionsResult knows whether 1, 2 or 3 was asked
                                    // for.
                                    ActivityCompat.requestPermissions(Radio141618.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingSetType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    // Any button other than OK, and a cancel, discard the pending
                                    // request so no later callback acts on it.
                                    pendingSetType = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog2) {
                            pendingSetType = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            } else {
                // No rationale is needed, so the system prompt is shown directly, with the type
                // again used as the request code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // request codes 1, 2 and 3 select ringtone, notification and alarm
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Permission was already granted and the sound has been handed off, so the pending
            // slots are cleared.
            pendingSetType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which must tell them apart through the which argument; back
     * or outside taps go to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 come from setSoundForTrack. A grant sets the sound for the stored
     * pendingItemIndex, and a denial does nothing. Any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending slots are cleared after every result, including refusals and codes this
        // class does not own.
        pendingSetType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Static helper that hands a freshly loaded playlist to the running service without losing its
     * place. The service's current item is found again in the new list, and the new list takes
     * over the service's player state. A service that is playing a different playlist is left
     * untouched.
     */
    private static void syncPlaylistState(Radio141618 activity, Playlist newPlaylist) {
        if (activity.audioService == null || newPlaylist == null) {
            return;
        }

        Playlist oldPlaylist = activity.audioService.getPlaylist();

        if (oldPlaylist != null) {
            // Called before any comparison between playlists.
            Playlist.prepare();

            // When the service is still on this activity's previous list object, its index is
            // assumed to carry over, so only the player state is copied.
            if (!oldPlaylist.isEqualTo(activity.playlist)) {
                if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                    return; // don't sync different playlists
                }

                int currentIndex = oldPlaylist.getCurrentIndex();

                // The old index is trusted only if it still points at the item the service is
                // playing. For example, if the old index is 2 but the service plays a different
                // item, that item is searched for in the new list.
                if (currentIndex == -1
                        || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), activity.audioService.getCurrentItem())) {
                    // look up the running service's item in the new playlist
                    AudioItem currentItem = activity.audioService.getCurrentItem();

                    if (currentItem != null) {
                        // Matching by item first, then by URI, finds the track even if the loaded
                        // item objects differ. If neither matches, the index stays -1 and is not
                        // applied.
                        currentIndex = newPlaylist.indexOf(currentItem);

                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }

                // An index that the new list rejects (such as -1) is not applied, so the new list
                // keeps its own current index.
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
            }

            // The new list takes the service's playback state so the adapter can draw the playing
            // row correctly.
            newPlaylist.playerState = activity.audioService.getState();
        }

        // Reached also when the service had no playlist, in which case the new list is handed over
        // as is.
        activity.audioService.setPlaylist(newPlaylist);
        activity.audioService.playerType = 3;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 a row can report once it has left the adapter, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio141618");
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        // Play always hands this activity's list to the service first, so the play button takes
        // over playback even from another list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The service is told the list's current index; with no playlist the index
                // defaults to 0.
                int currentIndex = 0;

                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                }

                intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio141618");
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
            // When the service is on this list it moves between tracks itself. Otherwise only the
            // local cursor moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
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
            if (isPlayingThisPlaylist()) {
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
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches back
            // to SEQUENTIAL.
            Playlist.ShuffleMode oldMode = getPlaylistOrder();

            if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist the
            // current mode is taken as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode oldMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (oldMode) {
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

    /**
     * Context items carry the row position in the item id and the action in the group id, matching
     * what onCreateItemContextMenu adds. An item id of -1 is not one of these rows and goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int action = item.getGroupId();

        switch (action) {
            // Sound actions do nothing while disabled, but they still return true. The system
            // write-settings grant is obtained before the storage permission step in
            // setSoundForTrack.
            case 1: {
                if (!ringtoneEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    setSoundForTrack(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }

                break;
            }

            case 2: {
                if (!notificationEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    setSoundForTrack(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }

                break;
            }

            case 3: {
                if (!alarmEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    setSoundForTrack(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }

                break;
            }

            // Share builds plain text with describeTrack and falls back to the app name. Missing
            // playlists or items only produce a toast.
            case 4: {
                if (!shareEnabled) {
                    break;
                }

                Intent intent = null;

                if (playlist != null) {
                    AudioItem audio = playlist.getItem(position);

                    if (audio != null) {
                        String itemInfo = describeTrack(audio);
                        String message;

                        if (itemInfo.length() != 0) {
                            message = itemInfo;
                        } else {
                            message = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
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

            case 11: { // download and play
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(position);

                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                        // Two separate request codes from IdGenerator keep the play PendingIntent
                        // and the nested load PendingIntent from matching each other, because the
                        // platform reuses a PendingIntent whose request code and intent are equal.
                        int requestId = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String trackTitle = audio.title;

                        // get an intent that can start the audio service
                        Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null, this, AudioService.class);

                        intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX", Radio141618_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", trackTitle);
                        }

                        // get an intent that will load a playlist
                        Intent loadPlaylistIntent = Radio141618_PlaylistManager.newLoadIntent(this, "Radio141618_playlist.json");

                        // This load intent travels inside the play intent, so the playlist can be
                        // loaded from its saved JSON file when playback starts after the download.
                        int pendingRequestId = IdGenerator.next();

                        // pass the load playlist intent to the play intent
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, pendingRequestId, loadPlaylistIntent, 0));

                        // The play request is wrapped for the cache service to fire once the
                        // download finishes.
                        PendingIntent playIntent = PendingIntent.getService(this, requestId, intent, 0);

                        if (playIntent != null) {
                            // With the cache service bound, the download and autoplay request goes
                            // straight to it; otherwise the same request is encoded in a DOWNLOAD
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audio.uri, false, true, playIntent);
                            } else {
                                // the service isn't bound - start it so it can take note of the request
                                Intent startIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audio.uri);
                                startIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", playIntent);

                                startService(startIntent);
                            }
                        } else {
                            // Without a PendingIntent nothing is downloaded, and the play event is
                            // not logged.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // log the event
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio141618");
                    }
                }

                break;
            }

            // Plain download, allowed only for downloadable items that are not live streams, with
            // AUTOPLAY false on the intent path.
            case 12: { // download
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(position);

                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audio.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audio.uri);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }

                break;
            }

            // Cancel needs the bound cache service; with no binding the request is silently
            // dropped.
            case 13: { // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audio = playlist.getItem(position);

                    if (audio != null) {
                        audioCacheService.cancelDownload(audio.uri);
                    }
                }

                break;
            }

            // Groups 14 and 15 both play the row and log a play event.
            case 14: // play
            case 15: {
                playTrack(position);

                // log the event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio141618");
                break;
            }

            case 16: { // pause
                if (audioService != null && playlist != null) {
                    // Pause, stop and clear only affect the row if the service is on this list and
                    // the row is its current index; other rows are left alone.
                    boolean shouldStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (shouldStop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }

            case 17: { // stop
                if (audioService != null && playlist != null) {
                    boolean shouldStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                    if (shouldStop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }

            case 18: { // stop and clear the saved progress
                if (audioService != null && playlist != null) {
                    boolean shouldClear = false;

                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Clearing the current row also resets the service before zeroing the saved
                    // progress for that URI.
                    if (playlistMatches && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(position), 0);
                        }

                        shouldClear = true;
                    } else if (audioCacheService != null) {
                        // just clear this item's progress
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        shouldClear = true;
                    }

                    if (shouldClear) {
                        // The list is redrawn only when progress was actually cleared, so its
                        // progress display refreshes.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Delete works like download: a direct call when the cache service is bound, a DELETE
            // intent otherwise.
            case 19: { // delete cached file
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(position);

                    if (audio != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audio.uri);
                        } else {
                            // the service isn't bound - start it so it can take note of the request
                            Intent startIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);

                            startIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audio.uri);

                            startService(startIntent);
                        }
                    }
                }

                break;
            }

            case 6: { // track info
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(position);

                    if (audio != null) {
                        audio.type.isLiveStream();
                        // Storing the track and showing dialog 3 is what starts the fetch, because
                        // onPrepareDialog for id 3 launches the matching info task.
                        pendingTrack = audio;
                        showDialog(3);
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Adds items with the action as group id and the row position as item id, which
     * onContextItemSelected decodes. Rows outside the playlist get no menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audio = playlist.getItem(position);

        if (audio != null) {
            // The track info entry is only offered when the row has an item, and the header then
            // shows its title.
            menu.setHeaderTitle(audio.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry additionally needs telephony, since setAsRingtone refuses ringtones
        // on devices without a phone.
        if (ringtoneEnabled && hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio141618_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                // 2 is the platform flag that always shows the share item as a toolbar action.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed. A spinner requested
        // earlier by showRefreshAction is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (showProgressOnRefresh) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument overload with the inflater, rather than the
        // platform method.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";
                // if the player is running, it should know what's currently playing
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // The service's now-playing text is used unless it is the no_track
                    // placeholder, so "no track" is never shared.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    // see if there is also a uri
                    AudioItem audio = audioService.getCurrentItem();

                    if (audio != null && audio.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += audio.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audio = playlist.getCurrentItem();
                    message = describeTrack(audio);
                }

                // Falls back to the app name so the share sheet never receives an empty message.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                break;
            }

            case R.id.refresh: {
                // The scroll position is saved before the re-expand replaces the list, so
                // setupTrackList can restore it.
                savePosition();

                reloadPlaylist();

                // log the event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio141618");
                Analytics.logEvent("Radio", "Refresh", null);
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newOrder = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newOrder, null);
                // Shuffle items are applied here but reported unhandled, so the superclass also
                // sees them.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newOrder = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newOrder, null);
                handled = false;
                break;
            }

            // Repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                } else {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                } else {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                } else {
                    handled = false;
                }

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            default:
                handled = false;
                break;
        }

        // Items not handled here get a second chance in the superclass, and its answer decides the
        // result.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Writes the mode to both this list and the service's list, which may be a different object,
     * and stores its name under "PLAYLIST_MODE". The toast only shows for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode newOrder, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newOrder;
        }

        Playlist audioServicePlaylist = null;

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = newOrder;
        }

        SharedPreferences prefs = getAudioPreferences();
        SharedPreferences.Editor editor = null;

        if (prefs != null) {
            editor = prefs.edit();
        }

        if (editor != null) {
            editor.putString("PLAYLIST_MODE", newOrder.name());
            // commit writes synchronously, so the mode is on disk before the method returns.
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, except the service is told through setRepeatMode and the
     * name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getAudioPreferences();

        SharedPreferences.Editor editor = null;

        if (prefs != null) {
            editor = prefs.edit();
        }

        if (editor != null) {
            editor.putString("REPEAT_MODE", newMode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored; the shared Toast is created lazily with empty text and
     * then retargeted.
     */
    private void showToast(String message) {
        if (message == null) {
            return;
        }

        if (message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Id 2 is the track info dialog and id 3 the progress dialog shown during the fetch; other ids
     * go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: { // track info
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it
                // rather than this method.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();

                break;
            }

            // An indeterminate progress dialog; cancelling it with back stops the fetch.
            case 3: { // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled. The dialog is removed rather than
                        // dismissed, so the next showDialog(3) recreates it fresh.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Called before each showing. For id 2 it fills the track info fields; for id 3 it starts the
     * info task for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Fields are only filled while the dialog is meant to be visible and its view has been
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (title != null) {
                    String titleText;

                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText = trackInfoTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }

                    title.setText(titleText);
                }

                // Each section (artist, album, year, the shoutcast block, description) shows its
                // heading, separator line and text only when its value is non-empty, and is GONE
                // otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the description text has been
                            // laid out; done at once, the ScrollView would have no height to
                            // scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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

                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingTrack != null) {
                AudioItem audio = pendingTrack;

                // Files and remote tracks are read for metadata, while live streams are asked for
                // stream info.
                if (!audio.type.isLiveStream()) {
                    pendingTrack = audio;

                    Radio141618_TrackInfoMetadataCallback callback = new Radio141618_TrackInfoMetadataCallback(this, audio);
                    // Bundled asset tracks are read locally through an asset file descriptor;
                    // anything else is fetched remotely by URI.
                    boolean isNewUri = audio.isAsset();

                    if (isNewUri) {
                        MetadataTask metadataTask = new MetadataTask(callback);
                        pendingTask = metadataTask;

                        try {
                            String trackPath = audio.uri;
                            // A non-empty playlist folder is prefixed to the asset path. For
                            // example, folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                trackPath = folder + "/" + trackPath;
                            }

                            metadataTask.execute(getAssets().openFd(trackPath));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Radio141618_TrackInfoErrorRunnable(this, audio));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(audio.uri);
                    }
                } else {
                    // A stream whose URI last failed skips the network call and shows the dialog
                    // with empty stream info.
                    if (isNewTrackInfoHtml(audio.uri)) {
                        pendingTrack = audio;

                        Radio141618_TrackInfoPlayerListener callback = new Radio141618_TrackInfoPlayerListener(this, audio);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);

                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(audio.uri);
                    } else {
                        showTrackInfo(audio, StreamInfo.empty());
                    }
                }
            } else {
                // With no pending track, for example after recreation without one, a toast is
                // posted and the failure is logged.
                if (handler != null) {
                    handler.post(new Radio141618_TrackInfoToastRunnable(this));
                }

                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * True for any non-null URI other than the one recorded in lastBadTrackInfoHtml; a null URI
     * counts as not new.
     */
    private boolean isNewTrackInfoHtml(String streamUri) {
        return streamUri != null && !streamUri.equals(lastBadTrackInfoHtml);
    }

    /**
     * Asks the playlist manager to load the saved JSON file, accepting a copy up to the given age
     * in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio141618.PlaylistManager.action.LOAD", null, this, Radio141618_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio141618_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Rebuilds the playlist from the track resource arrays. An empty playlist with the name,
     * source and modes is registered with the manager first, then the manager expands and saves it
     * and reports PLAYLIST_EXPANDED.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio141618.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Radio141618_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio141618/radio_playlist_295281_130378_141618";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();

        Playlist currentPlaylist = builder.build();
        // The manager reads this shared current playlist while expanding, so it must be set before
        // the service is started.
        Radio141618_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", R.array.Radio141618_track_files);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio141618_track_titles);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio141618_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio141618_track_types);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio141618_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the refresh spinner until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
        showRefreshAction();
    }

    /**
     * Attaches the playlist to the list and restores the saved scroll row. It then performs any
     * pending autoplay. The adapter is created once and afterwards only has its playlist swapped.
     */
    private void setupTrackList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio141618));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            // "listIndex" is written by savePosition; with nothing saved the list starts at row 0.
            int index = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplay only happens when the service is preparing, or paused on a different
                // list. A service already busy with this list is not interrupted. The index is
                // consumed either way.
                if (audioService.isPreparing() || (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of preference: this list's mode, then the service's mode, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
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
     * Saves the first fully visible row plus the list's player state and current track. When no
     * row is fully visible findFirstCompletelyVisibleItemPosition gives -1, which is stored as 0.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = null;

            if (settings != null) {
                editor = settings.edit();
            }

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
     * True only when both exist and the service's playlist is the same playlist as this one; the
     * receivers and controls use it to ignore other lists.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return false;
    }

    /**
     * Write-settings needs a runtime grant only from API 23 (M); on older versions it is always
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * Stores the request, then offers the system write-settings screen for this package. Its
     * result comes back in onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingSetType = type;
        pendingItemIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingSetType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingSetType = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            // After returning from the settings screen the sound is retried only if the grant is
            // now held and a request is still pending. That retry may then ask for the storage
            // permission.
            if (canWriteSettings()) {
                if (pendingSetType != -1 && pendingItemIndex != -1) {
                    setSoundForTrack(pendingSetType, pendingItemIndex);
                }
            } else {
                pendingSetType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager is treated as a phone. Only an explicit PHONE_TYPE_NONE counts as
     * having no phone.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in showProgressOnRefresh
     * for onCreateOptionsMenu instead.
     */
    private void showRefreshAction() {
        boolean shouldShowProgress = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            shouldShowProgress = false;
        }

        showProgressOnRefresh = shouldShowProgress;
    }

    /**
     * Also clears the remembered request, so a later menu creation does not restart the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        showProgressOnRefresh = false;
    }

    /**
     * Brings title, time and buttons up to date, but only when the service is playing this list;
     * other lists leave the controls untouched.
     */
    private void refreshPlayback() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is only pushed while trackTitleView is unset. playTrack clears that
                // field so the next refresh shows the new track's text.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                // For example, a position of -1 shows "0:00". The one-second updater is only
                // started while playing.
                String message = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(message);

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
     * The view is looked up lazily and cached. onStop does not clear it, unlike trackTitleView.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText keeps the last title even if the view is missing, so it survives recreation
     * through saved state.
     */
    private void setTitleText(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A defaultColor of -1 means "take the text colour of the toolbar theme"; any other value is
     * used directly. The play, pause and stop icons and the two text views are then tinted with
     * controlColor.
     */
    private void applyToolbarColors(int defaultColor) {
        if (defaultColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
            }
        } else {
            controlColor = defaultColor;
        }

        // highlightColor starts equal to controlColor and becomes the theme's tint colour when a
        // toolbar theme exists.
        highlightColor = controlColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            highlightColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, toolbarTheme), controlColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);

        if (stop != null) {
            stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The pause button replaces play only when the service is playing this list. If another list
     * is playing, play stays visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean fullOn = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(fullOn ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(fullOn ? View.VISIBLE : View.GONE);
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio141618.PlaylistManager.action.SAVE", null, this, Radio141618_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio141618_playlist.json");
        // The manager saves whatever playlist is registered with it, so this list is registered
        // before the save intent is sent.
        Radio141618_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a player type change made elsewhere is picked up.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding starts the service if needed. bindRequested stops a repeat call from binding
        // twice before onServiceConnected runs.
        if (!audioBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The three receivers are registered only if not already present. onStop unregisters them
        // and clears the fields, so each start registers a fresh set.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.Radio141618.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio141618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio141618.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio141618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio141618.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes immediately, because the service may already be connected from an earlier
        // start.
        refreshPlayback();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // Records the last failing stream URI, the track info fields and the refresh flags so
        // onCreate can rebuild the dialog and spinner state after recreation.
        outState.putString("LastBad7Html", lastBadTrackInfoHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", showProgressOnRefresh);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textPrimary) {
        // -1 means no swatch colour, so the control bar keeps its background; text colours are
        // still applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textPrimary);
    }

    /**
     * Background pass that checks cache records against the files and the service's playback, then
     * reports whether anything changed. The activity field must be set before execute is called.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio141618 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean needsUpdate = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // A file counts as present only when isCacheAvailable is true and isCachedFile
                // finds it; otherwise cached records are downgraded below.
                boolean onWifi = NetworkUtils.isCacheAvailable();
                boolean isDownloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    // look for the item that could be playing
                    boolean thisListPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, an empty item stands in, so no row here
                    // matches as playing.
                    AudioItem currentItem = thisListPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean itemPlaying = item.isSameAs(currentItem);

                            // Only URIs the cache already tracks are checked; untracked items skip
                            // straight to the playing-state step.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // the cached state is only kept while the downloaded file exists
                                if (cacheItem.cached) {
                                    // A cached flag whose file is no longer found is dropped.
                                    boolean fileExists = onWifi && isCachedFile(activity, cacheItem.fileName);

                                    if (!fileExists) {
                                        activity.audioCacheService.setCached(uri, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = onWifi && isCachedFile(activity, cacheItem.fileName);

                                    if (fileExists) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    needsUpdate = true;
                                }

                                // see if we need to start downloading
                                CacheItem.CacheState itemState = cacheItem.state;

                                // Queued items start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (isDownloadAllowed && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING)
                                    || (itemState == CacheItem.CacheState.STREAMING)) {
                                    if (!thisListPlaying || !itemPlaying) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }

                            // The current item gets PLAYING for local playback, STREAMING when
                            // streamed, or PAUSED; other service states leave its record
                            // unchanged.
                            if (thisListPlaying && itemPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (!activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }

                                    needsUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // no audio service, so only the cached states are checked
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // Without the service only the cached flag and DOWNLOADED states
                                // are reconciled; every tracked item that reaches the end of this
                                // branch marks an update.
                                if (cacheItem.cached) {
                                    if (onWifi && isCachedFile(activity, cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (onWifi && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // The Boolean result tells onPostExecute whether the adapter must redraw.
            return new Boolean(needsUpdate);
        }

        /**
         * A cancelled task returns without redrawing; otherwise the list refreshes only when a
         * cache record changed.
         */
        @Override
        protected final void onPostExecute(Object value) {
            Boolean passed = (Boolean) value;

            if (isCancelled()) {
                return;
            }

            if (passed) {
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
     * Resolves the stored name through the cache service's path. A null or empty name, or no bound
     * cache service, gives false.
     */
    private static boolean isCachedFile(Radio141618 activity, String filePath) {
        boolean exists = false;

        if (activity.audioCacheService != null) {
            if (filePath != null && filePath.length() > 0) {
                File testFile = new File(activity.audioCacheService.getCachePath(filePath));
                exists = testFile.exists();
            }
        }

        return exists;
    }

    /**
     * Hands the track, its playlist folder and the ringtone type to SetRingtoneService. It refuses
     * first when external storage is not mounted, the index is invalid, the item is a live stream,
     * or a ringtone is requested on a device without a phone.
     */
    private void setAsRingtone(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            // An invalid index leaves the item null, which shows the "could not get selected item"
            // toast.
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

                    return;
                }

                boolean noSetRingtone = (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE));

                if (noSetRingtone) {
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
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, though this class only passes those three.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
        }

        if (id != 0) {
            return getString(id);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Moves the list cursor to the track and, when the adapter has that item and the service
     * exists, sends a play intent for that index. The list's current index changes even if
     * playback cannot start.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem) adapter.getItem(track);
        }

        // The service is given this list first so the index refers to the right playlist.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", track);
            startService(intent);

            trackTitleView = null; // in case it has changed (such as for streams)

            // If the service is not bound yet, the same play intent is reused to bind; otherwise
            // the controls are refreshed at once.
            if (!audioBound) {
                bindRequested = true;

                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayback();
            }
        }
    }

    /**
     * Called by the info callbacks with the fetched metadata. Clearing pendingTask and
     * pendingTrack first marks the fetch as done. The dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem audio, final StreamInfo metadata) {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 drops the progress dialog. The new info is set and the
                    // scroll reset before dialog 2 is shown, so onPrepareDialog sees the new
                    // values.
                    removeDialog(3);
                    setTrackInfo(audio, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Logs whether the stream URI differs from the last one recorded as bad.
                    Analytics.logEvent("Radio", "Show Track Info", isNewTrackInfoHtml(audio.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void setTrackInfo(AudioItem audio, StreamInfo metadata) {
        String shoutcast;

        // StreamInfo.empty() is compared by identity; only real metadata adds its description
        // under the title after a blank line and fills the status lines.
        if (metadata != null && metadata != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");

            if (metadata.getDescription().length() > 0) {
                trackInfoTitle = audio.title + newLine + newLine + metadata.getDescription();
            } else {
                trackInfoTitle = audio.title;
            }

            // Five lines: online when status is non-zero and offline for 0, then current and
            // unique listeners, peak, maximum and bitrate.
            shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = audio.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared, so onPrepareDialog hides those sections for every
        // item shown here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audio.description;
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

    // receiver for playlist manager broadcasts

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the playlist manager. A loaded or expanded list replaces the activity's
         * playlist and is synced to the service. A failed load triggers an expand, and an expand
         * error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app295281.Radio141618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playOnLoad = false;

                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old local list. A service with no list also qualifies.
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();

                    playOnLoad = (oldPlaylist == null) || (oldPlaylist.isSamePlaylist(Radio141618.this.playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist loadedPlaylist = Radio141618_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    // Repeat always restarts as OFF, while shuffle keeps the current preference.
                    playlist.shuffleMode = shuffleMode;

                    // Syncing before setupTrackList means the adapter sees the service's index and
                    // player state when it first draws.
                    syncPlaylistState(Radio141618.this, playlist);

                    setupTrackList();

                    // we always save a new version
                    savePlaylist();

                    // A service that had no playlist, or was on this list, is also pointed at the
                    // new instance.
                    if (playOnLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayback();

                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app295281.Radio141618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be loaded, so the list is rebuilt from resources.
                reloadPlaylist();
            } else if ("com.mivorio.dev130378.app295281.Radio141618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev130378.app295281.Radio141618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, minus the save, because the expand intent already asks
                // the manager to save afterwards.
                boolean playOnLoad = audioService != null;

                if (playOnLoad) {
                    Playlist oldPlaylist = audioService.getPlaylist();

                    playOnLoad = (oldPlaylist == null) || (oldPlaylist.isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist loadedPlaylist = Radio141618_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistState(Radio141618.this, playlist);

                    setupTrackList();

                    if (playOnLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden whether or not a playlist came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev130378.app295281.Radio141618.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus value; only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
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

    // receiver for cache service broadcasts

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // receiver for audio service broadcasts

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors the audio service's broadcasts into the controls: state changes, position,
         * now-playing text and errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // we don't act on actions if this no longer matches the playlist we're playing

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name, so the service must always send
                // a valid state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing clears the blink and the time display and shows the pause button
                    // ahead of actual playback.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        refreshPlayback();

                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }

                    // Paused shows the play button and starts the blinking time.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();

                        break;
                    }

                    // Stopped zeroes the seek bar and time, restores the play button and visible
                    // time, and blanks the title unless it already reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        boolean hasTitle = statusText != null;

                        if (hasTitle) {
                            String noTrack = getString(R.string.no_track);
                            hasTitle = !statusText.equals(noTrack);
                        }

                        if (hasTitle) {
                            setTitleText("");
                        }

                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the list so the row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra and defaults to 0 when it is
                // absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. While the service is stopped, other
                // text blanks the title unless it already shows that placeholder.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    boolean hasAudioService = audioService != null;

                    if (hasAudioService) {
                        hasAudioService = audioService.getState() == AudioService.PlaybackState.Stopped;

                        if (hasAudioService) {
                            boolean hasTitle = statusText != null;

                            if (hasTitle) {
                                String noTrack = getString(R.string.no_track);
                                hasTitle = !statusText.equals(noTrack);
                            }

                            if (hasTitle) {
                                title = "";
                            }
                        }
                    }
                }

                setTitleText(title);
            } else if ("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    // Error text from the service replaces the title; a missing message leaves the
                    // title as it is.
                    setTitleText(errorMessage);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable) {
            if (!Radio141618_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (audioBound) {
            unbindService(audioConnection);

            audioBound = false;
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

        // Cached views are dropped so they are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving the scroll row here means it is stored however the activity leaves the
        // foreground.
        savePosition();

        retained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, an EXPANDED status triggers a fresh expand. A SAVED status loads the file if
        // it is at most 86400000 ms (24 hours) old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio141618_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so it does not report to a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;
        audioService = null;
        super.onDestroy();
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores dialog and refresh state, and then either asks the
     * manager to load or expand the playlist or builds it directly from resources. The load result
     * arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio141618_activity_title);

        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);

        if (musicStub != null)
        {
            musicStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID (-1) lets the inflated controls keep the id from their own layout, so the
            // later lookups by play, pause and stop ids work.
            musicStub.setInflatedId(-1);

            View controls = musicStub.inflate();

            if (controls == null)
                musicStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The accent colour is read only while it still has the -1 marker.
        if (accentColor == -1)
            accentColor = AppResources.getAccentColor(this);

        // The local flag is true when the track info dialog was open or a fetch was pending. It
        // only affects the load age chosen below.
        boolean showingTrackInfo = false;

        if (inState != null) {
            this.showingTrackInfo = showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = inState.getString("LastBad7Html");

            pendingTrack = inState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = inState.getString("TrackInfoTitle");
            trackInfoAlbum = inState.getString("TrackInfoAlbum");
            trackInfoArtist = inState.getString("TrackInfoArtist");
            trackInfoYear = inState.getString("TrackInfoYear");
            trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
            trackInfoDescription = inState.getString("TrackInfoDescription");

            trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);

            statusText = inState.getString("StatusText");

            if (statusText != null) {
                setTitleText(statusText);
            }

            showProgressOnRefresh = inState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = inState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        }

        Intent restartIntent = getIntent();

        // The autoplay index is read only on a fresh start, so recreation with saved state does
        // not start the track again.
        if (restartIntent != null && inState == null) {
            autoPlayTrack = restartIntent.getIntExtra("AutoPlayTrack", -1);
            restartIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no second request is sent, and the
        // pending broadcast fills the list.
        if(!Radio141618_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio141618_track_types, R.array.Radio141618_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // For example, if track info was showing or being fetched, the age is 0; otherwise
                // a copy up to 86400000 ms (24 hours) old may be used.
                long maxAge = this.showingTrackInfo || showingTrackInfo ? 0 : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                // this playlist can't be expanded, so set it up explicitly
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio141618/radio_playlist_295281_130378_141618";
                // Builds the playlist straight from the four parallel resource arrays, then
                // attaches it with setupTrackList.
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio141618_track_files, R.array.Radio141618_track_titles,
                            R.array.Radio141618_track_descriptions, R.array.Radio141618_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();
                setupTrackList();
            }
        }
        else {
            // Expandability is recomputed only on a fresh start; after recreation the saved flags
            // already hold it.
            if (inState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio141618_track_types, R.array.Radio141618_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner is shown again only while an expand is running, not during a plain load.
            if (Radio141618_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout expandable = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, expandable);
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            // The rotation at creation time is kept in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 tints the controls from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout expandable = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, expandable);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that this instance is being kept across a configuration change; onPause resets the
        // flag.
        retained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
}
