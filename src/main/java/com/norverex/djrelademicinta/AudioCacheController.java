/*
 * Declares what a bound client can do with the audio cache, keyed by each file's URL: start or
 * delete downloads, read an entry's state and local location, and set its status, progress and
 * pinning.
 */
package com.norverex.djrelademicinta;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService can ask of the audio cache.
 */
public interface AudioCacheController {

    /**
     * AudioCacheMap calls this outside its lock after each setStatus or setProgressWithStatus,
     * passing the key and the new status. A setProgress alone does not call it.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pi);

    boolean downloadDefault(String key);

    boolean deleteCached(String key);

    CacheItem getItem(String key);

    boolean isCached(String key);

    boolean isItemActive(String url);

    String getLocalPath(String key);

    String getLocalName(String key);

    String getCacheDirectory();

    void setStatus(String key, CacheItem.Status status);

    void setProgress(String key, int progress);

    void setProgressWithStatus(String key, int progress, CacheItem.Status status);

    void setItemPinned(String key, boolean pinned);
}
