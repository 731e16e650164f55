package com.obdetec.music;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by source URI. Savers, loaders and sync tasks use a map on worker threads while
 * the service changes it on the main thread, so every access to the entries holds the map's lock,
 * and items leave the map only as copies.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Stands for "no map" where a reference must not be null. AudioCacheService replaces it with
     * a real map before storing anything.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The service attaches this together with statusListener and reports deletions through it.
     * The map itself deletes no files, so nothing here calls it.
     */
    public volatile DeleteListener deleteListener;
    public volatile StatusListener statusListener;

    private final Map<String,CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates the entry when missing. The listener hears only real changes, because the activity
     * sets PLAYING or PAUSED again on every sync and each report marks the cache unsaved. It is
     * called outside the lock, since it broadcasts and may run code that reads this map.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        StatusListener listener;
        synchronized(this) {
            CacheItem item = this.obtain(key);
            if(item == null || item.state == state) return;
            item.state = state;
            listener = this.statusListener;
        }
        if(listener != null)
            listener.onStatusChanged(key, state);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = this.obtain(key);
        if(item != null)
            item.filePath = (path != null) ? path : "";
    }

    /**
     * A value that is no entry's key is taken as a cache path itself (an item's filePath), resolved
     * against the cache folder when it is relative.
     */
    public synchronized String getPath(String key) {
        CacheItem item = this.items.get(key);
        if(item != null) return item.filePath;
        if(key == null || key.length() <= 0) return "";
        return new File(key).isAbsolute() ? key : new File(this.getDirectory(), key).getAbsolutePath();
    }

    /**
     * The name is the URI's last path segment with anything but letters, digits, '.', '-' and '_'
     * replaced, prefixed with the URI's hash. So two URIs ending in the same name get different
     * files, while the same URI always gets the same file, which FileDownloader (asked not to
     * overwrite) then treats as already downloaded.
     */
    public String createPath(String key) {
        String name = (key != null) ? Uri.parse(key).getLastPathSegment() : null;
        if(name == null || name.length() <= 0)
            name = "audio";
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // Keeps the end, with the extension, within common file name limits.
        if(name.length() > 100)
            name = name.substring(name.length() - 100);
        String hash = Integer.toHexString(key != null ? key.hashCode() : 0);
        return new File(this.getDirectory(), hash + "_" + name).getAbsolutePath();
    }

    /**
     * Cached audio goes to the shared Music folder, so no Context is needed and the files stay
     * playable by other apps.
     */
    public String getDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "AudioCache").getAbsolutePath();
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = this.obtain(key);
        if(item != null)
            item.downloaded = downloaded;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * Unlike the other setters this creates no entry: an absent entry already reads as progress 0,
     * the only value callers set.
     */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = this.items.get(key);
        if(item != null)
            item.progress = progress;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return this.items.containsKey(key);
    }

    /**
     * Takes the entries this map lacks, and those downloaded in other but not here, so no finished
     * download is forgotten. The other map is copied first and then released, so the two locks are
     * never held together.
     */
    public void mergeFrom(AudioCacheMap other) {
        if(other == null || other == this) return;
        Map<String,CacheItem> theirs = other.snapshot();
        synchronized(this) {
            for(Map.Entry<String,CacheItem> e : theirs.entrySet()) {
                CacheItem mine = this.items.get(e.getKey());
                if(mine == null || (e.getValue().downloaded && !mine.downloaded))
                    this.items.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Writes the entries as one JSON object keyed by URI. The JSON is built under the lock and
     * written after it, so slow storage does not hold up the main thread.
     */
    public void write(OutputStream out) throws IOException {
        JSONObject json = new JSONObject();
        try {
            synchronized(this) {
                for(Map.Entry<String,CacheItem> e : this.items.entrySet()) {
                    CacheItem item = e.getValue();
                    JSONObject o = new JSONObject();
                    o.put("state", item.state.name());
                    o.put("path", item.filePath);
                    o.put("downloaded", item.downloaded);
                    o.put("progress", item.progress);
                    o.put("pinned", item.pinned);
                    json.put(e.getKey(), o);
                }
            }
        } catch(JSONException e) {
            throw new IOException(e);
        }
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Adds the entries written by write. Status listeners are not told, because loading is not a
     * change made by the user. A state name this version does not know reads as NONE.
     */
    public void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while((n = in.read(buffer)) != -1)
            bytes.write(buffer, 0, n);
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            Map<String,CacheItem> loaded = new LinkedHashMap<>();
            for(Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                try {
                    item.state = CacheItem.CacheState.valueOf(o.optString("state", "NONE"));
                } catch(IllegalArgumentException e) {
                    item.state = CacheItem.CacheState.NONE;
                }
                item.filePath = o.optString("path", "");
                item.downloaded = o.optBoolean("downloaded");
                item.progress = o.optInt("progress");
                item.pinned = o.optBoolean("pinned");
                loaded.put(key, item);
            }
            synchronized(this) {
                this.items.putAll(loaded);
            }
        } catch(JSONException e) {
            throw new IOException(e);
        }
    }

    private synchronized Map<String,CacheItem> snapshot() {
        Map<String,CacheItem> copy = new HashMap<>();
        for(Map.Entry<String,CacheItem> e : this.items.entrySet())
            copy.put(e.getKey(), e.getValue().copy());
        return copy;
    }

    /**
     * Callers hold the lock. A null key has no entry and gets none, since it cannot be written.
     */
    private CacheItem obtain(String key) {
        if(key == null) return null;
        CacheItem item = this.items.get(key);
        if(item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }
}
