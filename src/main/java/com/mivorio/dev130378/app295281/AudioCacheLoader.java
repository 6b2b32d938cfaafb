/*
 * Runs on the IntentService worker thread: reads the private file named by the FILENAME extra into
 * a map, registers it with AudioCacheService, and ends the local broadcast action in LOADED,
 * FILE_NOT_FOUND or ERROR. The broadcast carries back the file name and the MERGE_AND_DELETE flag,
 * so a receiver can act on the loaded map without keeping its own record of the request.
 */
package com.mivorio.dev130378.app295281;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads a cache file of the app's private files into an AudioCacheMap, registers the map with
 * AudioCacheService under the file name and then broadcasts LOADED.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result;
        // A missing file is not an error: no map is registered and the result is FILE_NOT_FOUND.
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(file));
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.mivorio.dev130378.app295281.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app295281.extra.FILENAME", filename);
        broadcast.putExtra("com.mivorio.dev130378.app295281.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev130378.app295281.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
