/*
 * Builds Radio70128's playlist from its resource arrays, makes the second track current, and lays
 * out a RecyclerView holding AudioListAdapter at a fixed 480 by 800 size. It checks that every
 * track gets a row, that a row shows its item's title and description, that only the current row
 * is activated, and that a click and a long click report the row's position to their two
 * listeners.
 */
package com.mivorio.dev130378.app295281;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

    @Test
    public void rowsShowTheTracksMarkTheCurrentOneAndReportTheirPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistBuilder(activity).fromResources(activity, R.array.Radio70128_track_files,
                R.array.Radio70128_track_titles, R.array.Radio70128_track_descriptions, R.array.Radio70128_track_types).build();
        // Index 1 is the row expected to be activated below.
        playlist.setCurrentIndex(1);
        final List<Integer> clicked = new ArrayList<Integer>();
        final List<Integer> menus = new ArrayList<Integer>();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new AudioListAdapter(activity, new AudioListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clicked.add(position);
            }
        }, new AudioListAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                menus.add(position);
            }
        }, playlist, R.layout.audio_list_row_radio70128));
        activity.setContentView(recycler);
        // Measure and layout are called by hand with exact sizes so the rows exist when the test
        // reads them.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        // Holds only while every row fits in the 800 pixel height.
        assertEquals(playlist.size(), recycler.getChildCount());
        View row = recycler.getChildAt(2);
        assertEquals(playlist.getItem(2).title, ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals(playlist.getItem(2).description, ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        assertFalse(recycler.getChildAt(0).isActivated());
        assertTrue(recycler.getChildAt(1).isActivated());

        // Clicking row 2 should report position 2 to the click listener.
        row.performClick();
        // A long click goes to the context menu listener with the row's position, here 0.
        recycler.getChildAt(0).performLongClick();
        assertEquals(List.of(2), clicked);
        assertEquals(List.of(0), menus);
    }
}
