/*
 * Tests the playlist manager service's save, load, expand and cancel actions and its static status
 * queries. Most tests start a new service instance for each action intent and wait for its n-th
 * broadcast. The field's Recorder counts reports across the whole test, so n keeps rising from
 * call to call. The current playlist is static state set before each action, and the stored status
 * is read back through getStoredStatus.
 */
package com.norverex.djrelademicinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names carry this class-specific prefix, while extras use the shorter
     * EXTRA prefix.
     */
    private static final String PREFIX = "com.norverex.djrelademicinta.Audioplayer_1585669626_63c11a4a00.PlaylistManager.";
    private static final String EXTRA = "com.norverex.djrelademicinta.PlaylistManager.extra.";
    private static final String ERROR = PREFIX + "broadcast.ERROR";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Created with each test instance, before the test body runs, so it catches every report of
     * that test.
     */
    private final Host.Recorder recorder = new Host.Recorder(PREFIX + "broadcast.PLAYLIST_SAVED",
            PREFIX + "broadcast.PLAYLIST_LOADED", NOT_LOADED, PREFIX + "broadcast.PLAYLIST_EXPANDED", ERROR);

    /**
     * Playlist p1 named Mix, built from two files, two titles, one description and two track
     * types. The second track's description is empty, as the load test shows.
     */
    private static Playlist twoTracks() {
        return new Playlist.PlaylistExpander("p1", "Mix").expand(new String[] {"a.mp3", "b.mp3"},
                new String[] {"A", "B"}, new String[] {"first"}, new String[] {"song", "jingle"}).build();
    }

    private static Intent action(String name, String filename) {
        return new Intent(PREFIX + "action." + name).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Starts a manager with the intent and waits for its n-th report. */
    private Intent run(Intent intent, int n) throws Exception {
        // Each call builds a new service, created and started with start id 1.
        Robolectric.buildService(Audioplayer_1585669626_63c11a4a00_PlaylistManager.class, intent).create().startCommand(0, 1);
        return report(n);
    }

    private Intent report(int n) throws Exception {
        // Waits until at least n reports have arrived and returns the n-th in arrival order.
        Host.runUntil(() -> recorder.received.size() >= n);
        return recorder.received.get(n - 1);
    }

    private static PlaylistStatus status() {
        return Audioplayer_1585669626_63c11a4a00_PlaylistManager.getStoredStatus(Host.app());
    }

    @Test
    public void saveWritesCurrentPlaylist() throws Exception {
        Audioplayer_1585669626_63c11a4a00_PlaylistManager.setCurrentPlaylist(twoTracks());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", run(action("SAVE", "mix.list"), 1).getAction());
        // Saving writes a non-empty file named by the FILENAME extra and stores status SAVED.
        assertTrue(Host.app().getFileStreamPath("mix.list").length() > 0);
        assertEquals(PlaylistStatus.SAVED, status());

        // With no current playlist, the save fails as an ERROR broadcast with status ERROR_SAVING.
        Audioplayer_1585669626_63c11a4a00_PlaylistManager.setCurrentPlaylist(null);
        Intent error = run(action("SAVE", "mix.list"), 2);
        assertEquals(ERROR, error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadGivesSavedPlaylistBack() throws Exception {
        Audioplayer_1585669626_63c11a4a00_PlaylistManager.setCurrentPlaylist(twoTracks());
        run(action("SAVE", "load.list"), 1);
        Audioplayer_1585669626_63c11a4a00_PlaylistManager.setCurrentPlaylist(null);
        // Loading replaces the cleared static playlist with the one read from load.list, reports
        // its id and stores status FRESH.
        Intent loaded = run(Audioplayer_1585669626_63c11a4a00_PlaylistManager.createLoadIntent(Host.app(), "load.list"), 2);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audioplayer_1585669626_63c11a4a00_PlaylistManager.getCurrentPlaylist();
        assertEquals("Mix", playlist.name);
        assertEquals(2, playlist.tracks.size());
        Playlist.Track track = playlist.tracks.get(1);
        // The double space comes from the empty description, since only one description was given
        // for two tracks.
        assertEquals("b.mp3 B  jingle", track.file + " " + track.title + " " + track.description + " " + track.trackType);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadReportsWhyNothingLoaded() throws Exception {
        // A file that does not exist is reported with status NOT_FOUND.
        assertEquals("NOT_FOUND", run(action("LOAD", "none.list"), 1).getStringExtra(EXTRA + "STATUS"));
        Audioplayer_1585669626_63c11a4a00_PlaylistManager.setCurrentPlaylist(twoTracks());
        run(action("SAVE", "old.list"), 2);
        // Sleeping 5 ms makes the saved file older than the 1 ms MAX_AGE_MILLISECS below, so its
        // load is refused as STALE.
        Thread.sleep(5);
        Intent stale = run(action("LOAD", "old.list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), 3);
        assertEquals(NOT_LOADED, stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // The first line of this file is not a time, and the test expects the fourth report to
        // carry status LOADING.
        try (OutputStream out = Host.app().openFileOutput("bad.list", 0)) {
            out.write("not a time\n".getBytes());
        }
        assertEquals("LOADING", run(action("LOAD", "bad.list"), 4).getStringExtra(EXTRA + "STATUS"));
        // An empty filename fails as an ERROR broadcast with status ERROR_LOADING.
        Intent error = run(action("LOAD", ""), 5);
        assertEquals(ERROR, error.getAction());
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsTrackPerFileAndSaves() throws Exception {
        Audioplayer_1585669626_63c11a4a00_PlaylistManager.setCurrentPlaylist(twoTracks());
        // Platform string arrays serve as the lists of files, titles, descriptions and track
        // types. The expanded playlist has one track per entry of the files array, and the first
        // track's file is the array's first entry.
        Intent expand = action("EXPAND", "expanded.list")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        Intent expanded = run(expand, 1);
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals("p1", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        String[] files = Host.app().getResources().getStringArray(android.R.array.emailAddressTypes);
        Playlist playlist = Audioplayer_1585669626_63c11a4a00_PlaylistManager.getCurrentPlaylist();
        assertEquals(files.length, playlist.tracks.size());
        assertEquals(files[0], playlist.tracks.get(0).file);
        // The expanded playlist is also the same instance as AudioService.playlist.
        assertSame(playlist, AudioService.playlist);
        // SAVE_AFTER_EXPANDING adds a second report, a save that writes expanded.list.
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", report(2).getAction());
        assertTrue(new File(Host.app().getFilesDir(), "expanded.list").exists());

        Audioplayer_1585669626_63c11a4a00_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist the same expansion fails with ERROR_EXPANDING as the third
        // report.
        assertEquals("ERROR_EXPANDING", run(expand, 3).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadAfterCancelEndsCancelled() throws Exception {
        // Unlike run, one instance takes both commands: CANCEL with start id 1, then LOAD with
        // start id 2. The only report is CANCELLED_LOADING.
        ServiceController<Audioplayer_1585669626_63c11a4a00_PlaylistManager> manager =
                Robolectric.buildService(Audioplayer_1585669626_63c11a4a00_PlaylistManager.class).create();
        manager.withIntent(new Intent(PREFIX + "action.CANCEL")).startCommand(0, 1);
        manager.withIntent(action("LOAD", "any.list")).startCommand(0, 2);
        assertEquals("CANCELLED_LOADING", report(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void queriesAnswerFromStoredStatus() {
        // Before any status is stored, the stored status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        String[] stored = {"LOADING", "EXPANDING", "SAVING", "FRESH"};
        String[] expected = {"false true false", "true true true", "false false true", "false false false"};
        for (int i = 0; i < stored.length; i++) {
            // Writes each status into the preferences named by PREFIX without its trailing dot,
            // under key STATUS. The expected strings list isExpanding, isLoadingOrExpanding and
            // isSavingOrExpanding in that order; for example, SAVING gives "false false true".
            Host.app().getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", stored[i]).commit();
            assertEquals(expected[i], Audioplayer_1585669626_63c11a4a00_PlaylistManager.isExpanding(Host.app()) + " "
                    + Audioplayer_1585669626_63c11a4a00_PlaylistManager.isLoadingOrExpanding(Host.app()) + " "
                    + Audioplayer_1585669626_63c11a4a00_PlaylistManager.isSavingOrExpanding(Host.app()));
        }
    }
}
