package com.norverex.djrelademicinta;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in the cache file it belongs to when that file is no longer the
 * current one: the key is marked cached at its path with status DOWNLOADED in the map registered
 * under the file name, or else in the file itself, and the file is written back. Reports SAVED or
 * ERROR with the key through a local broadcast. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || !"com.norverex.djrelademicinta.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.norverex.djrelademicinta.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.norverex.djrelademicinta.extra.KEY");
        String path = intent.getStringExtra("com.norverex.djrelademicinta.extra.PATH");
        String action = "com.norverex.djrelademicinta.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(1024, null);
                try (InputStream in = openFileInput(filename)) {
                    cache.read(in);
                } catch (FileNotFoundException e) {
                    // A new map is written where there is no file yet
                }
            }
            cache.setPath(key, path);
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
            }
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.norverex.djrelademicinta.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent report = new Intent(action);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
        stopForeground(true);
    }
}
