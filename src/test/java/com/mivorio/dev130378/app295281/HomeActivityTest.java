/*
 * Checks the home list: one entry per activity in HomeActivity.STATIONS, each equal to that
 * activity's manifest label in the same order, then one email entry last whose click starts a
 * SENDTO mailto intent carrying the address, subject and text from string resources.
 */
package com.mivorio.dev130378.app295281;

import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheStationsByTitleThenTheEmailEntry() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListAdapter entries = ((ListView) home.findViewById(android.R.id.list)).getAdapter();

        PackageManager packageManager = home.getPackageManager();
        // The one extra entry is the email entry, placed after all stations.
        assertEquals(HomeActivity.STATIONS.length + 1, entries.getCount());
        for (int i = 0; i < HomeActivity.STATIONS.length; i++) {
            // The label comes from the activity's manifest entry, not from the screen.
            assertEquals(packageManager.getActivityInfo(new ComponentName(home, HomeActivity.STATIONS[i]), 0)
                    .loadLabel(packageManager).toString(), entries.getItem(i));
        }
        assertEquals(home.getString(R.string.Email9768_title), entries.getItem(HomeActivity.STATIONS.length));
    }

    @Test
    public void emailEntryStartsTheMailtoIntent() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(android.R.id.list);

        // Position STATIONS.length is the email entry.
        Shadows.shadowOf(list).performItemClick(HomeActivity.STATIONS.length);

        // The shadow records the started intent instead of launching anything.
        Intent intent = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto", intent.getData().getScheme());
        // For a mailto address the scheme-specific part is the address itself.
        assertEquals(home.getString(R.string.Email9768_address), intent.getData().getSchemeSpecificPart());
        assertEquals(home.getString(R.string.Email9768_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(home.getString(R.string.Email9768_text), intent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
