/*
 * Shows a list of radio stations built from string-array resources or from a saved playlist file,
 * and drives playback through a bound audio service. onCreate either builds the playlist directly
 * or asks the playlist manager service to load or expand it; the manager's broadcasts reach
 * PlaylistManagerReceiver, which syncs the result with the audio service and refreshes the list.
 * onStart binds the player service and registers three local receivers, and onStop saves, unbinds
 * and unregisters them in the same pairs. Setting a ringtone passes pendingRequestCode and
 * pendingIndex through a confirm dialog, the system write-settings screen and a runtime permission
 * callback. Track info flows from a context item through a progress dialog, whose preparation
 * starts a loader, into showTrackInfo and the info dialog.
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
 * Acts as the click listener for the play, pause and stop buttons, and as the item-click and
 * context-menu listener for the rows of the AudioListAdapter it creates in refreshList.
 */
public class Radio56027 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Used as the analytics category for every event logged here; getEventName lowercases it, so
	 * the event name becomes "radio_event".
	 */
	private final static String ACTIVITY_TYPE = "Radio";

	/**
	 * Name given to every PlaylistBuilder in this class, both when building from resources in
	 * onCreate and when asking the manager to expand in refreshPlaylist.
	 */
	private final static String PLAYLIST_NAME = "Radio56027/radio_playlist_295281_130378_56027";
	/**
	 * Same file name is passed to the manager for load, expand-and-save, and save, and to
	 * createLoadIntent for the download autoplay path, so all of them read and write one file.
	 */
	private final static String PLAYLIST_FILENAME = "Radio56027_playlist.json";
	/**
	 * Merged into the cache service's current file as soon as the cache connection is established.
	 */
	private final static String CACHE_FILENAME = "Radio56027_cache.dat";
	private final static String PLAYER_NAME = "Radio56027";

	private final static String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; passed as the maximum age when loading the saved
	 * playlist from onCreate and onRestart.
	 */
	private final static long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

	/**
	 * Both ids go through showDialog/removeDialog, so the framework creates each dialog once in
	 * onCreateDialog and refills it in onPrepareDialog on every show.
	 */
	private final static int DIALOG_ID_TRACKINFO = 2;
	private final static int DIALOG_ID_GETTING_TRACKINFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private final static int REQUEST_CHANGE_CONFIG = 50;

	// context menu groups; the first three double as permission request codes
	private final static int GROUP_RINGTONE = 1;
	private final static int GROUP_NOTIFICATION = 2;
	private final static int GROUP_ALARM = 3;
	private final static int GROUP_SHARE = 4;
	private final static int GROUP_INFO = 6;
	private final static int GROUP_DOWNLOAD = 11;
	private final static int GROUP_DOWNLOAD_IN_BACKGROUND = 12;
	private final static int GROUP_STOP_DOWNLOAD = 13;
	private final static int GROUP_PLAY = 14;
	private final static int GROUP_PLAY_IN_BACKGROUND = 15;
	private final static int GROUP_PAUSE = 16;
	private final static int GROUP_STOP = 17;
	private final static int GROUP_DELETE_CACHE_FILE = 18;
	private final static int GROUP_DELETE_DOWNLOAD = 19;

	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; used only by
	 * isParentReachable.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int toolbarColor;
	/**
	 * Holds the ringtone group across the confirm dialog, the write-settings screen and the
	 * permission callback; -1 means nothing is pending, and every outcome path sets it back to -1.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist row index that goes with pendingRequestCode; setRingtone reads it when the
	 * permission result arrives.
	 */
	private int pendingIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager localBroadcast;
	/**
	 * A single Toast is created lazily and reused, so a new message replaces the one on screen
	 * rather than queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Default tint, replaced by applyTheme in onCreate and again whenever onToolbarSwatchReady
	 * delivers colours.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * Last text passed to setTitleText; saved and restored with the instance state and compared
	 * against the no_track string to decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * Set when the player connection reports a connection and cleared on disconnect or in onStop;
	 * onStart and playTrack only bind when it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Guards against a second bindService call while the first bind is still pending; cleared
	 * together with serviceBound in onStop.
	 */
	private boolean serviceStarting = false;

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The three ringtone flags start false, so onCreateItemContextMenu leaves those items out and
	 * onContextItemSelected ignores those groups.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareItem = true;
	/**
	 * Flipped on every blinker tick so the time text alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean blinkVisible = false;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Created with the activity, so posted runnables run on the thread that created it;
	 * showTrackInfo and the asset error path post their dialog changes through it.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	/**
	 * The trackInfo fields hold what the info dialog displays; onSaveInstanceState stores them and
	 * onCreate reads them back, so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. A non-null value tells onPrepareDialog to start a loader,
	 * and it is saved as a parcelable so a recreated activity can restart the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * Running info loader; cancelled when the progress dialog is cancelled and in onDestroy, and
	 * cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Compared by isNewBadHtml and carried across recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the resource arrays describe a playlist the manager must expand; it decides
	 * whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers that the refresh animation was requested before the options menu existed;
	 * onCreateOptionsMenu starts the animation once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; set when the playlist is
	 * expandable and saved with the instance state.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	/**
	 * Row to play once both the playlist and the service are ready, read from the "AutoPlayTrack"
	 * extra on a fresh start; -1 means none, and it is reset after one use.
	 */
	private int autoPlayTrack = -1;
	/**
	 * -1 is the same int as 0xFFFFFFFF, so the check in onCreate always replaces this initial
	 * value with the accent colour.
	 */
	int themeColor = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private CacheSyncTask syncTask;
	private View trackInfoView;

	/**
	 * Receives the AudioService instance and reconciles its playlist with this screen's playlist
	 * before any pending autoplay starts.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder only carries a reference to the service; the result may be null, which is
			// why the later steps test audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null) {
				// When the service is paused on this screen's playlist, the blinker starts at once
				// so the paused time flashes without waiting for a STATE_CHANGED broadcast.
				if (isCurrentPlaylistActive() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			// With an empty service playlist this screen's playlist is handed over; with the same
			// playlist the service's instance is adopted so both sides and the adapter share one
			// object and its current index. A different playlist is left playing untouched.
			if (playlist != null && audioService != null) {
				Playlist serviceTracks = audioService.getPlaylist();
				if (serviceTracks == null || serviceTracks.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(serviceTracks)) {
					playlist = serviceTracks;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					RecyclerView recyclerView = Radio56027.this.recyclerView;
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceTracks);
					}
				}
				// An explicit track from the launch intent wins over autoPlayFirst; both are
				// cleared so the autoplay runs only once per start.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Handles the cache service connection; on connect the service is switched to the shared cache
	 * file before this screen's cache file is merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeCacheFile(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Drops the playlistLoader reference along with the bound flag.
			cacheBound = false;
			playlistLoader = null;
		}
	};

	/**
	 * Each tick swaps the time text between visible and invisible; callers that stop the blinker
	 * set the view back to VISIBLE themselves, since stopping alone can leave it hidden.
	 */
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second and reschedules itself only while isPlaying is
	 * true, so the loop ends by itself on pause or stop. A position of -1 shows "0:00"; for
	 * example 65000 ms is formatted by TimeFormatter for the time text.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int trackPosition = audioService.getPosition();
					if (trackPosition != -1) {
						seekBar.setProgress(trackPosition);
						setTimeText(TimeFormatter.format(trackPosition));
					} else {
						seekBar.setProgress(trackPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int trackPosition = audioService.getPosition();
					if (trackPosition != -1) {
						setTimeText(TimeFormatter.format(trackPosition));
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
	 * Builds share text as "title (artist, album, year) uri" with absent parts and their commas
	 * left out, then wraps it in the listening_to string. Example: title "Jazz", no artist, album
	 * "Live", year "1999" gives "Jazz (Live, 1999)".
	 */
	private String describeItem(AudioItem item) {
		String title = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;
				boolean hasArtist = itemArtist != null
						&& itemArtist.length() > 0;
				boolean hasAlbum = itemAlbum != null
						&& itemAlbum.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";
					if (hasArtist) {
						itemTitle += itemArtist;
						if (hasAlbum) {
							itemTitle += ", " + itemAlbum;
						}
						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					} else if (hasAlbum) {
						itemTitle += itemAlbum;
						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					} else if (hasYear) {
						itemTitle += itemYear;
					}
					itemTitle += ")";
				}
				// A shareable uri is appended after a single space, following the bracketed
				// details when they exist.
				if (item.hasShareableUri()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += item.uri;
				}
				title = itemTitle;
			} else {
				// Without a title the raw uri is used alone, and no shareable check applies on
				// this branch.
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0) {
					title = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Stores the request in the pending fields first so any later callback can find it. When the
	 * storage permission is missing, the request goes to the system, with a rationale dialog first
	 * if the platform asks for one, and the answer arrives in onRequestPermissionsResult under the
	 * same group code. When the permission is already granted, the action runs at once.
	 */
	private void checkStoragePermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The dialog asks with pendingRequestCode, read when OK is
									// pressed, rather than with the method's parameter.
									ActivityCompat
											.requestPermissions(
													Radio56027.this,
													new String[] { WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// The request code doubles as the menu group, so groups 1 to 3 map to the ringtone,
			// notification and alarm types; any other code does nothing and the pending state is
			// cleared.
			switch (requestCode) {
			case GROUP_RINGTONE:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case GROUP_NOTIFICATION:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case GROUP_ALARM:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file if it is no older than
	 * maxAgeMillis_; PlaylistManagerReceiver handles the loaded and not-loaded broadcasts, and a
	 * not-loaded result leads to refreshPlaylist.
	 */
	private void startLoadPlaylist(long maxAgeMillis_) {
		Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio56027.PlaylistManager.action.LOAD",
				null, this, Radio56027_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis_);
		startService(intent);
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * cache path the service builds for that name.
	 */
	private boolean hasLocalFile(String localFileName) {
		return audioCacheService != null && localFileName != null && localFileName.length() > 0
				&& new File(audioCacheService.getCachePath(localFileName)).exists();
	}

	/**
	 * Reconciles each cache record of the playlist with the files on disk and with live playback,
	 * off the UI thread. It returns TRUE when any record was changed, so that onPostExecute
	 * redraws the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio56027 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				// Both network checks are read once per run rather than once per track.
				boolean cacheUsable = NetworkUtils.isCacheAvailable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				boolean active;
				AudioItem current;
				// active tells whether the service holds this playlist; when it does not, an empty
				// item stands in for the current one, so no track matches it.
				if (owner.audioService != null) {
					active = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					if (active) {
						current = owner.audioService.getCurrentItem();
					} else {
						current = AudioItem.empty();
					}
					int trackCount = owner.playlist.size();
					// The loop also stops early once the task is cancelled, which onStop does.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = owner.playlist.getItem(i);
						if (track != null) {
							String fileName = track.uri;
							boolean isCurrent = track.isSameAs(current);
							if (owner.audioCacheService.isTracked(fileName)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(fileName);
								// A cached head is kept only if the cache is usable and its file
								// still exists; otherwise the flag is cleared and the change is
								// reported.
								if (cacheItem.cached) {
									// IF HAVE HEAD, TRY TO CONFIRM IT
									if (!(cacheUsable && owner.hasLocalFile(cacheItem.fileName))) {
										owner.audioCacheService.setCached(fileName, false);
										result = true;
									}
								} else if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									// IF HAVE FULL DOWNLOAD, TRY TO CONFIRM IT
									if (cacheUsable && owner.hasLocalFile(cacheItem.fileName)) {
										owner.audioCacheService.setCached(fileName, true);
									} else {
										owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads start only when downloading is allowed and the
								// track is downloadable and not a live stream.
								if (downloadAllowed && cacheState ==
										CacheItem.CacheState.QUEUED) {
									// IF QUEUED, START DOWNLOAD
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										owner.audioCacheService.download(track.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any track other than the
									// service's current one is turned into STOPPED.
									if (!active || !isCurrent) {
										owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track gets STREAMING, PLAYING or PAUSED from the
							// service; when the service is stopped the record is left as it is.
							if (active && isCurrent) {
								CacheItem.CacheState playbackState;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										playbackState = CacheItem.CacheState.STREAMING;
										owner.audioCacheService.setStatus(fileName,	playbackState);
									} else {
										playbackState = CacheItem.CacheState.PLAYING;
										owner.audioCacheService.setStatus(fileName,	playbackState);
									}
									result = true;
								} else if (owner.audioService.isPaused()) {
									playbackState = CacheItem.CacheState.PAUSED;
									owner.audioCacheService.setStatus(fileName,	playbackState);
									result = true;
								}
							}
						}
					}
				} else {
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled();
							i++) {
						AudioItem track = owner.playlist.getItem(i);
						if (track != null) {
							String fileName = track.uri;
							if (owner.audioCacheService.isTracked(fileName)) {
								CacheItem cacheItem = owner.audioCacheService
										.getCacheItem(fileName);
								if (cacheItem.cached) {
									// IF HAVE HEAD, TRY TO CONFIRM IT
									if (cacheUsable && owner.hasLocalFile(cacheItem.fileName)) {
										continue;
									}
									owner.audioCacheService.setCached(fileName, false);
									result = true;
								} else if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									// IF HAVE FULL DOWNLOAD, TRY TO CONFIRM IT
									if (cacheUsable && owner.hasLocalFile(cacheItem.fileName)) {
										owner.audioCacheService.setCached(fileName, true);
									} else {
										owner.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			return Boolean.valueOf(result);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the adapter only when the task was not cancelled and some record changed.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			Boolean boolResult = (Boolean)result;
			if (!isCancelled() && boolResult) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Called by the info loaders' listeners with the fetched result. It clears the loader and
	 * pendingItem at once so a cancel or a state save no longer sees a running fetch, then posts
	 * the UI work to the handler. A null or empty result shows only the title; otherwise a
	 * non-empty description is added after a blank line.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
		trackInfoLoader = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_ID_GETTING_TRACKINFO);
					String shout = "";
					if (trackInfo == null || trackInfo == StreamInfo.empty()) {
						trackInfoTitle = item.title;
					} else {
						String newLine = System.getProperty("line.separator");
						if (trackInfo.getDescription().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + trackInfo.getDescription();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status selects the online string; the text then lists current
						// and unique listeners, peak, maximum and bitrate, each on its own line.
						shout = getString(trackInfo.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline) +
							newLine +
							getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackInfo.currentListeners),
							Integer.valueOf(trackInfo.uniqueListeners)) +
							newLine +
							getString(R.string.metadata_peak_listeners,
							Integer.valueOf(trackInfo.peakListeners)) +
							newLine +
							getString(R.string.metadata_max_listeners,
							Integer.valueOf(trackInfo.maxListeners)) +
							newLine +
							getString(R.string.metadata_bitrate,
							Integer.valueOf(trackInfo.bitrate));
					}
					trackInfoShoutcast = shout;
					// Artist, album and year are cleared so onPrepareDialog hides those rows, and
					// the scroll offset resets to the top for the new content.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_TRACKINFO);
					Analytics.logEvent(ACTIVITY_TYPE, "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be the same
	 * object, and persists it under "PLAYLIST_MODE" with a synchronous commit. The options menu
	 * passes a null message to skip the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist serviceTracks = null;
		if (audioService != null) {
			serviceTracks = audioService.getPlaylist();
		}
		if (serviceTracks != null) {
			serviceTracks.shuffleMode = mode;
		}
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service receives the mode through setRepeatMode rather than a field write; the mode is
	 * persisted under "REPEAT_MODE" in the same preference file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One listener serves both buttons, so callers switch on which; back or a touch outside
	 * reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onclick,
			DialogInterface.OnCancelListener oncancel) {
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, onclick)
			.setNegativeButton(android.R.string.cancel, onclick)
			.setOnCancelListener(oncancel).create()
			.show();
	}

	/**
	 * Shows pause instead of play only when active is true and the service holds this playlist;
	 * the buttons are looked up lazily in case the view was not ready earlier.
	 */
	private void updateControls(boolean active) {
		boolean isMyAudio = false;
		if (active && isCurrentPlaylistActive()) {
			isMyAudio = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isMyAudio) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isMyAudio) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Null gives false; any uri different from lastBadHtml gives true. On false, onPrepareDialog
	 * skips the fetch for a live stream and shows empty info.
	 */
	private boolean isNewBadHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * On Android M and later the write-settings permission is granted from a system screen. OK
	 * opens that screen for this package, and onActivityResult continues with
	 * checkStoragePermission using the pending fields; any other answer clears them.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingIndex = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(
									Uri.parse("package:com.mivorio.dev130378.app295281"));
							startActivityForResult(
									intent,
									REQUEST_CHANGE_CONFIG);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * Null or empty messages are ignored, so callers may pass optional text directly.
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
	 * -1 (0xFFFFFFFF) means no colour was supplied, so the toolbar theme's text colour is used.
	 * secondaryColor is then tinted from the same theme, but only primaryColor reaches the play,
	 * pause and stop icons and the title and time text.
	 */
	private void applyTheme(int themeId) {
		int colAtt = R.attr.toolbar_theme;
		if (themeId != 0xFFFFFFFF) {
			primaryColor = themeId;
		} else {
			int toolbarThemeId = ThemeUtils.getThemeResId(this, colAtt);
			if (toolbarThemeId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this,
						toolbarThemeId));
			}
		}

		secondaryColor = primaryColor;
		int accTheme = ThemeUtils.getThemeResId(this, colAtt);
		if (accTheme != 0) {
			secondaryColor = ThemeUtils.getTintColor(
					ThemeUtils.getThemeStyle(this, accTheme), primaryColor);
		}

		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid, item not a live
	 * stream. Only then is SetRingtoneService started with the item, the playlist folder and the
	 * type; its outcome arrives as broadcasts to SetRingtoneReceiver.
	 */
	private void setRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Devices with no phone radio cannot take a ringtone, but notification and
						// alarm sounds are still allowed on them.
						if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(
									this,
									SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra(
									"com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							setRingtoneIntent.putExtra(
									"com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(setRingtoneIntent);
						}
					} else {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks up the time view lazily, so the call is harmless before the controls are inflated.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Sets the current index on the local playlist, reads the row item through the adapter, hands
	 * the playlist to the service and starts it with the play action and the track index.
	 * startService keeps playback running after unbinding.
	 */
	private void playTrack(int index) {
		AudioListAdapter adapter = null;
		AudioItem item = null;
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
			startService(startIntent);

			// Nulling the view makes the next updatePlaybackUi reload the now-playing title, since
			// it only sets the title while this reference is null.
			trackTitleView = null;
			// When not bound yet, binding with the same intent lets onServiceConnected refresh the
			// UI; otherwise it is refreshed here.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Keeps the text in statusText so onSaveInstanceState can store it and the Stopped handling
	 * can compare it.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other type throws
	 * IllegalArgumentException, and setRingtone only passes these three.
	 */
	private String getTypeLabel(int type) {
		int resId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private static String getEventName() {
		return ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	/**
	 * Registers an empty named playlist (current shuffle, repeat OFF, owner class) as the
	 * manager's current playlist, then asks the manager to expand it from four string arrays and
	 * save the result. The refresh animation runs until PLAYLIST_EXPANDED or an expanding error
	 * arrives.
	 */
	private void refreshPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev130378.app295281.Radio56027.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio56027_PlaylistManager.class);
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.name = 
			PLAYLIST_NAME;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio56027_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio56027_track_files);
		expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio56027_track_titles);
		expandIntent.putExtra(
				"com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio56027_track_descriptions);
		expandIntent.putExtra(
				"com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio56027_track_types);
		expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the "listIndex" saved by saveListPosition. This order lets a refresh keep the user's
	 * place.
	 */
	private void refreshList() {
		RecyclerView recyclerView = this.recyclerView;
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_radio56027));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}

		// A pending autoplay starts only when the service is stopped, or paused on another
		// playlist, so it never interrupts playback or restarts this paused playlist; the flags
		// are cleared either way.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist serviceTracks = audioService.getPlaylist();
				boolean isCurrentPlaylist = playlist.isSamePlaylist(serviceTracks);
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				Playlist serviceTracks = audioService.getPlaylist();
				boolean isCurrentPlaylist = playlist.isSamePlaylist(serviceTracks);
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * A named preference file shared by name, separate from the activity-private file that
	 * getPreferences returns for the list position.
	 */
	private SharedPreferences getAudioPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity",
				Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Falls back from the local playlist to the service and then to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffle = null;
		if (shuffle == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, plus the player state
	 * and current index, with a synchronous commit; onPause and the refresh action call it.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", 
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Most UI updates are gated by this, so events from a service that plays another screen's
	 * playlist are ignored here.
	 */
	private boolean isCurrentPlaylistActive() {
		boolean isStreamActive = false;
		if (audioService != null && playlist != null) {
			Playlist serviceTracks = audioService.getPlaylist();
			if (playlist.isSamePlaylist(serviceTracks)) {
				isStreamActive = true;
			}
		}
		return isStreamActive;
	}

	/**
	 * Before Android M no special permission is needed, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as having cellular; only PHONE_TYPE_NONE makes the result
	 * false.
	 */
	private boolean hasCellular() {
		boolean hasCellular = false;
		TelephonyManager tm = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			hasCellular = true;
		} else {
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				hasCellular = true;
			}
		}
		return hasCellular;
	}

	/**
	 * Expands the refresh item's action view; when the menu does not exist yet, the start is
	 * deferred through startProgressWhenReady.
	 */
	private void startRefreshAnimation() {
		boolean pendingStart = false;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		} else {
			pendingStart = true;
		}
		startProgressWhenReady = pendingStart;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service holds this playlist. It sets the time text, schedules
	 * progressUpdater one second ahead while playing, and updates the buttons; the title is filled
	 * only when the cached title view is null.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isCurrentPlaylistActive()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int trackPosition = audioService.getPosition();
				if (trackPosition != -1) {
					setTimeText(TimeFormatter.format(trackPosition));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is handed to the manager through its static setter before the SAVE intent is
	 * sent, so the service finds it when it runs.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = null;
		saveIntent = new Intent("com.mivorio.dev130378.app295281.Radio56027.PlaylistManager.action.SAVE", null, this,
				Radio56027_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio56027_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Keeps the service's position when a reloaded playlist replaces the one it plays. The index
	 * comes from the service's playlist; if that index is -1 or no longer points at the service's
	 * current item, it is searched in the new list by instance and then by uri. Example: the
	 * service is at index 3, but its item's uri is at row 5 of the new list, so row 5 becomes
	 * current.
	 */
	private void syncWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceTracks = audioService.getPlaylist();
			if (serviceTracks != null) {
				Playlist.prepare();
				if (!serviceTracks.isEqualTo(playlist)) {
					// When the service plays a different playlist, the method returns before
					// anything is handed over.
					if (!serviceTracks.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = serviceTracks.getCurrentIndex();
					if (index == -1 ||
						!AudioItem.areSame(serviceTracks.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							// try to match on instance
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								// try to match on fileName
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// sync local playlist state to service playlist state
				newPlaylist.playerState = audioService.getState();
			}
			// Reached whenever the service already has a playlist that matches or none at all, so
			// the service ends up holding newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Negative indexes, which mean no row, are ignored.
	 */
	@Override
	public void onItemClick(int index) {
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent(ACTIVITY_TYPE, "Play", PLAYER_NAME);
		}
	}

	/**
	 * The row index is stored as the menu item id, and onContextItemSelected reads it back with
	 * getItemId; the group id selects the action.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasCellular()) {
				menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(GROUP_NOTIFICATION, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(GROUP_ALARM, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio56027_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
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
	protected boolean isDetailActivity() {
		boolean isDetail = false;
		return isDetail;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen the pending ringtone request continues only if
	 * writing is now allowed and a request is still stored; otherwise the pending state is
	 * cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CHANGE_CONFIG:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingIndex != -1) {
					checkStoragePermission(pendingRequestCode, pendingIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Prev and next go to the service when it holds this playlist; otherwise only the local index
	 * moves and the list is redrawn. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
	 * and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		Intent startIntent = null;
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes from the playlist's current index, or 0 without a playlist.
					startIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex()
									: 0);
					startIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE",
							3);
					startService(startIntent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent(ACTIVITY_TYPE, "Play", PLAYER_NAME);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startIntent);
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistActive()) {
					startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(startIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView recyclerView = this.recyclerView;
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistActive()) {
					startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(startIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView recyclerView = this.recyclerView;
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = playlist != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * An item id of -1 carries no row and goes to super. Each group handled here returns true,
	 * even when its feature flag is off, so the menu event counts as consumed.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		final int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// Ringtone-type actions first need the write-settings permission; only then is
					// the storage permission checked.
					if (canWriteSettings()) {
						checkStoragePermission(GROUP_RINGTONE, itemId);
					} else {
						requestWriteSettingsPermission(GROUP_RINGTONE, itemId);
					}
				}
				result = true;
				break;
			case GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(GROUP_NOTIFICATION, itemId);
					} else {
						requestWriteSettingsPermission(GROUP_NOTIFICATION, itemId);
					}
				}
				result = true;
				break;
			case GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(GROUP_ALARM, itemId);
					} else {
						requestWriteSettingsPermission(GROUP_ALARM, itemId);
					}
				}
				result = true;
				break;
			case GROUP_SHARE:
				if (shareEnabled) {
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							String trackDescription = describeItem(track);
							// Falls back to naming the app when describeItem produced no text.
							if (trackDescription.length() == 0) {
								trackDescription = getString(R.string.listening_to,
										AppResources.getAppName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT,
									trackDescription);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				result = true;
				break;
			// Only records the item and opens the progress dialog; onPrepareDialog starts the
			// actual loader.
			case GROUP_INFO:
				if (this.playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						track.type.isLiveStream();
						pendingItem = track;
						showDialog(DIALOG_ID_GETTING_TRACKINFO);
					}
				}
				result = true;
				break;
			// Downloads the track and sets up autoplay: a PendingIntent that plays the row through
			// AudioService once the cache service finishes. It carries the playlist id, the
			// manager's action prefix, the title and a second PendingIntent that reloads the
			// playlist file.
			case GROUP_DOWNLOAD:
				if (this.playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// A fresh request code for each PendingIntent keeps it from being merged
						// with an earlier one that has an equal intent and the same code.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String trackTitle = track.title;
						Intent playIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX",
								Radio56027_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Radio56027_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// When the cache service is bound it is called directly; otherwise it
							// is started with a DOWNLOAD intent carrying the same uri and autoplay
							// data.
							if (audioCacheService != null) {
								audioCacheService.startDownload(track.uri, false, true, autoplayIntent);
							} else { 
								Intent downloadIntent = new Intent(
										"com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI",
										track.uri);
								downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent(ACTIVITY_TYPE, "Play", PLAYER_NAME);
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				result = true;
				break;
			// Same as the download above but without autoplay, so only the uri is passed.
			case GROUP_DOWNLOAD_IN_BACKGROUND:
				if (this.playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null && track.isDownloadable()) {
						if (!track.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(track.uri);
							} else {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI",
										track.uri);
								downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				result = true;
				break;
			case GROUP_STOP_DOWNLOAD:
				if (this.playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				result = true;
				break;
			case GROUP_PLAY:
			case GROUP_PLAY_IN_BACKGROUND:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent(ACTIVITY_TYPE, "Play", PLAYER_NAME);
				result = true;
				break;
			// Pause and stop act only when the row is the current track of the service's copy of
			// this playlist.
			case GROUP_PAUSE:
				if (audioService != null && this.playlist != null && 
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				result = true;
				break;
			case GROUP_STOP:
				if (audioService != null && this.playlist != null && 
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				result = true;
				break;
			case GROUP_DELETE_DOWNLOAD:
				if (this.playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(track.uri);
						} else {
							Intent deleteIntent = new Intent(
									"com.mivorio.dev130378.app295281.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI",
									track.uri);
							startService(deleteIntent);
						}
					}
				}
				result = true;
				break;
			// When the row is the track the service holds, the service is reset before its cached
			// file is deleted; other rows are deleted directly when the cache service is bound.
			case GROUP_DELETE_CACHE_FILE:
				boolean doUpdate = false;
				if (audioService != null && this.playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.reset();
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(playlist.getUri(itemId));
						}
						doUpdate = true;
					} else if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(playlist.getUri(itemId));
						doUpdate = true;
					}
					if (doUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				result = true;
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Inflates the controls, wires the buttons and the list, and restores saved state. It reads
	 * autoplay from a fresh launch intent, then gets the playlist: built directly from resources,
	 * loaded or expanded by the manager, or, when the manager is already busy, left to its
	 * broadcasts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio56027_activity_title);
		// This local shadows the field; it also becomes true when a pending info item is restored,
		// which affects the load age below.
		boolean showingTrackInfo = false;

		// The stub is given the radio controls layout before inflating, and its inflated id is
		// cleared so the inflated layout keeps its own id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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

		if (themeColor == 0xFFFFFFFF) {
			themeColor = AppResources.getAccentColor(this);
		}

		// Restores the fields written by onSaveInstanceState under the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfo = true;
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
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingTrackInfo = false;
		}

		Intent startIntent = getIntent();
		// Autoplay is read only on a fresh start, so recreation after rotation does not replay the
		// track.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is idle, an expandable playlist is loaded from its file; otherwise one
		// is built from the four resource arrays and shown at once.
		if (!Radio56027_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio56027_track_types,
					R.array.Radio56027_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = MILLISECS_PER_DAY;
				// With the info dialog open or pending, the maximum age is 0 instead of one day.
				if (this.showingTrackInfo || showingTrackInfo) {
					maxAge = 0;
				}
				startLoadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.name = 
					PLAYLIST_NAME;
				expander = expander.fromResources(this,
						R.array.Radio56027_track_files,
						R.array.Radio56027_track_titles,
						R.array.Radio56027_track_descriptions,
						R.array.Radio56027_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = currentShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				this.playlist = expander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio56027_track_types,
						R.array.Radio56027_track_files);
				needRefreshAction = playlistExpandable;
			}
			// When the manager is mid-expansion, the refresh animation resumes here;
			// PLAYLIST_EXPANDED stops it later.
			if (Radio56027_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyTheme take its colours from the toolbar theme.
		int toolbarTheme = -1;
		applyTheme(toolbarTheme);
	}

	/**
	 * The info dialog's inflated view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its rows. OK or cancel clears showingTrackInfo; cancelling the
	 * progress dialog stops the loader.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_ID_TRACKINFO:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(
					R.layout.audio_track_info,
					null);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this);
			builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
					});
			return builder.create();
		case DIALOG_ID_GETTING_TRACKINFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoLoader != null) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingItem = null;
						removeDialog(DIALOG_ID_GETTING_TRACKINFO);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Pins the share item, and keeps the refresh item only when needRefreshAction is set; a
	 * deferred refresh animation starts here now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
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
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	/**
	 * Cancels any info loader so it does not call back into a destroyed activity, and drops the
	 * service reference.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The shuffle items leave success false, so super also receives them; every other handled item
	 * returns true without super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		boolean success = false;
		Intent shuffleIntent;
		int id = item.getItemId();
		switch (id) {
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				success = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				success = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				success = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				shuffleIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(shuffleIntent);
			}
			success = true;
			break;
		// Share text comes from the service's now-playing text unless it is empty or equals
		// no_track, plus a shareable uri; without an active service it describes the playlist's
		// current item; with neither it names the app.
		case R.id.share:
			Intent shareIntent;
			String trackDescription = "";
			if (audioService != null &&
				audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
					!title.equals(getString(R.string.no_track))) {
					trackDescription = getString(R.string.listening_to, title);
				}
				AudioItem currentInfo = audioService.getCurrentItem();
				if (currentInfo != null &&
					currentInfo.hasShareableUri()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += currentInfo.uri;
				}
			} else if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					AudioItem selectionItem = playlist.getCurrentItem();
					trackDescription = describeItem(selectionItem);
				}
			}
			if (trackDescription.length() == 0) {
				trackDescription = getString(R.string.listening_to,
						AppResources.getAppName(this, themeColor));
			}
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
			startActivity(shareIntent);
			success = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			success = true;
			break;
		case R.id.refresh:
			// The list position is saved before expanding so refreshList can restore it when
			// PLAYLIST_EXPANDED arrives.
			saveListPosition();
			refreshPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent(ACTIVITY_TYPE, "Refresh", PLAYER_NAME);
			Analytics.logEvent(ACTIVITY_TYPE, "Refresh", null);
			success = true;
			break;
		default:
			break;
		}
		if (!success) {
			boolean superResult = super.onOptionsItemSelected(item);
			if (superResult) {
				result = true;
			} else {
				result = false;
			}
		} else {
			result = true;
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here keeps the position when the screen leaves the foreground.
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Refills the info dialog on every show. Each optional section shows its heading, line and
	 * text only when its string is non-empty and hides all three otherwise; the description scroll
	 * offset is restored after layout through a post.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_ID_TRACKINFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					String title = null;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					tv.setText(title);
				}
				View labelView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&	trackInfoShoutcast.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (	trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					if (labelView != null) {
						labelView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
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
					if (labelView != null) {
						labelView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		// Starts the loader that fits the item: live streams query the server status page, assets
		// are read through a file descriptor, and everything else is read as a remote file. The
		// dialog is removed once the result arrives.
		case DIALOG_ID_GETTING_TRACKINFO:
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				if (item.type.isLiveStream()) {
					// For a live stream, a uri equal to lastBadHtml skips the fetch and shows the
					// dialog with empty info.
					if (isNewBadHtml(item.uri)) {
						pendingItem = item;
						StreamInfoTask.PlayerListener infoListener = new Radio56027_TrackInfoPlayerListener(this, item);
						StreamInfoTask downloadTask = new StreamInfoTask(infoListener);
						trackInfoLoader = downloadTask;
						downloadTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingItem = item;
					MetadataCallback infoListener = new Radio56027_TrackInfoMetadataCallback(this, item);
					if (item.isAsset()) {
						MetadataTask assetInfoTask = new MetadataTask(infoListener);
						trackInfoLoader = assetInfoTask;
						try {
							String filePath = item.uri;
							// Asset paths are relative to the playlist folder when the folder is
							// non-empty.
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								filePath = assetFolder + "/" + filePath;
							}
							AssetFileDescriptor fd = getAssets().openFd(filePath);
							assetInfoTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_ID_GETTING_TRACKINFO);
									}
								});
							}
						}
					} else {
						RemoteInfoTask streamInfoTask = new RemoteInfoTask(infoListener);
						trackInfoLoader = streamInfoTask;
						String fileName = item.uri;
						streamInfoTask.execute(new String[] { fileName });
					}
				}
			}  else {
				// Reached after a restore with no saved pending item. The spinner is dismissed, a
				// toast tells of the failure and the case is logged.
				if (handler != null) {
					handler.post(new Radio56027_TrackInfoToastRunnable(this));
				}
				Analytics.logEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AudioItem null)");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * Uses pendingIndex stored before the request, since the callback carries only the group; the
	 * pending state is cleared whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case GROUP_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case GROUP_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case GROUP_ALARM:
			if (grantResults.length > 0 && grantResults[0] ==
					PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingIndex = -1;
	}

	/**
	 * For expandable playlists the manager's stored status decides: EXPANDED triggers a new
	 * expansion, SAVED a load with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio56027_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = MILLISECS_PER_DAY;
				startLoadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle data) {
		super.onRestoreInstanceState(data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change restart until the next onPause clears it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the info dialog shows; all other
	 * keys match those read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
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
		// Refreshes playerType from the podcast preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding is skipped while already bound or still binding, so repeated starts do not stack
		// connections.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent playerIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null,
					this, AudioService.class);
			playerIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE",
					3);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		IntentFilter intentFilter;
		// Each receiver is created and registered only when null, and onStop unregisters and nulls
		// it, so registrations stay paired.
		if (audioReceiver == null) {
			intentFilter = new IntentFilter(
					"com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev130378.app295281.Radio56027.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app295281.Radio56027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app295281.Radio56027.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app295281.Radio56027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app295281.Radio56027.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Brings the controls up to date at once in case the service was already bound.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is written to its file unless the manager is already saving.
		if (playlistExpandable && !Radio56027_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the cached title view makes the next updatePlaybackUi reload the now-playing
		// text.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * -1 (0xFFFFFFFF) means no primary colour, so the controls background is left as it is; the
	 * secondary colour still goes to applyTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int colorSecondary) {
		if (colorPrimary != 0xFFFFFFFF) {
			toolbarColor = colorPrimary;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(colorSecondary);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Ignores every event while the service plays another playlist. STATE_CHANGED carries the
	 * state name, which PlaybackState.valueOf turns into a constant; an unknown name throws
	 * IllegalArgumentException.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String event = intent.getAction();
			if (!isCurrentPlaylistActive()) {
				return;
			}
			if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(event)) {
				String state = intent
						.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE",
						0);
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
				switch (playerState) {
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updateControls(true);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				// Stopped resets progress and time, restores the play button and visible time, and
				// blanks the title unless it already reads no_track.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updateControls(false);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updateControls(true);
					if (blinker != null && timeCurrentView != null) {
						blinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused shows the play button and starts the blinker, which later state changes
				// stop.
				case Paused:
					updateControls(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Every handled state change redraws the list so row states follow playback.
				RecyclerView recyclerView = Radio56027.this.recyclerView;
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(event)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
					event)) {
				String nowPlaying = intent
						.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; while the service is stopped, other text is blanked
				// unless the title already shows no_track.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTitleText(nowPlaying);
			} else if ("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(event)) {
			} else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(event)) {
				String errorMessage = intent
					.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitleText(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String event = intent.getAction();
			if ("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(event)) {
			} else if ("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(event)) {
			}
		}
	}

	/**
	 * Applies the manager's results. LOADED and EXPANDED both adopt the manager's playlist with
	 * repeat forced OFF and the current shuffle mode, sync it with the service and redraw the
	 * list. LOADED also saves the file and refreshes the controls, NOT_LOADED starts an expansion,
	 * and EXPANDED ends the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String event = intent.getAction();
			if ("com.mivorio.dev130378.app295281.Radio56027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event)) {
				// Computed against the old local playlist before it is replaced; true also when
				// the service has no playlist.
				boolean isCurrentPlaylist = false;
				if (audioService != null) {
					Playlist serviceTracks = audioService.getPlaylist();
					if (serviceTracks == null || 
						serviceTracks.isSamePlaylist(playlist)) {
						isCurrentPlaylist = true;
					}
				}
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = currentShuffleMode();
				Playlist loadedPlaylist = Radio56027_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncWithService(playlist);
					refreshList();
					savePlaylistToFile();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null) {
						if (isCurrentPlaylistActive() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev130378.app295281.Radio56027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event)) {
				refreshPlaylist();
			} else if ("com.mivorio.dev130378.app295281.Radio56027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event)) {
				boolean isCurrentPlaylist = false;
				if (audioService != null) {
					Playlist serviceTracks = audioService.getPlaylist();
					if (serviceTracks == null || 
						serviceTracks.isSamePlaylist(playlist)) {
						isCurrentPlaylist = true;
					}
				}
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = currentShuffleMode();
				Playlist loadedPlaylist = Radio56027_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncWithService(playlist);
					refreshList();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev130378.app295281.Radio56027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(event)) {
			} else if ("com.mivorio.dev130378.app295281.Radio56027.PlaylistManager.broadcast.ERROR".equals(event)) {
				// The status name is mapped with valueOf; only an expanding error needs handling,
				// since it has to end the refresh animation.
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
}
