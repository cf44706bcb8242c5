package com.prinetra.pj;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: the items of the downloaded tracks by key (the URL of the track). Past its
 * capacity the least recently used item is dropped and its downloaded file deleted. The methods
 * are synchronized, so AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater can use a map on
 * their worker threads.
 */
public class AudioCacheMap {

    /**
     * Gets the result of deleting the file of an item dropped past the capacity.
     */
    interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean result);
    }

    /** A map that holds nothing. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteCallback deleteCallback; // told of the deletion of a dropped item's file
    StatusListener statusListener; // told when an item's status changes

    private final int capacity;
    /**
     * In access order, so the eldest entry is the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items
        = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // removeEldestEntry runs after the put, so the map holds capacity + 1 items for a
                // moment. With capacity 0, as in EMPTY, every item is dropped right after it is
                // put.
                if (size() <= capacity) {
                    return false;
                }
                // This runs inside put, under the map's lock when the caller is synchronized. Only
                // the file deletion is handed to FileDeleteTask.
                dropped(eldest.getKey(), eldest.getValue());
                return true;
            }
        };

    AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Reads a map written by {@link #write(File)}.
     *
     * @throws java.io.FileNotFoundException when the file does not exist
     * @throws IOException when the file can't be read or parsed
     */
    static AudioCacheMap read(File file, int capacity) throws IOException {
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) > 0) {
                text.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }

        // With no DeleteCallback, files deleted while reading are reported to no one.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            // the items are stored from the least to the most recently used, so putting them in
            // this order restores the access order
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = object.getString("path");
                item.downloaded = object.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.position = object.getInt("position");
                // A file with more items than capacity drops its least recently used ones here,
                // deleting their downloaded files. For example, 12 stored items and capacity 10
                // drop the first 2.
                map.items.put(object.getString("key"), item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Writes the map to the file as JSON.
     */
    synchronized void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating does not change the access order, so the least recently used item is
            // written first, as read expects.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("path", item.path)
                    .put("downloaded", item.downloaded)
                    .put("status", item.status.name())
                    .put("position", item.position));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(array.toString());
        } finally {
            writer.close();
        }
    }

    /**
     * containsKey does not count as a use, so unlike getItem it leaves the access order alone.
     */
    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * @return the item of the key, or an empty item when the key is absent
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is not stored under the key. Changes must go through the setters, which
        // add the key.
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Sets the status of the key, adding the key if absent; the status listener is told when the
     * status changes.
     */
    void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = (item.status != status);
            item.status = status;
        }
        // told outside the lock, as the listener may call back into the map
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Two separate locks are taken, so another thread can see the new position with the old
     * status.
     */
    void setPositionAndStatus(String key, int position, CacheItem.Status status) {
        setPosition(key, position);
        setStatus(key, status);
    }

    synchronized void setPosition(String key, int position) {
        obtain(key).position = position;
    }

    boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    /**
     * @return the path of the key's file, or an empty string when it has none
     */
    String getPath(String key) {
        return getItem(key).path;
    }

    synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * @return the key whose file is at the given path, or an empty string when there is none
     */
    synchronized String getKey(String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Makes a path in {@link #getDirectory()} for the file of the key, named after the last
     * segment of its URL. For example, "http://host/a/b.mp3" gives "b.mp3", or "b-1.mp3" when
     * another key of this map already has "b.mp3".
     */
    synchronized String allocatePath(String key) {
        String name = key.replaceFirst("[?#].*$", ""); // without query and fragment
        name = name.substring(name.lastIndexOf('/') + 1);
        // A URL ending in "/" leaves an empty name.
        if (name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base. ".mp3" gets no extension and its next free name
        // is ".mp3-1".
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";

        String path = new File(getDirectory(), name).getPath();
        // The key's own path does not count as taken, so allocating again for the same key returns
        // its current path. If "b.mp3" and "b-1.mp3" are taken, this gives "b-2.mp3".
        for (int n = 1; isTaken(path, key); n++) {
            path = new File(getDirectory(), base + "-" + n + extension).getPath();
        }
        return path;
    }

    // Whether a key other than the given one has the path.
    private boolean isTaken(String path, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(path) && !entry.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the folder audio/ in java.io.tmpdir, which Android points at the app's cache folder
     */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * Puts the other map's items into this one; where both have a key, the other's item wins.
     */
    void merge(AudioCacheMap other) {
        // The map copies under the other's lock and puts under its own lock, so it never holds
        // both. Two maps merging into each other therefore can't deadlock.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // The copy shares the same CacheItem objects, so later changes to an item show in both
            // maps. Puts past capacity drop this map's least recently used items and delete their
            // files.
            items.putAll(copy);
        }
    }

    // Deletes the downloaded file of an item dropped past the capacity.
    private void dropped(final String key, CacheItem item) {
        final String path = item.path;
        if (item.downloaded && path.length() > 0 && new File(path).exists()) {
            // The callback is read once, so the report goes to the callback set when the item was
            // dropped.
            final DeleteCallback callback = deleteCallback;
            new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                @Override
                public void onResult(boolean result) {
                    // Without a callback the file is still deleted, and the result goes
                    // unreported.
                    if (callback != null) {
                        callback.onDeleteResult(key, path, result);
                    }
                }
            }).execute(path);
        }
    }

    // The item of the key, added when absent.
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // This put can drop the eldest item. At capacity 0 it drops the new item itself, so
            // the caller's change is lost.
            items.put(key, item);
        }
        return item;
    }
}
