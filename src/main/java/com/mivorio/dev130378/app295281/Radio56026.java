/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause and stop controls, and
 * drives playback through a bound AudioService. The playlist is either built straight from
 * resource arrays or loaded and expanded by the Radio56026_PlaylistManager service, whose replies
 * arrive as local broadcasts in PlaylistManagerReceiver; playback changes arrive in
 * AudioServiceReceiver. onStart binds the audio service and registers the receivers, and onStop
 * unbinds and unregisters them, so broadcast handling only happens between those two calls. Row
 * context menus lead to a track-info dialog flow (dialog 3 waits, dialog 2 shows results),
 * ringtone setting behind two permission checks, sharing, and download and cache actions. Pending
 * permission state is held in fields so the asynchronous permission callbacks can resume the
 * chosen action.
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
 * One instance acts as the click listener for the control buttons, the row tap listener and the
 * row context-menu builder, so all three paths share the same playlist and service fields.
 */
public class Radio56026 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable queries it
	 * with the key "material".
	 */
	private static ParentChecker parentReachability = new ParentChecker();

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * under "StatusText", restored in onCreate, and compared with R.string.no_track by
	 * AudioServiceReceiver before the title is cleared.
	 */
	private String statusText;
	/**
	 * Stays -1 until onCreate fills it; it is later passed to AppResources.getAppName to build the
	 * fallback share text when no track text is available.
	 */
	int appNameResId = -1;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Carry the chosen ringtone type (1 ringtone, 2 notification, 3 alarm) and row index across
	 * asynchronous permission dialogs and results; -1 in both means nothing is pending, and every
	 * outcome path resets both to -1. The type is also used as the permission request code, so
	 * onRequestPermissionsResult can switch on it.
	 */
	private int pendingPermissionRequest = -1, pendingTrackIndex = -1;
	private PlayerType playerPreference = PlayerType.STREAM;

	/**
	 * Created on first use by showToast and reused afterwards, so successive shuffle and repeat
	 * messages update one Toast object.
	 */
	private Toast toast = null;
	/**
	 * Both colors start at a fixed value and are replaced by applyToolbarColor, which onCreate
	 * calls with -1 and onToolbarSwatchReady calls again with the navigation bar color.
	 */
	private int toolbarColor = -536870913;
	private int toolbarAccentColor = -536870913;
	private int swatchColor;
	/**
	 * serviceBound is true only between onServiceConnected and the unbind in onStop (or a
	 * disconnect); serviceBinding is set as soon as bindService is requested so onStart does not
	 * issue a second bind while the first connection is still pending.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	/**
	 * startProgressWhenReady records a refresh animation asked for before the menu existed,
	 * needRefreshAction decides whether the refresh menu item is kept, and playlistExpandable says
	 * the playlist comes from PlaylistManager rather than from resource arrays; all three survive
	 * recreation through the saved instance state.
	 */
	private boolean startProgressWhenReady, needRefreshAction, playlistExpandable;

	private static final String ANALYTICS_ACTIVITY_TYPE = "Radio";

	/**
	 * Each flag is checked twice: when onCreateItemContextMenu decides whether to add the entry,
	 * and again in onContextItemSelected before the action runs.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;
	/**
	 * The visibility the blinker runnable applies on its next tick; it flips after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created without a Looper argument, so it posts to the thread that built the activity;
	 * showTrackInfo and the track-info error paths use it so dialog and toast work runs on that
	 * thread whichever thread calls them.
	 */
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;
	/**
	 * Row index from the "AutoPlayTrack" launch extra, -1 for none; it is consumed once, by
	 * onServiceConnected or by refreshTrackList, whichever first runs with both a playlist and a
	 * service, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Request to start playback at row 0 when no autoPlayTrack is set; onCreate clears it and the
	 * same two consumers reset it after use.
	 */
	private boolean startPlaybackPending;
	/**
	 * The activity's playlist; it can be replaced by the service's own instance when both describe
	 * the same playlist, or by the shared playlist handed over by PlaylistManager after a load or
	 * expansion.
	 */
	private Playlist playlist;

	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	/**
	 * Used to read the first fully visible row when saving ("listIndex") and to scroll back to it
	 * in refreshTrackList.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Null whenever the current options menu has no refresh item; start and stop of the refresh
	 * animation expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Inflated each time dialog 2 is created; onPrepareDialog fills its rows and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Views below are looked up lazily by id. trackTitleView is deliberately set to null by
	 * playTrack and onStop, because updatePlaybackUi only writes the now-playing title while this
	 * field is null, so nulling it forces the next update to refresh the title.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * Looked up only in the Stopped branch of AudioServiceReceiver and cleared in onStop; progress
	 * code checks it for null and falls back to updating only the time text.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoader trackInfoHolder;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Each receiver field is non-null exactly while it is registered: onStart creates and
	 * registers it only when null, and onStop unregisters it and sets it back to null, which
	 * prevents double registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	// Toggles the visibility of the current time text
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// The tick is skipped until the time view has been looked up. The blinker is started
			// when playback is Paused on this playlist; callers that stop it set the view VISIBLE
			// afterwards because the last tick may have left it INVISIBLE.
			if (Radio56026.this.currentTimeView != null) {
				if (Radio56026.this.blinkVisible) {
					Radio56026.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Radio56026.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Radio56026.this.blinkVisible = !Radio56026.this.blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time once, then reschedules itself every 1000 ms only
	 * while the service reports isPlaying, so the loop ends on its own after a pause or stop;
	 * updatePlaybackUi starts it.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Update seekBar based on position
			final AudioService svc = Radio56026.this.audioService;
			if (svc != null) {
				if (Radio56026.this.seekBar != null) {
					final int position = svc.getPosition();
					// A position of -1 means the service has no position yet, so the text shows
					// "0:00" instead of a formatted time.
					if (position != -1) {
						Radio56026.this.seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						Radio56026.this.seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (svc.isPlaying()) {
						// Posting through a view runs the next tick on the UI thread; the branch
						// without a seek bar posts through the time view instead.
						Radio56026.this.seekBar.postDelayed(this, 1000L);
					}
				} else {
					final int position = svc.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (svc.isPlaying()) {
						Radio56026.this.currentTimeView.postDelayed(this, 1000L);
					}
				}

			}
		}
	};

	// True if track info is being shown
	boolean showingTrackInfo;

	// Values for track info dialog
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Vertical scroll offset of the description, saved from the live dialog and reapplied in
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;

	// Item whose info is loading
	AudioItem gettingTrackInfoItem;

	// Async task for getting info
	TrackInfoTask trackInfoTask;

	/**
	 * When a live stream's URI equals this value, the info fetch is skipped and empty stream info
	 * is shown instead; volatile makes a write from any thread visible to the UI-thread reads.
	 */
	volatile String lastBadTrackInfoHtml;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the bound flag is cleared; the audioService reference is kept until onDestroy
			// sets it to null.
			Radio56026.this.serviceBound = false;
		}

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder carries a reference to the service object, which is cast to AudioService
			// and kept for direct calls.
			Radio56026.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Radio56026.this.serviceBound = true;
			// The UI is refreshed before the playlist handoff below, so a service already playing
			// this playlist shows its title, time and buttons at once.
			updatePlaybackUi();
			final AudioService svc = Radio56026.this.audioService;
			if (svc != null) {
				// Resumes the blinking time display when the service is paused on this same
				// playlist.
				if (isPlayingThisPlaylist() && (svc.getState() == AudioService.PlaybackState.Paused) && (Radio56026.this.blinker != null)) {
					Radio56026.this.blinker.start();
				}
			}

			if (Radio56026.this.playlist != null) {
				if (Radio56026.this.audioService != null) {
					final Playlist other = Radio56026.this.audioService.getPlaylist();
					// An empty service receives this playlist without starting playback (autoplay
					// off); player type 3 is the same value sent as the PLAYER_TYPE extra
					// elsewhere in this class.
					if ((other == null) || (other.size() == 0)) {
						// No playlist in audio service - give it the list
						Radio56026.this.audioService.setPlaylist(Radio56026.this.playlist);
						Radio56026.this.audioService.playerType = 3;
						Radio56026.this.audioService.setAutoPlay(false);
					} else if (Radio56026.this.playlist.isSamePlaylist(other)) {
						// Same playlist - make sure track list is up to date
						Radio56026.this.playlist = other;
						Radio56026.this.audioService.playerType = 3;
						Radio56026.this.audioService.setAutoPlay(false);

						final AudioListAdapter adapter = (AudioListAdapter) Radio56026.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(other);
						}
					}

					// autoPlayTrack takes precedence over startPlaybackPending; both are cleared
					// after one use so reconnecting later does not replay the start.
					if (Radio56026.this.autoPlayTrack >= 0) {
						playTrack(Radio56026.this.autoPlayTrack);
						Radio56026.this.autoPlayTrack = -1;
						Radio56026.this.startPlaybackPending = false;
					} else if (Radio56026.this.startPlaybackPending) {
						playTrack(0);
						Radio56026.this.startPlaybackPending = false;
					}
				}

			}

		}
	};

	/**
	 * Tracks the cache service binding; a disconnect clears the flag and the track-info holder.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			Radio56026.this.cacheBound = false;
			Radio56026.this.trackInfoHolder = null;
		}

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			Radio56026.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Radio56026.this.cacheBound = true;

			// On connect the service is switched to the shared cache file first, then this
			// activity's own cache file is merged, in that order.
			Radio56026.this.audioCacheService.switchFile("audio_cache.dat");
			Radio56026.this.audioCacheService.mergeCacheFile("Radio56026_cache.dat");
		}
	};

	/**
	 * Builds the "listening to" share text. A missing or empty title falls back to the URI alone;
	 * otherwise non-empty album, artist and year are appended in parentheses, comma-separated, in
	 * that order. Example: title "Song", artist "Band", year "1999", no album gives "Song (Band,
	 * 1999)"; a remote item then gets " " plus its URI. The text is always passed through
	 * R.string.listening_to, even when it is empty.
	 */
	private String buildListeningText(final AudioItem currentItem) {
		String text = "";

		if (currentItem != null) {
			String title = currentItem.title;
			if ((title == null) || (title.length() <= 0)) {
				final String uri = currentItem.uri;
				if ((uri != null) && (uri.length() > 0)) {
					text = currentItem.uri;
				}
			} else {
				final String album = currentItem.album;
				final String artist = currentItem.artist;
				final String year = currentItem.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (currentItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += currentItem.uri;
				}

				text = title;
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * The pending fields are stored first so the rationale dialog and permission result can resume
	 * the action. Without storage permission it either explains first (when the system says a
	 * rationale is due) or requests directly; with permission it maps type 1, 2, 3 to the
	 * RingtoneManager ringtone, notification and alarm types and clears the pending state.
	 */
	private void setRingtoneWithPermission(final int type, final int trackIndex) {
		this.pendingPermissionRequest = type;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// Check whether the user has denied the permission before
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE :
								// The request code is the ringtone type, which
								// onRequestPermissionsResult switches on to pick the
								// RingtoneManager type.
								ActivityCompat.requestPermissions(Radio56026.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
									Radio56026.this.pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE :
							// Cancel, and any button other than OK, abandons the pending action.
							default :
								Radio56026.this.pendingPermissionRequest = -1;
								Radio56026.this.pendingTrackIndex = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						Radio56026.this.pendingPermissionRequest = -1;
						Radio56026.this.pendingTrackIndex = -1;
					}
				};
				showPermissionRationale(message, listener, cancelListener);
			} else {
				// Request permission
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
					type);
			}

		} else {
			// Permission has been granted
			switch (type) {
				// An unknown type starts nothing, but the pending fields are still cleared below.
				default :
					// Unknown ringtone type
					break;

				case 1 :
					// Ringtone
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2 :
					// Notification sound
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3 :
					// Alarm sound
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			this.pendingPermissionRequest = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the PlaylistManager service to load the playlist JSON file, passing the maximum
	 * accepted age in milliseconds; the outcome arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylistFile(final long maxAgeMillis) {
		final Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio56026.PlaylistManager.action.LOAD", null, this,
			Radio56026_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio56026_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The in-flight task markers are cleared at once, then the dialog work is posted to the main
	 * handler: the wait dialog 3 is removed, the track-info fields are filled and dialog 2 is
	 * shown. Artist, album and year are set empty, so onPrepareDialog hides those rows for items
	 * reaching this method.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		this.trackInfoTask = null;
		this.gettingTrackInfoItem = null;

		if (this.mainHandler != null) {
			this.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcastInfo = "";
					// The info is compared by reference with StreamInfo.empty(); when usable, the
					// title gains the stream description after a blank line and the metadata block
					// lists status, current and unique listeners, peak, maximum and bitrate, one
					// per line.
					if ((info != null) && (info != StreamInfo.empty())) {
						// Shoutcast metadata is available
						final String LINE_SEPARATOR = System.getProperty("line.separator");
						Radio56026.this.trackInfoTitle = info.getDescription().length() > 0 ? item.title + LINE_SEPARATOR + LINE_SEPARATOR
							+ info.getDescription() : item.title;
						shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ LINE_SEPARATOR + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
							+ LINE_SEPARATOR + getString(R.string.metadata_peak_listeners, info.peakListeners) + LINE_SEPARATOR
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + LINE_SEPARATOR
							+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						// We only know the URI
						Radio56026.this.trackInfoTitle = item.title;
					}
					Radio56026.this.trackInfoShoutcast = shoutcastInfo;
					Radio56026.this.trackInfoArtist = "";
					Radio56026.this.trackInfoAlbum = "";
					Radio56026.this.trackInfoYear = "";
					Radio56026.this.trackInfoDescription = item.description;
					Radio56026.this.trackInfoScrollY = 0;
					Radio56026.this.showingTrackInfo = true;

					// onPrepareDialog(2) runs before display and copies the fields set above into
					// the dialog views.
					showDialog(2);

					// The event label depends only on whether the item's URI matches
					// lastBadTrackInfoHtml.
					Analytics.logEvent(
						ANALYTICS_ACTIVITY_TYPE,
						"Show Track Info",
						isNotLastBadHtml(item.uri) ? "Valid 7.html"
							: "Invalid 7.html");
				}
			});
		}
	}

	private void showPermissionRationale(final String message, final DialogInterface.OnClickListener listener,
		final DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons and tells them apart by the which argument;
		// dismissing with back or outside touch goes to the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener).create().show();
	}

	private boolean cachedFileExists(final String path) {
		// False when the cache service is not bound or the path is null or empty; otherwise the
		// path is resolved by the cache service and checked on disk.
		return (this.audioCacheService != null) && (path != null) && (path.length() > 0)
			&& new File(this.audioCacheService.getCachePath(path)).exists();
	}

	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio56026.PlaylistManager.action.SAVE", null, this,
			Radio56026_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio56026_playlist.json");
		// The playlist is placed in the shared static slot before the SAVE request is started,
		// since the intent itself carries only the file name.
		Radio56026_PlaylistManager.setSharedPlaylist(this.playlist);
		startService(intent);
	}

	private SharedPreferences getPrefs() {
		// A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
		// per-activity getPreferences file used for the list position and player state.
		return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Resolution order: the activity's playlist, then the service's shuffle mode, and SEQUENTIAL
	 * when neither exists.
	 */
	private Playlist.ShuffleMode getPlayOrder() {
		Playlist.ShuffleMode playOrder = null;

		if (playOrder == null) {
			if (this.playlist != null) {
				playOrder = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				playOrder = this.audioService.getShuffleMode();
			} else {
				playOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playOrder;
	}

	private boolean isNotLastBadHtml(final String url) {
		// A null URL counts as bad, so callers take the empty-info path for it.
		return (url != null) && !url.equals(this.lastBadTrackInfoHtml);
	}

	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
	 * to the saved "listIndex" row. A pending auto-play start runs only when the service is
	 * preparing, or is paused on another playlist. Example: autoPlayTrack 2 with the service
	 * paused on a different list plays row 2; with this list already playing nothing restarts, but
	 * the request is still cleared.
	 */
	private void refreshTrackList() {
		if (this.recyclerView == null) {
			return;
		}
		// Returns early when called before onCreate has set the list up.
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio56026));
		} else {
			final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int first = prefs.getInt("listIndex", 0);

			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(first);
			}
		}

		if (this.playlist != null && this.audioService != null) {
			boolean matching;
			if (this.autoPlayTrack >= 0) {
				matching = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isPreparing() || (this.audioService.isPaused() && !matching)) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
				this.startPlaybackPending = false;
			} else if (this.startPlaybackPending) {
				matching = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isPreparing() || (this.audioService.isPaused() && !matching)) {
					playTrack(0);
				}
				this.startPlaybackPending = false;
			}
		}
	}

	private void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio56026.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio56026_PlaylistManager.class);

		// The shared slot is seeded with an empty playlist carrying the name, source, modes and
		// owner; the service fills it from the resource arrays named below, saves it
		// (SAVE_AFTER_EXPANDING) and replies with PLAYLIST_EXPANDED, which stops the animation
		// started here.
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio56026/radio_playlist_295281_130378_56026";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlayOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio56026_PlaylistManager.setSharedPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", R.array.Radio56026_track_files);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio56026_track_titles);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio56026_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56026_track_types);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio56026_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state name and current index; commit writes synchronously before onPause returns.
	 */
	private void savePlaylistState() {
		if (this.layoutManager != null) {
			int first;
			first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (first == RecyclerView.NO_POSITION) {
				first = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", first);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The playlist's current index is set even when nothing can be played. The item comes from the
	 * adapter, so the list must already be set up; playback starts only when the service is known,
	 * via a play intent carrying TRACK_INDEX.
	 */
	private void playTrack(final int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}

		if (item != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				this.audioService.setAutoPlay(false);
				final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Clearing the cached title view makes the next updatePlaybackUi rewrite the
				// now-playing title for the new track.
				this.trackTitleView = null;
				// Binding when not yet bound lets onServiceConnected update the UI; otherwise the
				// UI is refreshed immediately.
				if (!this.serviceBound) {
					this.serviceBinding = true;
					bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void setTrackTitle(final String title) {
		// statusText is updated even if the view cannot be found, so the text can still be saved
		// and restored.
		this.statusText = title;

		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	private boolean isPlayingThisPlaylist() {
		// False when either side is missing; otherwise delegates to Playlist.isSamePlaylist
		// against the service's current playlist.
		return (this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Acts only when the service is playing this activity's playlist. The title is written only
	 * while trackTitleView is null, the time comes from the service position (or "0:00" for -1 or
	 * no track), and the progress loop is started only while playing.
	 */
	private void updatePlaybackUi() {
		if (this.audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (this.audioService.hasTrack()) {
					if (this.trackTitleView == null) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					final int position = this.audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (this.audioService.isPlaying() && (this.currentTimeView != null)) {
						this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					setTimeText("0:00");
				}
				updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	private void setTimeText(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void updatePlayPauseButtons(final boolean isPlaying) {
		// The pause button is shown only while this playlist is playing; otherwise play is shown,
		// so exactly one of the two is visible when both views exist.
		final boolean showPauseButton = (isPlaying) && isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPauseButton) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPauseButton) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Without a refresh menu item yet, the request is parked in startProgressWhenReady and
	 * replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		this.startProgressWhenReady = false;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
		} else {
			this.startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		// Clearing the flag too prevents a later menu creation from restarting an animation that
		// was already stopped.
		this.startProgressWhenReady = false;
	}

	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
	 * anything else.
	 */
	private String getRingtoneTypeName(final int type) {
		int stringId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE :
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION :
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM :
				stringId = R.string.alarm_sound;
				break;

			default :
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(stringId);
	}

	/**
	 * Writes the mode to the activity's playlist and to the service's playlist (these may be the
	 * same object), persists it as PLAYLIST_MODE and shows the tag as a toast only when it is
	 * non-empty; menu callers pass null and stay silent.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffle, final String tag) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffle;
		}
		Playlist playlist = null;
		if (this.audioService != null) {
			playlist = this.audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		if (tag != null && tag.length() > 0) {
			showToast(tag);
		}
	}


	private boolean canSetRingtone() {
		// True when no TelephonyManager is available or the device reports a phone type other than
		// PHONE_TYPE_NONE; only the ringtone type depends on this check.
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Same pattern as setShuffleMode: the service gets the mode through setRepeatMode, the
	 * playlist field is set directly, and REPEAT_MODE is persisted.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeat, final String tag) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeat);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeat;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (tag != null && tag.length() > 0) {
			showToast(tag);
		}
	}

	private void startSetRingtoneService(final int trackIndex, final int type) {
		// Checks run in this order, each failure ending in a long toast: external storage mounted,
		// playlist present, row index valid and item found, item not a live stream, and phone
		// capability for TYPE_RINGTONE only. On success the service gets the item, the playlist
		// folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (canSetRingtone() || type != RingtoneManager.TYPE_RINGTONE) {
							final Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void showToast(final String text) {
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * Below Android M the answer is always true; from M on it is Settings.System.canWrite for this
	 * context.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Stores the pending action, then explains the need; OK opens the system write-settings screen
	 * for this package with request code 50, and onActivityResult resumes from there.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		this.pendingPermissionRequest = type;
		this.pendingTrackIndex = trackIndex;

		// Request the WRITE_SETTINGS permission for Android M
		final String message = getString(R.string.write_settings_permission_request);

		// Show permission request popup
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE :
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE :
					default :
						Radio56026.this.pendingPermissionRequest = -1;
						Radio56026.this.pendingTrackIndex = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialogInterface) {
				Radio56026.this.pendingPermissionRequest = -1;
				Radio56026.this.pendingTrackIndex = -1;
			}
		};
		showPermissionRationale(message, listener, cancelListener);
	}

	// AudioListAdapter.ContextMenuListener methods

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (this.playlist != null) {
			if (this.playlist.isValidIndex(position)) {
				final AudioItem item = this.playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (this.ringtoneAllowed && canSetRingtone()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (this.notificationSoundAllowed) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (this.alarmSoundAllowed) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (this.shareAllowed) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	// AudioListAdapter.ItemClickListener methods

	@Override
	public void onItemClick(final int position) {
		// Negative positions are ignored; valid ones start that row and log a "Play" event.
		if (position >= 0) {
			playTrack(position);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Play", "Radio56026");
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio56026_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_ACTIVITY_TYPE;
	}

	// View.OnClickListener methods
	@Override
	public void onClick(final View v) {
		// Play restarts the playlist's current index (0 without a playlist); pause and stop
		// forward to service actions. Previous and next go through the service only while it plays
		// this playlist; otherwise they just move the playlist's own index and redraw the list.
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX",
						this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Play", "Radio56026");
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					startService(intent);
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two modes and announces the new one in a toast.
				if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
				// cycle starts from OFF.
				switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF :
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK :
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS :
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Lowercases the type name and appends "_event", giving "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
	}


	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request 50 is the write-settings screen. If writing is now allowed and an action is
		// pending, setRingtoneWithPermission runs next and still checks the storage permission;
		// otherwise the pending action is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Start the pending ring tone service
				if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
					setRingtoneWithPermission(this.pendingPermissionRequest, this.pendingTrackIndex);
				}
			} else {
				this.pendingPermissionRequest = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the row position set in onCreateItemContextMenu; -1 means the item came
		// from elsewhere and is passed to super.
		final int trackIndex = item.getItemId();
		Intent intent;

		// Positions are zero based and default itemId is -1, so no index can be -1
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		final int group = item.getGroupId();

		switch (group) {
			// Remembers the item and shows wait dialog 3; onPrepareDialog(3) then starts the
			// actual info fetch for gettingTrackInfoItem.
			case 6 :
				if (this.playlist != null) {
					final AudioItem currentItem = this.playlist.getItem(trackIndex);
					if (currentItem != null) {
						currentItem.type.isLiveStream();
						this.gettingTrackInfoItem = currentItem;
						showDialog(3);
					}
				}
				break;

			case 14 :
			case 15 :
				playTrack(trackIndex);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Play", "Radio56026");
				break;

			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current track; otherwise nothing happens.
			case 16 :
				if (this.audioService != null && this.playlist != null) {
					boolean matching = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (matching) {
						matching = this.playlist.isCurrentIndex(trackIndex);
						if (matching) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

			case 17 :
				if (this.audioService != null && this.playlist != null) {
					boolean matching = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (matching) {
						matching = this.playlist.isCurrentIndex(trackIndex);
						if (matching) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

			// Ringtone-type entries first need write-settings access (M and later), then storage
			// permission inside setRingtoneWithPermission.
			case 1 :
				if (this.ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, trackIndex);
					} else {
						// Request the WRITE_SETTINGS permission for Android M
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;

			case 2 :
				if (this.notificationSoundAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, trackIndex);
					} else {
						// Request the WRITE_SETTINGS permission for Android M
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;

			case 3 :
				if (this.alarmSoundAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, trackIndex);
					} else {
						// Request the WRITE_SETTINGS permission for Android M
						requestWriteSettingsPermission(3, trackIndex);
					}

				}
				break;

			case 4 :
				if (this.shareAllowed) {
					// Sharing uses the selected row's text, falling back to the app name; the
					// chooser starts only when an intent was built.
					String listeningText = "";
					intent = null;

					if (this.playlist != null) {
						final AudioItem currentItem = this.playlist.getItem(trackIndex);
						if (currentItem != null) {
							listeningText = buildListeningText(currentItem);

							// If no info is stored for current item, show app name in the "Listening to" text
							if (listeningText.length() == 0) {
								listeningText = getString(R.string.listening_to, AppResources.getAppName(this, this.appNameResId));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Only downloadable, non-live items are queued. A bound cache service is called
			// directly; otherwise a DOWNLOAD intent is sent with AUTOPLAY false.
			case 12 :
				if (this.playlist != null) {
					AudioItem item1 = this.playlist.getItem(trackIndex);

					if (item1 != null) {
						if (item1.isDownloadable() && !item1.type.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.download(item1.uri);
							} else {
								intent = new Intent(
									"com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item1.uri);
								intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

			// Cancelling works only through a bound cache service.
			case 13 :
				if (this.playlist != null) {
					if (this.audioCacheService != null) {
						final AudioItem item1 = this.playlist.getItem(trackIndex);
						if (item1 != null) {
							this.audioCacheService.cancelDownload(item1.uri);
						}
					}
				}
				break;

			case 19 :
				if (this.playlist != null) {
					final AudioItem item1 = this.playlist.getItem(trackIndex);
					if (item1 != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(item1.uri);
						} else {
							intent = new Intent(
								"com.mivorio.dev130378.app295281.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item1.uri);
							startService(intent);
						}
					}
				}
				break;

			// Resets the stored play position to 0. For the row currently playing in the service,
			// the player is reset as well; the list is redrawn only when something was reset.
			case 18 :
				if (this.audioService != null && this.playlist != null) {
					boolean reset = false;
					boolean matching = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (matching) {
						matching = this.playlist.isCurrentIndex(trackIndex);
						if (matching) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							this.audioService.reset();
							if (this.audioCacheService != null) {
								this.audioCacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
							}
							reset = true;
						} else {
							if (this.audioCacheService != null) {
								this.audioCacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
								reset = true;
							}
						}
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setProgress2(this.playlist.getUri(trackIndex), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Queues a download that starts playback when done: a PLAY PendingIntent is built for
			// this row and playlist, with a second PendingIntent that reloads the playlist file.
			// Each gets a fresh request code from IdGenerator, because PendingIntents with flag 0
			// and the same request code and equal intent would be reused rather than created anew.
			case 11 :
				if (this.playlist != null) {
					final AudioItem item1 = this.playlist.getItem(trackIndex);
					if (item1 != null) {
						if (item1.isDownloadable() && !item1.type.isLiveStream()) {
							final int requestCode = IdGenerator.next();
							final Playlist playlist = this.playlist;
							final String title = item1.title;
							final Intent playIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null, this,
								AudioService.class);
							playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX",
								Radio56026_PlaylistManager.getExtraPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", title);
							}
							final Intent loadIntent = Radio56026_PlaylistManager.createLoadIntent(this, "Radio56026_playlist.json");
							playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null) {
								if (this.audioCacheService != null) {
									this.audioCacheService.startDownload(item1.uri, false, true, pendingIntent);
								} else {
									intent = new Intent(
										"com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
									intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item1.uri);
									intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}

								getAnalyticsEvent();
								getActivityTitleForAnalytics();
								Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Play", "Radio56026");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			default :
				return super.onContextItemSelected(item);
		}

		// Every group handled by this switch reports true, even when its checks skipped the
		// action.
		return true;
	}

	/**
	 * Order: set up views and controls, restore saved state, read the launch extra only on a fresh
	 * start, choose where the playlist comes from, then volume stream, ad, display rotation and
	 * colors.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio56026_activity_title);

		// The controls ViewStub is replaced with the radio controls layout; NO_ID as the inflated
		// id leaves the inflated view with its own layout id.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.appNameResId == -1) {
			this.appNameResId = AppResources.getAccentColor(this);
		}
		boolean showingInfo = false;

		// A saved gettingTrackInfoItem means an info fetch was in progress, so it counts as
		// showing info for the playlist load below.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingInfo;
			this.lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.gettingTrackInfoItem != null) {
				showingInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// Read only on a fresh start, so a configuration change does not replay the auto-play
		// request.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.startPlaybackPending = false;

		// When the manager is idle: an expandable playlist is loaded from its file, accepting one
		// up to 86400000 ms (24 hours) old, or with max age 0 when track info was being shown;
		// otherwise the playlist is built from resource arrays at once. When the manager is
		// already loading, only the flags are recomputed on a fresh start and the animation is
		// resumed if expanding.
		if (!Radio56026_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio56026_track_types, R.array.Radio56026_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				loadPlaylistFile(!this.showingTrackInfo && !showingInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio56026/radio_playlist_295281_130378_56026";
				builder = builder.fromResources(this, R.array.Radio56026_track_files, R.array.Radio56026_track_titles,
					R.array.Radio56026_track_descriptions, R.array.Radio56026_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlayOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				this.playlist = builder.build();
				refreshTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio56026_track_types,
					R.array.Radio56026_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Radio56026_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Make volume buttons control music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		applyToolbarColor(-1);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast it receives.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Dialog 3 is an indeterminate wait dialog whose cancel aborts the running info task; dialog 2
	 * inflates a new trackInfoView for the results. Any other id is left to super.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		switch (id) {
			case 3 : {
				final ProgressDialog waitDialog = new ProgressDialog(this);
				waitDialog.setMessage(getString(R.string.getting_track_info));
				waitDialog.setIndeterminate(true);
				waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface arg0) {
						// The wait dialog is removed here only when a task is running; with no
						// task the cancel just dismisses it.
						if (Radio56026.this.trackInfoTask != null) {
							Radio56026.this.trackInfoTask.cancel(true);
							Radio56026.this.trackInfoTask = null;
							Radio56026.this.gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				dialog = waitDialog;
			}
				break;

			case 2 :
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						Radio56026.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						Radio56026.this.showingTrackInfo = false;
					}
				}).create();
				break;

			default :
				break;
		}

		return dialog != null ? dialog : super.onCreateDialog(id);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancelling the info task keeps its result from reaching a destroyed activity through
		// showTrackInfo.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.gettingTrackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the list position before expanding. Share prefers the service's now-playing
	 * text (unless it equals R.string.no_track), appends a remote URI, then falls back to the
	 * playlist's current item and finally to the app name. The shuffle items leave handled false,
	 * so super also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			default :
				break;

			case R.id.refresh :
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Refresh", "Radio56026");
				Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Refresh", null);
				handled = true;
				break;

			case R.id.stop :
				if (this.audioService != null) {
					final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.share :
				String nowPlaying = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String title = this.audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else {
					if (this.playlist != null) {
						if (this.playlist.getCurrentIndex() != -1) {
							nowPlaying = buildListeningText(this.playlist.getCurrentItem());
						}
					}
				}

				// If no info is stored for current item, show app name in the "Listening to" text
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppResources.getAppName(this, this.appNameResId));
				}

				final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);

				handled = true;
				break;

			case R.id.shuffle_mode_on :
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off :
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off :
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single :
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all :
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track :
				// Only shows a toast; no track is located.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, so the list position and player state are stored before the
		// activity may be stopped.
		savePlaylistState();
		this.retainingInstance = false;
	}

	/**
	 * For dialog 2, the title falls back to R.string.track_has_no_title, and each of the artist,
	 * album, year, metadata and description rows shows its heading, separator line and text only
	 * when its value is non-empty.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView text;
				View heading;
				View line;
				text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					text.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
				}

				heading = this.trackInfoView.findViewById(R.id.artist_heading);
				line = this.trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new description text has been
						// laid out.
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Radio56026.this.trackInfoScrollY);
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
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Start getting info
			final AudioItem item = this.gettingTrackInfoItem;
			// Live streams use StreamInfoTask unless their URI is the last bad one, which shows
			// empty info directly. Asset items open the asset file, prefixed with the playlist
			// folder when it is non-empty (folder "radio", uri "a.mp3" gives "radio/a.mp3"); other
			// items use RemoteInfoTask. Each task reports back through a listener or callback
			// built for this activity and item.
			if (item != null) {
				if (item.type.isLiveStream()) {
					final String uri = item.uri;
					if (isNotLastBadHtml(uri)) {
						this.gettingTrackInfoItem = item;
						final StreamInfoTask task = new StreamInfoTask(new Radio56026_TrackInfoPlayerListener(this, item));
						this.trackInfoTask = task;
						task.execute(uri);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					this.gettingTrackInfoItem = item;

					final MetadataCallback callback = new Radio56026_TrackInfoMetadataCallback(this, item);
					if (item.isAsset()) {
						final MetadataTask task = new MetadataTask(callback);
						this.trackInfoTask = task;
						try {
							String folder = this.playlist != null ? this.playlist.folder : null;
							String uri = item.uri;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							task.execute(getAssets().openFd(uri));
						} catch (final IOException e) {
							// If the asset cannot be opened, the task markers are cleared and an
							// error runnable is posted instead.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.gettingTrackInfoItem = null;
							if (this.mainHandler != null) {
								this.mainHandler.post(new Radio56026_TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						final RemoteInfoTask task = new RemoteInfoTask(callback);
						this.trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no item to fetch, a toast runnable is posted and an error event is logged.
				if (this.mainHandler != null) {
					this.mainHandler.post(new Radio56026_TrackInfoToastRunnable(this));
				}
				Analytics.logEvent(ANALYTICS_ACTIVITY_TYPE, "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Always OFF; the playlist receivers apply it to each newly loaded or expanded playlist, so
	 * repeat mode resets on every load.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// The request code equals the ringtone type chosen in setRingtoneWithPermission, and the
		// row comes from pendingTrackIndex. The pending fields are cleared after every result,
		// including unknown codes handed to super.
		switch (requestCode) {
			case 1 :
				// Check if permission was granted
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Start ringtone service
					startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2 :
				// Check if permission was granted
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Start ringtone service
					startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3 :
				// Check if permission was granted
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Start ringtone service
					startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingPermissionRequest = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only for expandable playlists: an EXPANDED status triggers another expansion and a SAVED
		// status reloads the file with a 24-hour maximum age.
		if (this.playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus status = Radio56026_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle state) {
		super.onSaveInstanceState(state);

		// The in-flight item is saved only when present; onCreate treats its presence as "info was
		// being shown".
		if (this.gettingTrackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
		}
		state.putString("LastBad7Html", this.lastBadTrackInfoHtml);

		state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// last stored value is not saved here.
		if (this.showingTrackInfo) {
			// Save scroll position if track info is being shown
			if (this.trackInfoView != null) {
				final View view = this.trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					this.trackInfoScrollY = view.getScrollY();
					state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		state.putString("TrackInfoTitle", this.trackInfoTitle);
		state.putString("TrackInfoAlbum", this.trackInfoAlbum);
		state.putString("TrackInfoArtist", this.trackInfoArtist);
		state.putString("TrackInfoYear", this.trackInfoYear);
		state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		state.putString("TrackInfoDescription", this.trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", this.needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		state.putString("StatusText", this.statusText);
	}

	/**
	 * Reads the player preference, binds the audio service with a START intent unless a bind is
	 * active or pending, and registers the three local receivers. The final UI update may run
	 * before the service connects; onServiceConnected repeats it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Get player preference
		this.playerPreference = PodcastPreferences.getPlayerType(this);

		// Bind audio service if needed
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			final Intent intent = new Intent(
				"com.mivorio.dev130378.app295281.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
			bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter(
				"com.mivorio.dev130378.app295281.Radio56026.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app295281.Radio56026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app295281.Radio56026.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app295281.Radio56026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app295281.Radio56026.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is busy, so an in-progress load or expansion is not
		// overlapped.
		if (this.playlistExpandable && !Radio56026_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Unbinding only when bound; both flags reset so the next onStart binds again.
		if (this.serviceBound) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Dropping cached views forces fresh lookups, and a fresh title write, after the activity
		// restarts.
		this.trackTitleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}


	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int navBarColor) {
		// A swatch of -1 leaves the controls background unchanged; the navigation bar color is
		// still applied to the control tint.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				// Media controls and seekbar
				layout.setBackgroundColor(this.swatchColor);
			}
		}

		applyToolbarColor(navBarColor);
	}

	/**
	 * With -1 the color comes from the toolbar theme's text color; the accent is then derived from
	 * the theme's tint for that color. Play, pause and stop icons are tinted with SRC_IN, and the
	 * title and time text take the same color.
	 */
	private void applyToolbarColor(final int newColor) {
		if (newColor == -1) {
			final int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				this.toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, resId));
			}
		} else {
			this.toolbarColor = newColor;
		}
		this.toolbarAccentColor = this.toolbarColor;

		// Determine the toolbarAccentColor
		final int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			this.toolbarAccentColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, resId), this.toolbarColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.toolbarColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.toolbarColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is either forced into the action bar with its icon or removed.
		if (this.shareActionVisible) {
			final MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set, and a deferred refresh
		// animation is started once the item exists.
		this.refreshMenuItem = null;
		if (this.needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Broadcasts are ignored unless the service plays this activity's playlist. State changes
	 * update controls, blinker and time, and always end with a list redraw; position changes move
	 * the seek bar and time; text changes update the title; errors show their message as the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (Radio56026.this.isPlayingThisPlaylist() == false) {
				return;
			}

			if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);

				// valueOf needs the exact name of a PlaybackState constant. A missing or unknown
				// STATE extra would throw here.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Stopped :
						if (Radio56026.this.seekBar == null) {
							Radio56026.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (Radio56026.this.seekBar != null) {
							Radio56026.this.seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((Radio56026.this.blinker != null) && (Radio56026.this.currentTimeView != null)) {
							Radio56026.this.blinker.stop();
							// Make sure the time text is visible
							Radio56026.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						// Clears the title after a stop unless it already shows the
						// R.string.no_track text.
						if (Radio56026.this.statusText != null
							&& !Radio56026.this.statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					case Paused :
						updatePlayPauseButtons(false);
						if (Radio56026.this.blinker != null) {
							Radio56026.this.blinker.start();
						}
						break;

					case Preparing :
						if (Radio56026.this.audioService != null) {
							setTrackTitle(Radio56026.this.audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((Radio56026.this.blinker != null) && (Radio56026.this.currentTimeView != null)) {
							Radio56026.this.blinker.stop();
							// Make sure the time text is visible
							Radio56026.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (Radio56026.this.seekBar != null) {
							Radio56026.this.seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Playing :
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if ((Radio56026.this.blinker != null) && (Radio56026.this.currentTimeView != null)) {
							Radio56026.this.blinker.stop();
							// Make sure the time text is visible
							Radio56026.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					default :
						break;

				}

				final RecyclerView.Adapter adapter = Radio56026.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
				if (Radio56026.this.seekBar != null) {
					// A missing position extra defaults to 0, shown as the formatted zero time.
					final int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
					Radio56026.this.seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					final int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes R.string.no_track. While the service is Stopped, non-empty
				// text is blanked unless the current status is the no-track text; for example a
				// late title after a stop leaves the title empty.
				String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (Radio56026.this.audioService != null
						&& Radio56026.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (Radio56026.this.statusText != null
							&& !Radio56026.this.statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}

				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes
			} else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handles manager replies. A load or expansion adopts the shared playlist, resets repeat to
	 * OFF, keeps the shuffle mode, syncs it with the service, redraws the list and, when the
	 * service had no playlist or the same one, hands it to the service. A missing playlist file
	 * triggers expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev130378.app295281.Radio56026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playInService is decided before the playlist field is replaced, so it compares
				// the service with the old playlist.
				boolean playInService = false;
				if (Radio56026.this.audioService != null) {
					final Playlist servicePlaylist = Radio56026.this.audioService.getPlaylist();
					if (servicePlaylist == null) {
						playInService = true;
					} else {
						if (servicePlaylist.isSamePlaylist(Radio56026.this.playlist)) {
							playInService = true;
						}
					}
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				// getPlayOrder is also read before the replacement, so the new playlist inherits
				// the old playlist's shuffle mode.
				final Playlist.ShuffleMode shuffleMode = getPlayOrder();
				final Playlist ringTonePlaylist = Radio56026_PlaylistManager.getSharedPlaylist();
				if (ringTonePlaylist != null) {
					Radio56026.this.playlist = ringTonePlaylist;
					Radio56026.this.playlist.repeatMode = repeatMode;
					Radio56026.this.playlist.shuffleMode = shuffleMode;

					syncPlaylist();

					refreshTrackList();
					// Only the loaded path saves here; the expansion request already asked the
					// service to save after expanding.
					savePlaylist();

					if (playInService) {
						Radio56026.this.audioService.setPlaylist(Radio56026.this.playlist);
						Radio56026.this.audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (Radio56026.this.audioService != null) {
						if ((isPlayingThisPlaylist())
							&& (Radio56026.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
							if (Radio56026.this.blinker != null) {
								Radio56026.this.blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev130378.app295281.Radio56026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app295281.Radio56026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playInService = false;
				if (Radio56026.this.audioService != null) {
					final Playlist servicePlaylist = Radio56026.this.audioService.getPlaylist();
					if (servicePlaylist == null) {
						playInService = true;
					} else {
						if (servicePlaylist.isSamePlaylist(Radio56026.this.playlist)) {
							playInService = true;
						}
					}
				}
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlayOrder();
				final Playlist ringTonePlaylist = Radio56026_PlaylistManager.getSharedPlaylist();
				if (ringTonePlaylist != null) {
					Radio56026.this.playlist = ringTonePlaylist;
					Radio56026.this.playlist.repeatMode = repeatMode;
					Radio56026.this.playlist.shuffleMode = shuffleMode;

					syncPlaylist();

					refreshTrackList();
					if (playInService) {
						Radio56026.this.audioService.setPlaylist(Radio56026.this.playlist);
						Radio56026.this.audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev130378.app295281.Radio56026.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app295281.Radio56026.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf needs the exact name of a PlaylistStatus constant; only an expansion
					// error stops the refresh animation, and load or save errors change nothing.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING :
						case ERROR_SAVING :
							break;

						case ERROR_EXPANDING :
							stopRefreshAnimation();
							break;

						default :
							break;
					}

				}
			}
		}

		/**
		 * When the service already holds a playlist with different contents that is the same
		 * playlist, the playing track is kept selected: the old index is reused if the old list's
		 * item there is the service's current item, otherwise the item is searched by identity and
		 * then by URI. Example: old index -1 and the playing URI at row 6 in the new list selects
		 * row 6. A different playlist returns early and the service keeps its own.
		 */
		private void syncPlaylist() {
			final Playlist newPlaylist = Radio56026.this.playlist;

			if (Radio56026.this.audioService != null && newPlaylist != null) {
				final Playlist oldPlaylist = Radio56026.this.audioService.getPlaylist();
				if (oldPlaylist != null) {
					Playlist.prepare();

					if (!oldPlaylist.isEqualTo(Radio56026.this.playlist)) {
						if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
							return;
						}

						// Try to keep the track selection for the new playlist
						int newIndex = -1;

						int oldIndex = oldPlaylist.getCurrentIndex();
						if (oldIndex != -1 && AudioItem.areSame(oldPlaylist.getItem(oldIndex), Radio56026.this.audioService.getCurrentItem())) {
							// Keep same position
							newIndex = oldIndex;
						} else {
							// Try to match item in currently loaded playlist
							final AudioItem playingItem = Radio56026.this.audioService.getCurrentItem();
							if (playingItem != null) {
								newIndex = newPlaylist.indexOf(playingItem);
								if (newIndex == -1) {
									newIndex = newPlaylist.indexOfUri(playingItem.uri);
								}
							}
						}

						if (newPlaylist.isValidIndex(newIndex)) {
							newPlaylist.setCurrentIndex(newIndex);
						}
					}

					// Make sure the playlist object remembers the current AudioService state
					newPlaylist.playerState = Radio56026.this.audioService.getState();
				}
				// Reached whenever the early return is not taken, including when the service had
				// no playlist.
				Radio56026.this.audioService.setPlaylist(newPlaylist);
				Radio56026.this.audioService.playerType = 3;
			}
		}
	}

	/**
	 * Both ringtone broadcasts are received and ignored.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Ring tone set - nothing else to do
			} else if ("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action)) {
				// Error setting ring tone - nothing else to do
			}
		}
	}

	// Brings the cache states of the playlist items in line with the player and the stored files
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The owning activity, whose playlist and services are read from the background thread.
		 */
		Radio56026 activity;

		CacheSyncTask(final Radio56026 activity) {
			this.activity = activity;
		}

		/**
		 * Walks every row until cancelled. Cached flags are checked against the files on disk,
		 * queued downloads start when allowed, PLAYING or STREAMING states on rows that are not
		 * the current track become STOPPED, and the current row gets PLAYING, STREAMING or PAUSED
		 * from the service. Without an audio service only the cached-file checks run. The result
		 * tells onPostExecute whether anything changed.
		 */
		@Override
		protected final Object doInBackground(final Object... params) {
			final Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if (playlist != null && this.activity.audioCacheService != null) {
				final boolean storageAvailable = NetworkUtils.isCacheAvailable();
				final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (this.activity.audioService != null) {
					final boolean playingThis = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					final AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isCurrent = item.isSameAs(currentItem);
							if (this.activity.audioCacheService.isTracked(uri)) {
								final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// A cached item whose file is missing, or whose storage is
									// unavailable, is marked uncached.
									if (!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
										this.activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setCached(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState status = cacheItem.state;
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.activity.audioCacheService.download(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
									&& (!playingThis || !isCurrent)) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThis && isCurrent) {
								final AudioCacheService service;
								final CacheItem.CacheState newStatus;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										service = this.activity.audioCacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										service = this.activity.audioCacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current row that is neither playing nor paused keeps its
									// stored state and the loop moves on.
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									service = this.activity.audioCacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					final int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (this.activity.audioCacheService.isTracked(uri)) {
								final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
										// In this branch, only items whose cached flag disagrees
										// with the file on disk are updated and counted as
										// changed.
										continue;
									}
									this.activity.audioCacheService.setCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
										this.activity.audioCacheService.setCached(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				final AudioCacheService service = this.activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only when the task finished uncancelled, something changed and the
		 * list view still exists.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && this.activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
