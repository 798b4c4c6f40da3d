/*
 * Holds the download state of cached tracks, keyed by source URI, in an access-ordered
 * LinkedHashMap. Its removeEldestEntry drops the least recently used entry past a fixed capacity
 * and deletes that entry's file on a FileDeleter task. The public accessors lock the map instance,
 * while setStatus calls statusListener after releasing that lock. merge copies the other map's
 * entries under the other map's lock before taking its own. save and load round-trip the items as
 * a JSON object holding an items array in iteration order, so load rebuilds the same recency
 * order.
 */
package com.caldedex.bugisoffline;

import android.app.ActivityThread;
import android.content.Context;
import android.net.Uri;

import com.caldedex.bugisoffline.CacheItem.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The offline audio cache of one cache file: its items keyed by source URI, in least recently
 * used order. Past its capacity the least recently used item is dropped and its file deleted.
 * It is saved to, and loaded from, the app's private file of that cache file's name as JSON.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String filename, String path, boolean success);
    }

    /**
     * With capacity 0, every put is followed at once by removal of that same entry. item()
     * therefore hands back a CacheItem that is no longer stored, and nothing written into EMPTY is
     * kept.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheListener.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true makes get and put move an entry to the tail, so the head is
        // always the least recently used entry. getItem counts as use; hasItem's containsKey does
        // not.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after each put. With capacity 2, putting a third new key makes the
                // size 3, so the head entry is dropped and its file is deleted.
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    /**
     * An empty path means no file was ever recorded, so nothing is deleted. The listener is read
     * when the task ends, so a listener set after the eviction still gets the result.
     */
    private void deleteFile(final String key, final String path) {
        if (path.length() > 0) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /** The item under key, created when there is none. */
    private CacheItem item(String key) {
        // Not synchronized itself: the locked setters call it under the map's lock, and load calls
        // it on a map that no other thread has seen yet.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields a fresh CacheItem that is not stored: empty path, flag false,
        // status READY. Changes made to that object are lost.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** Downloaded and flagged: its file is complete. */
    public synchronized boolean isAvailable(String key) {
        CacheItem item = items.get(key);
        // Both flag and a non-empty path are needed; a path recorded without the flag does not
        // count.
        return item != null && item.flag && item.path.length() > 0;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    /** An item is downloaded to the path it is kept at. */
    public String getDownloadPath(String key) {
        return getPath(key);
    }

    public synchronized void setDownloadPath(String key, String path) {
        item(key).path = path;
    }

    /** A file in getDirectory() named from the URI's last segment and its hash. */
    public String createDownloadPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // The hex hash keeps apart URIs that share a last segment. Integer.toHexString prints
        // negative hashes unsigned, so no minus sign appears. Characters other than word
        // characters, dot and hyphen become underscores, so a segment "my song.mp3" ends the name
        // as "_my_song.mp3". When the URI has no last segment, the hash alone is the name.
        name = Integer.toHexString(key.hashCode()) + (name != null ? "_" + name.replaceAll("[^\\w.-]", "_") : "");
        return new File(getDirectory(), name).getPath();
    }

    public String getDirectory() {
        // Found through ActivityThread.currentApplication(), so no Context is needed. The
        // directory is not created here.
        return new File(ActivityThread.currentApplication().getFilesDir(), "audio_cache").getPath();
    }

    public synchronized Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, Status status) {
        // Only the store is locked. The listener runs after the lock is released, so whatever it
        // does, it does without holding this map's monitor.
        synchronized (this) {
            item(key).status = status;
        }
        CacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * These are two separately locked steps, so another thread can see the new progress with the
     * old status in between.
     */
    public void setProgressState(String key, int progress, Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /** Takes every item of other, over its own item under the same key. */
    public void merge(AudioCacheMap other) {
        // Only one monitor is held at a time. Merged CacheItem objects are shared between both
        // maps, not copied. Each put counts as use and can evict this map's oldest entries once
        // its capacity is passed.
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the items, least recently used first, to the app's private file filename. */
    public synchronized void save(Context context, String filename) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Iterating an access-ordered map does not reorder it. Entries come least recently
            // used first, which load relies on to rebuild the order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
                        .put("flag", item.flag).put("progress", item.progress).put("status", item.status.name()));
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // MODE_PRIVATE without append replaces the whole file, so a save always holds the
                // full current state.
                out.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            // Wrapping JSONException lets callers handle a single failure type.
            throw new IOException(e);
        }
    }

    /** Reads a map that save wrote; FileNotFoundException when there is no such file. */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // Reading stops at end of stream, where read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // The capacity comes from AudioCacheService.getDefaultCacheSize, not from the file. If the
        // file holds more items than that, the earliest ones are evicted while later ones are
        // added, and their recorded files are deleted even though no listener is set.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = cache.item(object.getString("key"));
                item.path = object.getString("path");
                item.flag = object.getBoolean("flag");
                item.progress = object.getInt("progress");
                // Status.valueOf throws IllegalArgumentException for an unknown name, which is why
                // that exception is caught with JSONException.
                item.status = Status.valueOf(object.getString("status"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return cache;
    }
}
