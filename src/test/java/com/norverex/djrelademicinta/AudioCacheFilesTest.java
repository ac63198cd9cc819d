/*
 * Checks AudioCacheService's loading, saving and merging of cache files under Robolectric. The
 * files are written and read back directly with AudioCacheMap through writeCache and readCache.
 * Each test starts the service through Host, records the service's LOADED, SAVED and ERROR
 * broadcasts, and runs until the expected ones arrive. Host.destroyCaches runs after every test.
 */
package com.norverex.djrelademicinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    private static final String LOADED = "com.norverex.djrelademicinta.AudioCache.broadcast.LOADED";
    private static final String SAVED = "com.norverex.djrelademicinta.AudioCache.broadcast.SAVED";
    private static final String ERROR = "com.norverex.djrelademicinta.AudioCache.broadcast.ERROR";

    /**
     * Writes a one-entry file with the key cached at "/music/" plus the key's hash code, the path
     * the tests compare against later. The status stays READY and the progress 0.
     */
    static void writeCache(String filename, String key) throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setPath(key, "/music/" + key.hashCode());
        map.setCached(key, true);
        try (OutputStream out = Host.app().openFileOutput(filename, 0)) {
            map.write(out);
        }
    }

    /**
     * Reads into a fresh map, so assertions see what is on disk rather than the service's map.
     */
    static AudioCacheMap readCache(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(8, null);
        try (InputStream in = Host.app().openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    @After
    public void destroyCaches() {
        Host.destroyCaches();
    }

    @Test
    public void switchLoadsFileAndKeepsEntriesSetMeanwhile() throws Exception {
        writeCache("s1.cache", "http://h/s1/a.mp3");
        AudioCacheService service = Host.startCache();
        Host.Recorder recorder = new Host.Recorder(LOADED);
        service.switchCache("s1.cache", true);
        // This status is set after switchCache and before LOADED arrives. The test expects the
        // entry to survive the load alongside the file's entry.
        service.setStatus("http://h/s1/b.mp3", CacheItem.Status.QUEUED);
        Host.runUntil(recorder.has(LOADED));
        assertTrue(service.isCached("http://h/s1/a.mp3"));
        assertEquals("/music/" + "http://h/s1/a.mp3".hashCode(), service.getLocalPath("http://h/s1/a.mp3"));
        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://h/s1/b.mp3").status);

        // A map left behind by a switch no longer calls into the service once it is destroyed.
        service.switchCache("s1-next.cache", true);
        Host.destroyCaches();
        Host.Recorder changes = new Host.Recorder("com.norverex.djrelademicinta.AudioCache.broadcast.STATUS_CHANGE");
        // getCache still returns the map registered under s1.cache after the switch. A status set
        // on it must produce no STATUS_CHANGE once the looper is idle.
        AudioCacheService.getCache("s1.cache").setStatus("http://h/s1/a.mp3", CacheItem.Status.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changes.received.isEmpty());
    }

    @Test
    public void loadCacheReadsCurrentFileAndReportsMissingOrBadOnes() throws Exception {
        writeCache("l1.cache", "http://h/l1/a.mp3");
        AudioCacheService service = Host.startCache();
        Host.Recorder recorder = new Host.Recorder(LOADED, ERROR);
        service.switchCache("l1.cache", true);
        // LOADED counts accumulate across the test, so each wait is for one more than before.
        Host.runUntil(() -> recorder.of(LOADED).size() == 1);
        writeCache("l1.cache", "http://h/l1/b.mp3");
        // With no FILENAME, LOAD_CACHE is expected to reload the current file, which now holds
        // b.mp3.
        service.onStartCommand(new Intent("com.norverex.djrelademicinta.AudioCache.action.LOAD_CACHE"), 0, 2);
        Host.runUntil(() -> recorder.of(LOADED).size() == 2);
        assertTrue(service.isCached("http://h/l1/b.mp3"));

        // A missing file is expected to come out as the service's ERROR, not as LOADED.
        service.onStartCommand(new Intent("com.norverex.djrelademicinta.AudioCache.action.LOAD_CACHE")
                .putExtra("com.norverex.djrelademicinta.extra.FILENAME", "l1-missing.cache"), 0, 3);
        Host.runUntil(() -> recorder.of(ERROR).size() == 1);
        try (OutputStream out = Host.app().openFileOutput("l1-bad.cache", 0)) {
            // A single-field line fails AudioCacheMap.read's five-field check, so the loader
            // reports ERROR.
            out.write("not a cache\n".getBytes());
        }
        service.onStartCommand(new Intent("com.norverex.djrelademicinta.AudioCache.action.LOAD_CACHE")
                .putExtra("com.norverex.djrelademicinta.extra.FILENAME", "l1-bad.cache"), 0, 4);
        Host.runUntil(() -> recorder.of(ERROR).size() == 2);
        // Neither failed file may count as loaded.
        assertEquals(2, recorder.of(LOADED).size());
    }

    @Test
    public void saveCacheWritesFileOnlyIfChangedWhenAsked() throws Exception {
        AudioCacheService service = Host.startCache();
        Host.Recorder recorder = new Host.Recorder(SAVED);
        Intent onlyIfChanged = new Intent("com.norverex.djrelademicinta.AudioCache.action.SAVE_CACHE")
                .putExtra("com.norverex.djrelademicinta.extra.FILENAME", "v1.cache")
                .putExtra("com.norverex.djrelademicinta.extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(onlyIfChanged, 0, 2);
        // Nothing has changed since the start, so ONLY_IF_CHANGED must start no saver.
        assertNull(shadowOf(Host.app()).getNextStartedService());

        service.setStatus("http://h/v1/a.mp3", CacheItem.Status.DOWNLOADED);
        service.onStartCommand(new Intent("com.norverex.djrelademicinta.AudioCache.action.SAVE_CACHE")
                .putExtra("com.norverex.djrelademicinta.extra.FILENAME", "v1.cache"), 0, 3);
        // A change made while the save is under way, before the saver's SAVED arrives, is still unsaved.
        // The test plays the saver here, so that its SAVED surely comes after the change.
        shadowOf(Host.app()).getNextStartedService();
        // The 5 ms pauses keep the change apart in time from the save request before it and from
        // the SAVED sent after it.
        Thread.sleep(5);
        service.setStatus("http://h/v1/c.mp3", CacheItem.Status.QUEUED);
        Thread.sleep(5);
        LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(new Intent("com.norverex.djrelademicinta.AudioCacheSaver.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.norverex.djrelademicinta.extra.FILENAME", "v1.cache"));
        Host.runUntil(recorder.has(SAVED));
        // The c.mp3 change came after the save began, so this request is expected to save again
        // and yield the second SAVED.
        service.onStartCommand(onlyIfChanged, 0, 4);
        Host.runUntil(() -> recorder.of(SAVED).size() == 2);
        assertEquals("v1.cache", recorder.of(SAVED).get(0).getStringExtra("com.norverex.djrelademicinta.extra.FILENAME"));
        // Both the earlier DOWNLOADED status and the later c.mp3 entry must be on disk.
        assertEquals(CacheItem.Status.DOWNLOADED, readCache("v1.cache").getItem("http://h/v1/a.mp3").status);
        assertTrue(readCache("v1.cache").contains("http://h/v1/c.mp3"));

        service.onStartCommand(onlyIfChanged, 0, 5);
        // Straight after a save with no change since, ONLY_IF_CHANGED starts nothing.
        assertNull(shadowOf(Host.app()).getNextStartedService());
        Thread.sleep(5);
        service.setStatus("http://h/v1/b.mp3", CacheItem.Status.QUEUED);
        // b.mp3 changed after the last save, so this request is expected to write the file again.
        service.onStartCommand(onlyIfChanged, 0, 6);
        Host.runUntil(() -> recorder.of(SAVED).size() == 3);
        assertTrue(readCache("v1.cache").contains("http://h/v1/b.mp3"));
    }

    @Test
    public void loaderMergesAnotherFileIntoCurrentAndDeletesIt() throws Exception {
        writeCache("m1.cache", "http://h/m1/a.mp3");
        writeCache("m1-old.cache", "http://h/m1/b.mp3");
        AudioCacheService service = Host.startCache();
        Host.Recorder recorder = new Host.Recorder(LOADED);
        service.switchCache("m1.cache", true);
        Host.runUntil(recorder.has(LOADED));
        // With MERGE_AND_DELETE, the test expects m1-old.cache's entries to join the current map
        // and the file to be deleted.
        Host.app().startService(new Intent(Host.app(), AudioCacheLoader.class)
                .putExtra("com.norverex.djrelademicinta.extra.FILENAME", "m1-old.cache")
                .putExtra("com.norverex.djrelademicinta.extra.MERGE_AND_DELETE", true));
        Host.runUntil(() -> recorder.of(LOADED).size() == 2
                && !Host.app().getFileStreamPath("m1-old.cache").exists());
        assertEquals("m1-old.cache", recorder.of(LOADED).get(1).getStringExtra("com.norverex.djrelademicinta.extra.FILENAME"));
        assertTrue(service.isCached("http://h/m1/a.mp3"));
        assertTrue(service.isCached("http://h/m1/b.mp3"));
        // The current map must be the same object as before, with entries merged into it rather
        // than replaced.
        assertSame(service.cacheMap, AudioCacheService.getCache("m1.cache"));
        assertNull(AudioCacheService.getCache("m1-old.cache"));
        // A notfound flag for the merged file is expected in the service's preferences once the
        // file is gone.
        assertTrue(Host.app().getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_m1-old.cache", false));
    }
}
