package com.mivorio.dev130378.app295281;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.dev130378.app295281.stubs.StreamServerStub;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each station of the home screen, run from the start: it opens from the home screen, shows its
 * playlist, plays its stream and shows the stream's track info. A station joins by being listed in
 * HomeActivity.STATIONS.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {
    private static StreamServerStub server;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        List<Object[]> stations = new ArrayList<Object[]>();
        for (Class<?> station : HomeActivity.STATIONS) {
            stations.add(new Object[]{station.getSimpleName(), station});
        }
        return stations;
    }

    private final Class<? extends Activity> station;
    private final Application app = RuntimeEnvironment.getApplication();
    AudioService audioService;
    private ActivityController<? extends Activity> controller;

    @SuppressWarnings("unchecked")
    public StationTest(String name, Class<?> station) {
        this.station = (Class<? extends Activity>) station;
    }

    /**
     * The stand-in server is started by the first test and stopped after the class. (A
     * @BeforeClass would run both outside and inside Robolectric's sandbox with this runner.)
     */
    @Before
    public void startServer() throws Exception {
        if (server == null) {
            StreamServerStub stub = new StreamServerStub(StreamServerStub.DEFAULT_PORT);
            stub.start();
            stub.setMaxListeners(42);
            stub.setBitrate(96);
            server = stub;
        }
    }

    /** The screen is closed, so that it hears no broadcast of the next test's screen. */
    @After
    public void closeTheScreen() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Test
    public void opensPlaysItsStreamAndShowsItsTrackInfo() {
        Activity screen = open();
        String[] files = array("track_files");
        String[] titles = array("track_titles");
        String[] descriptions = array("track_descriptions");

        RecyclerView rows = rows(screen);
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(rows.getChildAt(i), R.id.row_title));
            assertEquals(descriptions[i], text(rows.getChildAt(i), R.id.row_description));
        }

        int stream = Arrays.asList(array("track_types")).indexOf("stream");
        play(rows.getChildAt(stream), files[stream]);
        assertTrue(audioService.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(titles[stream], text(screen.getWindow().getDecorView(), R.id.track_title));

        Dialog info = showTrackInfo(rows.getChildAt(stream));
        assertTrue(text(info.getWindow().getDecorView(), R.id.title_text).startsWith(titles[stream]));
        String shoutcast = text(info.getWindow().getDecorView(), R.id.shoutcast_text);
        for (String line : new String[]{app.getString(R.string.metadata_status_online),
                app.getString(R.string.metadata_current_listeners, 0, 0),
                app.getString(R.string.metadata_max_listeners, 42), app.getString(R.string.metadata_bitrate, 96)}) {
            assertTrue(shoutcast + " has " + line, shoutcast.contains(line));
        }

        // The time shows steadily while the stream plays, and blinks once it is paused.
        View time = screen.findViewById(R.id.time_current);
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        screen.findViewById(R.id.pause).performClick();
        deliverServiceIntents();
        int shown = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(shown, time.getVisibility());
    }

    /** The shuffle indicator turns shuffle on and off; the repeat one goes this track, all tracks, off. */
    @Test
    public void indicatorsTakeTheNextShuffleAndRepeatMode() {
        Activity screen = open();
        for (int toast : new int[]{R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off}) {
            screen.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
        }
        for (int toast : new int[]{R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off}) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * A play that waits for the station's list, as a download's auto-play does, plays once the
     * station's manager has built the list. (Radio70136 builds its list itself: it has no manager
     * for a play to wait on.)
     */
    @Test
    public void aPlayWaitingForTheListPlaysOnceItsManagerBuildsIt() {
        if (station == Radio70136.class)
            return;
        String[] files = array("track_files");
        int stream = Arrays.asList(array("track_types")).indexOf("stream");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[stream]), new ShadowMediaPlayer.MediaInfo(600000, 0));
        String extra = "com.mivorio.dev130378.app295281.extra.";
        audioService = Robolectric.buildService(AudioService.class).create().get();
        audioService.onStartCommand(new Intent(audioService.getPlayAction(), null, app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", stream).putExtra(extra + "PLAYLIST_ID", station.getName())
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("load"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);

        open();
        assertTrue(audioService.isPlaying());
        assertEquals(files[stream], audioService.getCurrentItem().uri);
    }

    // The plumbing below is also used by the station's own tests (Radio70128Test).

    /**
     * Opens the station from the home screen with a real AudioService to bind (the test's own, if
     * it made one), and lets its playlist come in.
     */
    Activity open() {
        return open(Robolectric.buildActivity(HomeActivity.class).setup().get());
    }

    Activity open(HomeActivity home) {
        shadowOf((ListView) home.findViewById(android.R.id.list)).performItemClick(Arrays.asList(HomeActivity.STATIONS).indexOf(station));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(station.getName(), started.getComponent().getClassName());

        if (audioService == null)
            audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
        // Track info tasks run as they start; their results come when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(station, started).setup();
        deliverServiceIntents();
        return controller.get();
    }

    /** Runs the services the screen started, and what they post, until nothing is left. */
    void deliverServiceIntents() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else {
                try {
                    Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(IntentService.class), intent).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the row, with the player knowing the stream. */
    void play(View row, String url) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        row.performClick();
        deliverServiceIntents();
    }

    /** Chooses track info in the row's context menu; returns the track info dialog. */
    Dialog showTrackInfo(View row) {
        // Robolectric's showDialog prepares a dialog only when it creates it, so an earlier track
        // info dialog is removed first.
        ((Activity) row.getContext()).removeDialog(2);
        row.performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        int item = 0;
        while (!app.getString(R.string.audio_context_menu_track_info).equals(((MenuItem) menu.getAdapter().getItem(item)).getTitle().toString())) {
            item++;
        }
        menu.clickOnItem(item);
        deliverServiceIntents();
        return ShadowDialog.getLatestDialog();
    }

    /** The screen's playlist, laid out so that its rows exist. */
    RecyclerView rows(Activity screen) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        return rows;
    }

    /** The station's string array of this name. */
    String[] array(String name) {
        Resources resources = app.getResources();
        return resources.getStringArray(resources.getIdentifier(station.getSimpleName() + "_" + name, "array", app.getPackageName()));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
