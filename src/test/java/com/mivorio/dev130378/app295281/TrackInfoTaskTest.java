/*
 * Robolectric tests of the background track-info tasks: StreamInfoTask reading a Shoutcast status
 * page, MetadataTask reading tags from an asset, and RemoteInfoTask reading tags from a URL. Every
 * task reports into one shared list through the listener or callback below, so each test checks
 * both what was reported and in what order. The run helper executes a task, waits for its
 * background work and then drains the main looper, so results posted back there are in the list
 * before the asserts.
 */
package com.mivorio.dev130378.app295281;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.mivorio.dev130378.app295281.stubs.StreamServerStub;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /** What a task handed its listener, in order. */
    private final List<Object> calls = new ArrayList<>();

    private final StreamInfoTask.PlayerListener streamListener = new StreamInfoTask.PlayerListener() {
        @Override
        public void onStreamInfo(StreamInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String html, int code) {
            calls.add(html + " " + code);
        }
    };

    /**
     * Metadata results are stored as the TrackMetadata object, null included; errors only by their
     * message, the Throwable is dropped.
     */
    private final MetadataCallback metadataCallback = new MetadataCallback() {
        @Override
        public void onMetadata(TrackMetadata m) {
            calls.add(m);
        }

        @Override
        public void onError(String message, Throwable error) {
            calls.add(message);
        }
    };

    @SafeVarargs
    private final <P> void run(TrackInfoTask<P> task, P... params) throws Exception {
        task.execute(params);
        // get waits at most ten seconds and throws if the work failed or timed out; only then is
        // the main looper idled, so results posted to it reach the listener.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamInfoIsWhatTheServerReports() throws Exception {
        // Port 0 lets the system choose a free port, read back through getPort after start.
        StreamServerStub server = new StreamServerStub(0);
        server.start();
        HttpURLConnection listener = null;
        try {
            server.setMaxListeners(50);
            server.setBitrate(64);
            server.setTitle("Artist - Song, live");
            String url = "http://localhost:" + server.getPort() + "/stream/70128";
            listener = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = listener.getInputStream();
            // Reading the 44-byte WAV header ensures the stream handler is running, so this client
            // counts as a listener before the status page is fetched.
            in.read(new byte[44]);

            run(new StreamInfoTask(streamListener), url);

            assertEquals(1, calls.size());
            StreamInfo info = (StreamInfo) calls.get(0);
            assertEquals(1, info.status);
            // One connected client from one address gives current, unique and peak counts of 1.
            assertEquals(1, info.currentListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(1, info.peakListeners);
            assertEquals(50, info.maxListeners);
            assertEquals(64, info.bitrate);
            assertEquals("Artist - Song, live", info.getDescription());
        } finally {
            if (listener != null) {
                listener.disconnect();
            }
            server.stop();
        }
    }

    @Test
    public void failedStatusPageGivesUrlAndCodeThenEmptyInfo() throws Exception {
        // A one-element array lets the handler lambda see the status changed between runs.
        final int[] httpStatus = {200};
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>Not a Shoutcast server</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(httpStatus[0], page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/stream/1";

        run(new StreamInfoTask(streamListener), url);
        // Three runs in turn: a 200 page with no status line (code -1), the same page as 404 (-3),
        // then no server at all (-2).
        httpStatus[0] = 404;
        run(new StreamInfoTask(streamListener), url);
        server.stop(0);
        run(new StreamInfoTask(streamListener), url);

        assertEquals(6, calls.size());
        assertEquals(url + " -1", calls.get(0));
        assertEquals(url + " -3", calls.get(2));
        assertEquals(url + " -2", calls.get(4));
        // Each error is followed by the shared empty info, compared by identity, so every failure
        // yields two listener calls and six in all.
        assertSame(StreamInfo.empty(), calls.get(1));
        assertSame(StreamInfo.empty(), calls.get(3));
        assertSame(StreamInfo.empty(), calls.get(5));
    }

    @Test
    public void metadataTaskReadsTheAssetsTags() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("sample.wav");
        // The tags are keyed by descriptor, offset and length, so they only match if the task
        // reads the asset through its descriptor.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        run(new MetadataTask(metadataCallback), file);

        TrackMetadata metadata = (TrackMetadata) calls.get(0);
        assertEquals("Title", metadata.title);
        assertEquals("Artist", metadata.artist);
        // No album was registered, so album stays null rather than an empty string.
        assertNull(metadata.album);
        assertEquals("1999", metadata.year);
    }

    @Test
    public void remoteInfoTaskGivesNoneForNoTagsAndReportsErrors() throws Exception {
        String untagged = "http://localhost:8765/files/track.wav";
        String broken = "http://localhost:8765/files/broken.wav";
        // Only a duration, no tag, is registered for this URL, and the callback must then get
        // null.
        ShadowMediaMetadataRetriever.addMetadata(untagged, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("unreadable"));

        run(new RemoteInfoTask(metadataCallback), untagged);
        run(new RemoteInfoTask(metadataCallback), broken);

        assertEquals(2, calls.size());
        assertNull(calls.get(0));
        assertEquals("unreadable", calls.get(1));
    }
}
