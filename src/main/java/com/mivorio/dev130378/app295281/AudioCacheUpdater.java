/*
 * Takes the cache file name, the track key and the downloaded file's path from the intent. It
 * marks the key with the path's last segment, cached and DOWNLOADED, writes the whole map back,
 * and broadcasts SAVED or ERROR with the key and path. Only a SAVED broadcast carries the AUTOPLAY
 * flag and AUTOPLAY_INTENT, so playback is offered only for a track whose record was stored.
 */
package com.mivorio.dev130378.app295281;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download as cached and DOWNLOADED in another cache file than the one in use:
 * in its registered map if there is one, else in the map read from the file, and saves it. It is
 * started as a foreground service, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev130378.app295281.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(filename);
            // Using the registered map keeps the write from dropping changes that exist only in
            // memory, and its statusListener hears the new state. A map read from the file or made
            // empty has no listener.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
                map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
            // Only the file name is kept: a path /x/y/abc_ep1.mp3 stores abc_ep1.mp3, and getPath
            // later rebuilds the full path from the map's own directory.
            map.setFilename(key, new File(path).getName());
            map.setCached(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent("com.mivorio.dev130378.app295281.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app295281.extra.KEY", key);
        broadcast.putExtra("com.mivorio.dev130378.app295281.extra.PATH", path);
        if ("SAVED".equals(result)) {
            broadcast.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY", false));
            // The PendingIntent is passed on unchanged for the receiver to send.
            PendingIntent onFinished = intent.getParcelableExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT");
            broadcast.putExtra("com.mivorio.dev130378.app295281.extra.AUTOPLAY_INTENT", onFinished);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
