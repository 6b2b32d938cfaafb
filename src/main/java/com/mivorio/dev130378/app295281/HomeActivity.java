/*
 * Builds the launcher list at creation: one row for each entry of STATIONS, labelled with that
 * activity's manifest label, then a last row for email. A row click maps its position straight
 * back to STATIONS, so the list and the array must stay in the same order. Any position past the
 * array opens the email entry through Email9768.
 */
package com.mivorio.dev130378.app295281;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the stations by their activity titles and opens the one chosen; the last
 * entry writes an email to us. The stations are the parent screen Up leads back to.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /** The stations in the build, in list order. A station is added here when it joins the build. */
    static final Class<?>[] STATIONS = {
            Radio40959.class,
            Radio40960.class,
            Radio40961.class,
            Radio40962.class,
            Radio40963.class,
            Radio40965.class,
            Radio40968.class,
            Radio40969.class,
            Radio56022.class,
            Radio56023.class,
            Radio56024.class,
            Radio56025.class,
            Radio56026.class,
            Radio56027.class,
            Radio56028.class,
            Radio70128.class,
            Radio70129.class,
            Radio70130.class,
            Radio70131.class,
            Radio70132.class,
            Radio70133.class,
            Radio70134.class,
            Radio70135.class,
            Radio70136.class,
            Radio70137.class,
            Radio70138.class,
            Radio70139.class,
            Radio70140.class,
            Radio70141.class,
            Radio100682.class,
            Radio141612.class,
            Radio141613.class,
            Radio141614.class,
            Radio141615.class,
            Radio141618.class,
            Radio141620.class,
            Radio141622.class,
            Radio141624.class,
            Radio141627.class,
            Radio174277.class,
            Radio174278.class,
            Radio180578.class,
            Radio234218.class,
            Radio234219.class,
            Radio234220.class,
            Radio243295.class,
            Radio243296.class,
            Radio243297.class,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each station is listed by its manifest label, its activity title.
        PackageManager packageManager = getPackageManager();
        List<String> entries = new ArrayList<String>();
        for (Class<?> station : STATIONS) {
            try {
                // getActivityInfo fails for a class the manifest does not declare; the rethrow as
                // IllegalStateException stops the launcher at start-up, so every class in STATIONS
                // must be declared.
                entries.add(packageManager.getActivityInfo(new ComponentName(this, station), 0)
                        .loadLabel(packageManager).toString());
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(station.getName() + " is not in the manifest", e);
            }
        }
        // Added after the loop, so the email row's position equals STATIONS.length.
        entries.add(getString(R.string.Email9768_title));

        ListView list = new ListView(this);
        // A ListView saves and restores its state, such as the scroll position, only when it has
        // an id.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
        list.setOnItemClickListener(this);
        // The list is the whole content view; no layout is inflated.
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the entries list: with the 48 stations shown here, positions 0 to 47
        // start a station and position 48 is the email row.
        if (position < STATIONS.length) {
            startActivity(new Intent(this, STATIONS[position]));
        } else {
            new Email9768().runIntent(this);
        }
    }
}
