/*
 * Shows one radio playlist as a list with play, pause and stop controls, and drives playback
 * through AudioService and offline copies through AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or asks Radio243296_PlaylistManager to load or expand it;
 * the manager answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds the
 * playback service and registers the receivers, and onStop saves, unbinds and unregisters them.
 * When the service connects, the activity and the service settle on one shared Playlist object,
 * and AudioServiceReceiver keeps the title, time and buttons in step with playback while that list
 * is the one playing. Context menu actions lead either to the track info dialog, whose data is
 * fetched by background tasks started in onPrepareDialog, or to the ringtone path, which first
 * passes the write-settings and storage permission prompts.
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

/**
 * The activity is its own listener for the control buttons, for row taps and for row context menus
 * from AudioListAdapter, so onClick, onItemClick and onCreateItemContextMenu all land here and
 * share the playlist and audioService fields.
 */
public class Radio243296 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Used only as the name of the private preferences file that getAppPreferences opens; the
	 * shuffle and repeat mode keys below are written into that file, not into the activity's own
	 * preferences.
	 */
	private static final String APPLY_LETTER_SPACING_KEY = "com.mivorio.dev130378.app295281.AudioActivity";
	/**
	 * Preference keys whose values are the enum constant names written by setShuffleMode and
	 * setRepeatMode with name(), so reading them back needs valueOf on the same enum.
	 */
	static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	
	private static boolean defaultEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * passes it this activity and a fixed style argument.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * -1 means not resolved yet; onCreate fills it from AppResources the first time, and the share
	 * fallback passes it to AppResources.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Together with pendingTrackIndex this carries a ringtone request across permission prompts:
	 * the value is the menu group (1 ringtone, 2 notification, 3 alarm) and is reused as the
	 * permission request code, so -1 in either field means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Index of the playlist row waiting for a ringtone permission; it is cleared back to -1 on
	 * every outcome of the prompts, including cancel.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Replaced in onStart with the value from PodcastPreferences before the service is bound.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast kept for showToast, so consecutive shuffle or repeat messages change the text of
	 * the same toast instead of making a new one each time.
	 */
	private Toast toast = null;
    /**
     * Both tints start as mostly opaque white and are overwritten by applyToolbarColors, first
     * from onCreate and again when the toolbar swatch is ready.
     */
    private int tintColor = 0xdfffffff;
    private int tintColorDark = 0xdfffffff;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * serviceBound turns true only in onServiceConnected; serviceBindRequested stops onStart and
     * playTrack from calling bindService again while a bind is already under way, and onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; with ringtone, notification and alarm false, only track
     * info and share entries are offered.
     */
    private boolean ringtoneOptionEnabled = false;
    private boolean notificationOptionEnabled = false;
    private boolean alarmOptionEnabled = false;
    private boolean shareOptionEnabled = true;
    private boolean showShareAction = true;
    
    /**
     * Flipped by the blinker runnable on each tick, so the time view alternates between visible
     * and invisible while playback is paused.
     */
    private boolean timeBlinkVisible = false;
    
    /**
     * Created with the constructing thread's looper, which for an activity field is the main
     * thread, so runnables posted here from task callbacks touch views on the UI thread.
     */
    private final Handler handler = new Handler();
    
    private int displayRotation = -1;
    
    /**
     * When true, the next chance to autoplay (service connection or refreshTrackList) starts track
     * 0; onCreate sets it to false, so only other code paths could enable it.
     */
    private boolean autoPlayFirst;
    /**
     * True when the track arrays describe a list the playlist manager must expand; it decides
     * between building the list in onCreate and loading it from the saved JSON file, and it
     * survives rotation through the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set when the playback connection is made and cleared in onDestroy; almost every playback
     * path checks it for null first, because the service is bound asynchronously after onStart.
     */
    private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Last text passed to setTrackTitle; it is saved with the instance state so the title can be
	 * shown again before the service reconnects, and compared with the no_track text when playback
	 * stops.
	 */
	private String statusText;
    
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when none; it is consumed
	 * exactly once, either on service connection or in refreshTrackList, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingConfig;
	
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheTask;
	private PlaylistLoader infoTask;
	
	private SeekBar seekBar;
	private TextView timeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * refreshItem is the toolbar refresh entry found in onCreateOptionsMenu; refreshSpinning
	 * records a spinner start requested before that item existed; refreshNeeded decides whether
	 * the refresh entry stays in the menu at all.
	 */
	private MenuItem refreshItem;
	private boolean refreshSpinning;
	private boolean refreshNeeded;
	
    /**
     * Background pass that makes the cache service's records agree with the files on disk and with
     * what the playback service is doing, returning a Boolean that says whether any record
     * changed. owner must be assigned before execute, because doInBackground reads it on the
     * worker thread without a null check.
     */
    final class CacheSyncTask extends AsyncTask
    {
    	Radio243296 owner;
    	
        /**
         * Runs on the worker thread and walks the whole playlist once; with the playback service
         * connected it also starts queued downloads and corrects playing states, and without it
         * only the file checks are made.
         */
        @Override
    	protected final Object doInBackground(Object[] params)
        {
            boolean result = false;
            
            // Both the playlist and the cache service are required; without the cache service
            // there are no records to reconcile and the result stays false.
            if (owner.playlist != null && owner.audioCacheService != null)
            {
            	// The network checks are read once per run rather than per row, so every row in
            	// one pass sees the same answer.
            	boolean cacheAllowed = NetworkUtils.isCacheAvailable();
            	boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
            	
                if (owner.audioService != null)
                {
                	// When the service is playing another list, an empty item stands in for the
                	// current one, so no row of this list is treated as the playing row.
                	boolean playingThisList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = (playingThisList) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    
                    for (int index = 0, total = owner.playlist.size(); index < total; ++index)
                    {
                        // cancel(true) from onStop only takes effect here, between rows, so a row
                        // already being processed is finished before the loop stops.
                        if (isCancelled())
                            break;
                        
                        AudioItem audioItem = owner.playlist.getItem(index);
                        
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(currentItem);
                            
                            // Make sure the cache status is up to date
                            if (owner.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                
                                // A record flagged as cached whose file is gone, or any cached
                                // record while caching is not available, is unflagged. For
                                // example, with cacheAllowed false, hasFile is false for every
                                // row, so every cached record is marked uncached and the list is
                                // redrawn.
                                if (cacheItem.cached)
                                {
                                    boolean hasFile = cacheAllowed && owner.cacheFileExists(cacheItem.fileName);
                                    
                                    if (!hasFile)
                                    {
                                        owner.audioCacheService.setCached(uri, false);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasFile = cacheAllowed && owner.cacheFileExists(cacheItem.fileName);
                                    
                                    if (hasFile)
                                    {
                                        owner.audioCacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    
                                    result = true;
                                }
                                
                                // The state is read from the record fetched before the updates
                                // above, so the download and mismatch checks below work on the
                                // state the row had when this pass reached it.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                
                                // Queued rows start downloading only while downloads are allowed,
                                // and never for live streams or rows that are not downloadable,
                                // since those cannot be stored as a file.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        owner.audioCacheService.download(audioItem.uri);
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // If the item is not the current item, then there is a mismatch
                                    if (!playingThisList || !isPlayingItem)
                                    {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            
                            // The playing row's state is rewritten on every pass, so while the
                            // service plays or pauses a row of this list the result is always true
                            // and the adapter is redrawn.
                            if (playingThisList && isPlayingItem)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    // The streaming flag from the service picks STREAMING over
                                    // PLAYING, letting the row tell a live stream apart from a
                                    // local or cached file.
                                    owner.audioCacheService.setStatus(uri,
                                            (owner.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    result = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service nothing is known about the current row, so this
                    // loop only repeats the cached-file and finished-download checks from the loop
                    // above.
                    for (int index = 0, total = owner.playlist.size(); index < total; ++index)
                    {
                        if (isCancelled())
                            break;
                        
                    	AudioItem audioItem = owner.playlist.getItem(index);
                    	
                    	if (audioItem == null)
                    	    continue;
                    	
                        String uri = audioItem.uri;
                        
                        // Make sure the cache status is up to date
                        if (owner.audioCacheService.isTracked(uri))
                        {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                            
                            if (cacheItem.cached)
                            {
                                boolean hasFile = cacheAllowed && owner.cacheFileExists(cacheItem.fileName);
                                
                                if (!hasFile)
                                {
                                    owner.audioCacheService.setCached(uri, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean hasFile = cacheAllowed && owner.cacheFileExists(cacheItem.fileName);
                                
                                if (hasFile)
                                {
                                    owner.audioCacheService.setCached(uri, true);
                                }
                                else
                                {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            
            // The result is boxed because the raw AsyncTask passes Object; onPostExecute casts it
            // back to Boolean.
            return new Boolean(result);
        }
    	
        @Override
    	protected final void onCancelled()
        {
        }
        
        /**
         * Runs on the UI thread after doInBackground; a cancelled task or a pass that changed
         * nothing leaves the list as it is, otherwise the whole adapter is redrawn so row icons
         * match the new records.
         */
        @Override
    	protected final void onPostExecute(Object result)
        {
        	Boolean isDirty = (Boolean)result;
        	
        	if (!isCancelled() && isDirty.booleanValue())
        	{
            	// Refresh the adapter
            	RecyclerView recycler = owner.recyclerView;
            	
            	if (recycler != null)
            	{
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    
                    if (adapter != null)
                    	adapter.notifyDataSetChanged();
            	}
        	}
        }
    };
    
    /**
     * State for the track info dialog: showingTrackInfo says the dialog is meant to be up, the
     * strings are its sections, and trackInfoScrollY is its scroll position; all of these are
     * saved with the instance state so the dialog can be rebuilt after rotation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the row whose info is being fetched and pendingTask is the task doing it;
     * both are cleared when the info arrives, when the progress dialog is cancelled and in
     * onDestroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared with a stream's URI by isNewBadHtml; volatile, so reads on the UI thread see writes
     * made on any other thread.
     */
    volatile String lastBadHtml;
    
    /**
     * Builds the share text for one row as the title followed by artist, album and year in
     * parentheses, each present value separated by a comma, then a shareable URI, all wrapped in
     * the listening_to string. Example: title "Song", artist "A", no album, year "1999" gives
     * "Song (A, 1999)" before the wrapping.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
    	StringBuilder nowPlayingBuilder = new StringBuilder();
    	
        if (audioItem != null)
        {
            String trackDescription = audioItem.title;
            
            if (trackDescription != null && trackDescription.length() > 0)
            {
            	String artistDescription = audioItem.artist;
                String albumDescription = audioItem.album;
                String yearDescription = audioItem.year;
                
                boolean hasArtist = artistDescription != null && artistDescription.length() > 0;
                boolean hasAlbum = albumDescription != null && albumDescription.length() > 0;
                boolean hasYear = yearDescription != null && yearDescription.length() > 0;
                
                // The parentheses are added only when at least one of artist, album or year has
                // text, so a bare title is never followed by "()".
                boolean needsFormatting = hasArtist || hasAlbum || hasYear; 
                
                if (needsFormatting)
                {
                	// Tracks whether something is already inside the parentheses, so a comma goes
                	// only between values. Example: title "Live" with only album "B" gives "Live
                	// (B)", with no leading comma.
                	boolean needsSeperator = false;
                	
                	// Build up the string as more information is used	
                	nowPlayingBuilder.append(trackDescription);
                    
                	nowPlayingBuilder.append(" (");

                	if (hasArtist)
                	{
                		nowPlayingBuilder.append(artistDescription);
                		
                		needsSeperator = true;
                	}
                	
                	if (hasAlbum)
                	{
                        if (needsSeperator)
                            nowPlayingBuilder.append(", ");
                	    
                		nowPlayingBuilder.append(albumDescription);
                		
                		needsSeperator = true;
                	}
                	
                	if (hasYear)
                	{
                        if (needsSeperator)
                            nowPlayingBuilder.append(", ");
                	    
                		nowPlayingBuilder.append(yearDescription);
                	}
                	
                    nowPlayingBuilder.append(")");
                }
                else
                	nowPlayingBuilder.append(trackDescription);

                // Show filenames if needed
                if (audioItem.hasShareableUri())
                {
                    if (nowPlayingBuilder.length() > 0)
                    	nowPlayingBuilder.append(" ");
                    
                    nowPlayingBuilder.append(audioItem.uri);
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                // Without a title, fall back to the location
                nowPlayingBuilder.append(audioItem.uri);
            }
        }
        
        String nowPlayingText = nowPlayingBuilder.toString();

        // The format string takes the text built above as its single argument
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        
        return nowPlayingText;
    }

    /**
     * Sets a row as ringtone, notification or alarm sound once external storage may be written.
     * Type 1, 2 or 3 selects the RingtoneManager kind; without the storage permission the request
     * is parked in the pending fields and resumed from onRequestPermissionsResult, with the type
     * used as the request code.
     */
    private void setAsRingtoneWithPermission(final int type, final int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;
        
        // Writing the file to external storage needs the runtime permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the user sees an explanation first; only OK
            // goes on to the system prompt, while Cancel, any other button or dismissing the
            // dialog clears the parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio243296.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            break;
                            
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                            
                        }
                        
                    }
                }, new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
        else
        {
            // Permission already held, so the type is mapped to its RingtoneManager constant and
            // the row is set immediately; an unknown type does nothing.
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

            // The parked request is cleared here too, because this method can itself be reached
            // from onActivityResult with values that were parked earlier.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if it
     * is younger than loadInterval milliseconds. onCreate passes 0 while track info is involved
     * and 86,400,000 ms (24 hours) otherwise; the answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long loadInterval) {
        Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio243296.PlaylistManager.action.LOAD", null, this, Radio243296_PlaylistManager.class);
        final String FILENAME = "Radio243296_playlist.json";
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.MAX_AGE_MILLISECS", loadInterval);
        startService(intent);
    }

    /** Shows the track info dialog for the item, with the stream details if there are any */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
    	// The fetch is over, so the pending fields are cleared at once; the dialog work is then
    	// posted to the handler, which runs it on the main thread whatever thread the callback
    	// arrived on.
    	pendingTask = null;
    	pendingItem = null;
    	
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it builds a new one and its cancel listener starts fresh.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    
                    setTrackInfo(item, info);
                    
                    // New info starts scrolled to the top; only a restored dialog uses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    
                    showDialog(DIALOG_TRACK_INFO);
                    
                    // The analytics label depends on isNewBadHtml for the row's URI, which is true
                    // for any non-null URI different from the last one recorded in lastBadHtml.
                    Analytics.logEvent("Radio", "Show Track Info", (isNewBadHtml(item.uri)) ? "Valid 7.html" : "Invalid 7.html");
                }            
            });
        }
    }
    
    /**
     * Fills the dialog fields from a row and optional stream details. With real stream details the
     * title gets the stream description after a blank line, and a status block lists online state,
     * current and unique listeners, peak, maximum and bitrate, one per line; artist, album and
     * year are always cleared, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcast;
        
        // StreamInfo.empty() is compared by identity, so only that exact placeholder object counts
        // as having no stream details.
        if (info != null && info != StreamInfo.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = (info.getDescription().length() > 0) ? item.title + nl
                    + nl + info.getDescription()
                    : item.title;
            // A status of 0 reads as offline and any other value as online; each count is boxed
            // because the format strings take object arguments.
            shoutcast = getString(info.status !=
                    0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners))
                    + nl
                    + getString(R.string.metadata_peak_listeners,
                                    Integer.valueOf(info.peakListeners))
                    + nl
                    + getString(R.string.metadata_max_listeners,
                                    Integer.valueOf(info.maxListeners))
                    + nl
                    + getString(R.string.metadata_bitrate,
                                    Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    /**
     * True only when the cache service is available, the name is non-empty and the path it
     * resolves to exists; a null service, null name or empty name all give false without touching
     * the disk.
     */
    private boolean cacheFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }
    
    /**
     * Hands newPlaylist to the playback service, carrying over the track the service is on when
     * the service already holds a version of the same list. When the service holds a different
     * list the method returns without replacing it; when the service has no list the new one is
     * set straight away.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            
            if (servicePlaylist != null)
            {
                // Playlist.prepare() is called before any comparison between the two lists below.
                Playlist.prepare();
                
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // The service's list is not equal to ours but is a version of another
                    // playlist, so the service keeps it and nothing is changed.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    
                    // Carry the current track over to the new list
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    
                    // If the service list's index no longer points at the service's current item,
                    // the item is looked up in the new list, first as an item and then by URI.
                    // Example: the current track was row 2 before reloading and is row 5 now, so
                    // indexOf returns 5.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    
                    // Only a valid index is applied; with -1 the new list keeps whatever current
                    // index it already had.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                
                // The new list takes over the service's playback state, so a later
                // savePlaybackState records what the service is actually doing.
                newPlaylist.playerState = audioService.getState();
            }
            
            audioService.setPlaylist(newPlaylist);
            // The same constant 3 is set as the service's playerType every time this activity
            // hands it a list, and is sent as the PLAYER_TYPE extra in this activity's play and
            // bind intents.
            audioService.playerType = 3;
        }
    }
    
    /**
     * Applies a shuffle mode to the activity's list and to the service's list, which can be
     * different objects, then persists it under KEY_PLAYLIST_MODE; commit writes synchronously
     * before the toast appears. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		
		Playlist service_playlist = (audioService != null) ?	   		
				audioService.getPlaylist() : null;
		
		if (service_playlist != null)
			service_playlist.shuffleMode = mode;
		
		SharedPreferences prefs = getAppPreferences();
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}		
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Applies a repeat mode through the service's own setter and to the activity's list, then
	 * stores its name under KEY_REPEAT_MODE in the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {		
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getAppPreferences();
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
    
    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; the cancel
     * listener covers back and touches outside the dialog, which reach neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Receives the ringtone service's success and error broadcasts through the local broadcast
     * manager while the activity is started; both branches currently take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded list replaces the activity's
     * list and is pushed to the service, a missing file triggers a rebuild, and an expanding error
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app295281.Radio243296.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is worked out against the old list before it is replaced, and is also
                // true when the service has no list, so the service gets the new list in both
                // cases.
                boolean sameList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            	
            	// A loaded list always gets repeat off, and its shuffle mode comes from
            	// getDefaultPlayMode, which at this point still reads the old list's mode, so
            	// shuffle survives a reload.
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            	Playlist.ShuffleMode shuffleMode = getDefaultPlayMode();
            	
            	Playlist loadedPlaylist = Radio243296_PlaylistManager.getCurrentPlaylist();
            	
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // The new list goes to the service first, then to the adapter, and is then
                    // written back to the playlist file through the manager.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();
                
	                if (sameList)
	                {
	                	audioService.setPlaylist(playlist);
	                	audioService.playerType = 3;
	                }
                    
                	refreshPlaybackUi();
                	
                	// While paused, the time blinks.
                	if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                		startBlinker();
                }
            } else if ("com.mivorio.dev130378.app295281.Radio243296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved playlist, so build one
            	reloadPlaylist();
            } else if ("com.mivorio.dev130378.app295281.Radio243296.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Same replacement as for a loaded list, except that the list is not saved here,
            	// because reloadPlaylist asked the manager to save after expanding.
            	boolean sameList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
            	
            	Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            	Playlist.ShuffleMode shuffleMode = getDefaultPlayMode();
            	
            	Playlist loadedPlaylist = Radio243296_PlaylistManager.getCurrentPlaylist();
            	
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    syncServicePlaylist(playlist);
                    refreshTrackList();
            	
	                if (sameList)
	                {
	                	audioService.setPlaylist(playlist);
	                	audioService.playerType = 3;
	                }
				}
				
            	// The spinner is stopped even when the manager handed back no list, so an
            	// expansion never leaves it running.
            	stopRefreshSpinner();
            } else if ("com.mivorio.dev130378.app295281.Radio243296.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app295281.Radio243296.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name, since Enum.valueOf
                // throws on any other text; a missing extra is skipped by the null check.
                String errorStatusName = intent.getStringExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.STATUS");
                
                if (errorStatusName != null) {
                	PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorStatusName);
                    
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                    	// The spinner was started and now we should stop it
                    	stopRefreshSpinner();
                    	break;
                    	
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    	break;
                    	
                    default:
                    	break;
                    }
                }
            }
        }
    }

    /**
     * Follows the playback service's broadcasts; every broadcast is ignored unless the service is
     * playing this activity's list, so another list's progress never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            boolean isPlayingPlaylist = isPlayingThisPlaylist();            
            
            if (!isPlayingPlaylist)
                return;
            
            if ("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED".equals(action)) {
            	// The STATE extra must name a PlaybackState constant: Enum.valueOf throws
            	// NullPointerException when it is missing and IllegalArgumentException for unknown
            	// text.
            	String stateString = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.STATE");
            	intent.getIntExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 0);
            	AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                
                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        
                        updatePlayPauseButtons(true);
                        
                        stopBlinker();
                        break;
                        
                    // While a track prepares, the title is taken from the service and the seek bar
                    // and time are reset to the start, so the previous track's position does not
                    // linger.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        
                        stopBlinker();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                        
                    // Pausing shows the play button again and starts the blinking time that marks
                    // a paused track.
                    case Paused:
                        updatePlayPauseButtons(false);
                        
                        startBlinker();
                        break;
                        
                    case Stopped:
                        // After a stop, the blinker is stopped, and the title is cleared
                        // only if it was showing something other than the "no track" text.
                        resetProgress();
                        
                        updatePlayPauseButtons(false);
                        
                        stopBlinker();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                    	break;
                }
                
                // Every state change redraws the list so the row indicators match; recyclerView is
                // assumed set, as onCreate assigns it before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                
            } else if ("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is shown as time text whether or not a seek bar exists;
                // missing extras read as 0, which shows as the start of the track.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app295281.extra.SEEK_POSITION", 0);
                    
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String description = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track string. When the service has stopped and the
                // title shows something other than no_track, the title is blanked instead,
                // matching what the Stopped state does.
                if (description == null || description.length() == 0)
                    description = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    description = "";
                }
                
                setTrackTitle(description);
                
            } else if ("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app295281.broadcast.ERROR".equals(action)) {
                // Service errors replace the title, so the message stays until the next
                // now-playing text or state change.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.ERROR_MESSAGE");
                
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog: 3 is the
     * progress dialog while info is fetched, 2 is the finished track info dialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;

	/**
	 * A row tap plays that row; negative indexes, as for a tap outside any row, are ignored, and
	 * an analytics play event is logged after the play request.
	 */
	@Override
	public void onItemClick(int index) {
        if (index < 0)
        	return;
        
		// This is a user click, so play it
		playTrack(index);
		
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio243296");
	}

	/**
	 * Builds the row's context menu: the group id encodes the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id carries the row index, which
	 * onContextItemSelected decodes. A missing row keeps the action entries but loses the info
	 * entry and gets a generic header.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
	    if (playlist != null && playlist.isValidIndex(index))
	    {
	        AudioItem item = playlist.getItem(index);
	        
	        if (item != null)
	        {
	            menu.setHeaderTitle(item.title);
	            
		        menu.add(6, index, 0,
		                R.string.audio_context_menu_track_info);
	        }
	        else
	        {
	            menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        
            // The ringtone entry also needs a phone radio, as hasTelephony reports; notification
            // and alarm sounds do not.
            if (ringtoneOptionEnabled && hasTelephony()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            
            if (notificationOptionEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmOptionEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
                    
            if (shareOptionEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
	    }
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio243296_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
	    return false;
	}

	/**
	 * Parent activity class names come from a resource array rather than a manifest entry.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission. If the permission is now held and a ringtone request is
	 * parked, it continues to the storage permission step; otherwise the parked request is
	 * dropped. Every result is still passed to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					setAsRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {		
	        super.onBackPressed();
	}

	/**
	 * Dispatches the control buttons by view id; play, pause and stop do nothing until the service
	 * is connected, while previous and next still move the list's cursor without it.
	 */
	@Override
	public void onClick(View target) {
		if(target == null){
			return;
		}
		
		int id = target.getId();
		
		// The service is handed this list before the play request, so playing from here takes over
		// the service even if it was on another list. The track index sent is the list's current
		// index, or 0 when there is no list.
		if (id == R.id.play) {			
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Radio243296.this, audioService.getClass());
            
                if (playlist != null)
                	intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", playlist.getCurrentIndex());
            	else
            		intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", 0);            	
                
                intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                            
                startService(intent);
	            
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio243296");
            }
		}
		else if (id == R.id.pause) {			
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Radio243296.this, audioService.getClass());
                
                startService(intent);
            }

		}
		else if (id == R.id.stop) {			
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Radio243296.this, audioService.getClass());
                
                startService(intent);
            }

		}
		else if (id == R.id.prev) {			
            // While the service plays this list it handles previous itself; otherwise only the
            // list's own cursor moves and the rows are redrawn to show the new current row.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, Radio243296.this, audioService.getClass());
                
                startService(intent);
            }
            else
            {
            	if (null != playlist) {
            		playlist.previous();
            		
            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
            		
            		if (adapter != null)
            			adapter.notifyDataSetChanged();
            	} else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            }
		}
		else if (id == R.id.next) {			
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, Radio243296.this, audioService.getClass());
                
                startService(intent);
            }
            else
            {
            	if (null != playlist) {
            		playlist.next(Playlist.AdvanceReason.MANUAL);
            		
            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
            		
            		if (adapter != null)
            			adapter.notifyDataSetChanged();
            	} else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            }
		}
		else if (id == R.id.indicator_shuffle) {			
	        	// The new mode depends on getDefaultPlayMode, which reads the list's mode, then
	        	// the service's, and falls back to SEQUENTIAL, so with neither available the first
	        	// tap turns shuffle on.
	        	if (getDefaultPlayMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        	else 
	        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {			
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no list the
                // current mode counts as OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {   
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
	 * The item id is the row index and the group id picks the action. Besides the groups added by
	 * onCreateItemContextMenu, groups 11 to 19 are decoded here too; a known group that does
	 * nothing still returns true, while an unknown group or an index of -1 goes to the base class.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
	    AudioItem item;
	    int index = menuItem.getItemId();
	    
	    if (index != -1)
	    {
    	    int group = menuItem.getGroupId();
    	    
    	    // Track info
    	    if (group == 6)
    	    {
    	        // The row is parked in pendingItem and the progress dialog is shown;
    	        // onPrepareDialog then starts the fetch that matches the row's kind. The menu
    	        // counts as handled even when there is no list.
    	        if (playlist != null)
    	        {
    	            item = playlist.getItem(index);
    	            
    	            if (item != null)
    	            {
    	                // The result of isLiveStream is not used here; onPrepareDialog repeats the
    	                // check when it chooses how to fetch the info.
    	                item.type.isLiveStream();
    	                
    	                pendingItem = item;
    	                
    	                showDialog(DIALOG_GETTING_TRACK_INFO);
    	            }
    	        }
    	        
    	        return true;
    	    }
    	    
            switch (group)
            {
                // Ringtone, notification and alarm entries go through two gates: write-settings
                // first, through a system screen on Android 6 and later, then storage through
                // setAsRingtoneWithPermission. A disabled option falls through to the final return
                // true.
                case 1:
                    if (ringtoneOptionEnabled)
                    {
                    	if (canWriteSettings()) {
                    		setAsRingtoneWithPermission(1, index);
                    	}
                    	else {
                    		requestWriteSettingsPermission(1, index);
                    	}
                    	return true;
                    }
                    break;
                    
                case 2:
                    if (notificationOptionEnabled)
                    {
                    	if (canWriteSettings()) {
                    		setAsRingtoneWithPermission(2, index);
                    	}
                    	else {
                    		requestWriteSettingsPermission(2, index);
                    	}
                    	return true;
                    }
                    break;
                    
                case 3:
                    if (alarmOptionEnabled)
                    {
                    	if (canWriteSettings()) {
                    		setAsRingtoneWithPermission(3, index);
                    	}
                    	else {
                    		requestWriteSettingsPermission(3, index);
                    	}
                    	return true;
                    }
                    break;
                
                // Shares the row as plain text through the system chooser; a missing row or list
                // shows an error toast and falls through without starting anything.
                case 4:
                    if (shareOptionEnabled)
                    {
                        Intent intent = null;
                    	
                    	if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                
                                // Use a default message if the track info is not available
                                if (nowPlaying.length() == 0)
                                    nowPlaying = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
                                
                                intent = new Intent(Intent.ACTION_SEND);
                                
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    	
                    	// If built, launch
                    	if (intent != null) {
                            startActivity(intent);
                            return true;
                    	}
                    }
                    break;
                    
                // Download then play: a play intent for the row is wrapped in a PendingIntent and
                // handed to the cache service, to be fired when the download finishes. It carries
                // the playlist id, manager prefix, title and a second PendingIntent that can
                // reload the playlist from its file.
                case 11:
                    // Download, then play when done
                    if (playlist != null)
                    {                        
                        item = playlist.getItem(index);
                        
                        if (null != item && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code from IdGenerator,
                            // because the system treats PendingIntents that differ only in extras
                            // as the same one and would otherwise reuse an earlier one.
                            int requestCode = IdGenerator.next();
                            
                            Playlist current = playlist;
                            String title = item.title;
                            
                            Intent intent = new Intent("com.mivorio.dev130378.app295281.audio.action.PLAY", null, this,
                                    AudioService.class);
                            
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
                            
                            if (current != null)
                            {
                            	intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_ID", current.id);
                            }

                            intent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio243296_PlaylistManager.getPrefix());
                            
                            if (title != null && !title.isEmpty())
                                intent.putExtra("com.mivorio.dev130378.app295281.extra.TITLE", title);
                            
                            Intent loadIntent = Radio243296_PlaylistManager.createLoadIntent(this, "Radio243296_playlist.json");
                            
                            intent.putExtra(
                                    "com.mivorio.dev130378.app295281.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            
                            PendingIntent playAction = PendingIntent.getService(
                                    this, requestCode, intent, 0);
                            
                            if (null != playAction)
                            {
                                // A connected cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent to the cache service with
                                // autoplay on and the play intent attached.
                                if (audioCacheService != null)
                                    audioCacheService.startDownload(item.uri, false, true, playAction);
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                
            	                    downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", playAction);

                                    startService(downloadIntent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                
                                return true;
                            }
                                
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio243296");
                        }
                    }
                    break;
                
                // Download only: the same conditions as above, but autoplay is off and no play
                // intent is attached.
                case 12:
                    // Download only
                    if (playlist != null)
                    {
                        item = playlist.getItem(index);
                        
                        if (null != item && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(item.uri);
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            
            	                intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item.uri);
            	                intent.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                    
                // Cancelling needs the connected cache service, since no intent-based route is
                // used for it here.
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null)
                    {
                        item = playlist.getItem(index);
                        
                        if (null != item)
                        {
                            audioCacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break;
            
                // Both groups play the row exactly as a tap would, including the analytics event.
                case 14:
                case 15:
                    playTrack(index);
                    
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio243296");
                    break;
                    
                case 16:
                    // Pause the selected item if it is the current one
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        
                        audioService.setAutoPlay(false);
                        
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        
                        startService(intent);
                        return true;
                    }
                    break;
                    
                case 17:
                    // Stop the selected item if it is the current one
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        
                        startService(intent);
                        return true;
                    }
                    break;
                    
                case 18:
                    // Reset the playback position
                    if (audioService != null && playlist != null)
                    {
                        boolean reset = false;
                        
                        // For the service's current row the player is reset and the stored
                        // progress zeroed; for any other row only the stored progress in the cache
                        // service is zeroed. The list is redrawn only when one of these happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 3;
                            
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            
                            if (audioCacheService != null)
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                            
                            reset = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                            
                            reset = true;
                        }
                        
                        if (reset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                    
                case 19:
                    // Delete the offline copy
                    if (null != playlist)
                    {                        
                        item = playlist.getItem(index);
                        
                        if (null != item)
                        {
                            // A connected cache service deletes the file directly; otherwise a
                            // DELETE intent carrying the row's URI is sent to the cache service.
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(item.uri);
                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev130378.app295281.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            
            	                intent.putExtra("com.mivorio.dev130378.app295281.extra.FROM_URI", item.uri);
            	                    
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                
                default:
                    return super.onContextItemSelected(menuItem);
            
            }
            
            return true;
        }
        
        return super.onContextItemSelected(menuItem);
    }        

	/**
	 * Builds the screen in a fixed order: controls, buttons, list, restored state, launch extras,
	 * then the playlist. The playlist is either requested from the manager, built from resources,
	 * or awaited when the manager is already busy; the ad and toolbar colors come last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio243296_activity_title);
        
        // The controls stub is swapped for the radio control layout; NO_ID as the inflated id
        // keeps the layout's own root id, and a stub that inflates nothing is hidden.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);

            View controls = controlStub.inflate();
            
            if (controls == null)
            {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already set and get this activity as their click
        // listener; a layout without one of them just leaves that field null.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list view is assumed to exist in the layout, since it is used here without a null
        // check; fixed size and a vertical linear layout manager are set once.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (accentColor == -1)
            accentColor = AppResources.getAccentColor(this);

        // Initialize the local variables to default or saved values
        boolean loadingInfo = false;
        
    	// Restores the dialog and title state saved by onSaveInstanceState under the same keys; a
    	// saved pendingItem means an info fetch was under way, which affects the playlist load
    	// below.
    	if (savedInstanceState != null) {
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");    		
    		lastBadHtml = savedInstanceState.getString("LastBad7Html");
    		
    		pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
    		loadingInfo = pendingItem != null;
    		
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
    		
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
        Intent intent = getIntent();

        // The autoplay index is read only on a fresh start, so a rotation does not start the track
        // again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	
            intent.getBooleanExtra("fromNotification", false);            
        }
        
        autoPlayFirst = false;

        // Set up the displayed list of tracks, loading or reloading from json file if it exists  
        if (!Radio243296_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio243296_track_types,
					R.array.Radio243296_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;

				// Reload right away while track info is shown or being fetched
				long maxAge = (showingTrackInfo || loadingInfo) ? 0
						: 86400000L;

				loadPlaylist(maxAge);
			} else {
				// A list that needs no expansion is built on the spot from the files, titles,
				// descriptions and types arrays, with the current shuffle preference and repeat
				// off, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);

				builder.name = "Radio243296/radio_playlist_295281_130378_243296";

				Playlist.PlaylistBuilder resourceBuilder = builder
						.fromResources(
								this,
								R.array.Radio243296_track_files,
								R.array.Radio243296_track_titles,
								R.array.Radio243296_track_descriptions,
								R.array.Radio243296_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getDefaultPlayMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				refreshTrackList();
			}
        } else {
        	// While the manager is busy, a fresh start recomputes whether the list is expandable
        	// and a restored one keeps its saved values; an expansion in progress restarts the
        	// refresh spinner.
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio243296_track_types,
					R.array.Radio243296_track_files);
        	
        		refreshNeeded = playlistExpandable;
        	}
            
        	if (Radio243296_PlaylistManager.isExpanding(this))
        		startRefreshSpinner();
        }
        
        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		LinearLayout contentView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentView);
        
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();
        
        // The display rotation is recorded once at creation.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // -1 tells applyToolbarColors to take the tint from the toolbar theme; the real accent
        // color comes later through onToolbarSwatchReady.
        applyToolbarColors(-1);   
	}

	/**
	 * Creates each dialog once per id. The info dialog's view is kept in trackInfoView so
	 * onPrepareDialog can fill it every time it is shown; OK and cancel both clear
	 * showingTrackInfo so a rotation does not bring it back.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
	    LayoutInflater inflater;
	    
		switch (id) {
		case DIALOG_TRACK_INFO:
            inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    	
                    	@Override
                    	public void onCancel(DialogInterface dialog)
                    	{
                    		showingTrackInfo = false;
                    	}
                    });
            
            return builder.create();
			
		// An indeterminate progress dialog; cancelling it stops the running fetch and removes the
		// dialog so the next request builds a new one. With no task running, cancel leaves the
		// fields as they are.
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog dialog = new ProgressDialog(this);

            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });

            return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}
	
	/**
	 * The share action is pinned to the toolbar with its icon, or removed when disabled. The
	 * refresh entry stays only for an expandable list, and a spinner requested before the menu
	 * existed is started now that the item can be found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    MenuInflater inflater = getMenuInflater();
	    
	    inflater.inflate(R.menu.radio_list_options_menu, menu);
	    
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            
            if (refreshSpinning)
            	startRefreshSpinner();
        }
        else
        {
        	refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // The menu goes to the base class's three-argument overload with true, and its answer is
        // the return value.
        return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
    /**
     * A delayed ad load places the ad into the same content layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
		LinearLayout contentView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentView);
    }

	/**
	 * Cancels a running info fetch and drops the service reference before the base class tears
	 * down.
	 */
	@Override
	protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        
        pendingItem = null;
        
        audioService = null;
	        
	    super.onDestroy();
	}

	/**
	 * Handled items return true. Unhandled ones go to the base class; the shuffle items change the
	 * mode but still report unhandled, so the base class also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            
            handled = true;
            break;
            
        // The scroll position and current track are saved before the rebuild, so refreshTrackList
        // can scroll back when the expanded list arrives.
        case R.id.refresh:
        	savePlaybackState();
        	
        	reloadPlaylist();
        	
        	getAnalyticsEventName();
        	getActivityTitleForAnalytics();
        	
        	Analytics.logEvent("Radio", "Refresh", "Radio243296");
        	Analytics.logEvent("Radio", "Refresh", null);
        	
        	handled = true;
        	break;
            
        case R.id.repeat_mode_all:
            if(playlist != null){
            	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            
            	handled = true;
            	break;
            }
            handled = false;
            break;
            
        case R.id.repeat_mode_off:
            if(playlist != null){
            	setRepeatMode(Playlist.RepeatMode.OFF, null);
                
                handled = true;
                break;
            }
            handled = false;
            break;
            
        case R.id.repeat_mode_single:
            if(playlist != null){
            	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
        {
            String nowPlaying = "";
            
            // The service's now-playing text is preferred while it has a track, skipping the
            // no_track placeholder, followed by a shareable URI; without a service track the
            // list's current row is described instead.
            if (audioService != null && audioService.hasTrack())
            {
                String description = audioService.getNowPlayingText();
                
                if (description != null && description.length() > 0 && !description.equals(getString(R.string.no_track)))
                    nowPlaying = getString(R.string.listening_to, description);
                
                AudioItem currentItem = audioService.getCurrentItem();
                
                if (currentItem != null && currentItem.hasShareableUri())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    
                    nowPlaying += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
            	nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            
            // Use a default message if the track info is not available
            if (nowPlaying.length() == 0)
                nowPlaying = getString(R.string.listening_to, AppResources.getAppName(this, accentColor));
            
            Intent intent = new Intent(Intent.ACTION_SEND);
            
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            
            startActivity(intent);

            handled = true;
            break;
        }
        
        case R.id.shuffle_mode_off:
        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	
        	handled = false;
            break;
            
        case R.id.shuffle_mode_on:
        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        	
        	handled = false;
            break;
        
        // Stop from the menu behaves like the stop button, and is handled even when the service is
        // not connected.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            handled = true;
            break;
            
        default:
            handled = false;
            break;
        }
		
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			
			return false;
		}
		
		return true;
	}

  	/**
  	 * Saves the list position and playback state every time the activity leaves the foreground,
  	 * and clears the retain flag.
  	 */
  	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaybackState();
		
		retainingConfig = false;
	}
    
	/**
	 * Fills the info dialog each time it appears. Artist, album, year, status and description each
	 * show their heading, divider line and text only when the matching field has text; the title
	 * falls back to track_has_no_title.
	 */
	@Override
	@SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case DIALOG_TRACK_INFO:
        {
        	if (showingTrackInfo && trackInfoView != null)
        	{
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                
                if (text != null)
	                text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
	                        trackInfoTitle : getString(R.string.track_has_no_title));
                
	            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	            View artistLine = trackInfoView.findViewById(R.id.artist_line);
	            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
	            
	            boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
	            
	            if (hasArtist)
	            {
	                if (artistHeading != null)
	                    artistHeading.setVisibility(View.VISIBLE);
	                
	                if (artistLine != null)
	                    artistLine.setVisibility(View.VISIBLE);
	                
	                if (artistText != null)
	                {
	                    artistText.setText(trackInfoArtist);
	                    artistText.setVisibility(View.VISIBLE);
	                }
	            }
	            else
	            {
	                if (artistHeading != null)
	                    artistHeading.setVisibility(View.GONE);
	                
	                if (artistLine != null)
	                    artistLine.setVisibility(View.GONE);
	                
	                if (artistText != null)
	                {
	                    artistText.setVisibility(View.GONE);
	                }
	            }
	            
	            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	            View albumLine = trackInfoView.findViewById(R.id.album_line);
	            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
	            
	            boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
	            
	            if (hasAlbum)
	            {
	                if (albumHeading != null)
	                    albumHeading.setVisibility(View.VISIBLE);
	                
	                if (albumLine != null)
	                    albumLine.setVisibility(View.VISIBLE);
	                
	                if (albumText != null)
	                {
	                    albumText.setText(trackInfoAlbum);
	                    albumText.setVisibility(View.VISIBLE);
	                }
	            }
	            else
	            {
	                if (albumHeading != null)
	                    albumHeading.setVisibility(View.GONE);
	                
	                if (albumLine != null)
	                    albumLine.setVisibility(View.GONE);
	                
	                if (albumText != null)
	                {
	                    albumText.setVisibility(View.GONE);
	                }
	            }
	            
	            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	            View yearLine = trackInfoView.findViewById(R.id.year_line);
	            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
	            
	            boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
	            
	            if (hasYear)
	            {
	                if (yearHeading != null)
	                    yearHeading.setVisibility(View.VISIBLE);
	                
	                if (yearLine != null)
	                    yearLine.setVisibility(View.VISIBLE);
	                
	                if (yearText != null)
	                {
	                    yearText.setText(trackInfoYear);
	                    yearText.setVisibility(View.VISIBLE);
	                }
	            }
	            else
	            {
	                if (yearHeading != null)
	                    yearHeading.setVisibility(View.GONE);
	                
	                if (yearLine != null)
	                    yearLine.setVisibility(View.GONE);
	                
	                if (yearText != null)
	                {
	                    yearText.setVisibility(View.GONE);
	                }
	            }
	
	            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	            
	            boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
	            
	            if (hasShoutcast)
	            {
	                if (shoutcastHeading != null)
	                    shoutcastHeading.setVisibility(View.VISIBLE);
	                
	                if (shoutcastLine != null)
	                    shoutcastLine.setVisibility(View.VISIBLE);
	                
	                if (shoutcastText != null)
	                {
	                    shoutcastText.setText(trackInfoShoutcast);
	                    shoutcastText.setVisibility(View.VISIBLE);
	                }
	            }
	            else
	            {
	                if (shoutcastHeading != null)
	                    shoutcastHeading.setVisibility(View.GONE);
	                
	                if (shoutcastLine != null)
	                    shoutcastLine.setVisibility(View.GONE);
	                
	                if (shoutcastText != null)
	                {
	                    shoutcastText.setVisibility(View.GONE);
	                }
	            }
	            
	            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
	            
	            boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
	            
	            if (hasDescription)
	            {
	                if (descriptionHeading != null)
	                    descriptionHeading.setVisibility(View.VISIBLE);
	                
	                if (descriptionLine != null)
	                    descriptionLine.setVisibility(View.VISIBLE);
	                
	                if (descriptionText != null)
	                {
	                    descriptionText.setText(trackInfoDescription);
	                    descriptionText.setVisibility(View.VISIBLE);
	                    
				    	// The scroll is posted, so it runs after the description has been laid out
				    	// and the scroll view knows its height.
				    	final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				    	
				    	if (scroller != null)
				    		scroller.post(new Runnable() {
				    	        @Override
				    	        public void run() {
				    	        	scroller.scrollTo(0, trackInfoScrollY);
				    	        }
				    	    });
	                }
	            }
	            else
	            {
	                if (descriptionHeading != null)
	                    descriptionHeading.setVisibility(View.GONE);
	                
	                if (descriptionLine != null)
	                    descriptionLine.setVisibility(View.GONE);
	                
	                if (descriptionText != null)
	                {
	                	descriptionText.setVisibility(View.GONE);
	                }
	            }
        	}            
                
            break;
        }
        
        // Starts the fetch that suits the parked row. A live stream fetches its server status when
        // isNewBadHtml is true and otherwise shows the dialog with no stream details; a bundled
        // asset is read for metadata; anything else is fetched remotely by URI.
        case DIALOG_GETTING_TRACK_INFO:
        {
            final AudioItem item = pendingItem;
            
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Live streams get their details from the server status page
                    if (isNewBadHtml(item.uri))
                    {
                        pendingItem = item;
                        
                        // The task reports back through a listener built for this row; pendingTask
                        // is kept so cancelling the progress dialog or destroying the activity can
                        // stop it.
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio243296_TrackInfoPlayerListener(this, item));
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        break;
                    }
                    
                    showTrackInfo(item, StreamInfo.empty());
                    break;
                }
                
                pendingItem = item;
                
                MetadataCallback listener = new Radio243296_TrackInfoMetadataCallback(this, item);
                
                if (item.isAsset())
                {
                    // Bundled tracks are read from the app's assets
                    MetadataTask metadataTask = new MetadataTask(listener);
                    pendingTask = metadataTask;
                    
                    try
                    {
                        String uri = item.uri;
                        // Relative asset names are resolved against the playlist's folder.
                        // Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3"; with no
                        // folder or an empty one the URI is used as is.
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        
                        metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        
                        pendingTask = null;
                        pendingItem = null;
                        
                        if (handler != null)
                        {
                            handler.post(new Radio243296_TrackInfoErrorRunnable(this, item));
                        }
                    }
                    break;
                }
                
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                break;
            }
            
            // With no pending item, for example after a restore without one, the progress dialog
            // is taken down with a failure message.
            if (handler != null)
            {
                handler.post(new Radio243296_TrackInfoToastRunnable(this));
            }
            
            Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            break;
        }
        
        default:
            break;
        }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Request codes 1 to 3 are the sound types parked by setAsRingtoneWithPermission; an empty
	 * result array means the prompt was cancelled. Other codes go to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case 1: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break; 
	        }

	        case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
	            break; 
	        }

	        case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
	            break; 
	        }

	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	    }
	    
	    // The parked request is cleared whatever the outcome, so a later grant for another code
	    // cannot act on a stale row.
	    permissionRequestCode = -1;
        pendingTrackIndex = -1;
	}

	/**
	 * Only an expandable list is refreshed on return. An expansion finished while away leads to a
	 * rebuild; a saved file leads to a load with a one-day max age; any other status leaves the
	 * list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
        if (playlistExpandable)
        {
	        AdHelper.refresh();
            
            PlaylistStatus loadStatus = Radio243296_PlaylistManager.getStatus(this);
            
            if (loadStatus == PlaylistStatus.EXPANDED)
            {
            	reloadPlaylist();
            	return;
            }
            
            if (loadStatus == PlaylistStatus.SAVED) 
            {
                loadPlaylist(86400000L);
            }
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Marks that the activity is being kept across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {		
		retainingConfig = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	

	/**
	 * Writes the keys that onCreate reads back; the dialog's scroll offset is read live from its
	 * scroll view, since trackInfoScrollY only holds the value from the last save or restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {			
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
		{
	    	View view = trackInfoView.findViewById(R.id.scrollview);
	    	
	    	if (view != null)
	    	{
	    		trackInfoScrollY = view.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * On connection the activity and the service settle on one list. A non-empty service list of
	 * the same playlist is adopted, adapter included, so both share one object; an empty or
	 * missing service list is replaced by ours; a different non-empty list is left alone. A
	 * pending autoplay then runs, an explicit track taking precedence over track 0.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {			
			// The binder must be a ServiceBinder; the null checks on audioService below cover
			// serviceRef handing back no service.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
						
			serviceBound = true;
			
			refreshPlaybackUi();
			
            // A service already paused on this list starts the blinking time as soon as the
            // activity connects.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinker();            
			
			if (playlist != null && audioService != null)
			{
                Playlist service_playlist = audioService.getPlaylist();
                
                if (service_playlist != null && service_playlist.size() != 0) 
                {
                    if (playlist.isSamePlaylist(service_playlist))
                    {
                        // The service already has this list, so use its copy
                        playlist = service_playlist;
                        
                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);
                        
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        
                        if (adapter != null)
                            adapter.setPlaylist(service_playlist);
                    }
                }
                else
                {
                    // Update the service if empty
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    
                    audioService.setAutoPlay(false);
                }

				// The explicit track is consumed together with autoPlayFirst and the method
				// returns, so track 0 is never played after it.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}
				
				if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		// Only the flag is cleared; the service reference stays until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
		
	};
	
	/**
	 * Once connected, the cache service first switches to the shared cache file and then merges
	 * this activity's own cache file into it, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;                                                
			
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio243296_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			infoTask = null;
		}
		
	};
	
	/**
	 * Each tick shows or hides the time and flips the flag; nothing happens while timeView has not
	 * been looked up.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		
		@Override
		public void run() {
			if (timeView != null) {
				timeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	
	/**
	 * Copies the service's position to the seek bar and time text, then reschedules itself after
	 * 1000 ms while the service is playing, so the updates stop on their own once playback stops.
	 * A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		
        @Override
        public void run() {
            
            if (audioService == null)
                return;
            
            String displayText;
            
            if (seekBar != null)
            {
                int position = audioService.getPosition();
                
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    
                    displayText = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(position);
                    
                    displayText = "0:00";
                }
                
                setTimeText(displayText);
                
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                int position = audioService.getPosition();
                
                if (position != -1)
                {
                    displayText = TimeFormatter.format(position);
                }
                else
                {
                    displayText = "0:00";
                }
                
                setTimeText(displayText);
                
                if (audioService.isPlaying())
                    timeView.postDelayed(progressUpdater, 1000);
            }
        }
    };

	/**
	 * Reads the player type, binds the playback service once, and registers the service, ringtone
	 * and playlist receivers with the local broadcast manager, each only when not already
	 * registered, before refreshing the controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			
			// The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
			// the service if it is not already running.
			Intent playerIntent = new Intent("com.mivorio.dev130378.app295281.audio.action.START",
					null, this, AudioService.class);		
			
            playerIntent.putExtra("com.mivorio.dev130378.app295281.extra.PLAYER_TYPE", 3);
			
            bindService(playerIntent, playbackConnection, BIND_AUTO_CREATE);
		}

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app295281.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev130378.app295281.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app295281.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev130378.app295281.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app295281.Radio243296.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev130378.app295281.Radio243296.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio243296.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio243296.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app295281.Radio243296.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
		
		refreshPlaybackUi();
	}
	
    /**
     * Reverses onStart: an expandable list is saved unless the manager is already saving or
     * expanding, the cache task is cancelled, the service is unbound and the receivers are
     * unregistered. Cached view references are dropped so they are looked up again after a
     * restart.
     */
    @Override
    protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Radio243296_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }
		
	    if (cacheTask != null)
	    {
	        cacheTask.cancel(true);
            cacheTask = null;
	    }        
			
	    if (serviceBound) {
	    	unbindService(playbackConnection);
	        serviceBound = false;
	        serviceBindRequested = false;
	    }
	    
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Clear views (safe)
        trackTitleView = null;
        seekBar = null;
        
        // Stop the visual refresh indicator
        stopRefreshSpinner();
	}

	/**
	 * A background of -1 means no swatch color, so the controls bar keeps its look; the accent is
	 * passed on either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            
            LinearLayout root = (LinearLayout) findViewById(R.id.music_controls);
            
            if (root != null)
                root.setBackgroundColor(toolbarColor);
        }
        
        applyToolbarColors(accentColor);
	}
	
    /**
     * With -1 the tint is the toolbar theme's text color, otherwise the given accent; a darker
     * variant is then derived from the theme. Play, pause and stop icons are tinted in SRC_IN
     * mode, and the title and time text take the same color.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1)
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            
            if (theme != 0)
            {
            	tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, theme));
            }
        }
        else
        {
            tintColor = accentColor;
        }
        
        tintColorDark = tintColor;
        
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        
        if (theme != 0)
        {
            tintColorDark = ThemeUtils.getTintColor(ThemeUtils.getThemeStyle(this, theme), tintColor);
        }
        
        ImageView imgv = (ImageView) findViewById(R.id.play);

        if (imgv != null)
            imgv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        
        imgv = (ImageView) findViewById(R.id.pause);

        if (imgv != null)
            imgv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        
        TextView text = (TextView) findViewById(R.id.track_title);
        
        if (text != null)
            text.setTextColor(tintColor);
        
        text = (TextView) findViewById(R.id.time_current);
        
        if (text != null)
            text.setTextColor(tintColor);
        
        imgv = (ImageView) findViewById(R.id.stop);
        
        if (imgv != null)
            imgv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	}

    /**
     * Checks in turn that external storage is mounted, the row exists, it is not a live stream
     * and, for a ringtone, that the device has telephony, showing a toast at the first failure.
     * Then it hands the row, its folder and the type to SetRingtoneService; the outcome arrives as
     * a ringtone broadcast.
     */
    private void setAsRingtone(int index, int type) {
        // Confirm that external storage is available
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(index)) ?
                		playlist.getItem(index) : null;
                        
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        
                        return;
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        
                        return;
                    }
                    
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_ITEM", item);
                    // In case the URI is relative, pass the folder
					intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app295281.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * The time view is looked up on first use and after onStop; a layout without it makes the call
     * a no-op.
     */
    private void setTimeText(String text)
    {
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);
        
        if (timeView != null)
            timeView.setText(text);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Marks the row as current, then, if the service is connected, hands it the list and sends the
     * play request for that row. The row is read from the adapter, so a missing adapter or row
     * sends nothing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index)
                : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("com.mivorio.dev130378.app295281.extra.TRACK_INDEX", index);

            startService(intent);
        	
            // Clearing the cached title view makes refreshPlaybackUi look up the title again and
            // show the new track's text.
            trackTitleView = null;            

            // When the service is not yet bound, binding is requested with the same intent and the
            // controls refresh when onServiceConnected runs.
            if (!serviceBound) {
            	serviceBindRequested = true;
            	
            	bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            	return;
            }
            
		    refreshPlaybackUi();
        }
    }
    
    /**
     * The title is saved in statusText before it is shown, so it can be restored after rotation
     * even if the view is not found.
     */
    private void setTrackTitle(String title)
    {
    	// Keep the title so it can be restored with the instance state
    	statusText = title;
    	
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    
    /**
     * @param type One of the types of ringtone as defined in {@link android.media.RingtoneManager}
     * @return A descriptive string of the ringtone type
     */
    private String getRingtoneTypeName(int type) {
        int resource_id;
        
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resource_id = R.string.ringtone;
            break;
        
        case RingtoneManager.TYPE_NOTIFICATION:
            resource_id = R.string.notification_sound;
            break;
        
        case RingtoneManager.TYPE_ALARM:
            resource_id = R.string.alarm_sound;
            break;
        
        default:
            // Only the three RingtoneManager types are valid here; any other value throws.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return getString(resource_id);
    }
    
	/**
	 * Returns "radio_event", the lower-cased category followed by "_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist through the manager: an empty list with this activity's name, source
	 * and modes is set as current, then EXPAND is sent with the four resource arrays and a request
	 * to save after expanding. The answer is PLAYLIST_EXPANDED or ERROR, and the spinner runs
	 * until then.
	 */
	private void reloadPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio243296.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio243296_PlaylistManager.class);
		final String FILENAME = "Radio243296_playlist.json";

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.name = "Radio243296/radio_playlist_295281_130378_243296";

		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getDefaultPlayMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		
		Radio243296_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio243296_track_files);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio243296_track_titles);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio243296_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio243296_track_types);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME",
				FILENAME);
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		
		startService(intent);
		
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current list, then scrolls to
	 * the row saved by savePlaybackState, 0 when none was saved. With both list and service
	 * present, a pending autoplay runs.
	 */
	private void refreshTrackList() {
		if(recyclerView == null){
			return;
		}
            
		// Set the player adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView
                    .setAdapter(new AudioListAdapter(this, this, this, playlist, 
                            R.layout.audio_list_row_radio243296));
            
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
        if (prefs != null) {
	        // Scroll back to the row that was visible before
	        int selectedIndex = prefs.getInt("listIndex", 0);
	        
	        if (layoutManager != null)
	        	layoutManager.scrollToPosition(selectedIndex);
        }

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	
				// Autoplay starts only when the service already has a track, or is paused on
				// another list; the explicit index is consumed even when it did not play.
				if (audioService.hasTrack() || (audioService.isPaused() && !isSamePlaylist))
					playTrack(autoPlayTrack);
				
				autoPlayTrack = -1;
			}
	        else {
	        	// Without an explicit track or autoPlayFirst nothing more happens, and
	        	// autoPlayFirst is not touched.
	        	if (!autoPlayFirst)
	        		return;
	        	
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	
				if (audioService.hasTrack() || (audioService.isPaused() && !isSamePlaylist))
		        	playTrack(0);
			}
			
	        autoPlayFirst = false;
		}
	}
	
	/**
	 * Opens the private preferences file named by APPLY_LETTER_SPACING_KEY, where the shuffle and
	 * repeat modes live.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences(
				APPLY_LETTER_SPACING_KEY,
				Context.MODE_PRIVATE);		
	}
	
	/**
	 * Shuffle mode from the activity's list first, then from the service, and SEQUENTIAL when
	 * neither is available.
	 */
	private Playlist.ShuffleMode getDefaultPlayMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			
			if (audioService != null)
				return audioService.getShuffleMode();
			
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
    
	/**
	 * Stores the first fully visible row, with -1 (no fully visible row) saved as 0, plus the
	 * list's playback state name and current index, in the activity's own preferences. Nothing is
	 * saved before the layout manager exists.
	 */
	private void savePlaybackState() {
        if (layoutManager != null)
        {
            int completelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        	
	        if (completelyVisible == -1)
	        	completelyVisible = 0;
	        
	    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        
	        if (prefs != null) {
	        	SharedPreferences.Editor editor = prefs.edit();
	        	
	        	if (editor != null) {	        		
	        		editor.putInt("listIndex", completelyVisible);

		        	if (playlist != null) {
			    		editor.putString("playerState", playlist.playerState.name());
			    		editor.putInt("currentTrack", playlist.getCurrentIndex());
		        	}
		    		
	    	    	editor.commit();
	        	}
	        }
        }
	}
	
	/**
	 * True only when the service is connected, a list is loaded and the service holds a version of
	 * that same playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
    /**
     * On Android 6 and later writing system settings needs a separate grant; earlier versions
     * always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        
        return true;
    }
    
    /**
     * A missing telephony service counts as having telephony; only a phone type of NONE reports no
     * radio.
     */
    private boolean hasTelephony() {
    	TelephonyManager manager = (TelephonyManager) 
        	   getSystemService(Context.TELEPHONY_SERVICE);

    	return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * With no menu item yet the request is remembered in refreshSpinning, and onCreateOptionsMenu
     * starts the spinner once the item exists.
     */
    private void startRefreshSpinner() {
        // Without the menu item yet, remember to start once it is available
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
        	refreshSpinning = true;
        }
    }
    
    /**
     * The flag is cleared even without a menu item, so a deferred start is cancelled as well.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        
        refreshSpinning = false;
    }
    
    /**
     * The time view is made visible after stopping, because the blinker may have left it hidden;
     * without the view nothing is stopped.
     */
    private void stopBlinker() {
        if (blinker != null && timeView != null)
        {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }
    
    private void startBlinker() {
        if (blinker != null)
            blinker.start();
    }
    
    /**
     * Puts the seek bar, looked up if needed, and the time text back at the start.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (seekBar != null)
            seekBar.setProgress(0);
        
        setTimeText("0:00");
    }
    
    /**
     * Brings the title, time and buttons in line with the service while it plays this list. The
     * title is set only when no title view is cached, and the progress updater is started when
     * playing.
     */
    private void refreshPlaybackUi() {
    	// Make sure the internal player controls are up to date
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                
                setTimeText(
                		(position != -1) ?
                				TimeFormatter.format(position) :
                				"0:00");
                
                if (audioService.isPlaying() && timeView != null)
                    timeView.postDelayed(progressUpdater, 1000);
            }
            else        
                setTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }    
    
    /**
     * The list is handed to the manager through its static current-playlist slot, because the SAVE
     * intent carries only the file name.
     */
    private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app295281.Radio243296.PlaylistManager.action.SAVE", null,
				this, Radio243296_PlaylistManager.class);
		final String FILENAME = "Radio243296_playlist.json";
		
		intent.putExtra("com.mivorio.dev130378.app295281.PlaylistManager.extra.FILENAME",
				FILENAME);
		
		Radio243296_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }
    
    /**
     * Pause shows only while this activity's list is playing; in every other case play shows, so
     * another list's playback never shows a pause button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {        
    	// Hide Pause if a different list is playing
    	if (isPlaying && isPlayingThisPlaylist()) {
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			
			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
    	} else {
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			
			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
        }   
    }
    
    /**
     * True for any non-null value different from lastBadHtml; null always gives false.
     */
    private boolean isNewBadHtml(String newHtml)
    {
    	return newHtml != null && !newHtml.equals(lastBadHtml);
    }
    
    /**
     * Parks the request and asks the user for permission to change system settings; OK opens the
     * system screen for this app's package with request code 50, which onActivityResult handles,
     * and Cancel or dismissing clears the parked request.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        permissionRequestCode = type;
        pendingTrackIndex = index;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev130378.app295281"));
                    startActivityForResult(intent, 50);
                    break;
                    
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                    
                }
                
            }
        }, new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast is created once and its text
     * replaced before showing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
