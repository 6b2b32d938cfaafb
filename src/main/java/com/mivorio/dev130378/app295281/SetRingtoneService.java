/*
 * Each request runs on the IntentService's worker thread. onHandleIntent reads the item, asset
 * folder and sound type from the extras, copies the audio into the MediaStore through
 * copyToMediaStore, and sets that copy as the default for the type. It then sends exactly one
 * local broadcast, whose action starts as ERROR and becomes RINGTONE_SET only after both steps
 * succeed.
 */
package com.mivorio.dev130378.app295281;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist item the default ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4:
 * RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM). The item's audio file is copied
 * into that sound's folder of the external storage through the MediaStore. Broadcasts
 * RINGTONE_SET, or ERROR for a live stream or a failed step.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra name and broadcast action starts with this prefix, so senders and receivers must
     * build names from the same string.
     */
    private static final String PREFIX = "com.mivorio.dev130378.app295281.SetRingtoneService.";

    /**
     * Set in onCreate; broadcasts go only to receivers inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the request without any broadcast.
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means TYPE_RINGTONE.
        int ringtoneType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "ERROR";
        // A null item or a live stream skips the copy, leaving the result as ERROR.
        if (item != null && !item.type.isLiveStream()) {
            try {
                Uri uri = copyToMediaStore(item, folder, ringtoneType);
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
                result = PREFIX + "RINGTONE_SET";
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Adds the item to the MediaStore as a sound of the given type and copies its audio into it: an
     * asset from the playlist's asset folder ("" or null is the asset root), else the file at its URL.
     *
     * @return The MediaStore uri of the copy
     */
    private Uri copyToMediaStore(AudioItem item, String folder, int ringtoneType) throws IOException {
        // Any type other than notification or alarm goes to the ringtones folder with IS_RINGTONE;
        // for example type 2 gives DIRECTORY_NOTIFICATIONS with IS_NOTIFICATION.
        String directory = Environment.DIRECTORY_RINGTONES;
        String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        // The last uri segment names the stored file and, by its extension, gives the guessed MIME
        // type; for example a uri ending in /songs/bell.mp3 gives bell.mp3.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
        values.put(flag, true);
        // Before Android 10 the MediaStore takes the file's path; from 10 on it places the file itself
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, fileName).getAbsolutePath());
        }
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null from insert becomes an IOException, so onHandleIntent broadcasts ERROR.
        if (uri == null) throw new IOException("Not added to the MediaStore: " + fileName);
        // Asset paths are relative to the asset root, so a folder is joined with a slash: folder
        // tones and uri bell.mp3 open tones/bell.mp3. Other items are downloaded from their URL.
        try (InputStream in = item.isAsset()
                ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream();
             OutputStream out = getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } catch (IOException e) {
            // Failures while opening either stream or copying also land here; the new MediaStore
            // row is deleted so no empty sound remains, then the error is rethrown.
            getContentResolver().delete(uri, null, null);
            throw e;
        }
        return uri;
    }
}
