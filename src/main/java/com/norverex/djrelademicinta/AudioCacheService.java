/*
 * Runs an Android service, both started and bound, that keeps a map of audio cache entries and
 * hands the actual saving, loading, downloading and updating to separate worker services, then
 * reacts to their results through local broadcasts. Commands arrive as intent actions in
 * onStartCommand or as direct calls through the binder, and each request records what is in flight
 * (savingFileName, loadingFileName, pendingUrls) so the matching receiver can pick out its own
 * results and ignore the rest. Status changes on the current map stamp lastChangeTime and are
 * rebroadcast, and the map is saved when the active download count falls to zero or the service is
 * destroyed. A static registry maps cache file names to map instances, so a map stays reachable by
 * name across switches between files.
 */
package com.norverex.djrelademicinta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController, so clients bound through ServiceBinder can call the entry
 * methods directly. Receivers registered with LocalBroadcastManager run on the main thread, as
 * does onStartCommand, and both read and write the instance fields below.
 */
public class AudioCacheService extends Service implements AudioCacheController
{
	// =========================================================================
	// Class Data
	// =========================================================================
    private static Map<String, AudioCacheMap> cacheMaps;
	// ----------------------------------------------------------------------
    static int getBufferSize() { return 1024; }

    /**
     * Stores the map under filename, replacing any map already there, or removes the entry when
     * cache is null. A null or empty filename is ignored. The registry is created on first use as
     * a ConcurrentHashMap, which rejects null keys and values, so the checks here keep those out.
     * The registry is static, so it lasts as long as the process and is kept when an instance is
     * destroyed.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
    	if ((filename != null) && (filename.length() > 0))
    	{
    	    if (cacheMaps == null)
    	    	cacheMaps = new ConcurrentHashMap<>();
    	    if (cache != null)
    	    	cacheMaps.put(filename, cache);
    	    else
    	    	cacheMaps.remove(filename);
    	}
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is registered under the name. switchCache treats null as the signal to build a new map and
     * start loading it.
     */
    public static AudioCacheMap getCache(String filename)
    {
    	AudioCacheMap result = null;
    	// ------------------------------------------------------------------  
    	if ((filename != null) && (filename.length() > 0) &&
    		(cacheMaps != null))
    	{
    		result = cacheMaps.get(filename);
    	}
    	return result;
    }
    
    /**
     * Stores a boolean true under "notfound_" plus the file name in the private
     * "AudioCacheService" preferences, so "cacheA" becomes the key "notfound_cacheA". apply()
     * writes in the background and reports no failure. Nothing in this class reads the flag back.
     */
    private static void markNotFound(Context context, String filename)
    {
    	if ((filename != null) && (filename.length() > 0))
    	{
	    	SharedPreferences prefs =
    			context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
	    	if (prefs != null)
	    	{
	    		SharedPreferences.Editor editor = prefs.edit();
	    		if (editor != null)
	    		{
	    			editor.putBoolean("notfound_" + filename, true);
	    			editor.apply();
	    		}
	    	}
    	}
    }

