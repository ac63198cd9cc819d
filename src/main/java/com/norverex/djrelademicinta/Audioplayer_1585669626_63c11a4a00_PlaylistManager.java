/*
 * Runs playlist work (load, expand, save, cancel) one intent at a time on the background worker
 * thread that IntentService provides, and reports each outcome as a local broadcast. Each step
 * goes through setStatus, which writes the status both to a volatile field and to
 * SharedPreferences, so the static isLoadingOrExpanding-style queries can read progress from other
 * components. The loaded or expanded playlist is kept in a static field that SAVE and EXPAND later
 * read, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand, on the main thread, so it can interrupt a load or expand already running on the
 * worker.
 */
package com.norverex.djrelademicinta;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585669626_63c11a4a00_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared with other classes through getCurrentPlaylist and setCurrentPlaylist
     * and survives this service instance being destroyed.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * the shown code only ever sets it to true, so once cancelled this instance reports every
     * later LOAD or EXPAND as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the work the worker thread is
     * doing; loader is reused by saves as well as loads.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;

    /**
     * Assigned in onCreate; every broadcast helper relies on it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Read by broadcastError and the not-loaded broadcast to fill the STATUS extra, so it must be
     * set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1585669626_63c11a4a00_PlaylistManager() {
        super("Audioplayer_1585669626_63c11a4a00_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.norverex.djrelademicinta.Audioplayer_1585669626_63c11a4a00.PlaylistManager.action.LOAD", null, context,
                Audioplayer_1585669626_63c11a4a00_PlaylistManager.class);
        intent.putExtra("com.norverex.djrelademicinta.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; without this extra
        // onHandleIntent would fall back to 86400000 ms, which is 24 hours.
        intent.putExtra("com.norverex.djrelademicinta.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null for a missing file, an IO error, a cancelled or failed load, or a stale
     * playlist, and sets the matching status for the missing, error and stale cases only.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // Sampled before loading starts, so the age is measured from when the load began.
            long currentTimeMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                // A positive max age rejects playlists older than it (or with a timestamp in the future)
                long age = currentTimeMillis - loader.timestamp;
                // Example with the 24-hour default: a timestamp 2 hours old gives age 7200000,
                // which is within 86400000, so the playlist is used; a timestamp 25 hours old or
                // in the future becomes STALE.
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent checks for a cancel, so it
                    // can receive a playlist that is then reported as cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it answers even when no service instance exists; mode 0 is a
     * private preferences file.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.norverex.djrelademicinta.Audioplayer_1585669626_63c11a4a00.PlaylistManager", 0);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return PlaylistStatus.UNKNOWN;
        }
        // Enum valueOf throws IllegalArgumentException if the stored string is not a
        // PlaylistStatus name.
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getPrefix() {
        return "com.norverex.djrelademicinta.Audioplayer_1585669626_63c11a4a00.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename ends in ERROR_SAVING plus an error broadcast, never in a write.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing loader here means onDestroy sees the save's loader; it skips cancelling it
        // because status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        // commit writes synchronously, so a status query made right after this call already sees
        // the new value.
        storePref("STATUS", playlistStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.norverex.djrelademicinta.Audioplayer_1585669626_63c11a4a00.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norverex.djrelademicinta.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each call opens the same preferences file that getStoredStatus reads; a null file or editor
     * silently skips persisting.
     */
    private void storePref(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.norverex.djrelademicinta.Audioplayer_1585669626_63c11a4a00.PlaylistManager", 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Either identifier may be null and is then left out of the intent; the STATUS extra comes
     * from the current field, so callers set the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.norverex.djrelademicinta.Audioplayer_1585669626_63c11a4a00.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norverex.djrelademicinta.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.norverex.djrelademicinta.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.norverex.djrelademicinta.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, which the broadcast helpers depend on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is marked CANCELLED
        // so the worker thread sees it.
        if (!(this.status == PlaylistStatus.SAVING || loader == null)) {
            if (loader.state == Playlist.PlaylistLoader.LoadState.PENDING || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Only an expander that is still pending or running gets cancel; a finished or already
        // cancelled one is left alone.
        if (!(expander == null || (expander.state != Playlist.PlaylistExpander.ExpandState.PENDING && expander.state != Playlist.PlaylistExpander.ExpandState.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.norverex.djrelademicinta.Audioplayer_1585669626_63c11a4a00.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.norverex.djrelademicinta.PlaylistManager.extra.FILENAME");
                // A missing max-age extra means 24 hours; createLoadIntent always sends 0, which
                // means no limit.
                long maxAgeMillis = intent.getLongExtra("com.norverex.djrelademicinta.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is tested before the result, so a cancel that arrives after a
                // successful load still yields CANCELLED_LOADING and an error broadcast.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loadedPlaylist != null) {
                    Intent loaded = new Intent();
                    loaded.setAction("com.norverex.djrelademicinta.Audioplayer_1585669626_63c11a4a00.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loaded.addCategory("android.intent.category.DEFAULT");
                    // The loaded playlist becomes the shared current playlist before listeners are
                    // told, so a receiver calling getCurrentPlaylist sees it.
                    currentPlaylist = loadedPlaylist;
                    loaded.putExtra("com.norverex.djrelademicinta.PlaylistManager.extra.FILENAME", filename);
                    loaded.putExtra("com.norverex.djrelademicinta.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcastManager.sendBroadcast(loaded);
                    return;
                } else {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction("com.norverex.djrelademicinta.Audioplayer_1585669626_63c11a4a00.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory("android.intent.category.DEFAULT");
                    // Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                    // still LOADING when the loader ended in FAILED without an exception.
                    notLoaded.putExtra("com.norverex.djrelademicinta.PlaylistManager.extra.STATUS", this.status.name());
                    notLoaded.putExtra("com.norverex.djrelademicinta.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(notLoaded);
                    return;
                }
            } else if ("com.norverex.djrelademicinta.Audioplayer_1585669626_63c11a4a00.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared current playlist, so it needs a prior load or
                // setCurrentPlaylist; without one the intent ends in ERROR_EXPANDING with no
                // identifiers.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    // Each resource id defaults to 0 when the extra is absent.
                    int filesResId = intent.getIntExtra("com.norverex.djrelademicinta.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.norverex.djrelademicinta.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.norverex.djrelademicinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.norverex.djrelademicinta.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.norverex.djrelademicinta.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so with the flag set the later
                    // savePlaylist call reports ERROR_SAVING rather than writing.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra("com.norverex.djrelademicinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        expandedPlaylist = null;
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            // Build the expanded playlist from the string-array resources named in the intent
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist inherits source, format, category and options
                            // from the playlist being expanded.
                            expander.source = playlist.source;
                            expander.format = playlist.format;
                            expander.category = playlist.category;
                            expander.options = playlist.options;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel delivered while expand ran takes priority over its result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and before
                        // the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent expanded = new Intent();
                        expanded.setAction("com.norverex.djrelademicinta.Audioplayer_1585669626_63c11a4a00.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expanded.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        expanded.putExtra("com.norverex.djrelademicinta.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expanded);
                        // Saving runs only after the expanded broadcast, so listeners get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if ("com.norverex.djrelademicinta.Audioplayer_1585669626_63c11a4a00.PlaylistManager.action.SAVE".equals(action)) {
                // Status becomes SAVING before savePlaylist checks its inputs, so an empty
                // filename or a missing current playlist still moves through SAVING to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.norverex.djrelademicinta.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.norverex.djrelademicinta.Audioplayer_1585669626_63c11a4a00.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, before it is queued,
        // which is how a cancel can reach work already running on the worker thread.
        if (intent != null && "com.norverex.djrelademicinta.Audioplayer_1585669626_63c11a4a00.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; onDestroy then repeats the loader and expander
            // cancellation.
            stopSelf();
        }
        // The CANCEL intent is still queued here, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
