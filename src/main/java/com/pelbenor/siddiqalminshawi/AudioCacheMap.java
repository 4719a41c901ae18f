/*
 * Holds per-track cache state (file name, status, progress, downloaded flag) in an access-ordered
 * LinkedHashMap. Every get or put moves a key to the newest end, so iteration runs from least to
 * most recently used. Writers go through obtain, which creates a blank item for an unknown key,
 * while readers fall back to CacheItem.empty() without adding anything. Methods synchronize on the
 * map object, and mergeFrom also locks the other map. read and write store the items as a JSON
 * array in the app's private storage in iteration order, so a saved file reloads in the same use
 * order.
 */
package com.pelbenor.siddiqalminshawi;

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
import java.util.UUID;

/**
 * The items of one audio cache file, keyed by the track's URI and kept in least recently used
 * order. Past maxItems the least recently used item goes, and its downloaded file with it.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean ok);
    }

    /**
     * With capacity 0, every put is evicted at once (size 1 > 0), so this shared instance stays
     * empty even when written to.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * setStatus reads this once into a local and calls it outside the lock; null means no one is
     * told.
     */
    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // 16 and 0.75 are the LinkedHashMap defaults; true selects access order, which makes
        // eviction drop the least recently used item rather than the oldest inserted one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each put. With maxItems 2, putting a third key makes size 3, so
                // the least recently accessed entry goes; at most one entry is removed per put.
                if (size() <= maxItems) {
                    return false;
                }
                onEvicted(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void onEvicted(String key, CacheItem item) {
        // An item never downloaded, or one without a file name, has nothing on disk and is dropped
        // without a listener call.
        if (item.downloaded && item.fileName.length() > 0) {
            File file = new File(getDirectory(), item.fileName);
            // A file that is already gone counts as deleted; ok is false only when delete fails on
            // an existing file.
            boolean ok = !file.exists() || file.delete();
            if (this.deleteListener != null) {
                this.deleteListener.onDeleted(key, file.getAbsolutePath(), ok);
            }
        }
    }

    /**
     * Inserts a blank item on a miss, and that put can evict another item; every caller already
     * holds this map's lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return this.items.containsKey(key);
    }

    /**
     * Returns CacheItem.empty() for an unknown key instead of null, so callers can read fields
     * directly; a hit still counts as use and moves the key to the newest end.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * A key seen for the first time counts as a change even if its status matches the default. The
     * change is worked out under the lock but reported after it, so the listener runs without
     * holding this map.
     */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            boolean added = !this.items.containsKey(key);
            CacheItem item = obtain(key);
            changed = added || item.status != status;
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = this.statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Progress is set first, so a listener told of the new status already sees the new progress.
     */
    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * The URI's last segment behind a name derived from the whole URI, so that two albums' 001.mp3
     * get two files.
     */
    public String createFileName(String uri) {
        String last = Uri.parse(uri).getLastPathSegment();
        // nameUUIDFromBytes yields the same UUID for the same bytes, so one URI always maps to one
        // file name. A URI with no path segment ends in "track" instead.
        return UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + "-" + (last != null ? last : "track");
    }

    public String getPath(String key) {
        String fileName = getFileName(key);
        // An empty file name means no file and gives an empty string, not the bare directory path.
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    public String getDirectory() {
        // Downloaded files are resolved against the shared external Music directory, while the map
        // itself is saved in app-private storage by write.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    /**
     * The other map's items replace this one's under the same keys.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Locks this map, then the other one. Entries are put in the other map's use order, so
        // merged keys become the most recently used here and can evict this map's older items past
        // maxItems; afterwards both maps hold the same CacheItem objects.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                this.items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reads the items saved in the app's private file of this name, oldest use first.
     */
    public synchronized void read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // The whole file is buffered first, because JSONArray parses from the complete text.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Items are obtained in saved order, so the last one read ends up most recently
                // used. Keys already present are updated in place, and a file with more than
                // maxItems entries evicts the earliest ones as it goes.
                CacheItem item = obtain(object.getString("key"));
                item.fileName = object.getString("fileName");
                // valueOf throws IllegalArgumentException for an unknown name; it is caught with
                // the JSON errors and rethrown as IOException.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.downloaded = object.getBoolean("downloaded");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public synchronized void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating entrySet does not count as access, so the array is written least recently
            // used first, which is the order read expects.
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                        .put("status", item.status.name()).put("progress", item.progress).put("downloaded", item.downloaded));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
