/*
 * Inflates the audio_main and audio_track_info layouts under AppTheme and checks that every view
 * id the screens look up is present, with the expected type where one matters. The music controls
 * start as a ViewStub, which is filled with radio_controls before the control ids are looked up,
 * because those views exist only after the stub is inflated.
 */
package com.mivorio.dev130378.app295281;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.view.ViewStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void layoutsHoldTheViewsTheScreensLookUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before anything is inflated, so theme attributes in the layouts resolve
        // against AppTheme.
        activity.setTheme(R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(activity);

        View main = inflater.inflate(R.layout.audio_main, null);
        ViewStub stub = (ViewStub) main.findViewById(R.id.music_controls);
        assertTrue(main.findViewById(R.id.recycler) instanceof DetachingRecyclerView);
        assertTrue(main.findViewById(R.id.contentAdLayout) instanceof LinearLayout);
        stub.setLayoutResource(R.layout.radio_controls);
        // With NO_ID the inflated root keeps the id it has in radio_controls, so the id check that
        // follows tests that layout's own root.
        stub.setInflatedId(View.NO_ID);
        View controls = stub.inflate();
        assertEquals(R.id.music_controls, controls.getId());
        assertTrue(controls instanceof LinearLayout);
        // These are found from main only because the inflated controls have replaced the stub in
        // its tree.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.stop}) {
            assertTrue(main.findViewById(id) instanceof ImageButton);
        }
        assertTrue(main.findViewById(R.id.track_title) instanceof TextView);
        assertTrue(main.findViewById(R.id.time_current) instanceof TextView);
        assertTrue(main.findViewById(R.id.seekbar) instanceof SeekBar);

        View info = inflater.inflate(R.layout.audio_track_info, null);
        assertTrue(info.findViewById(R.id.scrollview) instanceof ScrollView);
        // Only presence is checked for the track info fields, headings and lines.
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.description_text, R.id.shoutcast_text, R.id.artist_heading, R.id.album_heading,
                R.id.year_heading, R.id.description_heading, R.id.shoutcast_heading, R.id.artist_line,
                R.id.album_line, R.id.year_line, R.id.description_line, R.id.shoutcast_line}) {
            assertNotNull(info.findViewById(id));
        }
    }
}
