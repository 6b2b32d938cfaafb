/*
 * Exercises AudioCacheService end to end under Robolectric: a local HttpServer serves a WAV body
 * and an HTML page, and commands go straight to onStartCommand. The IntentServices the service
 * starts are pulled from the shadow application and run on their own worker loopers. Broadcasts
 * return through LocalBroadcastManager into the received map, keyed by action suffix, and only
 * arrive when the main looper idles. Tests therefore issue a command, drain started services and
 * the main looper, then check broadcasts together with the service's cache map and files.
 */
package com.mivorio.dev130378.app295281;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * AudioCacheService with its downloader, loader and saver against an HTTP server on localhost. The
 * services it starts are run here in its place, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared prefix for actions, extras and broadcast names; it ends in a dot, so names are
     * appended to it directly.
     */
    private static final String P = "com.mivorio.dev130378.app295281.";

    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while
     * overwriteDownloadsACachedKeyAgain replaces it on the test thread.
     */
    private volatile byte[] audio = {1, 2, 3, 4, 5};
    /**
     * A later broadcast with the same action replaces the earlier entry, so tests clear it before
     * a command whose broadcasts they check.
     */
    private final Map<String, Intent> received = new HashMap<>();
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The lambda reads the audio field on each request, so a replaced array is what the next
        // download receives.
        server.createContext("/files/track.wav", exchange -> answer(exchange, "audio/wav", audio));
        server.createContext("/page", exchange -> answer(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.start();

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "ERROR", "DELETED", "SAVED", "ALREADY_IN_CACHE"})
            filter.addAction(P + "AudioCache.broadcast." + name);
        // Intents carrying CATEGORY_DEFAULT then match, and intents with no category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, so P + "AudioCache.broadcast.SAVED" is stored under "SAVED".
                received.put(intent.getAction().substring((P + "AudioCache.broadcast.").length()), intent);
            }
        }, filter);

        // Only created, never started; each command reaches the service through a direct
        // onStartCommand call.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length is fixed from the body, so the client gets an exact Content-Length.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /**
     * For example, action DOWNLOAD with extra FROM_URI becomes action P +
     * "AudioCache.action.DOWNLOAD" with P + "extra.FROM_URI" set to the key; OVERWRITE is set on
     * every command.
     */
    private void command(AudioCacheService target, String action, String extra, String value, boolean overwrite) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        intent.putExtra(P + "extra." + extra, value);
        intent.putExtra(P + "extra.OVERWRITE", overwrite);
        target.onStartCommand(intent, 0, 1);
    }

    /** Runs the IntentServices started so far, each on its own worker thread, and the broadcasts. */
    private void runStartedServices() throws Exception {
        // Delivers whatever the main looper already holds before any queued service is run.
        ShadowLooper.idleMainLooper();
        Intent intent;
        // Loops until no started service is left, since handling one service's broadcasts may
        // start another.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runOnItsWorker(intent);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs one started IntentService on its worker thread; what it broadcasts waits for the main looper. */
    @SuppressWarnings("unchecked")
    private void runOnItsWorker(Intent intent) throws Exception {
        Class<? extends IntentService> type =
                (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        // startCommand only posts the intent to the service's worker looper, which stays paused
        // until idled.
        IntentService started = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // IntentService keeps its worker looper in a private field, so it is read by reflection.
        Looper worker = ReflectionHelpers.getField(started, "mServiceLooper");
        // Running the worker's queue executes onHandleIntent; anything it posts to the main thread
        // still waits for the next main-looper idle.
        shadowOf(worker).idle();
    }

    private void download(String key, boolean overwrite) throws Exception {
        // Clearing keeps a broadcast from an earlier download from satisfying this one's checks.
        received.clear();
        command(service, "DOWNLOAD", "FROM_URI", key, overwrite);
        runStartedServices();
    }

    @Test
    public void downloadWritesTheFileIntoTheCacheDirectory() throws Exception {
        String key = url("/files/track.wav");
        download(key, false);

        File file = new File(received.get("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // The downloaded file must sit directly in the directory the cache map reports.
        assertEquals(new File(service.cacheMap.getDirectory()), file.getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(key).state);
        assertTrue(service.isInCache(key));
        // A finished download leaves the foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsRefusedWithError() throws Exception {
        String key = url("/page");
        download(key, false);

        assertNotNull(received.get("ERROR"));
        assertNull(received.get("DOWNLOADED"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(key).state);
        // A refused HTML answer leaves no file at the key's cache path.
        assertFalse(new File(service.getCachePath(key)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String key = url("/files/track.wav");
        download(key, false);
        String path = service.getCachePath(key);

        command(service, "DELETE", "FROM_URI", key, false);
        // FileDeleteTask runs on AsyncTask's serial executor: a task queued after it ends after it
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        // Blocks until the marker task runs, by which point the delete task has finished.
        after.get();
        // Delivers the DELETED broadcast the task posted to the main thread.
        ShadowLooper.idleMainLooper();

        assertFalse(new File(path).exists());
        assertEquals(path, received.get("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(service.isInCache(key));
    }

    @Test
    public void savedCacheIsLoadedByANewService() throws Exception {
        String key = url("/files/track.wav");
        download(key, false);
        command(service, "SAVE_CACHE", "FILENAME", "test_cache.dat", false);
        runStartedServices();
        assertNotNull(received.get("SAVED"));
        CacheItem saved = service.getCacheItem(key);
        controller.destroy();
        // as after a restart of the app, only the file is left
        AudioCacheService.registerCacheMap("test_cache.dat", null);

        // A fresh instance, holding nothing from the destroyed service.
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        command(second, "LOAD_CACHE", "FILENAME", "test_cache.dat", false);
        runStartedServices();
        second.switchFile("test_cache.dat");

        CacheItem loaded = second.getCacheItem(key);
        assertEquals(saved.fileName, loaded.fileName);
        assertEquals(saved.state, loaded.state);
        assertTrue(loaded.cached);
    }

    /** A change made while a save is under way is still unsaved once that save is done. */
    @Test
    public void aChangeDuringASaveIsSavedByTheNextSaveOfChanges() throws Exception {
        String key = url("/files/track.wav");
        download(key, false);
        command(service, "SAVE_CACHE", "FILENAME", "changed_cache.dat", false);
        // the saver writes the map; the change comes before the service hears SAVED
        runOnItsWorker(shadowOf(app).getNextStartedService());
        // The clock moves on one second between the save and the change, so the two have different
        // clock readings.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        service.setStatus(key, CacheItem.CacheState.READY);
        // SAVED is delivered only now, after the status change.
        ShadowLooper.idleMainLooper();
        received.clear();

        Intent onlyIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE");
        onlyIfChanged.putExtra(P + "extra.FILENAME", "changed_cache.dat");
        onlyIfChanged.putExtra(P + "extra.ONLY_IF_CHANGED", true);
        // With ONLY_IF_CHANGED set, a SAVED broadcast shows the change made during the earlier
        // save was still counted as unsaved.
        service.onStartCommand(onlyIfChanged, 0, 1);
        runStartedServices();

        assertNotNull(received.get("SAVED"));
    }

    /** The first switch to a file with no map keeps the downloads recorded before it. */
    @Test
    public void aFirstSwitchKeepsTheDownloadsSoFar() throws Exception {
        String key = url("/files/track.wav");
        download(key, false);

        service.switchFile("first_switch.dat");
        runStartedServices();

        assertTrue(service.isInCache(key));
    }

    @Test
    public void overwriteDownloadsACachedKeyAgain() throws Exception {
        String key = url("/files/track.wav");
        download(key, false);
        // A different body of a different length shows the file is written anew, not left from the
        // first download.
        audio = new byte[]{9, 8, 7};

        download(key, true);

        assertArrayEquals(audio, Files.readAllBytes(new File(service.getCachePath(key)).toPath()));
    }

    @Test
    public void keyAlreadyInCacheLeavesTheForeground() throws Exception {
        String key = url("/files/track.wav");
        download(key, false);

        // The second download, without overwrite, answers ALREADY_IN_CACHE for the key.
        download(key, false);

        assertNotNull(received.get("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
