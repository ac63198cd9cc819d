package com.norverex.djrelademicinta;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files folder into a new AudioCacheMap off the main thread,
 * registers it with AudioCacheService under the file's name and reports through a local
 * broadcast: LOADED, FILE_NOT_FOUND or ERROR, with the file name and the MERGE_AND_DELETE flag
 * it was started with.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.norverex.djrelademicinta.extra.FILENAME");
        String action;
        try (InputStream in = openFileInput(filename)) {
            AudioCacheMap cache = new AudioCacheMap(1024, null);
            cache.read(in);
            AudioCacheService.registerCache(filename, cache);
            action = "com.norverex.djrelademicinta.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.norverex.djrelademicinta.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.norverex.djrelademicinta.AudioCacheLoader.broadcast.ERROR";
        }
        Intent report = new Intent(action);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra("com.norverex.djrelademicinta.extra.FILENAME", filename);
        report.putExtra("com.norverex.djrelademicinta.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.norverex.djrelademicinta.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
