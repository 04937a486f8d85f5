/*
 * Holds cache entries in a LinkedHashMap kept in access order, so reads move an entry to the
 * recent end and an insert past capacity evicts the least recently used entry and deletes its
 * file. Setters create an entry on first use through item(), and setStatus notifies
 * statusListener. save writes the entries as a JSON array in that order, and load rebuilds them in
 * the same order, so recency survives a round trip. Public methods lock on the map itself;
 * mergeFrom also locks the other map, but never both at once.
 */
package com.teldedor.lagualanwestlife;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by download URI and kept in access order: past its
 * capacity the least recently used entry is dropped and its file deleted.
 */
public class AudioCacheMap {

    /**
     * Told of each eviction: the key, the file path (possibly null), and whether that file is
     * absent afterwards.
     */
    interface EvictionListener {
        void onEvicted(String key, String path, boolean deleted);
    }

    /**
     * With capacity 0 every insert is evicted at once, so this map never holds an entry.
     */
    static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    /**
     * Called from setStatus while this map's lock is held, on the caller's thread.
     */
    AudioCacheManager.StatusListener statusListener;
    EvictionListener evictionListener;

    /**
     * Access-ordered, so get() reorders entries and every read counts as a use; values are never
     * null.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, EvictionListener evictionListener) {
        this.evictionListener = evictionListener;
        // The third argument true selects access order; 16 and 0.75 are the usual initial capacity
        // and load factor.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insert. With capacity 2, a third new key evicts whichever of the
                // first two was read or written least recently.
                if (size() <= capacity)
                    return false;
                String path = eldest.getValue().file;
                boolean deleted = true;
                if (path != null) {
                    File file = new File(path);
                    file.delete();
                    // A missing file counts as deleted; so does an entry with no path.
                    deleted = !file.exists();
                }
                if (AudioCacheMap.this.evictionListener != null)
                    AudioCacheMap.this.evictionListener.onEvicted(eldest.getKey(), path, deleted);
                // Returning true makes the LinkedHashMap drop the eldest entry.
                return true;
            }
        };
    }

    /**
     * The app's external Music files directory.
     */
    public String getDirectory() {
        // For example, Environment.DIRECTORY_MUSIC makes this end in
        // Android/data/<package>/files/Music under external storage.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * The file name of a download URI: its last path segment, without query.
     */
    public String getName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return name != null && name.length() > 0 ? name : Integer.toHexString(key.hashCode());
    }

    /**
     * Counts as a use of the entry.
     */
    public synchronized boolean isInCache(String key) {
        // Unlike hasItem, get() moves the entry to the recent end.
        return items.get(key) != null;
    }

    public synchronized boolean hasItem(String key) {
        // containsKey is not an access, so the eviction order stays as it was.
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gets a new item that is not stored, so changes made to it never reach the
        // map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The item's file, else where the directory would hold it.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // For a key ending in "b.mp3" with no recorded file, this gives <directory>/b.mp3.
        return item != null && item.file != null ? item.file : new File(getDirectory(), getName(key)).getPath();
    }

    public String createTempPath(String key) {
        // Same ".tmp" suffix that FileDownloader gives its temporary file.
        return getFilePath(key) + ".tmp";
    }

    /**
     * Not synchronized itself; every caller is a synchronized method that already holds the lock.
     * The put of a new entry can evict an older one and delete its file.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.file = getFilePath(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).file = path;
    }

    public synchronized void setTempPath(String key, String tempPath) {
        item(key).tempPath = tempPath;
    }

    public synchronized void setRetained(String key, boolean retained) {
        item(key).retained = retained;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        // The status is stored before the listener runs, so a listener that reads the item sees
        // the new value.
        item(key).status = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        // Progress is set first so the status listener already sees it.
        item(key).progress = progress;
        setStatus(key, status);
    }

    /**
     * The other map's entries replace this map's for the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock and inserted under this one, so the two locks
        // are never held together. The CacheItem objects are shared, not duplicated, and putAll
        // may evict entries past capacity.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    /**
     * Writes the entries, least recently used first, to the app's private file of that name.
     */
    public synchronized void save(Context context, String fileName) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Iterating entrySet is not an access, so saving leaves the order unchanged.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // A null file or tempPath drops that key from the object, which load reads back as
                // null through optString's fallback.
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("retained", item.retained)
                        .put("file", item.file)
                        .put("tempPath", item.tempPath));
            }
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            // Wrapped so callers handle a single exception type.
            throw new IOException(e);
        }
    }

    /**
     * Reads a map written by {@link #save}; a missing file throws FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole file is read into memory before parsing; a missing file throws
        // FileNotFoundException from openFileInput.
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        }
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            // Entries go straight into items in file order, least recently used first. If the file
            // holds more than defaultCacheSize entries, the oldest are evicted and their files
            // deleted. This map has no listeners.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            for (int i = 0; i < array.length(); ++i) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // An unknown status name throws IllegalArgumentException, which is rethrown below
                // as an IOException.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.retained = object.getBoolean("retained");
                item.file = object.optString("file", null);
                item.tempPath = object.optString("tempPath", null);
                // If a key appears twice, the later object replaces the earlier one.
                map.items.put(object.getString("key"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
