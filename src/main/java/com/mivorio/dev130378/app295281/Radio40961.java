/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and hands
 * playback to a bound AudioService while keeping the on-screen controls in step through local
 * broadcasts. The playlist is built straight from resource arrays, or, when Playlist.isExpandable
 * says so, requested from Radio40961_PlaylistManager, which answers with LOADED, NOT_LOADED,
 * EXPANDED or ERROR broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service
 * and registers the three receivers; onStop saves the playlist, cancels the cache sync task,
 * unbinds and unregisters, so receivers and service references exist only between those two calls.
 * Track context menus fetch track info through a wait dialog and background tasks, share text,
 * drive the audio cache service, or set a ringtone after the write-settings and storage
 * permissions are granted in turn. Shuffle and repeat choices go into both the activity's playlist
 * and the service's playlist, and into a private preferences file.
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

public class Radio40961 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {

	/**
	 * Receives the playlist manager's broadcasts. A LOADED or EXPANDED broadcast swaps in the
	 * manager's current playlist, and NOT_LOADED triggers an expansion whose EXPANDED reply comes
	 * back to this same receiver, so a failed cache load ends in a fresh expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// The attach decision is made against the playlist held before the swap below, so the
			// service adopts the new list only if it had no playlist or was playing the list being
			// replaced.
			if ("com.mivorio.dev130378.app295281.Radio40961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Attach the loaded playlist to the audio service if needed.
				boolean attach = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// Set repeat and shuffle mode.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				// Read before the playlist field is replaced, so getShuffleMode returns the old
				// playlist's mode (then the service's, then SEQUENTIAL) and the user's shuffle
				// choice carries over to the newly loaded list; repeat is always reset to OFF.
				Playlist.ShuffleMode shuffle = getShuffleMode();
				// Get the loaded playlist.
				Playlist p = Radio40961_PlaylistManager.getCurrentPlaylist();
				// A null current playlist from the manager leaves the old list on screen and skips
				// the save.
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					attachPlaylistToService(playlist);
					refreshList();
					// Writes the freshly loaded list back through the manager so the saved file
					// carries the repeat and shuffle modes just set.
					savePlaylist();
					if (attach) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Only changes the control bar when the service is playing this playlist,
					// which isPlayingThisPlaylist decides from the new playlist field.
					updatePlayerUi();
					// Start blinking the time widget if the player is paused.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev130378.app295281.Radio40961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// Start expansion.
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app295281.Radio40961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				// Attach the expanded playlist to the audio service if needed.
				boolean attach = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// Set repeat and shuffle mode.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				// Same shuffle carry-over as the LOADED branch; no save is issued here because
				// expandPlaylist asks the manager to save after expanding.
				Playlist.ShuffleMode shuffle = getShuffleMode();
				// Get the expanded playlist.
				Playlist p = Radio40961_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					attachPlaylistToService(playlist);
					refreshList();
					if (attach) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs even when the manager has no playlist, so the refresh spinner always
				// collapses once an expansion finishes.
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev130378.app295281.Radio40961.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			}
			else if ("com.mivorio.dev130378.app295281.Radio40961.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// The status name must match a PlaylistStatus constant; Enum.valueOf throws on an
				// unknown name. Only ERROR_EXPANDING changes the UI, by collapsing the refresh
				// spinner that expandPlaylist started; load and save errors are ignored.
				PlaylistStatus status = null;
				String statusName = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * When true, the next attach of this playlist to the service starts track 0;
	 * onServiceConnected and refreshList clear it after use.
	 */
	private boolean autoPlayPending;
	private TextView currentTimeView;
	private static boolean initialized = true;
	protected LinearLayoutManager layoutManager;
	private ImageButton pauseButton;
	/**
	 * The list shown and played. It can be replaced by a manager broadcast, and onServiceConnected
	 * replaces it with the service's own instance when both describe the same playlist, so later
	 * index changes are seen by both sides.
	 */
	private Playlist playlist;
	private ImageButton playButton;
	private SeekBar seekBar;
	protected RecyclerView recyclerView;
	/**
	 * Last text passed to setTrackTitle; kept even when the title view is missing so
	 * onSaveInstanceState can store it and onCreate can put it back.
	 */
	private String statusText;
	private ImageButton stopButton;
	private TextView trackTitleView;
	/**
	 * Keeps the refresh item in the options menu; true only for an expandable playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * Holds the track index of a ringtone request waiting on permission; -1 when none is pending.
	 */
	private int pendingPermType;
	/**
	 * One of the PERM_REQUEST_SET_* codes while a ringtone request waits on a permission; -1 when
	 * none is pending.
	 */
	private int pendingPermRequest;
	private int rotation;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	private Radio40961.SetRingtoneReceiver ringtoneReceiver;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * True when the playlist comes from the manager instead of being built from resource arrays;
	 * drives loading in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * The refresh menu item, or null before the menu is built or when the menu dropped it;
	 * startRefreshProgress and stopRefreshProgress only act on it when present.
	 */
	private MenuItem refreshItem;
	/**
	 * True when refresh progress was asked for while refreshItem was still null;
	 * onCreateOptionsMenu replays it once the item exists, and it is saved across recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Flipped on each blink tick to alternate the time view between visible and invisible.
	 */
	private boolean timeBlink;
	private boolean notificationAllowed;
	/**
	 * Set while the activity is being recreated for a configuration change and cleared in onPause.
	 */
	private boolean retainingInstance;
	private boolean shareAllowed;
	private boolean shareMenuVisible;
	/**
	 * Dialog ids for showDialog; TRACK_INFO shows the fetched details and WAIT covers the fetch
	 * itself.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int WAIT_DIALOG_ID = 3;
	/**
	 * The trackInfo fields hold the text the track info dialog displays; they are filled by the
	 * metadata callback or showTrackInfo and saved across recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is saved as a parcelable, so a recreated activity sees
	 * it in onCreate and loads the playlist with a zero max age.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task; cancelled when the wait dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, captured on save and restored after layout in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * URI compared by isDifferentFromLastBad; a live stream with this URI skips the network fetch
	 * and shows empty info. It is volatile so a write from another thread is visible to the UI
	 * thread, and it is saved and restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	private Toast toast;
	/**
	 * Holds the value from AppResources.getAccentColor once onCreate runs; -1 means it has not
	 * been set yet.
	 */
	int themeResId;
	/**
	 * Permission request codes also select the ringtone type: 1 ringtone, 2 notification sound, 3
	 * alarm sound, in both startSetRingtoneWithPermission and onRequestPermissionsResult.
	 */
	private static final int PERM_REQUEST_SET_RINGTONE = 1;
	private static final int PERM_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERM_REQUEST_SET_ALARM = 3;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult; it is kept
	 * apart from the runtime permission codes 1 to 3.
	 */
	private static final int PERM_REQUEST_WRITE_SETTINGS = 50;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Track index from the AutoPlayTrack launch extra, -1 when none. Whichever of
	 * onServiceConnected and refreshList first has both a playlist and a service plays it and
	 * resets it to -1, so it is used at most once.
	 */
	private int autoPlayTrack;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * These permission flags start false in the constructor, so the ringtone, notification and
	 * alarm context items are not added unless they are set elsewhere.
	 */
	private boolean ringtoneAllowed;
	private boolean alarmAllowed;
	private PlayerType streamType;

