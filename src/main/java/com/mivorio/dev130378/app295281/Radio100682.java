/*
 * Drives a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * forwards play, pause, stop, previous and next requests to a bound AudioService through start
 * intents. Loading and expanding the playlist run in a separate playlist manager service, which
 * reports back by local broadcast to PlaylistManagerReceiver. AudioServiceReceiver copies playback
 * state, position and now-playing text into the control bar. onStart binds the audio service and
 * registers the receivers, and onStop saves, unbinds and unregisters them, so every callback that
 * touches audioService must cope with it being null. Long presses lead to track info dialogs,
 * sharing, ringtone setting behind two permission steps, and cache downloads.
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
 * Activity that is also the click listener for the control buttons and the item and context-menu
 * listener for the playlist adapter, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu. Its state falls into four groups: the playlist shown, the bound
 * services, pending permission requests, and the track info dialog fields that survive rotation
 * through the saved instance state.
 */
public class Radio100682 extends com.mivorio.dev130378.app295281.MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // Request codes for the storage permission, one per ringtone kind
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    /**
     * These values double as runtime permission request codes, so onRequestPermissionsResult can
     * tell which ringtone kind to set once storage access is granted.
     */
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone request saved in pendingRequestType and pendingRequestTrack.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    // Ringtone types passed to SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * The three kinds, 1, 2 and 4, go to SetRingtoneService as the RINGTONE_TYPE extra and to
     * getRingtoneTypeName for messages; any other value makes getRingtoneTypeName throw.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Ids for the managed dialogs: showDialog creates each one once through onCreateDialog,
     * onPrepareDialog refreshes it on every showing, and removeDialog discards the progress dialog
     * so the next lookup builds a new one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Player type this activity passes to the AudioService
    private static final int PLAYER_TYPE_STREAM = 3;

    private PlaylistLoader cacheLoader;

	private Playlist playlist;

	/**
	 * -1 means not yet resolved; onCreate replaces it with the app accent color, which the share
	 * fallback passes to AppResources.getAppName.
	 */
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * Color applied to the play, pause and stop icons and to the title and time text; it starts at
	 * a fixed translucent white and applyToolbarColor replaces it.
	 */
	private int toolbarColorValue = 0xDfffffff;

	private int toolbarTint = 0xDfffffff;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * needRefreshAction keeps the refresh item in the options menu. startProgressWhenReady records
	 * that the refresh spinner was requested before the menu item existed, so onCreateOptionsMenu
	 * can start it later. Both survive rotation in the saved state.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
    /**
     * Set while the activity hands out a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track resources call for expanding; it makes onStop save the playlist and
     * onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across rotation and compared with the no-track string to decide whether a stop should clear
     * the title.
     */
    private String statusText;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Radio100682.CacheSyncTask cacheTask;

    /**
     * Ringtone request waiting on a permission step: the request kind and the track index, both -1
     * when nothing is pending. They are set before any dialog or system prompt, and cleared on
     * refusal, on cancel or once the request completes.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    private PlayerType downloadMode = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * A single toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding marks a bind already
     * requested, so onStart and playTrack do not bind twice. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * These flags decide which long-press entries appear and which ones onContextItemSelected
     * accepts; as initialized, only sharing is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;
    protected LinearLayoutManager layoutManager;
    /**
     * The visibility the blinker applies to the time text on its next tick; starting at false
     * means the first tick hides the text.
     */
    private boolean blinkVisible = false;

    private final Handler handler = new Handler();
    /**
     * Track index to start once both the playlist and the service are ready, taken from the
     * AutoPlayTrack extra on a fresh start; -1 means none.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    private static boolean enabled = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();
    private View trackInfoView;
    /**
     * Track info dialog content and scroll offset; onSaveInstanceState stores them and onCreate
     * restores them, so the dialog reopens with the same text after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is under way. It is parcelled into the saved state, and in onCreate a
     * restored value makes an expandable playlist load with a max age of zero.
     */
    AudioItem pendingTrackItem;
    boolean showingTrackInfo;
    /**
     * Background lookup that feeds the track info dialog; it is cancelled when the progress dialog
     * is cancelled or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URI whose stream info lookup last failed; isNewTrackInfoHtml compares against it so the same
     * stream is not queried again. It is volatile so a write made on another thread is seen by the
     * UI thread.
     */
    volatile String lastBadTrackInfoHtml;

    /**
     * On connection the controls are refreshed first, so they show whatever the service held, and
     * only then are the two playlists reconciled.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override public void onServiceConnected(final ComponentName name, final IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            // If the service is paused on this same playlist, the time display starts blinking,
            // just as a Paused broadcast would make it.
            if ((audioService != null) && isPlaybackActive()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

            // If the service already plays a playlist matching ours, the activity adopts the
            // service's object, so both share one current index and the adapter shows it. If the
            // service has no playlist or an empty one, it gets ours. A different, non-empty
            // service playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);

                        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service has no playlist of its own, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                }

				// A specific track wins over the generic pending flag. Both are cleared after one
				// play so later reconnects do not restart playback: AutoPlayTrack 3 from the
				// launch intent plays track 3 on the first connection only.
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

		// Only the bound flag drops; audioService keeps its last reference until onDestroy clears
		// it.
		@Override public void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

    /**
     * Connection to the cache service that CacheSyncTask and the download actions use when it is
     * available; without it they fall back to starting the cache service by intent.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			// Selects the shared cache file, then merges in this screen's own cache file.
			audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio100682_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
            cacheLoader = null;
		}
	};

    // Toggles the visibility of the current time while playback is paused
    private Blinker blinkTask = new Blinker(new Runnable() {
        // Each tick flips the time text. Because blinkVisible starts false, the first tick hides
        // it, the second shows it, and so on. The Preparing, Stopped and Playing broadcasts stop
        // the blinker and force the text visible, so it is not left hidden.
        @Override public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

	/**
	 * Repeating progress poll. Each run copies the service position into the seek bar and the time
	 * text, then reposts itself one second later while the service is playing. Once playback stops
	 * the chain ends by itself, and refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override public void run() {
			if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getPosition();

                    // A position of -1 means the service has none; the time shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);

                        setCurrentTimeText("0:00");
                    }

                    final boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(Radio100682.this.progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the repost goes
                    // through the time view instead.
                    final int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    final boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        currentTimeView.postDelayed(Radio100682.this.progressUpdater, 1000L);
                    }
                }
            }
		}
	};

    /**
     * Builds the share line for a track: the title, then a parenthesized list of the non-empty
     * album, artist and genre in that order, then the URI when the item allows sharing it. With
     * title News, no album, artist Ann and genre Talk it gives News (Ann, Talk). An item without a
     * title falls back to its URI alone, and a null item to empty text. The result is always
     * wrapped in the listening_to string.
     */
    private String describeItem(final AudioItem item) {
        String text = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            text = item.title;
            final String album = item.album;
            final String artist = item.artist;
            final String genre = item.genre;

            final boolean hasAlbum = (album != null) && (album.length() > 0);
            final boolean hasArtist = (artist != null) && (artist.length() > 0);
            final boolean hasGenre = (genre != null) && (genre.length() > 0);

            if (hasAlbum || hasArtist || hasGenre) {
                text += " (";

                if (hasAlbum) {
                    text += album;
                    if (hasArtist) {
                        text += ", " + artist;
                    }
                    if (hasGenre) {
                        text += ", " + genre;
                    }
                } else if (hasArtist) {
                    text += artist;
                    if (hasGenre) {
                        text += ", " + genre;
                    }
                } else if (hasGenre) {
                    text += genre;
                }

                text += ")";
            }

            // The URI is appended after a space even when no details were added, giving for
            // example News followed by the stream address.
            if (item.hasShareableUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            text = item.uri;
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Lowercases the prefix, which gives radio_event; callers discard the value.
     */
    private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing how old the file
	 * may be in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and PLAYLIST_NOT_LOADED triggers expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio100682.PlaylistManager.action.LOAD", null, this, Radio100682_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio100682_playlist.json");
	    intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
	    startService(intent);
	}

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Result callback for the info lookups. The work is posted to the handler, which belongs to
     * the thread that built the activity, so the dialog is touched there whatever thread delivers
     * the result. Clearing the pending fields first marks the lookup as finished, so cancellation
     * and onSaveInstanceState no longer see it.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // creates and prepares a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String heading = "";
                    // The shared empty StreamInfo marks a failed or skipped query and is compared
                    // by identity; in that case only the title is shown. A real result puts its
                    // description below the title after a blank line, and fills the heading with
                    // the status, listener counts and bitrate.
                    if (info != null && info != StreamInfo.empty()) {
                        final String nl = System.getProperty("line.separator");
                        if (info.getDescription().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status selects the online string, and zero selects the offline
                        // one.
                        heading = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + nl + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + nl + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + nl + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the stream details go into the section kept for them.
                    trackInfoShoutcast = heading;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label tells whether this URI differs from the last one whose
                    // lookup failed.
                    Analytics.logEvent("Radio"
                            , "Show Track Info"
                            , isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Stores the shuffle mode on the activity playlist and on the service's playlist, which may be
     * the same object, then persists it under PLAYLIST_MODE in the shared audio preferences.
     * commit writes synchronously on the caller's thread. A non-empty message is shown as a toast;
     * menu callers pass null to stay silent.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String playbackStateValue) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }

        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());

                editor.commit();
            }
        }

        if ((playbackStateValue != null) && (playbackStateValue.length() > 0)) {
            showToast(playbackStateValue);
        }
    }

    /**
     * Works like setPlaylistMode for the repeat mode, except that the service is updated through
     * setRepeatMode rather than by writing its playlist, and the value is stored under
     * REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String playbackStateValue) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());

                editor.commit();
            }
        }

        if ((playbackStateValue != null) && (playbackStateValue.length() > 0)) {
            showToast(playbackStateValue);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back or an outside touch goes to the cancel listener instead.
     */
    private void showDialogWithActions(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Storage step of a ringtone request, reached once write-settings access is in place. The kind
     * and track are saved first because the answer arrives asynchronously. Without storage access
     * the user may first see a rationale dialog and then the system prompt, whose result reaches
     * onRequestPermissionsResult under the same code. With access already granted, the ringtone is
     * set at once and the pending request is cleared.
     */
    private void requestStoragePermission(final int type, final int trackIndex) {
        pendingRequestType  = type;
        pendingRequestTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showDialogWithActions(getString(R.string.file_save_permission_request)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The pending kind doubles as the request code, one of the
                                        // three PERMISSIONS_REQUEST values, so the result handler
                                        // knows which ringtone to set.
                                        ActivityCompat.requestPermissions(Radio100682.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        // The pending request is applied in onRequestPermissionsResult()
                                        break;
                                    }
                                    // Refusing the rationale drops the request, so a later
                                    // settings or permission result cannot act on it.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                    }
                                }
                            }
                        }
                        , new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(final DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type );
                // The pending request is applied in onRequestPermissionsResult()
            }
        } else {
            // Storage write permission already granted
            switch (type) {
                case PERMISSIONS_REQUEST_RINGTONE: {
                    setRingtoneFromItem(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                }
                case PERMISSIONS_REQUEST_NOTIFICATION: {
                    setRingtoneFromItem(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSIONS_REQUEST_ALARM: {
                    setRingtoneFromItem(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Copies AudioService broadcasts into the control bar. Broadcasts are ignored unless the
     * service is bound and playing this screen's playlist, so another screen's playback does not
     * change this one. Each action returns after it is handled.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
                final String value = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);

                // valueOf needs the exact name of a PlaybackState constant; a missing or unknown
                // state extra throws.
                switch (AudioService.PlaybackState.valueOf(value)) {
                    // Preparing counts as playing for the buttons, so pause shows while the stream
                    // connects, and the time restarts at 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkTask != null) && (currentTimeView != null)) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // onStop may have dropped the seek bar, so it is looked up again before being
                    // reset.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTask != null) && (currentTimeView != null)) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stop clears the title unless the title already shows the no-track
                        // text, in which case that text stays.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinkTask != null) && (currentTimeView != null)) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused keeps the position on screen but makes the time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTask != null) {
                            blinkTask.start();
                        }

                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows are redrawn after any state change so the adapter can mark the current
                // track's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            // Empty text becomes the no-track string. Non-empty text that arrives after a stop is
            // blanked, unless the title already shows no-track, so a stale track name does not
            // reappear.
            if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && (!statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
                return;
            }

            // Only the ERROR action sets the title, and only when an error message is given.
            if (!"com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                final String text = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String s) {
        if ((s != null) && (s.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

	/**
	 * Colors the control bar. A value of -1 means use the text color of the toolbar theme style;
	 * if the theme has no such style, the previous color is kept, which is translucent white at
	 * first. The tint is derived from the same style and color. Each view is looked up and skipped
	 * when the layout lacks it.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			final int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, styleId));
				toolbarColorValue = color;
			}
		} else {
			toolbarColorValue = color;
		}

		toolbarTint = toolbarColorValue;
		final int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, styleId), toolbarColorValue);
		}

		final ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}

		final TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(toolbarColorValue);
		}

		final TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(toolbarColorValue);
		}

		final ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
		}
	}

    /**
     * Runs its checks in order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and for the ringtone kind only, a phone radio. The first failure shows a long
     * toast naming the problem and nothing is started. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the kind. For example, a live stream chosen as alarm gives the
     * unable_to_set_live_stream message with the alarm sound name.
     */
    private void setRingtoneFromItem(final int trackIndex, final int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this
                                , getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhoneService() && (type == RINGTONE_TYPE_RINGTONE)) {
                        Toast.makeText(
                                this
                                , R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        final Intent intent = new Intent(this, com.mivorio.dev130378.app295281.SetRingtoneService.class);

                        intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(
                    this
                    , getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Looks the time view up lazily, since callbacks can arrive before it has been cached; if the
	 * view is missing, the text is dropped without error.
	 */
	private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio100682_activity_title);
	}

    @Override protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Asks the shared static helper whether the parent screen can be reached, passing the fixed
     * material tag.
     */
    @Override protected boolean isParentReachable() {
        return sharedHelper.isReachable(this, "material");
    }

    @Override public String[] getParentClassNamesArray() {
        final String[] namesArray = getResources().getStringArray(R.array.activity_000_classes);
        return namesArray;
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Starts the track at a position through the service. It marks the index on the playlist,
	 * makes sure the adapter has an item there, hands the playlist to the service, and sends the
	 * play action with the index. Nothing is sent when the adapter has no item at that position or
	 * no service reference exists yet.
	 */
	private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_STREAM;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping the cached title view makes refreshPlaybackUi, which only sets the
                // title while this view is null, write the new now-playing text.
                trackTitleView = null;
                // While the connection is not up, binding with the same intent lets
                // onServiceConnected do the UI refresh instead.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is recorded before the view check, so the saved state holds the latest text even
     * when the layout has no title view.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

	/**
	 * Maps a ringtone kind to its display name for messages; any value other than 1, 2 or 4 throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {
        switch (type) {
            case RINGTONE_TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RINGTONE_TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RINGTONE_TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager service. A builder
     * playlist carrying this screen's name, its shuffle mode, repeat OFF and the owner class is
     * first set as the manager's current playlist, and the intent passes the ids of the file,
     * title, description and type arrays. The manager saves to the same JSON file afterwards.
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio100682.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio100682_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio100682/radio_playlist_295281_130378_100682";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio100682_PlaylistManager.setCurrentPlaylist(builder.build());
	    intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", R.array.Radio100682_track_files);
	    intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio100682_track_titles);
	    intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio100682_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio100682_track_types);
	    intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio100682_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use and swapping its
     * playlist after that, then scrolls to the row that savePlaybackState stored as listIndex.
     * Last, it handles a pending autoplay, which needs both the playlist and the service.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                            this, this, this, playlist, R.layout.audio_list_row_radio100682));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            final int position = pref.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // Autoplay fires only when the service is preparing, or is paused on a different
            // playlist; a running playback, or a paused one of this same playlist, is kept. The
            // request is cleared either way, so it runs at most once.
            if (autoPlayTrack >= 0) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request, the method returns without touching the flags.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * A row tap starts that track; a negative position, such as a row no longer in the adapter, is
     * ignored.
     */
    @Override public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio100682");
    }

    /**
     * Group ids encode the action that onContextItemSelected switches on, and the item id carries
     * the row position: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Info is offered only
     * for a non-null item, and the ringtone entry only on devices with telephony.
     */
    @Override public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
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
     * Audio preferences live in one named file, so the stored shuffle and repeat modes are shared
     * by any activity that opens that name.
     */
    private SharedPreferences getAudioPreferences() {
            return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the mode of the shown playlist, then the service's mode, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

	/**
	 * Builds the screen in a fixed order: inflate the control bar, wire the buttons, set up the
	 * list, restore the saved dialog and flag state, then pick how the playlist is obtained. The
	 * restore must come before the playlist choice, because it decides the cache age passed to
	 * loadPlaylist.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio100682_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub becomes the radio control layout; an inflated id of -1 lets the inflated
            // root keep its own id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View stubBottom = stub.inflate();
            if (stubBottom == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list must exist before any playlist is applied, since refreshPlaylistView and
        // playTrack read its adapter.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppResources.getAccentColor(this);
        }

        // restore track info dialog state to the same as before rotation
        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            final Bundle state = savedInstanceState;
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            // A visible info dialog or an interrupted lookup both mark that fresh track info is
            // wanted.
            getTrackInfo = showingTrackInfo;
            lastBadTrackInfoHtml = state.getString("LastBad7Html");

            pendingTrackItem = (AudioItem)state.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                getTrackInfo = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            // Restoring the title text right away avoids a blank title until the service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Autoplay comes from the launch intent only on a fresh start; after rotation the request
        // has already been used.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its JSON file. It
        // accepts a copy up to 24 hours old (24*60*60*1000 = 86,400,000 ms), or passes a max age
        // of 0 when track info is being restored. A playlist that is not expandable is built
        // straight from the resource arrays and shown at once.
        if (!Radio100682_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio100682_track_types, R.array.Radio100682_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || getTrackInfo) ? 0L : 24 * 60 * 60 * 1000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio100682/radio_playlist_295281_130378_100682";
                builder = builder.fromResources(this
                        , R.array.Radio100682_track_files
                        , R.array.Radio100682_track_titles
                        , R.array.Radio100682_track_descriptions
                        , R.array.Radio100682_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already loading or expanding, and its result arrives by broadcast
            // once onStart registers the receiver. On a fresh start the refresh flags are
            // recomputed; after rotation the restored ones are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio100682_track_types, R.array.Radio100682_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio100682_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make sure media volume is adjustable with the hard keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Records the display rotation at creation time.
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Starts with the theme's text color; onToolbarSwatchReady can recolor the bar later.
        applyToolbarColor(-1);
    }

	/**
	 * Cancels an unfinished info lookup so its result does not arrive for a destroyed screen, and
	 * drops the service reference so nothing reaches the service afterwards.
	 */
	@Override protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

		super.onDestroy();
	}

    /**
     * A null path counts as not new. Any other path is new unless it equals the URI of the last
     * failed lookup, so a stream that failed once is not queried again; while no failure is
     * recorded, every non-null path is new.
     */
    private boolean isNewTrackInfoHtml(final String htmlPath) {
        return (htmlPath != null) && (!htmlPath.equals(lastBadTrackInfoHtml));
    }

	/**
	 * Saving here stores the list position and the current track whenever the screen leaves the
	 * foreground, before onStop.
	 */
	@Override protected void onPause() {
		super.onPause();

        savePlaybackState();

        retainingInstance = false;
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is read from the dialog only
	 * while it is showing; otherwise the key is not written, and onCreate falls back to 0.
	 */
	@Override public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        state.putString("LastBad7Html", lastBadTrackInfoHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View vw = trackInfoView.findViewById(R.id.scrollview);
            if (vw != null) {
                trackInfoScrollY = vw.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
	}

	/**
	 * Result of the storage permission prompt. The request code selects the ringtone kind, and the
	 * saved track is used; an empty result array means the prompt was cancelled. Whatever happens,
	 * the pending request is cleared afterwards, so a second result cannot replay it.
	 */
	@Override public void onRequestPermissionsResult(int requestCode,
                                                     String[] permissions,
                                                     int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestTrack, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestTrack, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestTrack, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default: {
                // Request codes not issued here go to the base activity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Reset the pending request
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state and current index, in this activity's private preferences.
     * refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            final SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                final SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Collapses the refresh action view and clears any deferred start, so a menu rebuilt later
     * shows no spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only newer
     * releases call Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Return from the system write-settings screen. Access is checked again, since the user may
     * have left without granting it. If it was granted, the saved request goes on to the storage
     * step; otherwise the request is dropped.
     */
    @Override protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                // Write settings permission granted; continue with the pending request, if any
                if ((pendingRequestType != -1) && (pendingRequestTrack != -1)) {
                    requestStoragePermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                // Reset the pending request
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * Runs before each showing of a managed dialog. For the info dialog it fills each section from
	 * the stored fields. For the progress dialog it starts the lookup, so every showDialog of that
	 * id starts a new background task.
	 */
	@Override protected void onPrepareDialog(final int dialogId, final Dialog dlg) {
		super.onPrepareDialog(dialogId, dlg);

        switch (dialogId) {
            case DIALOG_TRACK_INFO: {
                // Filling is skipped once the dialog has been closed, since the fields may be
                // stale.
                if (!showingTrackInfo) {
                    break;
                }

                if (trackInfoView != null) {
                    int viewId;
                    int headingId;
                    int lineId;

                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title string.
                        textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    viewId = R.id.artist_text;
                    headingId = R.id.artist_heading;
                    lineId = R.id.artist_line;

                    View heading = trackInfoView.findViewById(headingId);
                    View line = trackInfoView.findViewById(lineId);
                    TextView textLabel = (TextView)trackInfoView.findViewById(viewId);

                    // Each section, made of heading, divider line and text, is shown only when its
                    // value is non-empty; otherwise all three are set to GONE. The same pattern
                    // repeats for album, year, stream details and description.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textLabel != null) {
                            textLabel.setText(trackInfoArtist);

                            textLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textLabel != null) {
                            textLabel.setVisibility(View.GONE);
                        }
                    }

                    viewId = R.id.album_text;
                    headingId = R.id.album_heading;
                    lineId = R.id.album_line;

                    heading = trackInfoView.findViewById(headingId);
                    line = trackInfoView.findViewById(lineId);
                    textLabel = (TextView)trackInfoView.findViewById(viewId);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textLabel != null) {
                            textLabel.setText(trackInfoAlbum);

                            textLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textLabel != null) {
                            textLabel.setVisibility(View.GONE);
                        }
                    }

                    viewId = R.id.year_text;
                    headingId = R.id.year_heading;
                    lineId = R.id.year_line;

                    heading = trackInfoView.findViewById(headingId);
                    line = trackInfoView.findViewById(lineId);
                    textLabel = (TextView)trackInfoView.findViewById(viewId);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textLabel != null) {
                            textLabel.setText(trackInfoYear);

                            textLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textLabel != null) {
                            textLabel.setVisibility(View.GONE);
                        }
                    }

                    viewId = R.id.shoutcast_text;
                    headingId = R.id.shoutcast_heading;
                    lineId = R.id.shoutcast_line;

                    heading = trackInfoView.findViewById(headingId);
                    line = trackInfoView.findViewById(lineId);
                    textLabel = (TextView)trackInfoView.findViewById(viewId);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textLabel != null) {
                            textLabel.setText(trackInfoShoutcast);

                            textLabel.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textLabel != null) {
                            textLabel.setVisibility(View.GONE);
                        }
                    }

                    viewId = R.id.description_text;
                    headingId = R.id.description_heading;
                    lineId = R.id.description_line;

                    heading = trackInfoView.findViewById(headingId);
                    line = trackInfoView.findViewById(lineId);
                    textLabel = (TextView)trackInfoView.findViewById(viewId);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textLabel != null) {
                            textLabel.setText(trackInfoDescription);

                            textLabel.setVisibility(View.VISIBLE);
                            // The scroll is posted so it applies after the new text is laid out
                            // and has a height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textLabel != null) {
                            textLabel.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // A live stream is queried for stream info unless its URI failed before; in
                    // that case the dialog opens at once with the empty info, showing only the
                    // title and description.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfoHtml(item.uri)) {
                            final AudioItem audioItem = item;
                            pendingTrackItem = audioItem;
                            StreamInfoTask.PlayerListener infoCallback = new Radio100682_TrackInfoPlayerListener(this, audioItem);
                            // It could be a Shoutcast/Icecast live stream
                            StreamInfoTask task = new StreamInfoTask(infoCallback);
                            // Storing the task in pendingTask lets the progress dialog's cancel
                            // listener and onDestroy stop it.
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else { // Previously failed 7.html, don't try it again
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else { // It's not a Shoutcast/Icecast live stream
                        final AudioItem audioItem = item;
                            pendingTrackItem = audioItem;

                            MetadataCallback audioDataCallback = new Radio100682_TrackInfoMetadataCallback(this, audioItem);

                            // Assets are read through a file descriptor opened here on the UI
                            // thread. The path is relative to the playlist folder: folder music
                            // and uri a.mp3 give music/a.mp3, while a null or empty folder uses
                            // the uri alone.
                            if (item.isAsset()) { // Local track, not remote
                                MetadataTask task = new MetadataTask(audioDataCallback);
                                pendingTask = task;
                                // The path of a local track is relative to the playlist folder in the assets
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                    String fullPath = (folder != null && !"".equals(folder)) ? folder + "/" + path : path;

                                try {
                                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                                } catch (IOException caught) {
                                    // When the asset cannot be opened the lookup is abandoned: the
                                    // progress dialog goes away, and the title shows the item's
                                    // title, else its description, else its URI.
                                    caught.printStackTrace();

                                    pendingTask = null;
                                    pendingTrackItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);

                                                if (audioItem != null) {
                                                    String fileName = audioItem.title;
                                                    String fileTitle = audioItem.description;
                                                    setTrackTitle(((fileName != null) && (fileName.length() > 0)) ? fileName : ((fileTitle != null) && (fileTitle.length() > 0)) ? fileTitle : audioItem.uri);
                                                } else {
                                                    setTrackTitle("");
                                                }
                                            }
                                        });
                                    }
                                }
                            } else { // Remote track, not local
                                // Remote tracks that are not live streams are looked up by URI in
                                // a background task.
                                RemoteInfoTask task = new RemoteInfoTask(audioDataCallback);
                                pendingTask = task;
                                task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, a toast runnable is posted and the error is logged.
                    if (handler != null) {
                        handler.post(new Radio100682_TrackInfoToastRunnable(this));
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Dispatches long-press entries: the menu item id is the track index and the group id is the
     * action. Ringtone kinds first secure write-settings access, then storage access. Sharing
     * builds a text intent. Groups 11 to 19 drive downloads, playback and cache state. Unknown
     * groups above 4 go to the base class, and everything else is reported as handled.
     */
    @Override public boolean onContextItemSelected(final MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        final int category = item.getGroupId();
        if (category == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // Showing the progress dialog triggers onPrepareDialog, which starts the
                    // lookup for pendingTrackItem, so the field must be set before showDialog.
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        Intent intent = null;
        switch (category) {
            case 1: {
                if (ringtoneAllowed) {
                    // Write-settings access is checked first; once it is granted, onActivityResult
                    // continues with the storage step using the saved kind and track.
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, trackIndex);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                // Share
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            // Only a zero-length description falls back to the app name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
            }
            // Download, then play: the play request is wrapped in a PendingIntent that the cache
            // service receives with the download. It carries the index, the player type, the
            // playlist id, the manager prefix, an optional title, and a second PendingIntent that
            // loads the saved JSON playlist.
            case 11: {
                // Download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent distinct. With the same code
                        // and an equal intent, getService with flags 0 returns the existing one
                        // carrying its old extras, since extras are not compared.
                        int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String audioTitle = audioItem.title;
                        final Intent playIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX", Radio100682_PlaylistManager.getActionPrefix());
                        if ((audioTitle != null) && (!audioTitle.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", audioTitle);
                        }

                        final Intent loadIntent = Radio100682_PlaylistManager.createLoadIntent(this, "Radio100682_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this
                                , IdGenerator.next()
                                , loadIntent
                                , 0
                        );
                        playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }

                        // A bound cache service takes the download directly; otherwise the cache
                        // service is started by intent with the same URI, the autoplay flag and
                        // the play intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null
                                    , getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", playPendingIntent);

                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio100682");
                        return true;
                    }
                }
                break;
            }
            // Plain download, only for remote tracks that are not live streams. It makes the same
            // bound-or-intent choice as above, but without autoplay.
            case 12: {
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the entry falls through and is
            // still reported as handled.
            case 13: {
                // Cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Both groups start the track like a row tap.
            case 14:
            case 15: {
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio100682");
                return true;
            }
            // Pause and stop act only when the service plays this playlist and the row is its
            // current track.
            case 16: {
                // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case 17: {
                // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            // Resets saved progress to 0. For the playing track the player is reset too; for any
            // other track only the cache entry changes. Rows are redrawn when something changed.
            case 18: {
                // Reset the track's progress
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent to the cache service.
            case 19: {
                // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            default:
                // Groups 1 to 4 whose action was not allowed fall here and are consumed without
                // any action.
                if (category > 4) {
                    return super.onContextItemSelected(item);
                }
                break;
        }

        return true;
    }

	/**
	 * When the user comes back to a stopped screen, an expandable playlist is refreshed from the
	 * manager's state: EXPANDED re-expands from resources, and SAVED reloads the file if it is at
	 * most 24 hours old. Any other state leaves the playlist as it is.
	 */
	@Override protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Radio100682_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
	}

    @Override protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Marks that the activity is being kept across a configuration change.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
    	super.onResume();
	}

	@Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Pairs with onStop. It binds the audio service unless a connection is already bound or
     * pending, registers the three local receivers, and refreshes the controls. serviceBound only
     * turns true in onServiceConnected, and serviceBinding prevents a second bind in the meantime.
     */
    @Override protected void onStart() {
        super.onStart();
        downloadMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // This intent is used only for binding: bindService does not pass its action to
            // onStartCommand, and BIND_AUTO_CREATE creates the service if needed.
            Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);

            // Bind this Activity to the AudioService; serviceBound is set in onServiceConnected()
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when absent, so a repeated onStart without an onStop between
        // does not register them twice.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.Radio100682.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio100682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio100682.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio100682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio100682.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

	/**
	 * A device counts as having telephony unless TelephonyManager reports PHONE_TYPE_NONE; a
	 * missing manager is treated as present.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

    // Hands the given playlist to the AudioService, keeping the current track if the service already plays it
    private void applyPlaylistToService(final Playlist requestedPlaylist) {
        // If the service already holds a playlist that differs from ours and is not the same
        // playlist as the requested one, the method returns and nothing is set. For the same
        // playlist, the current index is carried over: it is kept if it still points at the
        // service's current item, and otherwise found by exact item, then by URI. The service's
        // playback state is copied in before the playlist is handed over.
        if ((audioService != null) && (requestedPlaylist != null)) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.prepare();
                if (!existingPlaylist.isEqualTo(playlist)) {
                    if (!existingPlaylist.isSamePlaylist(requestedPlaylist)) {
                        return;
                    }
                    int trackIndex = existingPlaylist.getCurrentIndex();
                    // An index of -1, or a stored index that no longer matches the playing item,
                    // forces a search; with no playing item the index becomes -1 and is not
                    // applied.
                    if ((trackIndex == -1) || !AudioItem.areSame(existingPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // Try accurate search, then only file name
                            trackIndex = requestedPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = requestedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (requestedPlaylist.isValidIndex(trackIndex)) {
                        requestedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                requestedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(requestedPlaylist);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }

    /**
     * Handles results from the playlist manager service. A loaded or expanded playlist replaces
     * the shown one with repeat OFF and the current shuffle mode, is reconciled with the service,
     * and is then displayed. A failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app295281.Radio100682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced: the service gets the new playlist outright
                // when it had none, or when it held the old version of this one.
                final boolean createdPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode requestedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode requestedShuffleMode = getPlaylistShuffleMode();

                final Playlist loadedPlaylist = Radio100682_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = requestedRepeatMode;
                    playlist.shuffleMode = requestedShuffleMode;
                    applyPlaylistToService(playlist);

                    refreshPlaylistView();
                    // The loaded playlist is written back through the manager right away.
                    savePlaylist();

                    if (createdPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }

                    refreshPlaybackUi();

					if ((audioService != null) && isPlaybackActive() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
                }

            } else if ("com.mivorio.dev130378.app295281.Radio100682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app295281.Radio100682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                final boolean createdPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode requestedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode requestedShuffleMode = getPlaylistShuffleMode();

                final Playlist loadedPlaylist = Radio100682_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = requestedRepeatMode;
                    playlist.shuffleMode = requestedShuffleMode;
                    applyPlaylistToService(playlist);

                    refreshPlaylistView();

                    if (createdPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }

                // Expansion is finished, so the refresh spinner stops whether or not a playlist
                // came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev130378.app295281.Radio100682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app295281.Radio100682.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws on a status name that PlaylistStatus does not define; only an
                    // expanding error changes the screen.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

	/**
	 * The manager saves its static current playlist, so ours is set there before the SAVE intent
	 * is started.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio100682.PlaylistManager.action.SAVE", null, this, Radio100682_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio100682_playlist.json");

        Radio100682_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when the service is bound and its playlist is this screen's playlist; most
     * controls use it to ignore playback started by other screens.
     */
    private boolean isPlaybackActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Syncs the controls with the service when it plays this playlist. It sets the title if the
     * view is not cached, shows the position or 0:00, starts the one-second updater while playing,
     * and sets the buttons. An inactive service just shows 0:00.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlaybackActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                final int seekPosition = audioService.getPosition();
                setCurrentTimeText((seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00"));
                final boolean isPlaying = audioService.isPlaying();

                if (isPlaying && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Pause shows and play hides only when playing is true and the service plays this playlist; in
     * every other case play is shown.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean matchingPlaylist = (playing && isPlaybackActive());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (matchingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (matchingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, and unregisters the receivers. It also drops the
     * cached title and seek views so they are found again, and stops the spinner.
     */
    @Override protected void onStop() {
		super.onStop();

        if (playlistExpandable) {
            if (!Radio100682_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Unbind this Activity from the AudioService
            unbindService(audioServiceConnection);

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

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

	@Override protected void onUserLeaveHint() {
	}

	/**
	 * A background of -1 means no swatch color. The text color, which may also be -1, goes to
	 * applyToolbarColor, where -1 selects the theme color.
	 */
	@Override protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            final LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, since doInBackground reads it without a null check.
         */
        Radio100682 activity;

        @Override
        protected Boolean doInBackground(final Void... unused) {
            boolean wasModified = false;

            // Needs both the playlist and the cache service. With the audio service present, each
            // tracked item is checked against its file, queued downloads are started, stale
            // playing states become STOPPED, and the current track gets its live state. Without
            // the audio service only the file checks run. Each loop stops early when the task is
            // cancelled.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {

                // Read once per run; when caching is not available, every cached entry fails the
                // file check.
                final boolean cacheAllowed = NetworkUtils.isCacheAvailable();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist the empty item stands in as current, so no track counts
                    // as playing.
                    final AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String path = track.uri;
                            boolean playingTrack = track.isSameAs(currentTrack);
                            if (activity.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

                                // A cached entry whose file is gone, or whose file name is empty,
                                // is marked uncached.
                                if (cacheItem.cached) {
                                    // Check that the file exists
                                    boolean cachedFileExists = cacheAllowed
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!cachedFileExists) {
                                        // The file no longer exists
                                        activity.audioCacheService.setCached(path, false);

                                        wasModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // DOWNLOADED, but the cached property was not set

                                    // See if it really exists
                                    boolean cachedFileExists = cacheAllowed
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (cachedFileExists) {
                                        // It does, so restore the Cached status
                                        activity.audioCacheService.setCached(path, true);
                                    } else {
                                        // Not really cached, after all
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    // Restoring the flag and resetting to NONE both change the
                                    // row, so the flag is set in either case.
                                    wasModified = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued remote tracks that are not live streams start downloading
                                // when downloads are allowed. A track shown as playing or
                                // streaming that is not the service's current one is set to
                                // STOPPED.
                                if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!samePlaylist || !playingTrack)) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);

                                    wasModified = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing, and
                            // PAUSED while paused; otherwise its state is left alone.
                            if (samePlaylist) {
                                if (playingTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        }
                                        wasModified = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);

                                        wasModified = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String path = track.uri;
                            if (activity.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);

                                if (cacheItem.cached) {
                                    // Check that the file exists
                                    boolean cachedFileExists = cacheAllowed
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!cachedFileExists) {
                                        // The file no longer exists
                                        activity.audioCacheService.setCached(path, false);

                                        wasModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // DOWNLOADED, but the cached property was not set

                                    // See if it really exists
                                    boolean cachedFileExists = cacheAllowed
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (cachedFileExists) {
                                        // It does, so restore the Cached status
                                        activity.audioCacheService.setCached(path, true);
                                    } else {
                                        // Not really cached, after all
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    wasModified = true;
                                }
                            }
                        }
                    }

                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return wasModified;
        }

        @Override
        protected void onPostExecute(final Boolean wasModified) {
            // Rows are redrawn only after a run that was not cancelled and changed something.
            if (!isCancelled() && wasModified && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

	/**
	 * Share is pinned to the action bar when allowed, and removed otherwise. The refresh item is
	 * kept only when needRefreshAction is set, and a spinner requested before the menu existed is
	 * started now.
	 */
	@Override public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionAllowed) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	/**
	 * Handled items return true. False passes the item on to the base class, which the shuffle
	 * items also do after changing the mode. The repeat items need a playlist.
	 */
	@Override public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			// This screen has no jump to the current track, so the item only shows a message.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}

			case R.id.refresh: {
                // Saving the scroll position first lets the rebuilt list return to the same row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio100682");
                Analytics.logEvent("Radio", "Refresh", null);
				result = true;
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}
				break;
			}

			case R.id.share: {
				// Share text: with an active service, the now-playing text (unless it is the
				// no-track string) followed by a shareable URI; otherwise the described current
				// playlist item. An empty result falls back to the app name.
				String text = "";
				if ((audioService != null) && audioService.isActive()) {
					String currentTitle = audioService.getNowPlayingText();
					if ((currentTitle != null) && (currentTitle.length() > 0) && (!currentTitle.equals(getString(R.string.no_track)))) {
						text = getString(R.string.listening_to, currentTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					text = describeItem(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppResources.getAppName(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);

				result = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}

			default:
				result = false;
				break;
		}

		if (!result) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Starts the refresh spinner, or defers it through startProgressWhenReady until
	 * onCreateOptionsMenu finds the menu item.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Each dialog is created once per id and cached until removeDialog. The info view is kept in
	 * trackInfoView so onPrepareDialog and onSaveInstanceState can reach it. OK and cancel both
	 * clear showingTrackInfo, so the dialog is not restored after rotation.
	 */
	@SuppressWarnings("deprecation")
	@Override protected Dialog onCreateDialog(final int dialogId) {
		switch (dialogId) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				return builder.create();
			}
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next request builds a new one; nothing happens when no task is pending.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

			default: {
				return super.onCreateDialog(dialogId);
			}
		}
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

    /**
     * Saves the request, then explains why write-settings access is needed. OK opens the system
     * settings page and onActivityResult continues from there. Any other choice, or a cancel,
     * drops the request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRequestType  = type;
        pendingRequestTrack = trackIndex;

        showDialogWithActions(getString(R.string.write_settings_permission_request)
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app rather than
                                // the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                // The pending request is applied in onActivityResult()
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                            }
                        }
                    }
                }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

	/**
	 * Control bar buttons. Play hands the playlist to the service and starts its current index, or
	 * 0 without a playlist. Prev and next go through the service while it plays this playlist;
	 * otherwise they move the playlist index locally and redraw the list.
	 */
	@Override public void onClick(View view) {
		if (view != null) {
			Intent serviceIntent = null;
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_STREAM;
					serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio100682");
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}

			} else if (id == R.id.prev) {
				if (isPlaybackActive()) {
					serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio100682.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.next) {
				if (isPlaybackActive()) {
					serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio100682.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle) {
				if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				// Each press cycles the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back
				// to OFF; without a playlist it starts from OFF.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}
}
