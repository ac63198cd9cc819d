package com.norverex.djrelademicinta;

/**
 * One entry of an AudioCacheMap: the file's URL as key, the local path it is cached at, whether
 * it is cached, its status and its progress.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String path = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * The item handed out when there is no map to answer from.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