	// =========================================================================
	// Instance Data
	// =========================================================================
	LocalBroadcastManager broadcastManager;
    /**
     * Only ever takes the value of saveStartTime, and only when the saver confirms the file that
     * is currently being saved.
     */
    private long lastSaveTime;
    /**
     * Taken when a save request goes out, not when it completes. A change stamped while the saver
     * is still running is therefore later than lastSaveTime and stays unsaved after the
     * confirmation.
     */
    private long saveStartTime;
    private long lastChangeTime;
    // ==================================================================
	String currentFileName = "";
	/**
	 * Name of the save in flight. startSaving skips a second request for the same name, and
	 * AudioCacheSaverReceiver ignores results for any other name. It is set to an empty string in
	 * onCreate and again after each accepted saver result.
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight. loadCache drops a repeat request for it, and the loader's cancel
	 * and error results only count for this name.
	 */
	private String loadingFileName;
	/**
	 * Turns delete results reported by a map into DELETED broadcasts, or into an error broadcast
	 * that carries the unable_to_delete_file text with the path. Each map built or switched in by
	 * this service gets this listener.
	 */
	private AudioCacheMap.DeleteListener mapListener =
		new AudioCacheMap.DeleteListener()
		{
			@Override
			public final void onDeleted(String key, String path, boolean success)
			{
				if (success)
				{
					broadcastDeleted(key, path);
				}
				else
				{
					broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
				}
			}
		};
    /**
     * The current map. It is replaced by switchCache and by a merge-and-delete load, and set to
     * null in onDestroy, which is why every entry method checks it for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(1024, mapListener);
	/**
	 * A cache file to load once the running save ends. The saver receiver starts its load on
	 * success, cancel or error, and clears it.
	 */
	private String queuedFileName = "";
    /**
     * Keys of downloads seen as started, either by download() or by a DOWNLOADING broadcast. The
     * field is null rather than an empty set when nothing is pending, so isPending checks for null
     * first.
     */
    private Set<String> pendingUrls;
    /**
     * Raised once per foreground start. It is lowered when a tracked download ends, and any value
     * below zero is reset to zero. At zero the cache is saved if it has changed and the foreground
     * notification is removed.
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Every call posts under the one id audio_download_notification, so several downloads share a
     * single foreground notification instead of adding new ones. PROGRESS updates are posted under
     * the same id.
     */
    private void startForegroundNotification(Notification notification)
    {
    	++activeDownloadCount;
   		startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Builds the builder once and reuses it, so text and progress set by an earlier call stay on
     * it until they are overwritten. For that reason download() sets empty text before going to
     * the foreground. setOnlyAlertOnce keeps the frequent progress updates silent. On Android O
     * and later the channel id must already exist, and onCreate creates it.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
    	if (notificationBuilder == null)
    	{
    		notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL_ID).
                	setContentTitle(getString(R.string.status_downloading)).
                	setCategory("service").
                	setSmallIcon(android.R.drawable.stat_sys_download).
                	setTicker("").
                	setOnlyAlertOnce(true).
                	setOngoing(true).
                	setShowWhen(false);
    	}
    	return notificationBuilder;
    }
    /**
     * Creates the set on first use. Because it is a set, a key added by download() and again by
     * the DOWNLOADING broadcast is held only once.
     */
    private void trackDownload(String key)
    {
    	if (pendingUrls == null)
    		pendingUrls = new ArraySet<>();
   		pendingUrls.add(key);
    }
    /**
     * Optional outside listener. saveListener forwards each change to it after sending the
     * broadcast. Null means nothing is forwarded.
     */
    private AudioCacheController.StatusListener statusListener;
    public final void setStatusListener(AudioCacheController.StatusListener listener)
    {
    	statusListener = listener;
    }
    /**
     * Every status change in the current map marks the cache as changed through lastChangeTime. It
     * is then relayed as a STATUS_CHANGE local broadcast, with the status enum name and the key,
     * and finally passed to statusListener if one is set.
     */
    private AudioCacheController.StatusListener saveListener =
		new AudioCacheController.StatusListener()
		{
			@Override
			public final void onStatusChanged(String key, CacheItem.Status status)
			{
				lastChangeTime = System.currentTimeMillis();
		        Intent intent = new Intent();
		        intent.setAction(BROADCAST_STATUS_CHANGE);
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra(EXTRA_STATUS, status.name());
		        intent.putExtra(EXTRA_FILE, key);
		        broadcastManager.sendBroadcast(intent);
			    if (statusListener != null)
			    {
			    	statusListener.onStatusChanged(key, status);
			    }
			}
		};
    /**
     * Saves the current map under currentFileName only when hasUnsavedChanges holds. startSaving
     * also ignores an empty name, or a save already running for that name.
     */
    private void saveIfChanged()
    {
    	if (hasUnsavedChanges())
    	{
    		startSaving(currentFileName, cacheMap);
    	}
    }
    /**
     * lastChangeTime is stamped on every status change and after every load. lastSaveTime is set,
     * only when the saver confirms the file being saved, to the time that save started. So this is
     * true exactly when something changed after the start of the last confirmed save.
     */
    private boolean hasUnsavedChanges()
    {
    	return (lastChangeTime > lastSaveTime);
    }


	// =========================================================================
	// Intent Actions
	// =========================================================================
    // ==================================================================
    // Middle part of the action names
    // ------------------------------------------------------------------
    private static final String AUDIO_CACHE = "AudioCache";
	// ==================================================================
    // Actions for the main service: start it, save or load the cache,
    // download a file, delete a cached copy of a file.
    // ------------------------------------------------------------------
    private static final String ACTION_START =
    	"com.norverex.djrelademicinta." + AUDIO_CACHE + ".action.START";
    /**
     * Handled in onStartCommand. A missing EXTRA_FILENAME falls back to currentFileName, and
     * EXTRA_ONLY_IF_CHANGED can turn the request into a no-op.
     */
    private static final String ACTION_SAVE_CACHE =
	    "com.norverex.djrelademicinta." + AUDIO_CACHE + ".action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE =
	    "com.norverex.djrelademicinta." + AUDIO_CACHE + ".action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM =
    	"com.norverex.djrelademicinta." + AUDIO_CACHE + ".action.SET_ITEM";
	private static final String ACTION_DOWNLOAD =
	    "com.norverex.djrelademicinta." + AUDIO_CACHE + ".action.DOWNLOAD";
    private static final String ACTION_DELETE =
	    "com.norverex.djrelademicinta." + AUDIO_CACHE + ".action.DELETE";

	// =========================================================================
	// Intent Extras
	// =========================================================================
    // ==================================================================
    // Extras for saving and loading the cache
    // ------------------------------------------------------------------
	private static final String EXTRA_FILENAME =
		"com.norverex.djrelademicinta.extra.FILENAME";
	/**
	 * When true, a SAVE_CACHE command is dropped unless hasUnsavedChanges holds. When the extra is
	 * absent the save always goes ahead.
	 */
	private static final String EXTRA_ONLY_IF_CHANGED =
		"com.norverex.djrelademicinta.extra.ONLY_IF_CHANGED";
	// ==================================================================
    // Extras from the AudioCacheLoader
    // ------------------------------------------------------------------
	private static final String EXTRA_MERGE_AND_DELETE =
		"com.norverex.djrelademicinta.extra.MERGE_AND_DELETE";
    // ==================================================================
    // Extras for and from the FileDownloader
    // ------------------------------------------------------------------
    private static final String EXTRA_FROM_URI =
		"com.norverex.djrelademicinta.extra.FROM_URI";
	private static final String EXTRA_TO_PATH =
		"com.norverex.djrelademicinta.extra.TO_PATH";
	private static final String EXTRA_ERROR_MESSAGE =
		"com.norverex.djrelademicinta.extra.ERROR_MESSAGE";
    private static final String EXTRA_ACCEPT_HEADER =
			"com.norverex.djrelademicinta.extra.ACCEPT_HEADER";
	/**
	 * download() uses the caller's value only to decide whether to skip the already-cached check.
	 * It always sends false to FileDownloader.
	 */
	private static final String EXTRA_OVERWRITE =
		"com.norverex.djrelademicinta.extra.OVERWRITE";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
		"com.norverex.djrelademicinta.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_TIMESTAMP =
		"com.norverex.djrelademicinta.extra.TIMESTAMP";
	private static final String EXTRA_AUTOPLAY =
		"com.norverex.djrelademicinta.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT =
		"com.norverex.djrelademicinta.extra.AUTOPLAY_INTENT";
	/**
	 * Carries the cache file name a download was started under. FileDownloaderReceiver compares it
	 * with currentFileName to tell results for the current map from results for another cache
	 * file.
	 */
	private static final String EXTRA_AUDIO_CACHE_FILENAME =
			"com.norverex.djrelademicinta.extra.AUDIO_CACHE_FILENAME";

	// =========================================================================
	// Intent Broadcasts
	// =========================================================================
	public static final String BROADCAST_SAVED =
		"com.norverex.djrelademicinta.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED =
		"com.norverex.djrelademicinta.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_DOWNLOADING =
            "com.norverex.djrelademicinta.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED =
		"com.norverex.djrelademicinta.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE =
		"com.norverex.djrelademicinta.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED =
		"com.norverex.djrelademicinta.AudioCache.broadcast.DELETED";
	/**
	 * Sent by saveListener for every status change. EXTRA_STATUS holds the enum name, for example
	 * "DOWNLOADED", and EXTRA_FILE holds the entry's key.
	 */
	public static final String BROADCAST_STATUS_CHANGE =
        "com.norverex.djrelademicinta.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ERROR =
		"com.norverex.djrelademicinta.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED =
		"com.norverex.djrelademicinta.AudioCache.broadcast.CANCELLED";
	// ------------------------------------------------------------------
	private static final String EXTRA_STATUS =
		"com.norverex.djrelademicinta.extra.STATUS";
	/**
	 * Holds a key in STATUS_CHANGE and ERROR broadcasts. broadcastError puts an empty string here
	 * rather than leaving the extra out.
	 */
	private static final String EXTRA_FILE =
		"com.norverex.djrelademicinta.extra.FILE";

    /**
     * Every broadcast in this class adds CATEGORY_DEFAULT, so a filter must list that category to
     * match. All of them go through LocalBroadcastManager and so stay inside the app's process.
     */
    void broadcastSaved(String key)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file and after a merge-and-delete load. In the merge
     * case the name sent is that of the merged file, not currentFileName.
     */
    void broadcastLoaded(String key)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras the downloader sends, so listeners read the key
     * and path the same way from either source.
     */
    void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Sent by download() when an entry is marked cached, its file still exists and no overwrite
	 * was asked for.
	 */
	private void broadcastAlreadyInCache(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
    	broadcastManager.sendBroadcast(intent);
	}

    void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String key)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with no message and an empty file. It is used for saver and loader failures,
     * and for downloader errors that carry no text.
     */
    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

	void broadcastErrorFor(String key, String errorMessage)
    {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, key);
		broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the three AudioCacheSaver results. Only a result for savingFileName is accepted;
     * results for other names are ignored. Each accepted result clears savingFileName, which lets
     * a later save of the same name go through, and then starts the queued load if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
			String action = intent.getAction();
			if ("com.norverex.djrelademicinta.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
                String filename = intent.getStringExtra(EXTRA_FILENAME);
			    if ((filename != null) && filename.equals(savingFileName))
			    {
					// Marks the cache as saved as of the moment the save began. For example, the
					// save starts at 1000, a status change comes at 1500 and the confirmation at
					// 2000. lastSaveTime becomes 1000, and since 1500 > 1000 the cache is still
					// unsaved.
					lastSaveTime = saveStartTime;
			        broadcastSaved(filename);
                    savingFileName = "";
					// ==================================================
					// Is there a queued file to load?
					// --------------------------------------------------
				    if ((queuedFileName != null) &&
				    	(queuedFileName.length() > 0))
				    {
						loadCache(queuedFileName);
						// Cleared even when loadCache skipped the request because that file was
						// already loading, since loadCache clears the queue only when it actually
						// starts a load.
						queuedFileName = "";
					}
			    }
			}
			else if ("com.norverex.djrelademicinta.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && filename.equals(savingFileName))
				{
					// lastSaveTime is left unchanged here, so the changes stay unsaved and the
					// next saveIfChanged tries again.
					broadcastCancelled(filename);
                    savingFileName = "";
					// ==================================================
					// Is there a queued file to load?
					// --------------------------------------------------
				    if ((queuedFileName != null) &&
				    	(queuedFileName.length() > 0))
				    {
						loadCache(queuedFileName);
						queuedFileName = "";
					}

				}
			}
			else if ("com.norverex.djrelademicinta.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && filename.equals(savingFileName))
				{
					// Like a cancel, an error leaves the cache unsaved. Clearing savingFileName
					// means a later save of the same file is not blocked.
					broadcastError();
                    savingFileName = "";
					// ==================================================
					// Is there a queued file to load?
					// --------------------------------------------------
				    if ((queuedFileName != null) &&
				    	(queuedFileName.length() > 0))
				    {
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes, chosen by EXTRA_MERGE_AND_DELETE. Normal mode
     * is a load of the current file, tracked through loadingFileName. Merge mode folds another
     * cache file's map into the current cache and then deletes that file. Neither mode reads
     * entries from the intent; both look up the map registered under the file name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
			String action = intent.getAction();
			if ("com.norverex.djrelademicinta.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Merge mode: the map of the other file takes in the current entries, becomes the
                // current map, and is registered under currentFileName.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                	boolean loaded = false;
					// An empty name and the current file's own name are both skipped, so the
					// current cache is never merged into itself.
					if ((filename != null) && (filename.length() > 0) &&
						!filename.equals(currentFileName))
					{
						// ==============================================
						// Get and merge the old cache
						// ----------------------------------------------
						AudioCacheMap cache = getCache(filename);
						if (cache != null)
						{
							// The loaded cache takes the place of
							// the current one.
							cache.deleteListener = mapListener;
							cache.statusListener = saveListener;
							// The identity check keeps a map from being merged into itself. If the
							// current map is null, the loaded map is used as it is.
							if ((cache != cacheMap) && (cacheMap != null))
							{
								// Merge current cache contents
								cache.mergeFrom(cacheMap);
							}
							cacheMap = cache;
							// Registered under currentFileName rather than filename, so getCache
							// on the current name now finds the merged map. The old name is
							// removed from the registry below.
							registerCache(currentFileName, cacheMap);
							// Delete the merged cache file.
							File file = getFileStreamPath(filename);
							final String path = file.getAbsolutePath();
							// The file is deleted only if it exists, and the delete result is
							// ignored. The not-found flag and the registry removal below happen in
							// either case.
							if (file.exists())
								new FileDeleter(new FileDeleter.DeleteCallback()
								{
									@Override
									public final void onDeleted(boolean success)
									{
									}
								}).execute(path);
							// Remember that this cache file is gone.
							markNotFound(AudioCacheService.this, filename);
							// Remove it from the list
							if (cacheMaps != null)
								cacheMaps.remove(filename);
							loaded = true;
						}
					}
					// lastChangeTime is stamped so the merged contents count as unsaved, and the
					// next saveIfChanged writes them under currentFileName.
					if (loaded)
					{
						// ==============================================
						// Broadcast that the merged cache has been loaded
						// ----------------------------------------------
						lastChangeTime = System.currentTimeMillis();
				        broadcastLoaded(filename);
					}
                }
                else if ((filename != null) && (filename.length() > 0) &&
                	filename.equals(currentFileName))
			    {
	                // Switch to the loaded cache
					switchCache(filename, true);
					// ==================================================
					// Is this the queued cache (kept after a savecache?)
					// --------------------------------------------------
				    if (filename.equals(queuedFileName))
				    {
						queuedFileName = "";
					}
					// Normal mode only accepts a load of the current file. The map that
					// switchCache found there is normally the one it registered before starting
					// the load, which is already current, so its identity check skips the merge.
					// Stamping the change time makes the result count as unsaved.
					lastChangeTime = System.currentTimeMillis();
			        broadcastLoaded(filename);
			        // Cleared here and in the cancel and error branches, but not in merge mode,
			        // which never set it.
			        loadingFileName = "";
				}
			}
			else if ("com.norverex.djrelademicinta.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
			    // A cancel counts only for the file whose load is in flight. Otherwise it is
			    // ignored without any broadcast.
			    if ((filename != null) && filename.equals(loadingFileName))
			    {
			    	broadcastCancelled(filename);
			        loadingFileName = "";
			    }
			}
			else if ("com.norverex.djrelademicinta.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
                // In merge mode a missing file is only recorded in preferences. No error is
                // broadcast, and the current map is left unchanged.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                	markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                	if ((filename != null) && filename.equals(loadingFileName))
                	{
				    	broadcastError();
                        loadingFileName = "";
                    }
                }
			}
			else if ("com.norverex.djrelademicinta.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors in merge mode are dropped without a broadcast, and the current map stays
                // as it was.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                }
                else
                {
                	if ((filename != null) && filename.equals(loadingFileName))
                	{
				    	broadcastError();
                        loadingFileName = "";
                    }
                }
			}
        }
    }

    /**
     * Handles FileDownloader results. A result applies to the current map when its cache file name
     * equals currentFileName, or when the current map already holds the key. So a download tagged
     * with another cache file still updates this map if the key is present here. The handlers are
     * separate ifs, but an action matches at most one of them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
		    String action = intent.getAction();
		    String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		    // current is false when the cache file extra is missing, and then only the current
		    // map's contains check can admit the key.
		    boolean current = ((filename != null) &&
		    	(filename.equals(currentFileName)));
		    if ("com.norverex.djrelademicinta.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_FROM_URI);
        		if ((key != null) && (key.length() > 0) &&
        			(current || cacheMap.contains(key)))
        		{
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					// The status is set first, so the STATUS_CHANGE broadcast from saveListener
					// goes out before DOWNLOADING. The key is tracked even when this instance did
					// not start the download, so its later end result will lower
					// activeDownloadCount.
					cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
					trackDownload(key);
					Intent downloading = new Intent();
					downloading.setAction(BROADCAST_DOWNLOADING);
					downloading.addCategory(Intent.CATEGORY_DEFAULT);
					downloading.putExtra(EXTRA_FROM_URI, key);
					downloading.putExtra(EXTRA_TO_PATH, path);
			        broadcastManager.sendBroadcast(downloading);
				}
			}
		    if ("com.norverex.djrelademicinta.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String key = intent.getStringExtra(EXTRA_FROM_URI);
        		if ((key != null) && (key.length() > 0))
        		{
    				if (current || cacheMap.contains(key))
    				{
        				String path = intent.getStringExtra(EXTRA_TO_PATH);
        				// The cached flag is set before the DOWNLOADED status, so the entry is
        				// already marked cached by the time that status is reported.
        				cacheMap.setCached(key, true);
        				// ======================================================
        				// Change status of the entry
        				// ------------------------------------------------------
        				cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
        				// ======================================================
        				// A file's just been downloaded, perhaps it was set to
        				// autoplay?
        				// ------------------------------------------------------
        				if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
        				{
        					// The autoplay PendingIntent is sent as soon as the file is in place.
        					// A PendingIntent that has been cancelled is ignored.
        					PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        					if (pi != null)
        					{
        						try
        						{
        							pi.send();
        						}
        						catch (PendingIntent.CanceledException e)
        						{
        						}
        					}
        				}
        				// ======================================================
        				// Was this one of our downloads?
        				// ------------------------------------------------------
        				boolean isDownloading = current || isPending(key);
        				// isDownloading is read before the key is removed, so it still shows
        				// whether the key was pending.
        				if (pendingUrls != null)
        				{
           					pendingUrls.remove(key);
           					// An emptied set is dropped back to null, which keeps the null check
           					// in isPending the only empty case.
           					if (pendingUrls.size() <= 0)
           						pendingUrls = null;
        				}
        				broadcastDownloaded(key, path);
        				if (isDownloading)
        				{
							// ==================================================
	        				// Downloaded? Decrement the "active" downloads so
							// that you can eventually call stopForeground()
	    		    		// ------------------------------------------------------
						    if (--activeDownloadCount <= 0)
						    {
						    	// Decrement, then reset to zero. From 1 the count goes to 0 and
						    	// leaves the foreground. From 0, for example after a download this
						    	// instance did not start, it goes to -1, is reset to 0, and still
						    	// triggers the save and stopForeground.
						    	activeDownloadCount = 0;
					    		// ==============================================
								// Save the cache once all downloads have ended
								// ----------------------------------------------
								saveIfChanged();
				                // The save is requested before leaving the foreground.
				                // stopForeground(true) also removes the notification.
				                stopForeground(true);
                            }
        				}
        			}
    				// ==========================================================
    				// Record the download in its own cache file through
    				// the AudioCacheUpdater
    				// ----------------------------------------------------------
    				if (!current)
    				{
	                    // Results for another cache file are passed to AudioCacheUpdater, with all
	                    // the original extras plus the cache name, key and path, so that file
	                    // records the download. This happens whether or not the current map also
	                    // holds the key. AudioCacheUpdaterReceiver handles the updater's
	                    // broadcasts.
	                    String path = intent.getStringExtra(EXTRA_TO_PATH);
						if ((filename != null) && !filename.isEmpty() &&
							(key != null) && !key.isEmpty() &&
						    (path != null) && !path.isEmpty())
						{
	                        Intent save = new Intent(
	                        	"com.norverex.djrelademicinta.AudioCacheUpdater.action.SET_DOWNLOADED", null,
	                        	getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
		                        save.putExtras(intent.getExtras());
							}
	                        // These are set after putExtras, so they override any copied values
	                        // that have the same names.
	                        save.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
	    					save.putExtra("com.norverex.djrelademicinta.extra.KEY", key);
	    					save.putExtra("com.norverex.djrelademicinta.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, save);
    					}
    				}
			    }
    		}
			if ("com.norverex.djrelademicinta.FileDownloader.broadcast.PROGRESS".equals(action))
	        {
        		String key = intent.getStringExtra(EXTRA_FROM_URI);
        		if ((key != null) && (key.length() > 0) &&
        			(current || cacheMap.contains(key)))
        		{
    				long progressBytes = intent.getLongExtra(
    					"com.norverex.djrelademicinta.extra.PROGRESS_BYTES", 0);
    				long totalBytes = intent.getLongExtra(
    					"com.norverex.djrelademicinta.extra.TOTAL_BYTES", 0);
    				// Extract the filename from the path
    				String path = intent.getStringExtra(EXTRA_TO_PATH);
    				String fileName = "";
    				if (path != null)
    				{
    					// Takes the last path segment, trying '/' first and then '\\'. For example
    					// "/cache/a/track.ogg" gives "track.ogg", and a path with no separator is
    					// used whole.
    					int i = path.lastIndexOf('/');
    					if (i < 0)
    						i = path.lastIndexOf('\\');
    					if (i >= 0)
    						fileName = path.substring(i + 1);
    					else
    						fileName = path;
    				}
        			// The long byte counts are narrowed to int for setProgress, and both default
        			// to 0 when their extras are absent.
        			Notification notification = getNotificationBuilder().
        					setContentText(fileName).
        					setProgress((int) totalBytes, (int) progressBytes, false).
            				build();
                	// Posting under the foreground id updates the existing foreground notification
                	// in place.
                	notificationManager.notify(
                		R.id.audio_download_notification, notification);

        		}
            }
            if ("com.norverex.djrelademicinta.FileDownloader.broadcast.CANCELLED".equals(action))
			{
        		String key = intent.getStringExtra(EXTRA_FROM_URI);
        		if ((key != null) && (key.length() > 0) &&
        			(current || cacheMap.contains(key)))
        		{
					// CANCELLED is set for any matching key, but the count is lowered only for a
					// current-file result or a pending key.
					cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
					if (current || isPending(key))
					{
           				if (pendingUrls != null)
           				{
           					pendingUrls.remove(key);
           					if (pendingUrls.size() <= 0)
           						pendingUrls = null;
           				}
    					// ==================================================
	    				// Cancelled? Decrement the "active" downloads so
						// that you can eventually call stopForeground()
	    				// --------------------------------------------------
	    				if (--activeDownloadCount <= 0)
	    				{
	    					activeDownloadCount = 0;
				    		// ===========================================
							// Save the cache once all downloads have ended
							// -------------------------------------------
							saveIfChanged();
                            stopForeground(true);
                        }
					}
				}
			}
		    if ("com.norverex.djrelademicinta.FileDownloader.broadcast.ERROR".equals(action))
			{
        		String key = intent.getStringExtra(EXTRA_FROM_URI);
        		if ((key != null) && (key.length() > 0) &&
        			(current || cacheMap.contains(key)))
        		{
					// When the downloader sends a message, it is forwarded with the key. Otherwise
					// the generic error with an empty file is sent.
					cacheMap.setStatus(key, CacheItem.Status.ERROR);
					String errorMessage =
						intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if ((errorMessage != null) && (errorMessage.length() > 0))
						broadcastErrorFor(key, errorMessage);
					else
						broadcastError();
					if (current || isPending(key))
					{
           				if (pendingUrls != null)
           				{
           					pendingUrls.remove(key);
           					if (pendingUrls.size() <= 0)
           						pendingUrls = null;
           				}
    					// ==================================================
	    				// Failed? Decrement the "active" downloads so
						// that you can eventually call stopForeground()
	    				// --------------------------------------------------
	    				if (--activeDownloadCount <= 0)
	    				{
	    					activeDownloadCount = 0;
				    		// ===========================================
							// Save the cache once all downloads have ended
							// -------------------------------------------
							saveIfChanged();
                            stopForeground(true);
                        }
					}
				}
			}
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in another cache file. These carry
     * the key and path under the plain KEY and PATH extras. They never touch the current map; they
     * only settle the pending set and the download count, and report DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
			String action = intent.getAction();
			if ("com.norverex.djrelademicinta.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
		        String key = intent.getStringExtra("com.norverex.djrelademicinta.extra.KEY");
        		if ((key != null) && (key.length() > 0))
        		{
    				String path = intent.getStringExtra("com.norverex.djrelademicinta.extra.PATH");
    				// Honours the autoplay extras that were copied from the downloader result,
    				// once the other cache file has recorded the download.
    				if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
    				{
    					PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
    					if (pi != null)
    					{
    						try
    						{
    							pi.send();
    						}
    						catch (PendingIntent.CanceledException e)
    						{
    						}
    					}
    				}
        			boolean isDownloading = isPending(key);
    				// DOWNLOADED is broadcast either way. Only a pending key lowers
    				// activeDownloadCount, which can end the foreground state.
    				if (isDownloading)
    				{
        				if (pendingUrls != null)
        				{
           					pendingUrls.remove(key);
           					if (pendingUrls.size() <= 0)
           						pendingUrls = null;
        				}
        				broadcastDownloaded(key, path);
						// ==================================================
        				// Downloaded? Decrement the "active" downloads so
						// that you can eventually call stopForeground()
    		    		// ------------------------------------------------------
					    if (--activeDownloadCount <= 0)
					    {
					    	activeDownloadCount = 0;
				    		// ==============================================
							// Save the cache once all downloads have ended
							// ----------------------------------------------
							saveIfChanged();
			                stopForeground(true);
			            }
					}
					else
					{
            			broadcastDownloaded(key, path);
					}
            	}
			}
			else if ("com.norverex.djrelademicinta.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
		    	String key = intent.getStringExtra("com.norverex.djrelademicinta.extra.KEY");
		    	// A cancel or error for a key that is not pending is ignored and sends no
		    	// broadcast.
		    	if ((key != null) && (key.length() > 0) && isPending(key))
	    		{
    				if (pendingUrls != null)
    				{
       					pendingUrls.remove(key);
       					if (pendingUrls.size() <= 0)
       						pendingUrls = null;
    				}
					// ==================================================
    				// Cancelled? Decrement the "active" downloads so
					// that you can eventually call stopForeground()
		    		// ------------------------------------------------------
				    if (--activeDownloadCount <= 0)
				    {
				    	activeDownloadCount = 0;
			    		// ==============================================
						// Save the cache once all downloads have ended
						// ----------------------------------------------
						saveIfChanged();
                        stopForeground(true);
		            }
            	}
			}
			else if ("com.norverex.djrelademicinta.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
		    	String key = intent.getStringExtra("com.norverex.djrelademicinta.extra.KEY");
		    	if ((key != null) && (key.length() > 0) && isPending(key))
	    		{
    				if (pendingUrls != null)
    				{
       					pendingUrls.remove(key);
       					if (pendingUrls.size() <= 0)
       						pendingUrls = null;
    				}
					// ==================================================
    				// Failed? Decrement the "active" downloads so
					// that you can eventually call stopForeground()
		    		// ------------------------------------------------------
				    if (--activeDownloadCount <= 0)
				    {
				    	activeDownloadCount = 0;
			    		// ==============================================
						// Save the cache once all downloads have ended
						// ----------------------------------------------
						saveIfChanged();
                        stopForeground(true);
		            }
            	}
        	}
        }
    }

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and set to null
     * in onDestroy. The null checks there prevent registering twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

	// =========================================================================
	// Cache Files
	// =========================================================================
    final void switchCache(String filename, boolean activate)
    {
    	// Makes the map registered under filename the current one. If no map is registered yet, it
    	// builds an empty map, registers it and asks the loader to fill it; the loader's LOADED
    	// result then calls switchCache again, which finds that map. With activate true, the
    	// current entries are merged into a map that was found. currentFileName changes at the end
    	// in both cases.
    	AudioCacheMap oldCache = getCache(filename);
		if (oldCache == null)
		{
	    	// ==============================================================
			// Build a new cache and register it.
        	// --------------------------------------------------------------
        	cacheMap =  new AudioCacheMap(1024, mapListener);
        	// The new map gets only the status listener here, because its delete listener is the
        	// mapListener passed to the constructor.
        	cacheMap.statusListener = saveListener;
        	registerCache(filename, cacheMap);
        	// =================================================
        	// Load the cache file into it
        	// -------------------------------------------------
        	loadCache(filename);
        }
        else
        {
        	// onDestroy sets listeners to null on every registered map, so a map taken from the
        	// registry gets both listeners attached again before it becomes current.
        	oldCache.deleteListener = mapListener;
        	oldCache.statusListener = saveListener;
        	// Merge current cache contents
        	if (activate && (cacheMap != null))
        	{
            	if (oldCache != cacheMap)
        			oldCache.mergeFrom(cacheMap);
        	}
       		cacheMap = oldCache;
        }
   		// Set even while a load is still pending, so download results tagged with this name are
   		// treated as current straight away.
   		currentFileName = filename;
    }

    // Persistence
    final void loadCache(String filename)
    {
        // =====================================================
        // Did you get the update file name?
        // -----------------------------------------------------
        if ((filename != null) && (filename.length() > 0))
        {
            // A second request for the file already loading is dropped. loadingFileName clears
            // when the loader reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for it in normal
            // mode.
            if (!filename.equals(loadingFileName))
            {
                // =================================================
                // Build the explicit intent and start the loader service
                // -------------------------------------------------
                Intent load = new Intent(this, AudioCacheLoader.class);
                // Only EXTRA_FILENAME is passed, so a load started from here is always in normal
                // mode, never merge mode.
                load.putExtra(EXTRA_FILENAME, filename);
                // =================================================
                // Remember which file is being loaded
                // -------------------------------------------------
                loadingFileName = filename;
                // =================================================
                startService(load);
                // ==================================================
                // Is the filename a queued cache?
                // --------------------------------------------------
                if (filename.equals(queuedFileName))
                {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Saves the current map under filename, whichever name is current. startSaving first registers
     * the map under that name.
     */
    final void saveCache(String filename)
    {
        startSaving(filename, cacheMap);
    }

	private void startSaving(String fileName, AudioCacheMap cache)
	{
		// ==========================================================
		// Did you get the update file name?
		// ----------------------------------------------------------
		if ((fileName != null) && (fileName.length() > 0) &&
			(cache != null))
		{
    		// Ignored while a save of the same name is in flight. A save of a different name
    		// replaces savingFileName, and results of the earlier save are then ignored by
    		// AudioCacheSaverReceiver.
    		if (!fileName.equals(savingFileName))
    		{
		        // ======================================================
	    		// Build the explicit intent and start the saver service
	    		// ------------------------------------------------------
	    		Intent save = new Intent(this, AudioCacheSaver.class);
	    		// ======================================================
				// Register the cache under the file name
				// ------------------------------------------------------
				registerCache(fileName, cache);
	            save.putExtra(EXTRA_FILENAME, fileName);
		        // ======================================================
	    		// Remember which file is being saved
	    		// ------------------------------------------------------
	    		savingFileName = fileName;
	    		// startForegroundService means that on Android O and later the started service
	    		// must call startForeground soon after it starts.
	    		saveStartTime = System.currentTimeMillis();
	    		// ======================================================
				// Start the saving service
				// ------------------------------------------------------
				ContextCompat.startForegroundService(this, save);
			}
		}
	}

    // ==================================================================
    // Entries
    // ------------------------------------------------------------------
    public final void setProgress(String key, int progress)
    {
    	// The entry setters forward to the current map, and do nothing once onDestroy has set it
    	// to null.
    	if (cacheMap != null)
        	cacheMap.setProgress(key, progress);
    }

    public final void setProgressWithStatus(
    	String key, int progress, CacheItem.Status status)
    {
    	if (cacheMap != null)
        	cacheMap.setProgressWithStatus(key, progress, status);
    }

    public final void setStatus(String key, CacheItem.Status status)
    {
    	if (cacheMap != null)
        	cacheMap.setStatus(key, status);
    }

    /**
     * Pinning maps onto the map's cached flag, which is the same flag download() checks and
     * deleteCached clears.
     */
    public final void setItemPinned(String key, boolean pinned)
    {
    	if (cacheMap != null)
        	cacheMap.setCached(key, pinned);
    }

    /**
     * Returns true, doing nothing, when the key is already pending. Returns true with status READY
     * and an ALREADY_IN_CACHE broadcast when the entry is cached, its file exists and overwrite is
     * false. Returns false when the device is offline, the key is empty or there is no map.
     * Otherwise it sets QUEUED, fixes a local path, enters the foreground, starts FileDownloader,
     * tracks the key and returns true.
     */
    public final boolean download(
    	String key, boolean overwrite, boolean autoplay, PendingIntent pi)
    {
    	if (isPending(key))
    		return true;
        if ((cacheMap != null) && (key != null) && (key.length() > 0))
        {
    	    if (!overwrite && cacheMap.isCached(key))
    	    {
            	String path = cacheMap.getLocalPath(key);
				File file = new File(path);
				// A cached entry whose file has gone from disk falls through to a fresh download.
				if (file.exists())
				{
	    			// ======================================
            		// Already downloaded, just report it.
        			// --------------------------------------
                	cacheMap.setStatus(key, CacheItem.Status.READY);
                	broadcastAlreadyInCache(key, path);
					return true;
				}
        	}
			// =================================================
		    // Check connectivity (must be online to request new file)
			// -------------------------------------------------
            if (ConnectivityChecker.isOnline())
            {
	            cacheMap.setStatus(key, CacheItem.Status.QUEUED);
	    		// =================================================
				// Make sure that all the necessary directories exist.
				// -------------------------------------------------
				File dir = new File(cacheMap.getDirectory());
				// The result of mkdirs is not checked; it returns false also when the directory
				// already exists.
				dir.mkdirs();
	        	// The new path is stored in the map and then read back from the map for
	        	// EXTRA_TO_PATH.
	        	String path = cacheMap.createLocalPath(key);
	            cacheMap.setPath(key, path);
				Intent intent = new Intent(this, FileDownloader.class);
	    		// =================================================
				// The properties have been initialized, start the
		    	// service
				// -------------------------------------------------
		    	intent.putExtra(EXTRA_FROM_URI, key);
		    	intent.putExtra(EXTRA_TO_PATH, cacheMap.getLocalPath(key));
	            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
		    	intent.putExtra(EXTRA_AUTOPLAY, autoplay);
	            // Tags the download with the cache file that is current now. If the current file
	            // changes before the result arrives, that result goes to AudioCacheUpdater
	            // instead.
	            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
		    	intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
		    	if (pi != null)
		    		intent.putExtra(EXTRA_AUTOPLAY_INTENT, pi);
	    		intent.putExtra(EXTRA_OVERWRITE, false);
		    	ArrayList<String> unacceptableMimeTypes =
		    		new ArrayList<>();
		    	unacceptableMimeTypes.add("text/html");
		    	intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
		    		unacceptableMimeTypes);
		    	// This raises activeDownloadCount once for every downloader that is started. The
		    	// count drops only in the receivers' end-of-download branches. When it reaches
		    	// zero, the foreground notification is removed.
		    	startForegroundNotification(
		    		getNotificationBuilder().setContentText("").build());
		    	// LocalBroadcastManager delivers broadcasts later on the main thread, so the
		    	// foreground notification and the tracked key are both in place before any result
		    	// from this download is handled.
		    	startService(intent);
	    		trackDownload(key);
				return true;
            }
    	}
    	return false;
    }

    /**
     * Returns false when there is no map, the key is empty, the device is offline or the entry is
     * not cached. Otherwise returns true. A null or empty local path returns true with no change.
     * When the file is missing, the flag and status are reset at once without a DELETED broadcast.
     * When it exists, the map changes only in the FileDeleter callback.
     */
    public final boolean deleteCached(final String key)
    {
    	if ((cacheMap != null) && (key != null) && (key.length() > 0))
    	{
			// You cannot proceed if you lack an internet connection.
            if (!ConnectivityChecker.isOnline())
            {
            	return false;
            }
            if (!cacheMap.isCached(key))
            {
            	return false;
            }
            final String path = cacheMap.getLocalPath(key);
            if ((path != null) && (path.length() > 0))
            {
                File file = new File(path);
                if (file.exists())
    				new FileDeleter(new FileDeleter.DeleteCallback()
    				{
    					@Override
    					public final void onDeleted(boolean success)
    					{
    	                    // On success the cached flag is cleared, the status returns to READY
    	                    // and DELETED is sent with the path. On failure the entry stays cached
    	                    // and an error with the path is broadcast.
    	                    if (success)
    	                    {
    	                		cacheMap.setCached(key, false);
    	                		// ==============================================
    							// Change status of the entry
                                cacheMap.setStatus(key, CacheItem.Status.READY);
    	                    	// ==============================================
    	    					// Broadcast that the file has been deleted
    	                        broadcastDeleted(key, path);
    	                    }
    	                    else
    	                    {
    	                    	broadcastErrorFor(key,
    	                        	getString(R.string.unable_to_delete_file, path));
    	                    }
    					}
		    		}).execute(path);
                else
                {
            		cacheMap.setCached(key, false);
            		// ==============================================
    				// Change status of the entry
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
    	}
    	return false;
    }

    /**
     * Downloads without overwrite, autoplay or a PendingIntent, so a cached file that exists is
     * only reported.
     */
    public final boolean downloadDefault(String key)
    {
        // Download the file to the buffer
        return download(key, false, false, null);
    }

    /**
     * Returns CacheItem.empty() rather than null once the map is gone.
     */
    public final CacheItem getItem(String key)
    {
    	if (cacheMap != null)
    		return cacheMap.getItem(key);
    	return CacheItem.empty();
    }

    /**
     * True when the current map holds any entry for url, whatever its status.
     */
    public final boolean isItemActive(String url)
    {
    	if (cacheMap != null)
    		return cacheMap.contains(url);
    	return false;
    }

    public final boolean isCached(String key)
    {
    	if (cacheMap != null)
    		return cacheMap.isCached(key);
    	return false;
    }

    /**
     * A null set, meaning nothing is pending, and a null key both give false.
     */
    final boolean isPending(String key)
    {
    	return ((pendingUrls != null) && (key != null) &&
    		pendingUrls.contains(key));
    }

    public final String getLocalPath(String key)
    {
    	if (cacheMap != null)
    		return cacheMap.getLocalPath(key);
    	return "";
    }

    public final String getCacheDirectory()
    {
    	if (cacheMap != null)
    		return cacheMap.getDirectory();
    	return "";
    }

    public final String getLocalName(String key)
    {
    	if (cacheMap != null)
    		return cacheMap.getLocalName(key);
    	return "";
    }


	// =========================================================================
	// Services Implementation
	// =========================================================================
    // ==================================================================
    // Service Life Cycle Methods
	// ------------------------------------------------------------------
    public AudioCacheService()
    {
        super();
    }

    /**
     * Every bind gets a new ServiceBinder wrapping this service. onUnbind returns true, so the
     * system calls onRebind for later binds.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate()
    {
        super.onCreate();
        // ==========================================================
        // Register broadcast receivers
        // ----------------------------------------------------------
    	IntentFilter filter;
        // The broadcast manager and notification manager are set up before anything that uses
        // them, including the receivers registered below.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
        	(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Creating a channel again with an
        // existing id is allowed, so this runs on every onCreate.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            String channelName =
            	getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel =
            	new NotificationChannel(
            		AUDIO_CACHE_CHANNEL_ID,
            		channelName,
            		NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    	// ==============================================================
  		// Make sure there is a cache to work with, but nothing is
      	// loaded into it yet.
       	// --------------------------------------------------------------
       	if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
        	cacheMap =  new AudioCacheMap(1024, mapListener);
       	// The field initializer has already built a map, so this normally just attaches
       	// saveListener. A null map or AudioCacheMap.EMPTY is replaced first.
       	cacheMap.statusListener = saveListener;
       	// ==============================================================
    	if (downloaderReceiver == null)
    	{
			// Each filter lists every result action of one worker, plus CATEGORY_DEFAULT, which a
			// broadcast must carry to match.
			filter = new IntentFilter("com.norverex.djrelademicinta.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.norverex.djrelademicinta.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.norverex.djrelademicinta.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.norverex.djrelademicinta.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.norverex.djrelademicinta.FileDownloader.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
    	}
    	if (saverReceiver == null)
    	{
			filter = new IntentFilter("com.norverex.djrelademicinta.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.norverex.djrelademicinta.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.norverex.djrelademicinta.AudioCacheSaver.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
       		saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
       		savingFileName = "";
    	}
    	if (loaderReceiver == null)
    	{
			filter = new IntentFilter("com.norverex.djrelademicinta.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.norverex.djrelademicinta.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.norverex.djrelademicinta.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.norverex.djrelademicinta.AudioCacheLoader.broadcast.ERROR");
   			filter.addCategory(Intent.CATEGORY_DEFAULT);
   			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
       		loadingFileName = "";
    	}
    	// ==============================================================
    	if (updaterReceiver == null)
    	{
			filter = new IntentFilter("com.norverex.djrelademicinta.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.norverex.djrelademicinta.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.norverex.djrelademicinta.AudioCacheUpdater.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
       		updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
    	}
    }

	/**
	 * Receivers are unregistered first, so a saver result that arrives later is not received and
	 * lastSaveTime is not updated. saveIfChanged must run before cacheMap is set to null, because
	 * it registers and saves the current map. Listeners are then removed from every map so that
	 * none of them calls into this instance. The registry itself is kept.
	 */
	@Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
        	broadcastManager.unregisterReceiver(downloaderReceiver);
        	downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
        	broadcastManager.unregisterReceiver(saverReceiver);
        	saverReceiver = null;
       		savingFileName = "";
        }
        if (loaderReceiver != null)
        {
        	broadcastManager.unregisterReceiver(loaderReceiver);
        	loaderReceiver = null;
       		loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
        	broadcastManager.unregisterReceiver(updaterReceiver);
        	updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null)
        {
        	cacheMap.statusListener = null;
        	cacheMap.deleteListener = null;
        }
        // So are those of the maps that earlier switches left in the registry.
        if (cacheMaps != null)
        	for (AudioCacheMap map : cacheMaps.values())
        	{
        		map.statusListener = null;
        		map.deleteListener = null;
        	}
        cacheMap = null;
        super.onDestroy();
    }

	@Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

	@Override
	public void onLowMemory()
	{
        super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action, so the intent must be non-null and carry an action. START
	 * and SET_ITEM do nothing beyond starting the service. START_NOT_STICKY means the system does
	 * not restart the service after killing it unless start requests are still pending.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		String action = intent.getAction();
		if (action.equals(ACTION_START))
		{
		}
		else if (action.equals(ACTION_SAVE_CACHE))
        {
            // A missing name falls back to currentFileName. If that is empty too, saveCache is
            // still called and startSaving drops the empty name.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
    		if ((filename == null) || (filename.length() == 0))
    			if ((currentFileName != null) && (currentFileName.length() > 0))
    				filename = currentFileName;
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) ||
            	hasUnsavedChanges())
            {
            	saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE))
        {
            // Same fallback as for saving. With no usable name, loadCache does nothing.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
    		if ((filename == null) || (filename.length() == 0))
    			if ((currentFileName != null) && (currentFileName.length() > 0))
    				filename = currentFileName;
        	loadCache(filename);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			// ==========================================================
			// Find out which one it is.
			// ----------------------------------------------------------
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // ==========================================================
            // Check for autoplay intent
            // ----------------------------------------------------------
            PendingIntent pi = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The boolean result of download() is not reported back to the sender.
            download(from, overwrite, autoplay, pi);
        }
        else if (action.equals(ACTION_DELETE))
        {
        	// ==========================================================
			// Find out which one it is.
			// ----------------------------------------------------------
            final String from = intent.getStringExtra(EXTRA_FROM_URI);
            // As with download, the result of deleteCached is not returned to the sender.
            deleteCached(from);
		}
    	return Service.START_NOT_STICKY;
    }

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}


	// =========================================================================
	// Constants
	// =========================================================================
    // ------------------------------------------------------------------
	// The notifications in Android Oreo must be set up with a channel id
	// ------------------------------------------------------------------
	static final String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

}
