/*
 * Entries are created on demand by every setter and by read, so a key gains a default CacheItem
 * the first time any of its fields is set. The getters only answer from defaults and insert
 * nothing. The backing LinkedHashMap runs in access order, so lookups made by the getters also
 * count as use when the entry to evict is picked. write and read share one tab-separated line per
 * entry. A read into a map that already holds entries overwrites only the keys found in the stream
 * and keeps the others.
 */
package com.norverex.djrelademicinta;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The key to CacheItem map of the audio cache. It keeps at most maxEntries items and drops the
 * least recently used one past that, deleting its file when it was cached. Every status set is
 * passed to statusListener. It is used from the main thread and from the helper services' worker
 * threads, so every access holds its lock; listeners are called outside it.
 */
public class AudioCacheMap {

    /**
     * Called on the main thread through FileDeleter's callback after a cached item has been
     * evicted. It receives the item's key, its path and whether File.delete succeeded.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * With maxEntries 0, each entry inserted by a setter is evicted at once by removeEldestEntry,
     * so setters on this map keep nothing. Status listeners are still called.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both fields are volatile because they are read without the lock. Each is copied once into a
     * local before its null check, so clearing it from another thread cannot happen between the
     * check and the call.
     */
    public volatile DeleteListener deleteListener;
    public volatile AudioCacheController.StatusListener statusListener;

    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int maxEntries, DeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
        // The third argument, true, selects access order: get and put move a key to the end, so
        // the eldest entry is the least recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after every put. With maxEntries 2 and keys a then b, putting c makes
                // the size 3, so the eldest entry is dropped. That is a, unless a was looked up
                // since, in which case it is b.
                if (size() <= AudioCacheMap.this.maxEntries) {
                    return false;
                }
                evicted(eldest.getValue());
                return true;
            }
        };
    }

    private void evicted(final CacheItem item) {
        // Only an item marked cached with a non-empty path has a file to remove. A queued or
        // downloading item is dropped with no deletion and no DeleteListener call.
        if (item.cached && (item.path.length() > 0)) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(item.key, item.path, success);
                    }
                }
            }).execute(item.path);
        }
    }

    /**
     * Callers hold the lock. Inserting a new entry can evict the least recently used one, and
     * under maxEntries 0 the returned item is no longer in the map at all.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * Called only after the setter's synchronized block ends, so a listener that blocks or calls
     * back into this map does so without the lock held.
     */
    private void statusChanged(String key, CacheItem.Status status) {
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        statusChanged(key, status);
    }

    /**
     * Reports nothing to statusListener, unlike the two setters that change status.
     */
    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressWithStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        statusChanged(key, status);
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * containsKey does not count as access, so unlike the getters it leaves the eviction order
     * unchanged.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    /**
     * Returns the stored item itself, so its fields can still change after the lock is released.
     * An unknown key gets a fresh item whose key is "".
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized String getLocalPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    /**
     * The last path segment of the key: ".../song.mp3" gives "song.mp3".
     */
    public String getLocalName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return (name != null) ? name : "";
    }

    public String createLocalPath(String key) {
        return getDirectory() + "/" + getLocalName(key);
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getPath() + "/AudioCache";
    }

    /**
     * The other map's entries come in; on the same key, the other map's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under the other map's lock and put in under this one's. Neither lock is
        // held while waiting for the other, so two maps merging into each other cannot deadlock.
        List<CacheItem> incoming = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                CacheItem copy = new CacheItem(item.key);
                copy.path = item.path;
                copy.cached = item.cached;
                copy.status = item.status;
                copy.progress = item.progress;
                incoming.add(copy);
            }
        }
        synchronized (this) {
            for (CacheItem item : incoming) {
                // Each put replaces any entry with the same key. If the merge passes maxEntries,
                // it evicts this map's least recently used entries and deletes their files when
                // they are cached.
                items.put(item.key, item);
            }
        }
    }

    /**
     * One line an entry: key, path, cached, status and progress, separated by tabs.
     */
    public void write(OutputStream out) throws IOException {
        // The writer is only flushed, never closed, so the caller's stream stays open for its
        // owner to close.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        synchronized (this) {
            for (CacheItem item : items.values()) {
                writer.write(item.key + "\t" + item.path + "\t" + item.cached + "\t"
                        + item.status.name() + "\t" + item.progress + "\n");
            }
        }
        writer.flush();
    }

    public void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // The limit -1 keeps trailing empty fields, so an entry with an empty path still
            // yields five fields.
            String[] fields = line.split("\t", -1);
            // A wrong field count, an unknown status name or a non-numeric progress stops the read
            // with an IOException. Lines read before it stay in the map.
            if (fields.length != 5) {
                throw new IOException("Bad cache line: " + line);
            }
            try {
                synchronized (this) {
                    CacheItem item = item(fields[0]);
                    item.path = fields[1];
                    // Any text other than "true", ignoring case, reads as false rather than
                    // failing.
                    item.cached = Boolean.parseBoolean(fields[2]);
                    item.status = CacheItem.Status.valueOf(fields[3]);
                    item.progress = Integer.parseInt(fields[4]);
                }
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad cache line: " + line, e);
            }
        }
    }
}
