/*
 * Drives AudioCacheService downloads against a local HTTP server. A download request goes through
 * services that Host.runUntil starts and runs, the file lands in the cache directory, statuses and
 * broadcasts are reported, and the cache file on disk is saved. Further tests cover skipping a key
 * that is already cached, refusing HTML and 404 responses, and recording a download in the cache
 * file that was current when it began. The After hook stops each test's server and destroys its
 * services.
 */
package com.norverex.djrelademicinta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private static final String DOWNLOADED = "com.norverex.djrelademicinta.AudioCache.broadcast.DOWNLOADED";
    private static final String DOWNLOADING = "com.norverex.djrelademicinta.AudioCache.broadcast.DOWNLOADING";
    private static final String ERROR = "com.norverex.djrelademicinta.AudioCache.broadcast.ERROR";

    /**
     * Created for each test on port 0, so the system picks a free port; url() reads back the real
     * one.
     */
    private HttpServer server;

    /** Serves each path's own name repeated 300 times, as HTML where it ends in .html; 404 for /missing paths. */
    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            byte[] body = body(path);
            // The status depends only on the path prefix, and the body is always sent, so a 404
            // still carries content of known length.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
        Host.destroyCaches();
    }

    private static byte[] body(String path) {
        // For example, "/w1/a.mp3" is 9 characters, so its body is 2700 bytes; tests compare
        // downloaded files with this.
        return path.repeat(300).getBytes();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent download(String url) {
        return new Intent("com.norverex.djrelademicinta.AudioCache.action.DOWNLOAD")
                .putExtra("com.norverex.djrelademicinta.extra.FROM_URI", url);
    }

    /**
     * Leaves an empty file under the app's files directory for switchCache to load; the tests then
     * wait for its LOADED broadcast.
     */
    private static void emptyCacheFile(String filename) throws Exception {
        Host.app().openFileOutput(filename, 0).close();
    }

    @Test
    public void downloadsIntoCacheReportsAndSavesTheCache() throws Exception {
        emptyCacheFile("w1.cache");
        AudioCacheService service = Host.startCache();
        Host.Recorder recorder = new Host.Recorder(DOWNLOADING, DOWNLOADED,
                "com.norverex.djrelademicinta.AudioCache.broadcast.SAVED", "com.norverex.djrelademicinta.AudioCache.broadcast.LOADED");
        NotificationManager notifications = Host.app().getSystemService(NotificationManager.class);
        List<Notification> progress = new ArrayList<>();
        // This second recorder overrides onReceive to keep a snapshot of the download notification
        // at each progress broadcast instead of the intent.
        new Host.Recorder("com.norverex.djrelademicinta.FileDownloader.broadcast.PROGRESS") {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        };
        // Switches to w1.cache and waits for it to load before downloading, so both entries are
        // saved into that file.
        service.switchCache("w1.cache", true);
        Host.runUntil(recorder.has("com.norverex.djrelademicinta.AudioCache.broadcast.LOADED"));
        PendingIntent autoplay = PendingIntent.getBroadcast(Host.app(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The first download asks for autoplay with a pending broadcast intent. Start ids 2 and 3
        // follow the START command's 1.
        service.onStartCommand(download(url("/w1/a.mp3"))
                .putExtra("com.norverex.djrelademicinta.extra.AUTOPLAY", true)
                .putExtra("com.norverex.djrelademicinta.extra.AUTOPLAY_INTENT", autoplay), 0, 2);
        service.onStartCommand(download(url("/w1/b.mp3")), 0, 3);
        // Two downloads are expected to end in a single SAVED broadcast.
        Host.runUntil(() -> recorder.of(DOWNLOADED).size() == 2 && recorder.of("com.norverex.djrelademicinta.AudioCache.broadcast.SAVED").size() == 1);
        assertEquals(2, recorder.of(DOWNLOADING).size());
        for (String path : new String[] {"/w1/a.mp3", "/w1/b.mp3"}) {
            assertTrue(service.isCached(url(path)));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url(path)).status);
            assertArrayEquals(body(path), Files.readAllBytes(new File(service.getLocalPath(url(path))).toPath()));
            // AudioCacheFilesTest.readCache parses the cache file from disk, so this checks the
            // saved state, not only the service's memory.
            assertTrue(AudioCacheFilesTest.readCache("w1.cache").isCached(url(path)));
        }
        // The local path is the cache directory plus the URL's last segment.
        assertEquals(service.getCacheDirectory() + "/a.mp3", service.getLocalPath(url("/w1/a.mp3")));
        Notification last = progress.get(progress.size() - 1);
        // The last progress snapshot shows a full bar: progress equals its maximum.
        assertEquals(last.extras.getInt(Notification.EXTRA_PROGRESS_MAX), last.extras.getInt(Notification.EXTRA_PROGRESS));
        // Once the downloads end, the service has left the foreground. The autoplay intent was
        // sent as a global broadcast, the first one on record.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("test.AUTOPLAY", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cachedFileIsNotDownloadedAgainAndLaterDownloadsStillEnd() throws Exception {
        emptyCacheFile("w2.cache");
        AudioCacheService service = Host.startCache();
        Host.Recorder ended = new Host.Recorder("com.norverex.djrelademicinta.AudioCache.broadcast.SAVED",
                "com.norverex.djrelademicinta.AudioCache.broadcast.LOADED");
        service.switchCache("w2.cache", true);
        Host.runUntil(ended.has("com.norverex.djrelademicinta.AudioCache.broadcast.LOADED"));
        File file = new File(Host.app().getFilesDir(), "w2.mp3");
        assertTrue(file.createNewFile());
        // Makes the key cached the same way AudioCacheServiceTest.cachedFile does.
        service.cacheMap.setPath(url("/w2/a.mp3"), file.getPath());
        service.setItemPinned(url("/w2/a.mp3"), true);
        Host.Recorder recorder = new Host.Recorder("com.norverex.djrelademicinta.AudioCache.broadcast.ALREADY_IN_CACHE");
        // For a cached key, downloadDefault returns true but starts no service. Only
        // ALREADY_IN_CACHE is reported, the status stays READY and no notification is posted.
        assertTrue(service.downloadDefault(url("/w2/a.mp3")));
        assertNull(shadowOf(Host.app()).getNextStartedService());
        Host.runUntil(recorder.has("com.norverex.djrelademicinta.AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(CacheItem.Status.READY, service.getItem(url("/w2/a.mp3")).status);
        NotificationManager notifications = Host.app().getSystemService(NotificationManager.class);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // A later download of an uncached key still ends with a save, and its notification is gone
        // afterwards.
        service.downloadDefault(url("/w2/b.mp3"));
        Host.runUntil(ended.has("com.norverex.djrelademicinta.AudioCache.broadcast.SAVED"));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void htmlAndMissingResponsesAreRefusedWithTheirKey() throws Exception {
        AudioCacheService service = Host.startCache();
        Host.Recorder recorder = new Host.Recorder(ERROR, DOWNLOADED);
        // The .html path is served as text/html and the /missing path gets a 404; both must end in
        // ERROR status with no file at their local path.
        service.onStartCommand(download(url("/w3/page.html")), 0, 2);
        service.onStartCommand(download(url("/missing/a.mp3")), 0, 3);
        Host.runUntil(() -> recorder.of(ERROR).size() == 2);
        for (String path : new String[] {"/w3/page.html", "/missing/a.mp3"}) {
            assertEquals(CacheItem.Status.ERROR, service.getItem(url(path)).status);
            assertFalse(new File(service.getLocalPath(url(path))).exists());
        }
        // The two errors may arrive in either order, so each is checked against both keys, and its
        // message must contain its own key.
        for (Intent error : recorder.of(ERROR)) {
            String key = error.getStringExtra("com.norverex.djrelademicinta.extra.FILE");
            assertTrue(key, key.equals(url("/w3/page.html")) || key.equals(url("/missing/a.mp3")));
            assertTrue(error.getStringExtra("com.norverex.djrelademicinta.extra.ERROR_MESSAGE").contains(key));
        }
        assertTrue(recorder.of(DOWNLOADED).isEmpty());
    }

    @Test
    public void downloadForFormerCacheFileIsRecordedThere() throws Exception {
        emptyCacheFile("w4-a.cache");
        emptyCacheFile("w4-b.cache");
        AudioCacheService service = Host.startCache();
        Host.Recorder recorder = new Host.Recorder(DOWNLOADED);
        // The download is requested while w4-a.cache is current, and the cache switches to
        // w4-b.cache before it ends. The entry is expected in w4-a's file as DOWNLOADED and not in
        // the now current map.
        service.switchCache("w4-a.cache", true);
        service.downloadDefault(url("/w4/a.mp3"));
        service.switchCache("w4-b.cache", true);
        Host.runUntil(recorder.has(DOWNLOADED));
        AudioCacheMap former = AudioCacheFilesTest.readCache("w4-a.cache");
        assertTrue(former.isCached(url("/w4/a.mp3")));
        assertEquals(CacheItem.Status.DOWNLOADED, former.getItem(url("/w4/a.mp3")).status);
        assertFalse(service.isItemActive(url("/w4/a.mp3")));
    }
}
