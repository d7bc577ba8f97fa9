package com.cyrevik.Al_Shatri;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a CacheItem for each url, kept in a private JSON file named by its owner. The
 * downloaded files themselves live in the cache directory on external storage. Maps are filled
 * from worker threads (loader, updater), hence the concurrent map.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String path, String fullpath, boolean ok);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public AudioCacheListener.StatusListener statusListener;
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The item for key, added when new; a null key gets a throwaway item. */
    private CacheItem item(String key) {
        if (key == null) {
            return new CacheItem();
        }
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem created = new CacheItem();
            item = items.putIfAbsent(key, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        if (item.state != state) {
            item.state = state;
            AudioCacheListener.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    }

    public void setMerged(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /** Only the file's name is kept: the files always live in the cache directory. */
    public void setPath(String key, String fullPath) {
        item(key).filename = new File(fullPath).getName();
    }

    /** A file in the cache directory named from the url, prefixed by the url's hash so urls ending alike don't share a file. */
    public String createPath(String key) {
        String name = String.format("%08x_%s", key.hashCode(), URLUtil.guessFileName(key, null, null));
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    /** The file of a known key; else name taken as a file name inside the cache directory. */
    public String getPath(String name) {
        CacheItem item = getItem(name);
        String filename = (item.filename != null && item.filename.length() > 0) ? item.filename : name;
        return new File(getCacheDirectory(), filename).getAbsolutePath();
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.cyrevik.Al_Shatri/files/audio_cache").getAbsolutePath();
    }

    /** Copies the other map's items in, replacing those of the same keys. */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /** Reads the private file filename; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Downloader.copy(in, bytes);
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.downloaded = entry.optBoolean("downloaded");
                item.filename = entry.optString("filename", null);
                item.state = CacheItem.CacheState.valueOf(entry.optString("state", "NONE"));
                item.progress = entry.optInt("progress");
                map.items.put(key, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable audio cache " + filename, e);
        } finally {
            in.close();
        }
    }

    /** Writes the items as JSON to the private file filename. */
    void save(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject value = new JSONObject()
                    .put("downloaded", item.downloaded)
                    .put("state", item.state.name())
                    .put("progress", item.progress);
                if (item.filename != null) {
                    value.put("filename", item.filename);
                }
                json.put(entry.getKey(), value);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
