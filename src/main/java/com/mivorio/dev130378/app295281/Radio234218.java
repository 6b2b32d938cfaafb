/*
 * Shows one playlist of radio tracks in a RecyclerView, with play, pause and stop controls and a
 * per-track context menu for track info, sounds, sharing and cache actions. onCreate builds the
 * playlist from resource arrays, or asks Radio234218_PlaylistManager to load or expand it;
 * PlaylistManagerReceiver then installs the result. onStart binds AudioService and registers the
 * local receivers, and onStop undoes both. playServiceConnection and syncWithServicePlaylist keep
 * the activity's playlist and the service's playlist the same object where they match. Track info
 * and sound requests run through dialogs and permission callbacks that share the pendingItem,
 * pendingTask, pendingRequestCode and pendingTrackIndex fields.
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

/*
 *  Radio234218:  Full-screen list of tracks.
 */
public class Radio234218 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{
	private static boolean initialized = true;

	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

	// context menu groups, also used as permission request codes
	private static final int SET_RINGTONE_REQUEST_RINGTONE = 1;
	private static final int SET_RINGTONE_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int SET_RINGTONE_REQUEST_ALARM_SOUND = 3;
	private static final int SHARE_REQUEST = 4;
	/**
	 * Group id for the track info entry. onContextItemSelected handles it before its switch, so it
	 * is not treated as a permission request code like groups 1 to 3.
	 */
	private static final int TRACK_INFO_REQUEST = 6;

	/**
	 * Request code for the system write-settings screen. It is kept apart from the context menu
	 * groups so onActivityResult can recognise the return from that screen.
	 */
	private static final int FIRST_WRITE_SETTINGS_MANAGE_REQUEST = 50;

	/**
	 * Ids for the managed dialogs built in onCreateDialog. They belong to showDialog/removeDialog
	 * and do not clash with the menu group values, even where the numbers are equal.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	protected RecyclerView recyclerView;
	/**
	 * Read by savePlaybackState for the first fully visible row and by refreshList to scroll back
	 * to it.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Each receiver is created and registered in onStart only while null, and unregistered and set
	 * back to null in onStop, so a non-null field means it is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads the
	 * scroll offset of its scroll view.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Text for the track info dialog, written by setTrackInfo. It is saved and restored through
	 * the bundle so the dialog can be refilled after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set when the info dialog is shown and cleared by its OK button or cancel; onCreate uses it
	 * to pick the playlist load age.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched. It is saved in the bundle, so a fetch interrupted by
	 * recreation is started again when the progress dialog is prepared.
	 */
	AudioItem pendingItem;
	/**
	 * Background info task in flight. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared by isNewBadHtml against a stream URI. It is volatile, so a write made on one thread
	 * is seen on the others.
	 */
	volatile String lastBadHtml;

	/**
	 * ARGB value: alpha 0xDF over white. It is replaced by the theme or swatch colour in
	 * applyToolbarColors.
	 */
	private int controlColor = 0xDFFFFFFF; // default color for toolbar icons
	private int controlColorThemed = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * Feature switches. Each one gates both whether onCreateItemContextMenu adds the entry and
	 * whether onContextItemSelected acts on it.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// used by context menu
	private int pendingRequestCode = -1;
	/**
	 * -1 in both means no sound request is waiting; they carry the request across the
	 * write-settings screen, the rationale dialog and the permission result.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Copy of the text last put in the track title view; it is saved in the bundle and re-applied
	 * in onCreate.
	 */
	private String statusText;

	/**
	 * True when the playlist comes through the manager service. This drives loading in onCreate,
	 * reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	/**
	 * When true, track 0 is played once both the playlist and the service are available. It is
	 * cleared after use in onServiceConnected and refreshList.
	 */
	private boolean playFirstPending;
	/**
	 * -1 means the accent colour has not been read yet.
	 */
	int accentColor = -1;

	private boolean retainingInstance;

