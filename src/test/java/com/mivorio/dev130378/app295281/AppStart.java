/*
 * Starts the local stream server, builds the home screen through its lifecycle, prints its title
 * and every list entry, then opens one station from it through StationTest and prints each row's
 * title and description. The server is stopped in finally, so its port is freed even when a step
 * throws.
 */
package com.mivorio.dev130378.app295281;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mivorio.dev130378.app295281.stubs.StreamServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, run in Robolectric with the stand-in stream server (not one of the tests):
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * It prints the home screen, then opens Radio70128 from it and prints its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StreamServerStub server = new StreamServerStub(StreamServerStub.DEFAULT_PORT);
        server.start();
        try {
            // setup() runs create, start and resume, so the list and its adapter exist before they
            // are read.
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            System.out.println(home.getTitle());
            ListAdapter entries = ((ListView) home.findViewById(android.R.id.list)).getAdapter();
            for (int i = 0; i < entries.getCount(); i++) {
                System.out.println("  " + entries.getItem(i));
            }

            StationTest station = new StationTest("Radio70128", Radio70128.class);
            Activity screen = station.open(home);
            System.out.println();
            System.out.println(screen.getTitle());
            RecyclerView rows = station.rows(screen);
            // getChildCount counts only the rows laid out, not every adapter item.
            for (int i = 0; i < rows.getChildCount(); i++) {
                System.out.println("  " + StationTest.text(rows.getChildAt(i), R.id.row_title) + " \u2014 "
                        + StationTest.text(rows.getChildAt(i), R.id.row_description));
            }
        } finally {
            // Runs even after a failed step.
            server.stop();
        }
    }
}
