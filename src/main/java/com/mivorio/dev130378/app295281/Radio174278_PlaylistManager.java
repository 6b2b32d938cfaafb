/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeps the latest result in a static shared playlist, and reports each outcome through local
 * broadcasts. Every step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can poll progress through the static readStatus helpers
 * without binding. Expand works from sharedPlaylist, which a successful load or setSharedPlaylist
 * fills, and a save writes whatever that playlist holds. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the current loader and expander so the job
 * running on the worker thread stops early.
 */
package com.mivorio.dev130378.app295281;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio174278_PlaylistManager extends IntentService {

  private static final String ACTION_PREFIX = "com.mivorio.dev130378.app295281.Radio174278.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
  private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
  static final String EXTRA_PREFIX = "com.mivorio.dev130378.app295281.PlaylistManager.extra.";

  private static final String PREFS_NAME = "com.mivorio.dev130378.app295281.Radio174278.PlaylistManager";
  private static final String PREFS_STATUS = "STATUS";


  // Status Broadcast Intents
  static final String ACTION_BROADCAST_ERROR =
      "com.mivorio.dev130378.app295281.Radio174278.PlaylistManager.broadcast.ERROR";
  static final String ACTION_BROADCAST_PLAYLIST_LOADED =
      "com.mivorio.dev130378.app295281.Radio174278.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
      "com.mivorio.dev130378.app295281.Radio174278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
      "com.mivorio.dev130378.app295281.Radio174278.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String ACTION_BROADCAST_PLAYLIST_SAVED =
      "com.mivorio.dev130378.app295281.Radio174278.PlaylistManager.broadcast.PLAYLIST_SAVED";

  static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
  static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
  static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";

  /**
   * 1000*60*60*24 = 86,400,000, computed in int arithmetic, which still fits below the int limit
   * before widening to long.
   */
  private static final long MILLISECS_PER_DAY = 1000*60*60*24;
  private static final long DEFAULT_MAX_AGE = MILLISECS_PER_DAY;

  /**
   * These three fields are written on the worker thread and read in onStartCommand and onDestroy
   * on the main thread, hence volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile boolean cancelled;

  /**
   * broadcastError copies this field into its intents, so callers must set the status before
   * broadcasting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so it outlives this service instance and is read directly by getSharedPlaylist
   * callers.
   */
  private static Playlist sharedPlaylist;

  /**
   * A max age of 0 makes loadPlaylist skip the freshness check entirely; an intent without this
   * extra would get the one-day default instead.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio174278_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  public Radio174278_PlaylistManager() {
    super("Radio174278_PlaylistManager");
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; a stored string that is not an enum constant
   * name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PREFS_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * EXPANDING counts here and in isSaving, since an expand may be followed by a save in the same
   * job.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  static void setSharedPlaylist(Playlist playlist) {
    Radio174278_PlaylistManager.sharedPlaylist = playlist;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // LOADING is recorded before the filename is checked, so even a bad request briefly shows as
      // loading.
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAge =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename,null);
          return;
        }

        // Returns null for stale, missing, failed or cancelled loads; which one happened is only
        // visible through status.
        final Playlist newPlaylist = loadPlaylist(filename, maxAge);
        // The service-wide flag is never cleared, so once a cancel arrives every later load
        // handled by this instance ends here with CANCELLED_LOADING.
        if (cancelled ||
            ((loader != null) && loader.isCancelled()) ||
            ((expander != null) && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename,null);
          return;
        }
        if (newPlaylist != null) {
          // Broadcast result to UI
          if (newPlaylist != null) {
            Intent statusIntent = new Intent();
            statusIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before the broadcast so receivers calling
            // getSharedPlaylist see the new one.
            sharedPlaylist = newPlaylist;
            statusIntent.putExtra(EXTRA_FILENAME, filename);
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(statusIntent);
          }

        } else {
          // The status extra tells receivers why: for example, a file saved two days ago under the
          // default max age gives age 172,800,000 > 86,400,000, so STALE is reported.
          Intent statusIntent = new Intent();
          statusIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
          statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
          statusIntent.putExtra(EXTRA_STATUS, status.name());
          statusIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(statusIntent);
        }

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Snapshot of the static field, so a concurrent setSharedPlaylist cannot swap the playlist
        // mid-expand.
        Playlist playlist = sharedPlaylist;
        if (playlist != null) {
          Playlist originalPlaylist = playlist;
          String originalPlaylistId = originalPlaylist.id;
          Playlist expandedPlaylist = null;
          int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables the save, while a null filename passes this test and later
          // makes savePlaylist report ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
          // The flag is checked only once before building; cancels arriving during the build are
          // caught through expander.isCancelled() below.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,originalPlaylist.id);
            return;
          } else {
            if (originalPlaylist != null) {
              Resources res = getResources();
              if (res != null) {
                // Stored in the field first so onStartCommand and onDestroy can cancel the build
                // while it runs.
                expander =
                    new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
                if (expander != null) {
                  // The four resource arrays are handed to addTracks together as parallel lists;
                  // the header fields are copied from the original so only the tracks change.
                  String[] partialFilenames = res.getStringArray(filesRes);
                  String[] titles = res.getStringArray(titlesRes);
                  String[] descriptions = res.getStringArray(descriptionsRes);
                  String[] trackTypeNames = res.getStringArray(trackTypesRes);
                  Playlist.PlaylistBuilder builder = expander;
                  builder.description = originalPlaylist.description;
                  builder.playerState = originalPlaylist.playerState;
                  builder.author = originalPlaylist.author;
                  builder.version = originalPlaylist.version;
                  expandedPlaylist =
                      builder.addTracks(partialFilenames,
                                titles, descriptions,
                                trackTypeNames)
                      .build();
                }
              }
            }
          }
          // expander may be left over from an earlier expand, so its cancel flag can apply even
          // when this run built no new expander.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null,originalPlaylistId);
          } else if (expandedPlaylist != null) {
            // Status is set to EXPANDED before the listener and the broadcast run, so anything
            // polling readStatus during them already sees it.
            setStatus(PlaylistStatus.EXPANDED);

            // The listener is given the playlist as it is after expansion.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
              // Broadcast result to UI
              Intent statusIntent = new Intent();
              statusIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
              statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
              sharedPlaylist = expandedPlaylist;
              statusIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(statusIntent);
            }

            // Runs on the same worker call, so status moves EXPANDED, SAVING, then SAVED or
            // ERROR_SAVING, and the EXPANDED broadcast always precedes the SAVED one.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist,filename);
            }

          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null,originalPlaylistId);
          }

        } else {
          // Without a shared playlist there is nothing to expand, so the error carries neither
          // filename nor playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,null);
        }


      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the shared playlist currently holds, which may be an expanded one from an
        // earlier job.
        savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Rejects a null playlist or a null or empty filename with ERROR_SAVING, otherwise wraps the
   * playlist in a PlaylistLoader and writes it through that.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    final String originalFileName = filename;

    if ((playlist == null) ||
        (originalFileName == null) ||
        "".equals(originalFileName))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(originalFileName, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // Kept in the loader field; while status is SAVING, onDestroy leaves it alone so the write can
    // complete.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader != null) {
      try {
        loader.save(this, originalFileName);
        setStatus(PlaylistStatus.SAVED);

        // Broadcast result to UI
        Intent statusIntent = new Intent();
        statusIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILENAME, originalFileName);
        broadcastManager.sendBroadcast(statusIntent);

      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(originalFileName, null);
      }
    }
  }

  /**
   * Loads into a fresh loader held in the field, then returns the playlist only if it is fresh;
   * every other outcome returns null and is described by the status it sets.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The clock is read before the load, so time spent loading is not counted in the age.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled load returns null without setting a status, so the previous status (LOADING)
        // stays in place; a failed load sets ERROR_LOADING.
        if (!loader.isCancelled() && !loader.isFailed()) {
          // Check to see if still fresh
          final long age = (now-loader.timestamp);
          // A maxAge of 0 or less accepts any age; otherwise a timestamp one hour old gives age
          // 3,600,000, within the 86,400,000 default, so FRESH, while a timestamp in the future
          // gives a negative age and is treated as stale.
          if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);

          } else {
            // Stale Playlist
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException must be caught before IOException, its superclass, to get the
        // separate NOT_FOUND status.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While saving, the loader is left running so the file write can complete; otherwise a pending
    // or running load is marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // Runs on the main thread as each intent arrives, so a cancel reaches the loader and expander
    // while the worker is still busy; the cancel intent is then queued as usual and ignored by
    // onHandleIntent.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }

        // stopSelf without an id stops the service once the current job returns, which triggers
        // onDestroy.
        stopSelf();
      }
    }


    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * commit writes synchronously, so once this returns another component calling readStatus sees
   * the new value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;

    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFS_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String oldPlaylistId) {
    // Broadcast result to UI
    Intent statusIntent = new Intent();
    statusIntent.setAction(ACTION_BROADCAST_ERROR);
    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
    statusIntent.putExtra(EXTRA_STATUS, status.name());
    // Filename and playlist id are optional extras; receivers must check for them, as some errors
    // carry neither.
    if (filename != null) {
      statusIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (oldPlaylistId != null) {
      statusIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
    }
    broadcastManager.sendBroadcast(statusIntent);
  }

}
