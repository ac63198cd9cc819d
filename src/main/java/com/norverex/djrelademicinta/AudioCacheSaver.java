package com.norverex.djrelademicinta;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under a file name to that file of the app's files folder
 * off the main thread, and reports SAVED or ERROR with the file name through a local broadcast.
 * It is started as a foreground service, so it enters the foreground at once and leaves it when
 * done.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a helper service started in the foreground, on AudioCacheService's
     * channel.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.AUDIO_CACHE_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.norverex.djrelademicinta.extra.FILENAME");
        String action = "com.norverex.djrelademicinta.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
                action = "com.norverex.djrelademicinta.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent report = new Intent(action);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra("com.norverex.djrelademicinta.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
        stopForeground(true);
    }
}