	/**
	 * Mirrors the audio service's broadcasts into the control bar. Broadcasts arrive for every
	 * playlist the service plays, so anything not about this activity's playlist is dropped at the
	 * first check.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// Only process messages for this activity.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateValue = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; Enum.valueOf throws on a
				// null or unknown name.
				switch (AudioService.PlaybackState.valueOf(stateValue)) {
					case Stopped:
						// Reset the seek bar.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						// Reset the time display.
						setTimeText("0:00");
						updatePlayPauseButtons(false);

						// Stop blinking the time widget.
						if (blinkHandler != null && currentTimeView != null) {
							blinkHandler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// Reset the track title.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						// Stop blinking the time widget.
						if (blinkHandler != null && currentTimeView != null) {
							blinkHandler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						// Stop blinking the time widget.
						if (blinkHandler != null && currentTimeView != null) {
							blinkHandler.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// A paused player makes the time view blink until a Stopped, Preparing or
					// Playing broadcast stops it.
					case Paused:
						updatePlayPauseButtons(false);
						// Start blinking the time widget.
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;

					default:
						break;
				}
				// Rows show each track's play state, so the whole list is redrawn after any state
				// change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(intentAction)) {
				// Both branches update the time text; only the seek bar update depends on the bar
				// having been found.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the "no track" string. A non-empty text that arrives while
				// the service is stopped and a real title is showing is blanked instead; for
				// example "Song" arriving with the service stopped and the title "Song" on screen
				// leaves the title empty.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() ==
						AudioService.PlaybackState.Stopped && statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(intentAction)) {
			}
			else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(intentAction)) {
				// Error messages replace the track title; a broadcast without a message changes
				// nothing.
				String message = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	private AudioServiceReceiver audioStateReceiver;
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Links the activity to the audio service once binding succeeds; the serviceRef lookup can
	 * yield null, so every later use checks audioService.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Called when the connection with the service is established.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get the bound audio service instance.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlayerUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() ==
					AudioService.PlaybackState.Paused) {
				// Start blinking the time widget.
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}
			// If we've received the playlist from the manager by this time, attach it.
			if (playlist != null && audioService != null) {
				// A non-empty service playlist that is the same list wins, and its instance
				// replaces ours so the current index and player state come from the service. A
				// non-empty different list is left playing untouched, and a missing or empty one
				// receives ours.
				Playlist aioPlaylist = audioService.getPlaylist();
				if (aioPlaylist != null && aioPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(aioPlaylist)) {
						playlist = aioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(aioPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A pending auto-play is honoured only here or in refreshList, whichever first has
				// both the playlist and the service; the autoPlayTrack index is preferred over
				// starting at track 0.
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

		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, switches the cache service to audio_cache.dat and then merges this activity's
	 * own cache file, in that order, every time it connects.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Set cache file names.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio40961_cache.dat");
		}

		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// Clearing cacheTask on disconnect drops any loader tied to the lost service.
			cacheTask = null;
		}
	};

	/**
	 * Blinks the time widget while playback is paused.
	 */
	private Blinker blinkHandler = new Blinker(new Runnable() {
		// Each tick flips timeBlink: with timeBlink false the view goes invisible and the flag
		// becomes true, and the next tick makes it visible again.
		public void run() {
			if (currentTimeView != null) {
				if (timeBlink) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlink = !timeBlink;
			}
		}
	});

	private PlaylistLoader cacheTask;
	/**
	 * Created in the constructor, so it posts to the thread that built the activity; task
	 * callbacks use it to run dialog changes there.
	 */
	private final Handler handler;

	private int toolbarColor;
	private int toolbarIconColor;
	private int toolbarTextColor;

