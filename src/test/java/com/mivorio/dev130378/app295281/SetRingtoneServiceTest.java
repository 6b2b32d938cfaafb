/*
 * Calls SetRingtoneService's onHandleIntent directly on the test thread with the extras a ringtone
 * request carries, and records the actions it broadcasts through LocalBroadcastManager. A copied
 * asset must end as the default ringtone with exactly the asset's bytes. A stream must be refused
 * with ERROR and leave no ringtone, and a failed copy must delete the one media store row it
 * inserted.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the service's action and extra names, so P + "ERROR" is the full action.
     */
    private static final String P = "com.mivorio.dev130378.app295281.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as Radio70128's setSound does, for a ringtone; @return the actions it broadcast */
    private List<String> setRingtone(AudioItem item) {
        // Filled by the receiver when the main looper idles, in broadcast order.
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // Adding DEFAULT lets the filter also match broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        // The null is cast to String so the right putExtra overload is chosen and the folder extra
        // is present but null.
        intent.putExtra(P + "AUDIO_FOLDER", (String) null);
        // 1 is RingtoneManager.TYPE_RINGTONE's value, the type the tests then read back.
        intent.putExtra(P + "RINGTONE_TYPE", 1);
        // onHandleIntent runs synchronously here, and the idle that follows delivers the
        // broadcasts it queued.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    @Test
    public void setsTheCopiedAssetAsTheDefaultRingtone() throws IOException {
        List<String> actions = setRingtone(new AudioItem("sample.wav", "Radio 70128 sample", "", AudioItem.Type.ASSET));

        // Exactly one broadcast, and it must be the success action.
        assertEquals(List.of(P + "RINGTONE_SET"), actions);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The whole asset is compared with what the ringtone URI opens, so a partial copy fails.
        assertArrayEquals(read(app.getAssets().open("sample.wav")), read(app.getContentResolver().openInputStream(ringtone)));
    }

    @Test
    public void refusesALiveStream() {
        List<String> actions = setRingtone(new AudioItem("http://localhost:8765/stream/70128", "Radio 70128 live", "",
                AudioItem.Type.STREAM));

        assertEquals(List.of(P + "ERROR"), actions);
        // No default ringtone is set after a refused stream.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aCopyThatFailsLeavesNoEntryInTheMediaStore() {
        List<String> actions = setRingtone(new AudioItem("missing.wav", "Radio 70128 missing", "", AudioItem.Type.ASSET));

        assertEquals(List.of(P + "ERROR"), actions);
        // One insert and one delete: the row made for the copy is removed again after the copy
        // fails.
        assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
        assertEquals(1, shadowOf(app.getContentResolver()).getDeletedUris().size());
    }

    /**
     * Reads to the end in 8 KB chunks, keeping only the n bytes each read returned, then closes
     * the stream.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            bytes.write(buffer, 0, n);
        in.close();
        return bytes.toByteArray();
    }
}