	/**
	 * Set when the refresh progress was wanted before the menu item existed; onCreateOptionsMenu
	 * applies it.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the refresh menu entry is kept; it is saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * Null when the refresh entry was removed from the menu or the menu is not created yet.
	 */
	private MenuItem refreshMenuItem;
	private PlaylistLoader loadTask;
	private CacheStatusTask cacheTask;

	// for when the service is bound, to start playing
	private int autoPlayTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * serviceBound is set on connection; bindingRequested stops onStart from binding a second time
	 * while a bind is still pending. onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;
	private boolean cacheBound;

	/**
	 * Display rotation at creation, stored for later comparison.
	 */
	private int initialRotation = -1;

	/**
	 * Looked up lazily by the setters. onStop, and playTrack for the title, set some of them back
	 * to null so they are looked up again.
	 */
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private boolean titleVisible = false;

	private AudioService audioService;
	private AudioCacheService cacheService;

	/**
	 * Created on the thread that creates the activity, so runnables posted from background task
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reconciles the activity's playlist with the one AudioService holds, then starts any pending
	 * autoplay.
	 */
	private ServiceConnection playServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// audioService is null-checked below, so the rest of this method copes with the
			// reference giving null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateNowPlaying();

			// A paused track of this playlist makes the elapsed time blink, as the Paused
			// broadcast does.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// When the service already holds this playlist, its instance is adopted so the
					// current index and player state match what is playing, and the adapter is
					// pointed at it.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						// Every place this activity hands the service a playlist also writes
						// player type 3, and intents send 3 as PLAYER_TYPE.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// An empty service gets this playlist, with autoplay off, so binding alone
					// does not start playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A track requested by the launching intent takes precedence over
				// playFirstPending. Both are cleared so a later rebind does not play the track
				// again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
					return;
				}
				if (playFirstPending)
				{
					playTrack(0);
					playFirstPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// switchFile runs before mergeCacheFile, so the merge happens while audio_cache.dat is
			// the active file.
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeCacheFile("Radio234218_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			loadTask = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time view between visible and invisible. stopBlinking stops it
	 * and forces the view visible again.
	 */
	private Blinker blinkAnimator = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time, then reposts itself every 1000 ms only while the
	 * service reports playing, so the loop ends on its own after pause or stop.
	 */
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentTime = audioService.getPosition();
					// A position of -1 means the service has none; the bar gets -1 and the text
					// shows 0:00.
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setTimeText(TimeFormatter.format(currentTime));
					}
					else
					{
						seekBar.setProgress(currentTime);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(positionUpdater, 1000L);
					}
					return;
				}
				// Without a seek bar only the text is updated. setTimeText has looked up
				// currentTimeView by the time it is used for reposting.
				int currentTime = audioService.getPosition();
				if (currentTime != -1)
				{
					setTimeText(TimeFormatter.format(currentTime));
				}
				else
				{
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					currentTimeView.postDelayed(positionUpdater, 1000L);
				}
			}
		}
	};

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio234218_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio234218_activity_title);

		// the playback controls are inflated here
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The stub is swapped for the radio controls layout. NO_ID keeps the stub's own id on the
		// inflated root, so later lookups of R.id.music_controls find the controls.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not yet set and gets this activity as click listener;
		// onClick tells them apart by view id.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Row changes do not resize the list, so the RecyclerView can skip relayout of itself when
		// the adapter changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AppResources.getAccentColor(this);
		}

		boolean restoringTrackInfo;
		// Restores track info, title text and refresh state saved by onSaveInstanceState.
		if (bundle != null)
		{
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			// need to do it again until we have a view to display it
			pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a fetch was interrupted, which counts as restoring track
			// info for the load age chosen below.
			if (pendingItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			statusText = bundle.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefresh = bundle.getBoolean("NeedRefreshAction");

			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		// AutoPlayTrack is read only on a fresh start, so recreation after rotation does not start
		// the track again.
		if (intent != null && bundle == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;

		// A load or expand already running in the manager service is not started twice; its
		// broadcast will deliver the playlist.
		if (!Radio234218_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio234218_track_types, R.array.Radio234218_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// A fresh open allows a saved playlist up to 24 * 60 * 60 * 1000 = 86,400,000 ms
				// old. While track info is showing or being restored, the age passed is 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 24L * 60L * 60L * 1000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built at once from the four resource arrays and
				// shown without the manager service.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio234218/radio_playlist_295281_130378_234218";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio234218_track_files, R.array.Radio234218_track_titles, R.array.Radio234218_track_descriptions, R.array.Radio234218_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else
		{
			if (bundle == null)
			{
				// On a fresh start with the manager busy, the flags are recomputed; after
				// recreation the bundle values stand.
				playlistExpandable = needRefresh = Playlist.isExpandable(this, R.array.Radio234218_track_types, R.array.Radio234218_track_files);
			}
			if (Radio234218_PlaylistManager.isExpanding(this))
			{
				updateRefreshAction();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			this.initialRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take the colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	// called from onCreate() as well as the EventHandler
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int foreground)
	{
		// -1 means no swatch, so the controls keep their background and only the foreground colour
		// is applied.
		if (swatchColor != -1)
		{
			this.toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(foreground);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds once per start. BIND_AUTO_CREATE creates the service if needed, and the START
		// action carries player type 3.
		if (!serviceBound && !bindingRequested)
		{
			bindingRequested = true;
			Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
			bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// LocalBroadcastManager delivers only within this app's process. The filters cover the
		// service state, position, title, track and error broadcasts.
		if (audioServiceReceiver == null)
		{
			// Register to get stream title updates and other notifications
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.Radio234218.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app295281.Radio234218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app295281.Radio234218.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app295281.Radio234218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app295281.Radio234218.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// If the service is not bound yet this does nothing; onServiceConnected calls it again.
		updateNowPlaying();
	}

	private void loadPlaylist(long maxAgeInMilliseconds)
	{
		// Asks the manager service to read Radio234218_playlist.json if it is no older than the
		// given age. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
		// latter triggers expandPlaylist.
		Intent cacheIntent = new Intent("com.mivorio.dev130378.app295281.Radio234218.PlaylistManager.action.LOAD", null, this, Radio234218_PlaylistManager.class);
		cacheIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio234218_playlist.json");
		cacheIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(cacheIntent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes here are the context menu groups passed by requestSetSound, and the track
		// is taken from pendingTrackIndex.
		switch (requestCode)
		{
			case SET_RINGTONE_REQUEST_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case SET_RINGTONE_REQUEST_NOTIFICATION_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case SET_RINGTONE_REQUEST_ALARM_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared whatever the outcome, including codes passed on to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onClick(View v)
	{
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play)
		{
			// Play hands the service this playlist and starts it at the playlist's current index,
			// or 0 when there is no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio234218");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this playlist, previous/next go through it; otherwise only
			// the playlist's cursor moves and the list is redrawn.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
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
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// click through the list of repeat modes
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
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

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// Written only while a fetch is in flight, so its absence on restore means nothing to
		// resume.
		if (pendingItem != null)
		{
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read only while the dialog shows; otherwise no offset is
		// stored and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Return from the system write-settings screen. The result code is not used; permission is
		// checked again, and if granted the stored request moves on to the storage permission
		// step.
		if (requestCode == FIRST_WRITE_SETTINGS_MANAGE_REQUEST)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestSetSound(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only manager-backed playlists are refreshed on return: an EXPANDED status expands again,
		// and a SAVED one reloads with the 24-hour age limit.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Radio234218_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stores the scroll position, player state and current track each time the activity leaves
		// the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding, which would
		// save it itself.
		if (playlistExpandable && !Radio234218_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Clearing both flags lets onStart bind again on the next start.
		if (serviceBound)
		{
			unbindService(playServiceConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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
		// Cleared so the next update looks the views up again instead of holding views from this
		// start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any track info task and drops the item; after this the activity no longer
		// resumes that fetch.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing is on, the share entry is pinned to the action bar with its icon; otherwise
		// it is removed.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh entry is kept only when needRefresh is set, and a progress request made
		// before the menu existed is applied now.
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				updateRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Stores the scroll position, then starts a fresh expansion through the manager, which
			// also shows the refresh progress.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio234218");
				Analytics.logEvent("Radio", "Refresh", null);
				handled = true;
				break;
			// Repeat entries need a playlist; without one they are passed to the superclass.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// Share text comes from the service's now-playing text plus a shareable URI. It falls
			// back to the selected playlist item, then to a message naming the app.
			case R.id.share:
			{
				String message = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
					{
						if (message.length() > 0)
						{
							message = message + " ";
						}
						message = message + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = buildListeningText(playlist.getCurrentItem());
				}
				String text = message.length() == 0
						? getString(R.string.listening_to, AppResources.getAppName(this, accentColor))
						: message;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// The shuffle entries apply the mode and still return unhandled, so the superclass
			// also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Menu item ids are track positions, as added in onCreateItemContextMenu; -1 goes to the
		// superclass.
		if (id == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Stores the item and shows the progress dialog; onPrepareDialog then starts the matching
		// fetch for it.
		if (groupId == TRACK_INFO_REQUEST)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null)
				{
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			return true;
		}
		switch (groupId)
		{
			// Sound entries act only when enabled. Write-settings permission is asked first if
			// missing, and requestSetSound then checks the storage permission.
			case SET_RINGTONE_REQUEST_RINGTONE:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestSetSound(SET_RINGTONE_REQUEST_RINGTONE, id);
					}
					else
					{
						requestWriteSettings(SET_RINGTONE_REQUEST_RINGTONE, id);
					}
				}
				break;
			case SET_RINGTONE_REQUEST_NOTIFICATION_SOUND:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestSetSound(SET_RINGTONE_REQUEST_NOTIFICATION_SOUND, id);
					}
					else
					{
						requestWriteSettings(SET_RINGTONE_REQUEST_NOTIFICATION_SOUND, id);
					}
				}
				break;
			case SET_RINGTONE_REQUEST_ALARM_SOUND:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestSetSound(SET_RINGTONE_REQUEST_ALARM_SOUND, id);
					}
					else
					{
						requestWriteSettings(SET_RINGTONE_REQUEST_ALARM_SOUND, id);
					}
				}
				break;
			// Shares the chosen item's listening text, falling back to the app name text when it
			// is empty.
			case SHARE_REQUEST:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							String message = buildListeningText(audioItem);
							if (message.length() == 0)
							{
								message = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			case 11:
			{
				// download, then play when finished
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets a new request code from IdGenerator, so Android
						// does not reuse an earlier PendingIntent with an equal intent for a
						// different track.
						int requestCode = IdGenerator.next();
						Playlist sourcePlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
						if (sourcePlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", sourcePlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX", Radio234218_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", title);
						}
						Intent loadIntent = Radio234218_PlaylistManager.createLoadIntent(this, "Radio234218_playlist.json");
						// The play intent also carries a PendingIntent for the manager's load
						// action on the playlist file, alongside the playlist id and action
						// prefix.
						playIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent returnIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (returnIntent != null)
						{
							// A bound cache service starts the download directly; otherwise a
							// DOWNLOAD intent carrying the same autoplay intent starts the
							// service.
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.uri, false, true, returnIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", returnIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio234218");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Same checks as group 11, but the download runs without autoplay.
			case 12:
			{
				// download only
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			// Removing a cached file here requires a bound cache service; group 19 also works
			// without one.
			case 13:
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						cacheService.deleteCachedFile(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio234218");
				break;
			// Pause, and stop below, act only when the service holds this playlist and the chosen
			// row is its current track.
			case 16:
			{
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17:
			{
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// Resets saved progress to 0. For the current track the player is also reset;
			// otherwise only the cache service's record changes. The list is redrawn only if
			// something was done.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean handled = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.reset();
						if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getUri(id), 0);
						}
						handled = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress2(playlist.getUri(id), 0);
						handled = true;
					}
					if (handled)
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
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group returns true, even when its checks let nothing happen.
		return true;
	}

	private SharedPreferences getAudioPrefs()
	{
		// A private preferences file holding the shuffle and repeat modes; it is separate from the
		// activity preferences used for the scroll and track state.
		return getSharedPreferences("com.mivorio.dev130378.app295281.AudioActivity", Context.MODE_PRIVATE);
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// The mode is written to both the activity's playlist and the service's, which may be the
		// same object, then persisted synchronously as PLAYLIST_MODE.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences audioPrefs = getAudioPrefs();
		if (audioPrefs != null)
		{
			SharedPreferences.Editor editor = audioPrefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		// The playlist's mode is used, then the service's, then SEQUENTIAL.
		if (result == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			// The SEQUENTIAL default is reached only when there is neither a playlist nor a bound
			// service.
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			// The service gets the mode through its setter and the playlist through its field;
			// REPEAT_MODE is persisted with commit.
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = getAudioPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// -1 from findFirstCompletelyVisibleItemPosition, as with an empty list, is stored as
			// 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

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

	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			// The current index is set before the adapter lookup, so even when nothing plays the
			// playlist points at the chosen track.
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Nulling the title view makes updateNowPlaying look it up again and write the new
			// track's title, which it does only when that view is null.
			trackTitleView = null;
			// When not bound, the same play intent is used to bind; onServiceConnected then
			// updates the now-playing display.
			if (!serviceBound)
			{
				bindingRequested = true;
				bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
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

	/**
	 * Builds "title (album, artist, year) uri" from the non-empty parts and wraps it in the
	 * listening_to string. For example "Song", album "A" and year "1999" with no artist give "Song
	 * (A, 1999)".
	 */
	private String buildListeningText(AudioItem audioItem)
	{
		String title = "";
		if (audioItem != null)
		{
			String text = audioItem.title;
			if (text != null && text.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					text += " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
						{
							text += ", " + artist;
						}
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}
					text += ")";
				}
				// The URI is appended only in the titled branch and only when the item reports it
				// shareable.
				if (audioItem.hasShareableUri())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += audioItem.uri;
				}
				title = text;
			}
			else
			{
				// Without a title, the URI alone is used; with neither, an empty title is passed
				// to the format string.
				text = audioItem.uri;
				if (text != null && text.length() > 0)
				{
					title = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	private boolean isNewBadHtml(String fileName)
	{
		// True only for a non-null name different from lastBadHtml; a null name gives false.
		return fileName != null && !fileName.equals(lastBadHtml);
	}

	private boolean isCachedFilePresent(String fileName)
	{
		// Needs a bound cache service and a non-empty name before the file system is checked.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	private void setTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
	{
		String texts;
		// The comparison with StreamInfo.empty() is by identity, so only that very instance counts
		// as no info.
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String lineSep = System.getProperty("line.separator");
			// The title gains two line separators and the stream description when one exists.
			trackInfoTitle = streamInfo.getDescription().length() > 0
					? audioItem.title + lineSep + lineSep + streamInfo.getDescription()
					: audioItem.title;
			// A non-zero status counts as online; the status, listener counts and bitrate lines
			// are joined with the platform line separator.
			texts = getString(streamInfo.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)
					+ lineSep
					+ getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
					+ lineSep
					+ getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
					+ lineSep
					+ getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
					+ lineSep
					+ getString(R.string.metadata_bitrate, streamInfo.bitrate);
		}
		else
		{
			trackInfoTitle = audioItem.title;
			texts = "";
		}
		trackInfoShoutcast = texts;
		// Artist, album and year are blanked, so onPrepareDialog hides those rows for radio items.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
	{
		// The fields are cleared at once on the calling thread, while the dialog work is posted to
		// the UI thread through the handler.
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Removing the progress dialog before showing the info dialog keeps the two
					// from stacking; removeDialog also discards it, so the next showDialog
					// rebuilds it.
					removeDialog(DIALOG_PROGRESS);
					setTrackInfo(audioItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The analytics label depends on whether the stream URI differs from
					// lastBadHtml.
					Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// The inflated view is kept in a field so onPrepareDialog can fill it each time
				// the dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).
						create();
			}

			case DIALOG_PROGRESS:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog; with no
				// task in flight the cancel does nothing more.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Each section below is shown with its heading and divider only when its string is
			// non-empty, and hidden otherwise.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText(
							trackInfoTitle != null && trackInfoTitle.length() > 0
									? trackInfoTitle
									: getString(R.string.track_has_no_title));
				}
				{
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				{
					View heading = trackInfoView.findViewById(R.id.album_heading);
					View line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				{
					View heading = trackInfoView.findViewById(R.id.year_heading);
					View line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				{
					View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				{
					View heading = trackInfoView.findViewById(R.id.description_heading);
					View line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is restored after layout by posting it; it happens
								// only when a description row is present.
								scrollView.post(new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_PROGRESS)
		{
			// Preparing the progress dialog starts the fetch for pendingItem, including after
			// recreation when the item came from the bundle.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null)
			{
				if (audioItem.type.isLiveStream())
				{
					// A live stream whose URI differs from lastBadHtml gets a stream info request;
					// otherwise the dialog goes straight to empty info.
					if (isNewBadHtml(audioItem.uri))
					{
						pendingItem = audioItem;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio234218_StreamInfoListener(this, audioItem));
						pendingTask = streamInfoTask;
						streamInfoTask.execute(new String[]{audioItem.uri});
						return;
					}
					showTrackInfo(audioItem, StreamInfo.empty());
					return;
				}
				pendingItem = audioItem;
				MetadataCallback metadataListener = new MediaMetadataCallback(this, audioItem);
				if (audioItem.isAsset())
				{
					MetadataTask metadataTask = new MetadataTask(metadataListener);
					pendingTask = metadataTask;
					try
					{
						String url = audioItem.uri;
						String folderName = playlist != null ? playlist.folder : null;
						// Asset paths are prefixed with the playlist folder when it is non-empty,
						// so folder "music" and URI "a.mp3" open "music/a.mp3".
						String pathname = folderName != null && !"".equals(folderName) ? folderName + "/" + url : url;
						metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathname)});
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the fetch state is cleared and an error
						// runnable is posted for the UI thread.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Radio234218_ErrorTrackInfoRunnable(this, audioItem));
						}
						return;
					}
				}
				// Non-asset items are read remotely from their URI.
				RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
				pendingTask = remoteTask;
				remoteTask.execute(new String[]{audioItem.uri});
				return;
			}
			// With no item to fetch, an error toast is posted and the failure is logged.
			if (handler != null)
			{
				handler.post(new Radio234218_ToastErrorRunnable(this));
			}
			Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses its action as the group and the row position as the item id, which
		// onContextItemSelected splits apart.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(
						TRACK_INFO_REQUEST,
						position,
						Menu.NONE,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires a device with a phone radio.
			if (ringtoneEnabled && isPhoneDevice())
			{
				menu.add(
						SET_RINGTONE_REQUEST_RINGTONE,
						position,
						Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(
						SET_RINGTONE_REQUEST_NOTIFICATION_SOUND,
						position,
						Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(
						SET_RINGTONE_REQUEST_ALARM_SOUND,
						position,
						Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(
						SHARE_REQUEST,
						position,
						Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio234218");
	}

	private void setTrackTitle(String text)
	{
		// statusText is updated even when the view cannot be found, so the text still survives
		// recreation.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private String getSoundTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			// Only the three RingtoneManager types used by the sound requests are accepted; any
			// other value throws.
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private boolean isPhoneDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager is counted as a phone device.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings()
	{
		// From API 23 writing system settings needs a separate grant; below that it is treated as
		// granted.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void setItemAsSound(int trackIndex, int ringtoneType)
	{
		// Requires mounted external storage, a valid non-live item and, for ringtones, a phone
		// device. The item, folder and type are then handed to SetRingtoneService, which reports
		// back via the ringtone broadcasts.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", audioItem);
					ringtoneIntent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void requestSetSound(int requestCode, int trackIndex)
	{
		// Stored first, so the rationale dialog and onRequestPermissionsResult both know which
		// sound and track to set.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android asks for a rationale, a confirm dialog explains it first, and its OK
			// button makes the request with the stored code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio234218.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
				return;
			}
			// callback is onRequestPermissionsResult()
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// With storage permission already held, the sound is set at once and the pending request
		// is cleared.
		switch (requestCode)
		{
			case SET_RINGTONE_REQUEST_RINGTONE:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_RINGTONE_REQUEST_NOTIFICATION_SOUND:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_RINGTONE_REQUEST_ALARM_SOUND:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share the one listener; the negative button reports BUTTON_NEGATIVE, which
		// lands in the listener's clearing branch.
		new AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, positiveListener).
				setNegativeButton(android.R.string.cancel, positiveListener).
				setOnCancelListener(cancelListener).
				create().
				show();
	}

	private void requestWriteSettings(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the system page where the user grants this package write-settings
						// access; the return arrives in onActivityResult with
						// FIRST_WRITE_SETTINGS_MANAGE_REQUEST.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
						startActivityForResult(intent, FIRST_WRITE_SETTINGS_MANAGE_REQUEST);
						break;
					}
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	private void startBlinking()
	{
		if (blinkAnimator != null)
		{
			blinkAnimator.start();
		}
	}

	private void stopBlinking()
	{
		// Acts only when the time view exists, and forces it visible because a blink may have left
		// it hidden.
		if (blinkAnimator != null && currentTimeView != null)
		{
			blinkAnimator.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void updatePlayButtons(boolean playing)
	{
		// Pause is shown only when playing and the service holds this playlist; in every other
		// case Play is shown.
		boolean visible = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (visible)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (visible)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateNowPlaying()
	{
		// Does nothing unless the service is bound and on this playlist. The title is written only
		// when the title view is null, meaning just after it was cleared.
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentTime = audioService.getPosition();
				setTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");
				// Starts the once-a-second position loop while playing.
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.postDelayed(positionUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// brings a newly loaded playlist in line with the one the audio service holds
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// isEqualTo is checked against the activity's playlist field, which callers have
				// already set to newPlaylist. A mismatch with a different playlist identity
				// returns without handing anything to the service.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's own index is trusted only if its item matches the service's
					// current item; otherwise the current item is looked up in the new list, first
					// as an item, then by URI.
					int position = servicePlaylist.getCurrentIndex();
					if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							position = newPlaylist.indexOf(currentTrack);
							if (position == -1)
							{
								position = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else
						{
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position))
					{
						newPlaylist.setCurrentIndex(position);
					}
				}
				// The new playlist takes over the service's player state before being handed to
				// the service.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app295281.Radio234218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced: true when the service holds
				// nothing or the old playlist.
				boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Repeat is reset to OFF, and shuffle is taken before the replacement, so the mode
				// the user had carries over.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio234218_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					// A loaded playlist is saved again here, while an expanded one is saved by the
					// manager because expandPlaylist asks for saving after expansion.
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev130378.app295281.Radio234218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or stale saved playlist is rebuilt by expansion.
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app295281.Radio234218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio234218_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev130378.app295281.Radio234218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev130378.app295281.Radio234218.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The status name is turned back into the enum; only an expansion error
					// changes the UI, by hiding the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// ignore the state of another playlist
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// Preparing shows the new title and the pause button, stops blinking and
					// zeroes the progress.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						// leave the "no track" text alone
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlaying();
						updatePlayButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so row indicators follow the
				// player.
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
					// Missing positions read as 0 and show as the formatted zero time.
					int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");
				// An empty title shows the no-track text; a title arriving while stopped is
				// blanked, unless the no-track text is already shown.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
				{
					title = "";
				}
				setTrackTitle(title);
			}
			else if ("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	private void updateRefreshAction()
	{
		boolean pending;
		// Without a menu item yet, progressWhenReady remembers the request for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
		{
			pending = true;
		}
		progressWhenReady = pending;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	private void expandPlaylist()
	{
		// An empty playlist with this activity's name, modes and owner is set as the manager's
		// current playlist before the EXPAND request goes out with the resource ids and file name.
		Intent cacheIntent = new Intent("com.mivorio.dev130378.app295281.Radio234218.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio234218_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio234218/radio_playlist_295281_130378_234218";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio234218_PlaylistManager.setCurrentPlaylist(builder.build());
		cacheIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID", R.array.Radio234218_track_files);
		cacheIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio234218_track_titles);
		cacheIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio234218_track_descriptions);
		cacheIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio234218_track_types);
		cacheIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio234218_playlist.json");
		cacheIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(cacheIntent);
		updateRefreshAction();
	}

	private void refreshList()
	{
		if (recyclerView == null) return;
		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio234218));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null)
		{
			// Scrolls back to the row stored by savePlaybackState, or row 0.
			int firstVisibleItem = settings.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on another playlist;
				// a pause on this playlist is left alone. The request is cleared either way.
				if (audioService.isStopped() ||
						audioService.isPaused() && !isSamePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!playFirstPending)
				{
					return;
				}
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !isSamePlaylist)
				{
					playTrack(0);
				}
			}
			playFirstPending = false;
		}
	}

	private void savePlaylist()
	{
		Intent cacheIntent = new Intent("com.mivorio.dev130378.app295281.Radio234218.PlaylistManager.action.SAVE", null, this, Radio234218_PlaylistManager.class);
		cacheIntent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", "Radio234218_playlist.json");
		// The manager receives the playlist through its static setter, then saves it to
		// Radio234218_playlist.json.
		Radio234218_PlaylistManager.setCurrentPlaylist(playlist);
		startService(cacheIntent);
	}

	private void applyToolbarColors(int color)
	{
		// -1 takes the text colour of the toolbar theme; any other value is used as given.
		if (color == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, theme));
			}
		}
		else
		{
			controlColor = color;
		}
		controlColorThemed = controlColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			// controlColorThemed is derived from the theme's tint of controlColor, while the views
			// below are given controlColor itself.
			controlColorThemed = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, theme), controlColor);
		}
		ImageView pv = (ImageView)findViewById(R.id.play);
		if (pv != null)
		{
			pv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		pv = (ImageView)findViewById(R.id.pause);
		if (pv != null)
		{
			pv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tvv = (TextView)findViewById(R.id.track_title);
		if (tvv != null)
		{
			tvv.setTextColor(controlColor);
		}
		tvv = (TextView)findViewById(R.id.time_current);
		if (tvv != null)
		{
			tvv.setTextColor(controlColor);
		}
		pv = (ImageView)findViewById(R.id.stop);
		if (pv != null)
		{
			pv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// brings the cache status of each track in line with the files and the player state
	final class CacheStatusTask extends AsyncTask
	{
		/**
		 * The activity whose playlist and services are reconciled; doInBackground reads its fields
		 * from the worker thread.
		 */
		Radio234218 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				// Storage availability and download permission are read once for the whole loop.
				boolean storageAvailable = NetworkUtils.isCacheAvailable();
				boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.cacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A cached flag whose file is missing, or whose storage is
								// unavailable, is cleared.
								if (cacheItem.cached)
								{
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.cacheService.setCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.cacheService.setCached(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued items are downloaded when allowed. Any other item still
								// marked playing or streaming is set to STOPPED.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.cacheService.download(audioItem.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current item gets STREAMING, PLAYING or PAUSED to
							// match the player; in any other state it is skipped.
							if (isCurrentPlaylist && isCurrentItem)
							{
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										service = activity.cacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.cacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									service = activity.cacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player only the file checks run: a cached flag is kept when the
					// file is present, and a finished download is marked cached or reset.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (activity.cacheService.isTracked(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached)
								{
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.setCached(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.cacheService.setCached(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			// Reports whether any entry changed, so onPostExecute can skip a needless redraw.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// The list is redrawn only for an uncancelled run that changed something and while the
			// list view exists.
			if (!isCancelled() && changed && activity.recyclerView != null)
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