	/**
	 * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts; neither branch changes
	 * any state.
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

	/**
	 * Reconciles the audio cache service's records with files on disk and with the current
	 * playback state, off the UI thread. It reads the outer activity's fields directly, while
	 * onPostExecute goes through the activity field, which its creator must set before execution.
	 * It returns a Boolean that is true when any record changed, so the list is redrawn only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio40961 activity;

		@Override
		protected final Object doInBackground(Object[] o) {
			boolean cacheChanged = false;
			if (playlist != null && audioCacheService != null) {
				// Read once per run; with cache reading off, hasFile stays false below, so every
				// cached flag is cleared.
				boolean readCache = NetworkUtils.isCacheAvailable();
				boolean downloadCache = NetworkUtils.isDownloadAllowed();

				if (audioService != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list, the placeholder from AudioItem.empty()
					// stands in for the playing item, and samePlaylist is false, so no
					// playing-state update happens in this list.
					AudioItem nowPlaying = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						// onStop cancels with cancel(true); this check ends the walk at the next
						// item instead of finishing the list.
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String audioUri = item.uri;
							boolean isNowPlaying = item.isSameAs(nowPlaying);
							// Check if playlist item is already in cache.
							if (audioCacheService.isTracked(audioUri)) {
								// Get item from cache.
								CacheItem cacheItem = audioCacheService.getCacheItem(audioUri);
								// A cached flag with no file behind it is cleared. For example an
								// item flagged cached whose file name is empty, or whose file was
								// deleted, ends with cached false and cacheChanged true.
								if (cacheItem.cached) {
									// Verify that the file exists, or reset the downloaded flag.
									boolean hasFile = false;
									if (readCache && audioCacheService != null) {
										String path = cacheItem.fileName;
										if (path != null && path.length() > 0) {
											File file = new File(audioCacheService.getCachePath(path));
											hasFile = file.exists();
										}
									}
									if (!hasFile) {
										audioCacheService.setCached(audioUri, false);
										cacheChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = false;
									if (readCache && audioCacheService != null) {
										String path = cacheItem.fileName;
										if (path != null && path.length() > 0) {
											File file = new File(audioCacheService.getCachePath(path));
											hasFile = file.exists();
										}
									}
									if (hasFile) {
										audioCacheService.setCached(audioUri, true);
									}
									else { // No file.
										audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
								// Download file if needed.
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only when downloads are allowed and the
								// item is downloadable and not a live stream.
								if (downloadCache && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri);
									}
								}
								else {
									// A PLAYING or STREAMING record is stale unless it belongs to
									// the item the service is playing from this list; stale
									// records become STOPPED.
									if ((state == CacheItem.CacheState.PLAYING ||
											state == CacheItem.CacheState.STREAMING) &&
											(!samePlaylist || !isNowPlaying)) {
										audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}
							// Update the cache state of the track now playing.
							if (samePlaylist && isNowPlaying) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
									}
									else {
										audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
									}
									cacheChanged = true;
								}
								else if (audioService.isPaused()) {
									audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				}
				else { // Audio service is not running.
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String audioUri = item.uri;
							// Check if playlist item is already in cache.
							if (audioCacheService.isTracked(audioUri)) {
								// Get item from cache.
								CacheItem cacheItem = audioCacheService.getCacheItem(audioUri);
								if (cacheItem.cached) {
									// Verify that the file exists, or reset the downloaded flag.
									boolean hasFile = false;
									if (readCache && audioCacheService != null) {
										String path = cacheItem.fileName;
										if (path != null && path.length() > 0) {
											File file = new File(audioCacheService.getCachePath(path));
											hasFile = file.exists();
										}
									}
									if (!hasFile) {
										audioCacheService.setCached(audioUri, false);
										cacheChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasFile = false;
									if (readCache && audioCacheService != null) {
										String path = cacheItem.fileName;
										if (path != null && path.length() > 0) {
											File file = new File(audioCacheService.getCachePath(path));
											hasFile = file.exists();
										}
									}
									if (hasFile) {
										audioCacheService.setCached(audioUri, true);
									}
									else {
										audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
							}
						}
					}
				}
			}
			// Boxed because AsyncTask is used raw here; onPostExecute unboxes it.
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean result = (Boolean) o;
			// A cancelled task or an unchanged cache skips the redraw.
			if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * Builds the share text as "title (artist, album, year)" plus a shareable URI, then wraps it
	 * in the listening_to string. For example title "Song", artist "A", no album and year "1999"
	 * give "Song (A, 1999)". An item without a title uses its URI alone, and a null item wraps an
	 * empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String what = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				what = title;
				if (hasArtist || hasAlbum || hasYear) {
					what += " (";
					if (hasArtist) {
						what += artist;
						if (hasAlbum) {
							what += ", " + album;
						}
						if (hasYear) {
							what += ", " + year;
						}
					}
					else {
						if (hasAlbum){
							what += album;
							if (hasYear) {
								what += ", " + year;
							}
						}
						else if (hasYear) {
							what += year;
						}
					}
					what += ")";
				}
				// The URI is appended only after a real title, so a title-less item does not get
				// its URI twice.
				if (item.hasShareableUri()) {
					if (what.length() > 0) {
						what += " ";
					}
					what += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					what = item.uri;
				}
				else {
					what = "";
				}
			}
		}
		String msg = getString(R.string.listening_to, what);
		return msg;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not used; write permission is checked again directly. On success the
		// saved request continues to the storage-permission step with the saved track index.
		if (requestCode == PERM_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Permission to write settings was granted, so continue with the pending request.
				if (pendingPermRequest != -1 && pendingPermType != -1) {
					startSetRingtoneWithPermission(pendingPermRequest, pendingPermType);
				}
			} else {
				// User cancelled.
				pendingPermRequest = -1;
				pendingPermType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio40961");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// Each menu item's id is the track index and its group id picks the action, which
		// onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, which hasTelephony assumes unless the phone
			// type is NONE.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// Start playback and transfer control to service.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Playback resumes at the playlist's current index, or at track 0 when no
					// playlist exists.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
					startService(intent);
					String eventName = getEventName();
					String screenName = getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio40961");
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						int msgId = R.string.error_no_playlist;
						Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						int msgId = R.string.error_no_playlist;
						Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SHUFFLE and SEQUENTIAL based on getShuffleMode, so with no
				// playlist and no service the first tap turns shuffle on.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist counts
				// as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode mode = (playlist != null ?
						playlist.repeatMode : Playlist.RepeatMode.OFF);
				switch (mode) {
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

	/**
	 * Plays a track by index. The item is looked up through the adapter, so the adapter must
	 * already hold the playlist; no adapter, no item or no service means nothing starts, although
	 * the playlist's current index has already moved.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// Get activity's adapter.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		// Find the track at this index.
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Reset title field.
				trackTitleView = null;
				// When not yet bound, the play intent itself is used to bind, and the control bar
				// is refreshed once onServiceConnected runs.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlayerUi();
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index; -1 means the item did not come from the track menu
		// and goes to the base class.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info: pendingItem must be set before showDialog, because onPrepareDialog for the
		// wait dialog starts the fetch from it.
		if (groupId == 6) {
			// Track info.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(WAIT_DIALOG_ID);
				}
			}
			return true;
		}
		switch (groupId) {
			// Set as ringtone.
			case 1: {
				if (ringtoneAllowed) {
					// The write-settings permission comes first, and the storage permission is
					// handled after it inside startSetRingtoneWithPermission.
					if (canWriteSettings()) {
						startSetRingtoneWithPermission(PERM_REQUEST_SET_RINGTONE, trackIndex);
					}
					else {
						// Get permission for this app to write settings first.
						requestWriteSettingsPermission(PERM_REQUEST_SET_RINGTONE, trackIndex);
					}
				}
				return true;
			}

			// Set as notification sound.
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						startSetRingtoneWithPermission(PERM_REQUEST_SET_NOTIFICATION, trackIndex);
					}
					else {
						// Get permission for this app to write settings first.
						requestWriteSettingsPermission(PERM_REQUEST_SET_NOTIFICATION, trackIndex);
					}
				}
				return true;
			}

			// Set as alarm sound.
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						startSetRingtoneWithPermission(PERM_REQUEST_SET_ALARM, trackIndex);
					}
					else {
						// Get permission for this app to write settings first.
						requestWriteSettingsPermission(PERM_REQUEST_SET_ALARM, trackIndex);
					}
				}
				return true;
			}

			// Share.
			case 4: {
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String what = buildNowPlayingText(audioItem);
							// Fallback text naming the app when the built text is empty.
							if (what.length() == 0) {
								what = getString(R.string.listening_to, AppResources.getAppName(this, themeResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, what);
						} else {
							int msgId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
						}
					} else {
						int msgId = R.string.error_no_playlist;
						Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				return true;
			}

			// Download and play.
			case 11: {
				// Download and play: the track is queued for download with a PendingIntent that
				// starts playback once the cache service fires it. The play intent also carries a
				// PendingIntent that loads the saved playlist file, and the manager prefix, so the
				// service can rebuild the list when the activity is gone.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Fresh ids from IdGenerator keep these PendingIntents from matching and
						// replacing earlier ones that have the same intent.
						int intentId = IdGenerator.next();
						Playlist pl = playlist;
						String title = audioItem.title;
						// Start playback.
						Intent playIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
						if (pl != null) {
							playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", pl.id);
						}
						String playlistPrefix = Radio40961_PlaylistManager.getPrefix();
						playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX", playlistPrefix);
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", title);
						}
						// Intent that loads the playlist.
						Intent loadIntent = Radio40961_PlaylistManager.createLoadIntent(this,
								"Radio40961_playlist.json");
						playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
								IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, intentId, playIntent, 0);
						if (pendingIntent != null) {
							// Must supply pending intent to the audio cache service to play this track.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							} else {
								// Queue the track for download and set a pending intent to play it.
								Intent audioCacheIntent = new Intent(
										"com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								audioCacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
								audioCacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
								audioCacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(audioCacheIntent);
							}
						} else {
							// A PendingIntent that cannot be created ends the case with a message
							// and no analytics event.
							int msgId = R.string.error_unable_to_start_audio_service;
							Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
							return true;
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio40961");
					}
				}
				return true;
			}

			// Queue for download.
			case 12: {
				// Queues a download without auto-play, either through the bound cache service or
				// by a DOWNLOAD intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							// Queue the track for download.
							Intent audioCacheIntent = new Intent(
									"com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							audioCacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
							audioCacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
							startService(audioCacheIntent);
						}
					}
				}
				return true;
			}

			case 13: {
				// Deletes the cached file only through a bound cache service; with no service the
				// item is ignored.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.deleteCachedFile(audioItem.uri);
					}
				}
				return true;
			}

			// Play.
			case 14:
			case 15: {
				// Groups 14 and 15 both play the track exactly as a row tap does.
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio40961");
				return true;
			}

			// Pause the current track.
			case 16: {
				// Pause and stop act only when the service plays this list and the chosen track is
				// its current one.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}

			// Stop the current track.
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}

			case 18: {
				// Resets the saved progress of a track to 0. For the current track of the playing
				// list the service is also reset; for any other track only the cache record
				// changes, and only when the cache service is bound.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.reset();
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			// Delete the cached file.
			case 19: {
				// Unlike group 13, this falls back to a DELETE intent when the cache service is
				// not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							// Delete the track from the cache.
							Intent audioCacheIntent = new Intent(
									"com.mivorio.dev130378.app295281.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							audioCacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
							startService(audioCacheIntent);
						}
					}
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}
	}

	@ Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio40961_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@ Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@ Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the single static checker shared by all instances of this activity.
		return parentChecker.isReachable(this, "material");
	}

	@ Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Sentinels set here: -1 means none for pending permissions, rotation, themeResId and
	 * autoPlayTrack. Sharing is enabled while the ringtone, notification and alarm entries are
	 * not. The handler is created on the constructing thread.
	 */
	public Radio40961() {
		trackInfoScrollY = 0;
		playlist = null;
		currentTimeView = null;
		seekBar = null;
		trackTitleView = null;
		playButton = null;
		pauseButton = null;
		stopButton = null;
		pendingPermRequest = -1;
		rotation = -1;
		recyclerView = null;
		layoutManager = null;
		trackInfoView = null;
		pendingPermType = -1;
		refreshItem = null;
		refreshInProgress = false;
		showingTrackInfo = false;
		toast = null;
		themeResId = -1;
		timeBlink = false;
		cacheTask = null;
		cacheBound = false;
		cacheSyncTask = null;
		autoPlayTrack = -1;
		autoPlayPending = false;
		handler = new Handler();
		toolbarIconColor = -0x20000001;
		// Text color starts equal to the icon color; applyToolbarColor in onCreate replaces both.
		toolbarTextColor = toolbarIconColor;
		serviceBound = false;
		serviceBinding = false;
		ringtoneAllowed = false;
		notificationAllowed = false;
		alarmAllowed = false;
		shareAllowed = true;
		shareMenuVisible = true;
		retainingInstance = false;
		streamType = PlayerType.STREAM;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio40961_activity_title);

