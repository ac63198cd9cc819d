/*
 * Exercises the audio cache service under Robolectric: starting it, binding to it for its
 * controller, updating entry status and progress, deleting cached files on request and through
 * eviction, and merging two cache maps. Each test starts its own service through Host, and the
 * After hook destroys it so that the next test starts a new one. Broadcast outcomes are awaited
 * with Host.runUntil. The Recorder is always created before the call that triggers the broadcasts
 * it should catch.
 */
package com.norverex.djrelademicinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Actions of the deleted and error broadcasts; the recorders below filter on these.
     */
    private static final String DELETED = "com.norverex.djrelademicinta.AudioCache.broadcast.DELETED";
    private static final String ERROR = "com.norverex.djrelademicinta.AudioCache.broadcast.ERROR";

    /**
     * Creates an empty file in the app's files directory, records its path for key in the
     * service's cache map and pins the entry; the tests then expect isCached to answer true for
     * that key. The createNewFile assert fails the test if a file of that name already exists.
     */
    private static File cachedFile(AudioCacheService service, String key, String name) throws Exception {
        File file = new File(Host.app().getFilesDir(), name);
        assertTrue(file.createNewFile());
        service.cacheMap.setPath(key, file.getPath());
        service.setItemPinned(key, true);
        return file;
    }

    @After
    public void destroyCaches() {
        // Destroys every service that Host.startCache started, so the next test's startCache gets
        // a fresh instance.
        Host.destroyCaches();
    }

    @Test
    public void startCreatesChannelAndBindingHandsOutController() {
        // Starting the service is enough for the "audio_cache" channel to exist; no download is
        // needed.
        AudioCacheService service = Host.startCache();
        NotificationChannel channel =
                Host.app().getSystemService(NotificationManager.class).getNotificationChannel("audio_cache");
        assertNotNull(channel);
        assertEquals("Audio downloads", channel.getName());
        // The binder handed out for any intent wraps the service itself, reached through its
        // AudioCacheController interface.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent());
        assertSame(service, (AudioCacheController) binder.getService());
    }

    @Test
    public void controllerSetsEntriesAndReportsEachStatus() throws Exception {
        AudioCacheService service = Host.startCache();
        AudioCacheController controller = (AudioCacheController) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
        List<String> heard = new ArrayList<>();
        // The listener records "key STATUS" strings, and the test expects it to hear only the two
        // status changes: the progress-only update and the pin add nothing.
        controller.setStatusListener((key, status) -> heard.add(key + " " + status));
        Host.Recorder recorder = new Host.Recorder("com.norverex.djrelademicinta.AudioCache.broadcast.STATUS_CHANGE");
        controller.setStatus("http://h/c1/a.mp3", CacheItem.Status.QUEUED);
        controller.setProgress("http://h/c1/a.mp3", 7);
        controller.setProgressWithStatus("http://h/c1/b.mp3", 40, CacheItem.Status.DOWNLOADING);
        controller.setItemPinned("http://h/c1/b.mp3", true);
        // Waits for two status broadcasts, QUEUED for a and DOWNLOADING for b, matching the two
        // listener calls.
        Host.runUntil(() -> recorder.received.size() == 2);
        assertEquals(List.of("http://h/c1/a.mp3 QUEUED", "http://h/c1/b.mp3 DOWNLOADING"), heard);
        Intent first = recorder.received.get(0);
        assertEquals("QUEUED", first.getStringExtra("com.norverex.djrelademicinta.extra.STATUS"));
        assertEquals("http://h/c1/a.mp3", first.getStringExtra("com.norverex.djrelademicinta.extra.FILE"));
        // Progress is kept per key: 7 for a from setProgress and 40 for b from the combined call.
        assertEquals(7, controller.getItem("http://h/c1/a.mp3").progress);
        assertEquals(40, controller.getItem("http://h/c1/b.mp3").progress);
        // Only the pinned key b counts as cached. A key with any entry is active, while c, never
        // touched, is not.
        assertFalse(controller.isCached("http://h/c1/a.mp3"));
        assertTrue(controller.isCached("http://h/c1/b.mp3"));
        assertTrue(controller.isItemActive("http://h/c1/a.mp3"));
        assertFalse(controller.isItemActive("http://h/c1/c.mp3"));
        // Key a has no local path yet, so the path is empty, while the local name still comes from
        // the URL's last segment.
        assertEquals("", controller.getLocalPath("http://h/c1/a.mp3"));
        assertEquals("a.mp3", controller.getLocalName("http://h/c1/a.mp3"));
    }

    @Test
    public void deleteRemovesCachedFileAndReportsIt() throws Exception {
        AudioCacheService service = Host.startCache();
        File file = cachedFile(service, "http://h/d1/a.mp3", "d1.mp3");
        Host.Recorder recorder = new Host.Recorder(DELETED, ERROR);
        // The DELETE action names its key in the FROM_URI extra; start id 2 follows the START
        // command's 1.
        service.onStartCommand(new Intent("com.norverex.djrelademicinta.AudioCache.action.DELETE")
                .putExtra("com.norverex.djrelademicinta.extra.FROM_URI", "http://h/d1/a.mp3"), 0, 2);
        Host.runUntil(recorder.has(DELETED));
        assertFalse(file.exists());
        assertFalse(service.isCached("http://h/d1/a.mp3"));
        // The entry survives the delete with status READY, and the deleted broadcast carries the
        // removed file's path in TO_PATH.
        assertEquals(CacheItem.Status.READY, service.getItem("http://h/d1/a.mp3").status);
        assertEquals(file.getPath(), recorder.of(DELETED).get(0).getStringExtra("com.norverex.djrelademicinta.extra.TO_PATH"));

        // Deleting a key that was never cached returns false and leaves no entry behind.
        assertFalse(service.deleteCached("http://h/d1/b.mp3"));
        assertFalse(service.isItemActive("http://h/d1/b.mp3"));

        // A file that cannot be deleted keeps its entry and reports the path
        File folder = cachedFile(service, "http://h/d1/c.mp3", "d1c");
        // Replaces the file with a non-empty directory at the same path, so deleting it fails.
        // deleteCached still returns true, and the failure arrives later as an error broadcast.
        assertTrue(folder.delete() && folder.mkdir() && new File(folder, "x").createNewFile());
        assertTrue(service.deleteCached("http://h/d1/c.mp3"));
        Host.runUntil(recorder.has(ERROR));
        assertEquals("Unable to delete file " + folder.getPath(),
                recorder.of(ERROR).get(0).getStringExtra("com.norverex.djrelademicinta.extra.ERROR_MESSAGE"));
        // After the failed delete the entry stays cached.
        assertTrue(service.isCached("http://h/d1/c.mp3"));
    }

    @Test
    public void mapEvictsLeastRecentlyUsedAndDeletesItsFile() throws Exception {
        AudioCacheService service = Host.startCache();
        // The old entry is created first, so it is the least recently used once 1024 more keys
        // follow, 1025 entries in all. The test expects that to push it out and delete its file.
        File file = cachedFile(service, "http://h/e1/old.mp3", "e1.mp3");
        Host.Recorder recorder = new Host.Recorder(DELETED);
        for (int i = 0; i < 1024; i++) {
            service.setProgress("http://h/e1/" + i + ".mp3", i);
        }
        Host.runUntil(recorder.has(DELETED));
        assertFalse(file.exists());
        assertFalse(service.isItemActive("http://h/e1/old.mp3"));
        // Key 0, the oldest of the new keys, survives, so only entries older than it were dropped.
        assertTrue(service.isItemActive("http://h/e1/0.mp3"));
    }

    @Test
    public void mergeTakesOtherEntriesAndLocalPathsUseLastSegment() {
        // Maps built directly, each with a capacity argument of 8 and null as the second argument.
        AudioCacheMap map = new AudioCacheMap(8, null);
        AudioCacheMap other = new AudioCacheMap(8, null);
        map.setPath("k1", "/mine");
        map.setPath("k2", "/kept");
        other.setPath("k1", "/theirs");
        other.setCached("k3", true);
        // After the merge, other's value wins for the shared key k1, k2, which only map has, is
        // kept, and k3, which only other has, is added with its cached flag.
        map.mergeFrom(other);
        assertEquals("/theirs", map.getLocalPath("k1"));
        assertEquals("/kept", map.getLocalPath("k2"));
        assertTrue(map.isCached("k3"));
        // Changing other after the merge leaves map's value for k1 as it was.
        other.setPath("k1", "/later");
        assertEquals("/theirs", map.getLocalPath("k1"));
        assertEquals(map.getDirectory() + "/song.mp3", map.createLocalPath("http://h/a/song.mp3?x=1"));
    }
}
