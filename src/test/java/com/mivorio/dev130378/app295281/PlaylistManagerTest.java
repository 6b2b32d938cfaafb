/*
 * Drives the station playlist managers by calling onHandleIntent directly, as a worker thread
 * would, and reads each outcome from the last local broadcast, reduced to its action's last word
 * and its STATUS extra. Each test starts with an empty Radio70128 playlist as current. The tests
 * expand the station's resource arrays into tracks and save them, load the saved file back and
 * compare it, report a missing or over-age file, cancel a load from the main thread once it has
 * begun, and check that three other managers tell a finished or missing load apart from a
 * cancelled one.
 */
package com.mivorio.dev130378.app295281;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Radio70128's playlist manager, driven with the intents its screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra the managers read or broadcast.
     */
    private static final String EXTRA = "com.mivorio.dev130378.app295281.PlaylistManager.extra.";
    private static final String FILE = "Radio70128_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Radio70128_PlaylistManager manager;

    @Before
    public void setUp() {
        manager = Robolectric.buildService(Radio70128_PlaylistManager.class).create().get();
        listen("Radio70128");
        // A playlist with only its id and title, no tracks.
        Radio70128_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder("com.mivorio.dev130378.app295281.Radio70128", "Radio 70128").build());
    }

    /**
     * Each call adds a receiver for one station; all of them feed the same broadcasts list.
     */
    private void listen(String station) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction("com.mivorio.dev130378.app295281." + station + ".PlaylistManager.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action) {
        // Every intent names the manager class and carries the FILENAME extra.
        return new Intent("com.mivorio.dev130378.app295281.Radio70128.PlaylistManager.action." + action, null, app,
                Radio70128_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
    }

    /** @return the broadcast it ends with, as "ACTION STATUS" */
    private String handle(Intent intent) {
        return handle(manager::onHandleIntent, intent);
    }

    private String handle(Consumer<Intent> handler, Intent intent) {
        broadcasts.clear();
        handler.accept(intent);
        // Delivers the broadcasts the handler posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // The handler must broadcast at least once, or there is no last broadcast to read.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        String action = last.getAction();
        // For example, an action ending in "broadcast.PLAYLIST_SAVED" with no STATUS extra gives
        // "PLAYLIST_SAVED null".
        return action.substring(action.lastIndexOf('.') + 1) + " " + last.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandBuildsTheStationTracksAndLoadReadsTheSavedFileBack() {
        Intent expand = intent("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio70128_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio70128_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio70128_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio70128_track_types);
        // With SAVE_AFTER_EXPANDING the last broadcast is the save.
        assertEquals("PLAYLIST_SAVED null", handle(expand));
        // Two broadcasts in all, the save being the last.
        assertEquals(2, broadcasts.size());
        Playlist expanded = Radio70128_PlaylistManager.getCurrentPlaylist();
        assertArrayEquals(app.getResources().getStringArray(R.array.Radio70128_track_files), uris(expanded));
        // The three resource tracks keep their types in order.
        assertArrayEquals(new String[] {"stream", "remote", "asset"}, types(expanded));

        // Cleared so the load has to rebuild the list from the saved file.
        Radio70128_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED null", handle(Radio70128_PlaylistManager.createLoadIntent(app, FILE)));
        Playlist loaded = Radio70128_PlaylistManager.getCurrentPlaylist();
        // The first broadcast of the load carries the loaded playlist's id.
        assertEquals(expanded.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(expanded.id, loaded.id);
        assertEquals(expanded.title, loaded.title);
        assertArrayEquals(uris(expanded), uris(loaded));
        assertArrayEquals(types(expanded), types(loaded));
        for (int i = 0; i < expanded.size(); i++)
            assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
        assertEquals(PlaylistStatus.FRESH, Radio70128_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadOfAMissingOrStaleFileSaysWhy() throws InterruptedException {
        // No file has been saved yet.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle(intent("LOAD")));
        assertEquals(PlaylistStatus.NOT_FOUND, Radio70128_PlaylistManager.readStatus(app));

        assertEquals("PLAYLIST_SAVED null", handle(intent("SAVE")));
        Thread.sleep(5); // the saved file is now older than the 1 ms allowed below
        // A MAX_AGE_MILLISECS of 1 makes the saved file too old.
        assertEquals("PLAYLIST_NOT_LOADED STALE", handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
    }

    @Test
    public void cancelStopsARunningLoad() {
        assertEquals("PLAYLIST_SAVED null", handle(intent("SAVE")));
        Radio70128_PlaylistManager.setCurrentPlaylist(null);
        // CANCEL reaches the service (on the main thread) once the load has begun
        SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev130378.app295281.Radio70128.PlaylistManager", 0);
        // The load writes LOADING into these preferences; the listener then sends CANCEL while the
        // load is still running.
        prefs.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                if ("LOADING".equals(preferences.getString(key, null)))
                    manager.onStartCommand(intent("CANCEL"), 0, 2);
            }
        });
        assertEquals("ERROR CANCELLED_LOADING", handle(intent("LOAD")));
        // A cancelled load leaves no current playlist.
        assertNull(Radio70128_PlaylistManager.getCurrentPlaylist());
    }

    /** These three once took a finished or a failed load for a cancelled one. */
    @Test
    public void finishedAndMissingLoadsAreNotReportedCancelled() {
        // The three other managers start from the same empty playlist.
        Playlist seed = Radio70128_PlaylistManager.getCurrentPlaylist();
        Radio141612_PlaylistManager.setCurrentPlaylist(seed);
        Radio141620_PlaylistManager.setCurrentPlaylist(seed);
        Radio141622_PlaylistManager.setCurrentPlaylist(seed);
        // Each method reference binds to a newly created manager service.
        checkLoads("Radio141612", Robolectric.buildService(Radio141612_PlaylistManager.class).create().get()::onHandleIntent);
        checkLoads("Radio141620", Robolectric.buildService(Radio141620_PlaylistManager.class).create().get()::onHandleIntent);
        checkLoads("Radio141622", Robolectric.buildService(Radio141622_PlaylistManager.class).create().get()::onHandleIntent);
    }

    /**
     * Saves under the station's name, loads that file back, then loads a file named "none" that
     * was never saved.
     */
    private void checkLoads(String station, Consumer<Intent> other) {
        listen(station);
        String action = "com.mivorio.dev130378.app295281." + station + ".PlaylistManager.action.";
        assertEquals("PLAYLIST_SAVED null", handle(other, new Intent(action + "SAVE").putExtra(EXTRA + "FILENAME", station)));
        assertEquals("PLAYLIST_LOADED null", handle(other, new Intent(action + "LOAD").putExtra(EXTRA + "FILENAME", station)));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle(other, new Intent(action + "LOAD").putExtra(EXTRA + "FILENAME", "none")));
    }

    private static String[] uris(Playlist playlist) {
        // Reads each track's address through getUri, in list order.
        String[] uris = new String[playlist.size()];
        for (int i = 0; i < uris.length; i++)
            uris[i] = playlist.getUri(i);
        return uris;
    }

    private static String[] types(Playlist playlist) {
        String[] types = new String[playlist.size()];
        for (int i = 0; i < types.length; i++)
            types[i] = playlist.getItem(i).type.word;
        return types;
    }
}