		// Inflates the radio control bar into the stub; with NO_ID the inflated root keeps the id
		// from its own layout.
		ViewStub v = (ViewStub) findViewById(R.id.music_controls);
		if (v != null) {
			v.setLayoutResource(R.layout.radio_controls);
			v.setInflatedId(View.NO_ID);
			View result = v.inflate();
			if (result == null) {
				v.setVisibility(View.GONE);
			}
		}

		// Find or set up status area elements.
		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		// Grab the list container's recyclerView.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The accent color is looked up only once per instance.
		if (themeResId == -1) {
			themeResId = AppResources.getAccentColor(this);
		}
		boolean autoShowTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key LastBad7Html must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				// A track info request was in progress.
				autoShowTrackInfo = true;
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
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Check for params.
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start; a recreated activity keeps autoPlayTrack
		// at -1, so it does not play the same track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle the playlist source is chosen here; when it is busy, its
		// pending broadcast will deliver the playlist instead.
		if (!Radio40961_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio40961_track_types, R.array.Radio40961_track_files);
			// Start loading the playlist.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Cached playlists are accepted up to 86400000 ms (24 hours) old; a track info
				// view being restored asks for a max age of 0 instead.
				long maxAge = 86400000L;
				if (showingTrackInfo || autoShowTrackInfo) {
					maxAge = 0L;
				}
				loadPlaylistFromCache(maxAge);
			}
			else {
				// A non-expandable playlist is built at once from the resource arrays and shown
				// without going through the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio40961/radio_playlist_295281_130378_40961";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio40961_track_files,
						R.array.Radio40961_track_titles,
						R.array.Radio40961_track_descriptions,
						R.array.Radio40961_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else {
			// A new activity instance but the manager is loading.  Set flags.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio40961_track_types, R.array.Radio40961_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The menu does not exist yet, so this only sets refreshInProgress for
			// onCreateOptionsMenu to replay.
			if (Radio40961_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Show a content ad.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Store current screen rotation value.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 makes applyToolbarColor take the color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it each time
		// the dialog is shown; both OK and cancel clear showingTrackInfo so it is not shown again
		// after recreation.
		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				return builder.create();
			}

			case WAIT_DIALOG_ID: {
				// Show a "wait" box while the track info is fetched.
				ProgressDialog waitDialog = new ProgressDialog(this);
				waitDialog.setMessage(getString(R.string.getting_track_info));
				waitDialog.setIndeterminate(true);
				waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling the wait dialog stops the running fetch and removes the
						// dialog so the next request builds a new one.
						if (pendingTask != null) {
							// User wants to cancel the request, so just stop it.
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(WAIT_DIALOG_ID);
						}
					}
				});
				return waitDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item survives only for an expandable playlist, and a refresh started before
		// the menu existed is replayed now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Delegates to the base class's three-argument form with this inflater.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Show a content ad.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels any info fetch so its callback does not try to show a dialog on a destroyed
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		switch (item.getItemId()) {
			case R.id.share: {
				// The share text comes from the service while it is active, otherwise from the
				// playlist's current item, and falls back to a message naming the app when both
				// give nothing.
				String prompt = "";
				if (audioService != null &&
						audioService.isActive()) {
					// Get current title.
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						prompt = getString(R.string.listening_to, title);
					}
					// Add the URI of the current track if it should be shared.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (prompt.length() > 0) {
							prompt += " ";
						}
						prompt += currentItem.uri;
					}
				}
				else {
					// Audio service is not running.
					if (playlist != null) {
						int trackIndex = playlist.getCurrentIndex();
						if (trackIndex != -1) {
							// Get current playlist item.
							AudioItem item1 = playlist.getCurrentItem();
							prompt = buildNowPlayingText(item1);
						}
					}
				}
				if (prompt.length() == 0) {
					prompt = getString(R.string.listening_to, AppResources.getAppName(this, themeResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, prompt);
				startActivity(intent);
				break;
			}

			case R.id.refresh: {
				// The scroll position is saved first so refreshList can return to it after the
				// EXPANDED broadcast.
				savePlaybackPosition();
				expandPlaylist();
				String eventName = getEventName();
				String activityName = getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio40961");
				Analytics.logEvent("Radio",
						"Refresh",
						null);
				break;
			}

			case R.id.goto_current_track: {
				int msgId = R.string.no_current_track;
				Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
				break;
			}


			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle and repeat menu items that return processed false also reach the
				// base class's handler after the mode is changed.
				processed = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					processed = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					processed = false;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					processed = false;
				}
				break;
			}

			default: {
				processed = false;
				break;
			}
		}
		return (processed ? true : super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves scroll position, player state and current track whenever the activity leaves the
		// foreground.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String title = trackInfoTitle;
						if (title == null || title.length() == 0) {
							title = getString(R.string.track_has_no_title);
						}
						titleTextView.setText(title);
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after layout, when the description's
								// height is known.
								scrollView.post(new Runnable() {
									      public void run() {
										      scrollView.scrollTo(0, trackInfoScrollY);
									      }
								      });
							}
						}
					}
					else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case WAIT_DIALOG_ID: {
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream whose URI equals lastBadHtml, or has a null URI, shows empty
						// info straight away without a network request.
						if (isDifferentFromLastBad(item.uri)) {
							// Process stream info in background.
							pendingItem = item;
							StreamInfoTask infoTask = new StreamInfoTask(new Radio40961_TrackInfoPlayerListener(this, item));
							pendingTask = infoTask;
							String uri = item.uri;
							infoTask.execute(new String[] { uri });
						}
						else {
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else {
						pendingItem = item;
						// Missing tags fall back to the item's own fields, and null values become
						// empty strings; for example a null metaData leaves the title as
						// item.title. Dialog changes are posted to the handler.
						MetadataCallback listener = new MetadataCallback() {
							      public void onMetadata(TrackMetadata metaData) {
										      pendingTask = null;
										      pendingItem = null;
										      String title = item.title;
										      String artist = item.artist;
										      String album = item.album;
										      String year = item.year;
										      if (metaData != null) {
											      title = metaData.title;
											      artist = metaData.artist;
											      album = metaData.album;
											      year = metaData.year;
										      }
										      trackInfoTitle = (title != null ? title : "");
										      trackInfoArtist = (artist != null ? artist : "");
										      trackInfoAlbum = (album != null ? album : "");
										      trackInfoYear = (year != null ? year : "");
										      trackInfoShoutcast = "";
										      trackInfoDescription = item.description;
										      trackInfoScrollY = 0;
										      Analytics.logEvent("Radio",
												      "Show Track Info",
												      metaData != null ? "Tag OK" : "Tag Read");

										      if (handler != null) {
											      handler.post(new Runnable() {
												            public void run() {
												                removeDialog(WAIT_DIALOG_ID);
													              showingTrackInfo = true;
													              showDialog(TRACK_INFO_DIALOG_ID);
												            }
											            });
										      }
							      }

							      // An unreadable file shows only its title and description,
							      // through the error runnable.
							      public void onError(String message, Throwable error) {
										      // A file that cannot be read shows only its title and description.
										      new Radio40961_TrackInfoErrorRunnable(Radio40961.this, item).run();
							      }
							};
						if (item.isAsset()) {
							MetadataTask infoTask = new MetadataTask(listener);
							pendingTask = infoTask;
							// Prefix the playlist folder if there is one.
							try {
								String original = item.uri;
								String uri = original;
								// A playlist folder is prefixed to the asset path, so folder
								// "radio" and URI "a.mp3" open "radio/a.mp3".
								String extension = playlist != null ? playlist.folder : null;
								if (extension != null && !"".equals(extension)) {
									uri = extension + "/" + original;
								}
								// openFd throws IOException when the asset cannot be opened as a
								// descriptor; that path clears the pending fields and posts the
								// error runnable.
								AssetFileDescriptor afd = getAssets().openFd(uri);
								infoTask.execute(new AssetFileDescriptor[] { afd });
							}
							catch (IOException ioe) {
								ioe.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Radio40961_TrackInfoErrorRunnable(this, item));
								}
							}
						}
						else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							pendingTask = remoteTask;
							remoteTask.execute(new String[] { item.uri });
						}
					}
				}
				else {
					// With no pending item there is nothing to fetch, so a toast runnable is
					// posted and an error event logged.
					if (handler != null) {
						handler.post(new Radio40961_TrackInfoToastRunnable(this));
					}
					Analytics.logEvent("Radio",
							"Show Track Info",
							"Error (AudioItem null)");
				}
				break;
			}

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean visible = super.onPrepareOptionsMenu(menu);
		return visible;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 map to ringtone, notification and alarm, with the track index read
		// from pendingPermType. Both pending fields are cleared after every result, including
		// denials and unrelated codes.
		switch (requestCode) {
			case PERM_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERM_REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERM_REQUEST_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPermType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermRequest = -1;
		pendingPermType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Refresh the list if needed.
		if (playlistExpandable) {
			AdHelper.refresh();
			// Check playlist manager status.
			PlaylistStatus playlistStatus = Radio40961_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(86400000L);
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
		// Marks a configuration-change recreation; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the activity state.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise it is not stored.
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
		// Saved under the key StartProgressWhenActionReady so a recreated activity replays the
		// refresh progress once the menu exists.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read again on every start.
		streamType = PodcastPreferences.getPlayerType(this);

		// Try to attach an audio service if needed.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for events of interest.
		if (audioStateReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			audioStateReceiver = new AudioServiceReceiver();
			if (audioStateReceiver != null) {
				localBroadcastManager.registerReceiver(audioStateReceiver, filter);
			}
		}

		// Listen for ringtone service broadcasts.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio40961.SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Get playlist manager broadcasts.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.Radio40961.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app295281.Radio40961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app295281.Radio40961.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app295281.Radio40961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app295281.Radio40961.PlaylistManager.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the control bar right away; it changes nothing until the service is bound and
		// playing this list.
		updatePlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if it is expandable and not already being saved.
		if (playlistExpandable && !Radio40961_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Detach the audio service if needed.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Don't get any more player broadcasts.
		if (audioStateReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioStateReceiver);
			audioStateReceiver = null;
		}

		// Stop listening for ringtone service broadcasts.
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Stop playlist manager broadcasts.
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Reset UI controls; these get reloaded in case we switched screen orientation.
		trackTitleView = null;
		seekBar = null;

		// Clear the progress indicator.
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryDarkColor, int primaryTextColor) {
		// -1 means no swatch color; the control bar background is then left as it is and the icons
		// take the theme color.
		if (primaryDarkColor != -1) {
			toolbarColor = primaryDarkColor;
			LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
			if (v != null) {
				v.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(primaryTextColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static String getEventName() {
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";

	}


	private void applyToolbarColor(int color) {
		// -1 takes the icon color from the toolbar theme's text color, if that theme exists; any
		// other value is used as given. Play, pause, stop, the title and the time then get that
		// icon color.
		if (color == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				toolbarIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, themeId));
			}
		}
		else {
			toolbarIconColor = color;
		}
		// Choose an appropriate text color.
		toolbarTextColor = toolbarIconColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, themeId), toolbarIconColor);
		}

		ImageView imgView = (ImageView) findViewById(R.id.play);
		if (imgView != null) {
			imgView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.pause);
		if (imgView != null) {
			imgView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarIconColor);
		}
		imgView = (ImageView) findViewById(R.id.stop);
		if (imgView != null) {
			imgView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void expandPlaylist() {
		// Asks the manager to rebuild the list from the resource arrays into an empty named
		// playlist, then save it to the JSON file; the result arrives as an EXPANDED or ERROR
		// broadcast.
		Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio40961.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio40961_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio40961/radio_playlist_295281_130378_40961";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Playlist p = builder.build();
		// The manager works on this shared current playlist, which the receiver later reads back
		// through getCurrentPlaylist.
		Radio40961_PlaylistManager.setCurrentPlaylist(p);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40961_track_files);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40961_track_titles);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40961_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40961_track_types);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio40961_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Update status.
		startRefreshProgress();
	}

	private SharedPreferences getPrefs() {
		// The named preferences file that holds PLAYLIST_MODE and REPEAT_MODE, separate from the
		// activity preferences that hold the list position.
		return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity",	Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Chooses the playlist's mode, then the service's, then SEQUENTIAL when neither exists.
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

	private void loadPlaylistFromCache(long maxAge) {
		// Asks the manager to load the JSON file if it is no older than maxAge; the answer arrives
		// as a LOADED or NOT_LOADED broadcast.
		Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio40961.PlaylistManager.action.LOAD",
				null, this, Radio40961_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio40961_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and only handed the new playlist afterwards, so the recycler
		// keeps its layout state.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio40961));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Returns to the list position saved by savePlaybackPosition, or row 0.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so auto-play runs when the service is stopped, or
				// paused on another list; a service paused on this list is left alone. In every
				// case the pending request is then cleared.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void savePlaylist() {
		// Makes the current playlist the manager's shared one, then asks it to write the JSON
		// file.
		Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio40961.PlaylistManager.action.SAVE",
				null, this, Radio40961_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio40961_playlist.json");
		Radio40961_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track and playback state.
	 */
	private void attachPlaylistToService(Playlist newPlaylist) {
		// With no service or no playlist nothing happens; a service without a playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist spl = audioService.getPlaylist();
			if (spl != null) {
				Playlist.prepare();
				// When the service already holds this very playlist, no index repair is needed. A
				// playlist with another id leaves the service untouched.
				if (spl != newPlaylist) {
					if (!spl.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Make sure the current track index is okay. Reset it if needed.
					int index = spl.getCurrentIndex();
					// The service's index is trusted only if it points at the item the service is
					// playing; otherwise that item is found in the new list by identity, then by
					// URI. For example a playing URI at position 4 in the new list gives index 4.
					if (index == -1 || !AudioItem.areSame(spl.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// A -1 index leaves the new playlist's own current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Use the service playback state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void savePlaybackPosition() {
		// Stores the first fully visible row, with -1 (an empty list or no row fully visible)
		// stored as 0, plus the playlist's player state and current track; commit writes
		// synchronously.
		if (layoutManager == null) {
			return;
		}
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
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

	private boolean isPlayingThisPlaylist() {
		// True only when the service's playlist is the same list as this activity's; most UI
		// updates depend on it.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String modeMessage) {
		// Updates both playlist objects, which may be the same instance, and stores the mode; menu
		// calls pass a null message and so show no toast.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist spl = (audioService != null ? audioService.getPlaylist() : null);
		if (spl != null) {
			spl.shuffleMode = mode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (modeMessage != null && modeMessage.length() > 0) {
			showToast(modeMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String modeMessage) {
		// The service gets the mode through its setter, while the local playlist's field is set
		// directly.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (modeMessage != null && modeMessage.length() > 0) {
			showToast(modeMessage);
		}
	}

	private void startRefreshProgress() {
		// Only need to show progress if we have an action.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(
					refreshItem);
		}
		refreshInProgress = (refreshItem == null);
	}

	private void stopRefreshProgress() {
		// Collapses the action view and clears any remembered request.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	private void updatePlayerUi() {
		// Only a service playing this list updates the bar. The title is set only while
		// trackTitleView is null, a -1 position shows 0:00, and a playing service starts the
		// one-second updater on the time view.
		if (audioService != null && isPlayingThisPlaylist()) {
			// Update the player UI.
			if (audioService.isActive()) {
				// Set the track title.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int playbackPosition = audioService.getPosition();
				setTimeText(playbackPosition != -1 ?
						TimeFormatter.format(playbackPosition) :
						"0:00");

				// Keep updating the time display while playing.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}
			// Update the play and pause buttons.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setTrackTitle(String statusText) {
		// The text is kept even when the view is missing, so it is still saved and restored.
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing this list; any other case shows the play
		// button. Both buttons are looked up again if they were lost.
		if (playing && isPlayingThisPlaylist()) {
			// Playing this list; show pause button.
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			// Not playing this list; show play button.
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 no write-settings grant exists, so this is always true there.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
	}

	/**
	 * Package-visible for the info task listeners. It clears the pending fields at once, then on
	 * the handler thread closes the wait dialog and opens the info dialog. Stream statistics go
	 * into the trackInfoShoutcast field and the stream description is appended to the title.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Cleanup dialog fields and close dialog.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				      public void run() {
					      removeDialog(WAIT_DIALOG_ID);
					      String title = "";
					      String metaData = "";
					      // An info that is the very instance returned by StreamInfo.empty() is
					      // treated like null, leaving only the item's title and description.
					      if (info != null && info != StreamInfo.empty()) {
						      String newline = System.getProperty("line.separator");
						      title = item.title;
						      if (info.getDescription().length() > 0) {
							      title += newline + newline + info.getDescription();
						      }
						      // Any nonzero status counts as online.
						      int resId = (info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
						      metaData = getString(resId) + newline +
								      getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
								      getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
								      getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
								      getString(R.string.metadata_bitrate, info.bitrate);
					      } else {
						      title = item.title;
						      metaData = "";
					      }
					      trackInfoTitle = title;
					      trackInfoArtist = "";
					      trackInfoAlbum = "";
					      trackInfoYear = "";
					      trackInfoShoutcast = metaData;
					      trackInfoDescription = item.description;
					      trackInfoScrollY = 0;
					      showingTrackInfo = true;
					      showDialog(TRACK_INFO_DIALOG_ID);
					      String eventLabel = (isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
					      Analytics.logEvent("Radio",
							      "Show Track Info",
							      eventLabel);
				      }
			      });
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Records the request before the dialog, so onActivityResult can continue it; a negative
		// button or a cancel clears it.
		pendingPermRequest = requestCode;
		pendingPermType = trackIndex;
		int messageId = R.string.write_settings_permission_request;
		showPermissionDialog(getString(messageId), new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int which) {
				      switch (which) {
					      case DialogInterface.BUTTON_POSITIVE:
						      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						      // Add package name as a URI.
						      intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
						      startActivityForResult(intent, PERM_REQUEST_WRITE_SETTINGS);
						      break;

					      case DialogInterface.BUTTON_NEGATIVE:
						      pendingPermRequest = -1;
						      pendingPermType = -1;
						      break;

					      default:
						      pendingPermRequest = -1;
						      pendingPermType = -1;
				      }
			      }
		      }, new DialogInterface.OnCancelListener() {
			      public void onCancel(DialogInterface dialog) {
				      pendingPermRequest = -1;
				      pendingPermType = -1;
			      }
		      });
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		// Display an explanation for the permission request.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		// One listener serves both buttons and tells them apart by the which argument.
		builder.setPositiveButton(android.R.string.ok, buttonListener);
		builder.setNegativeButton(android.R.string.cancel, buttonListener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private boolean isDifferentFromLastBad(String uri) {
		// A null URI counts as not different, so such a stream never triggers a fetch.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused and its text updated, so quick mode changes replace each
			// other instead of queueing up.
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
	 * A Runnable that updates the status bar time view during playback.
	 */
	private Runnable progressUpdater = new Runnable() {
		// Refreshes the seek bar and time once a second while the service plays, reposting itself
		// on the seek bar when present, otherwise on the time view; a -1 position shows 0:00.
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int playbackPosition = audioService.getPosition();
				if (playbackPosition != -1) {
					seekBar.setProgress(playbackPosition);
					setTimeText(TimeFormatter.format(playbackPosition));
				}
				else {
					seekBar.setProgress(playbackPosition);
					setTimeText("0:00");
				}
				// Continue updating if we're playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				// Update the time display if we know the playback position.
				int playbackPosition = audioService.getPosition();
				if (playbackPosition != -1) {
					setTimeText(TimeFormatter.format(playbackPosition));
				}
				else {
					setTimeText("0:00");
				}
				// Continue updating if we're playing.
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	private void startSetRingtoneWithPermission(int requestCode, int trackIndex) {
		// The request and track are stored first so a later permission result can act on them.
		// With storage permission already granted the ringtone is set at once and the pending
		// fields are cleared; otherwise an explanation dialog or a direct permission request
		// follows, answered in onRequestPermissionsResult.
		pendingPermRequest = requestCode;
		pendingPermType = trackIndex;
		// Check if we have permission to write shared storage.
		int status = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (status == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case PERM_REQUEST_SET_RINGTONE:
					setRingtoneFromItem(pendingPermType, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERM_REQUEST_SET_NOTIFICATION:
					setRingtoneFromItem(pendingPermType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERM_REQUEST_SET_ALARM:
					setRingtoneFromItem(pendingPermType, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingPermRequest = -1;
			pendingPermType = -1;
		}
		else {
			// Permission is not granted.  Should we show the user an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Provide an explanation and re-request the permission to write shared storage.
				int messageId = R.string.file_save_permission_request;
				showPermissionDialog(getString(messageId), new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int which) {
						      switch (which) {
							      case DialogInterface.BUTTON_POSITIVE:
								      ActivityCompat.requestPermissions(Radio40961.this,
										      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										      pendingPermRequest);
								      break;

							      case DialogInterface.BUTTON_NEGATIVE:
								      pendingPermRequest = -1;
								      pendingPermType = -1;
								      break;

							      default:
								      pendingPermRequest = -1;
								      pendingPermType = -1;
						      }
					      }
				      }, new DialogInterface.OnCancelListener() {
					      public void onCancel(DialogInterface dialog) {
						      pendingPermRequest = -1;
						      pendingPermType = -1;
					      }
				      });
			}
			else {
				// No explanation needed so we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
	}

	private void setRingtoneFromItem(int index, int type) {
		// Requires mounted external storage, a playlist, a valid index and a non-live item, and
		// refuses a ringtone on a device without telephony. Only then does it start the ringtone
		// service with the item, the playlist folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String typeName = getRingtoneTypeName(type);
						int resId = R.string.unable_to_set_live_stream;
						Toast.makeText(this, getString(resId, typeName), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							int msgId = R.string.unable_to_set_ringtone_on_wifi;
							Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					int msgId = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
				}
			} else {
				int msgId = R.string.error_no_playlist;
				Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String typeName = getRingtoneTypeName(type);
			int resId = R.string.unable_to_set_no_external_storage;
			Toast.makeText(this, getString(resId, typeName), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		// Only the three RingtoneManager types used in this activity are accepted; any other type
		// throws IllegalArgumentException.
		String typeName = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony present; false comes only from the phone
		// type NONE.
		TelephonyManager phoneService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (phoneService == null || phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
}
