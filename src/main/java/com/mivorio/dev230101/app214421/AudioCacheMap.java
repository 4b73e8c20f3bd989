package com.mivorio.dev230101.app214421;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The records of the audio cache, keyed by item URI, in the order they were added. When a new
 * item would exceed the capacity, the oldest item is dropped and its file deleted. The map is
 * shared between the main thread and the loader, saver and updater threads, so every access is
 * synchronized.
 */
class AudioCacheMap {

    /**
     * Told when the file of an item dropped for capacity has been deleted, or could not be.
     */
    interface DeleteListener {
        void onDelete(String uri, String filename, boolean success);
    }

    /**
     * Stands for "no cache". It is never filled.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile DeleteListener deleteListener;
    volatile AudioCacheApi.StatusListener statusListener;

    private final int mCapacity;
    private final LinkedHashMap<String, CacheItem> mItems = new LinkedHashMap<String, CacheItem>();

    /**
     * @param capacity Most items the map holds; 0 or less for no limit
     * @param listener Listener told about files deleted for capacity, or null
     */
    AudioCacheMap(int capacity, DeleteListener listener) {
        mCapacity = capacity;
        deleteListener = listener;
    }

    /**
     * @return The directory on external storage that holds the cached files
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getAbsolutePath();
    }

    synchronized void setIndex(String key, int index) {
        obtain(key).index = index;
    }

    void setStatusAt(String key, int index, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.index = index;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        notifyStatus(key, status);
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).cached = downloaded;
    }

    synchronized void setFilename(String key, String filename) {
        obtain(key).filename = filename;
    }

    synchronized void setPlaybackPosition(String key, int position) {
        obtain(key).playbackPosition = position;
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = mItems.get(key);
        return (null != item) ? item.status : CacheItem.CacheStatus.NONE;
    }

    synchronized boolean isCached(String key) {
        CacheItem item = mItems.get(key);
        return (null != item) && item.cached;
    }

    synchronized boolean containsKey(String key) {
        return mItems.containsKey(key);
    }

    /**
     * @return A copy of the item, or an empty item if the key is not in the map
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = mItems.get(key);
        return (null != item) ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * @return The name of the item's file in the cache directory, or "" if it has none
     */
    synchronized String getName(String key) {
        CacheItem item = mItems.get(key);
        return ((null != item) && (null != item.filename)) ? item.filename : "";
    }

    /**
     * @return Full path of the item's file, or "" if the item has no file name
     */
    String getPath(String key) {
        String filename = getName(key);
        return (filename.length() > 0) ? new File(getDirectory(), filename).getAbsolutePath() : "";
    }

    /**
     * Makes a file name for a URI: the name the URI gives, made safe for a file system, after a
     * hash of the whole URI so that equal names from different places don't collide. The same URI
     * always gives the same name.
     */
    String createFilename(String uri) {
        String name = URLUtil.guessFileName(uri, null, null).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    /**
     * Copies the items of another map into this one. For a key both hold, the other map's item
     * replaces this one's, unless only this one has a downloaded file.
     */
    void mergeFrom(AudioCacheMap other) {
        if ((null == other) || (other == this)) {
            return;
        }
        Map<String, CacheItem> items = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem mine = mItems.get(entry.getKey());
                if ((null != mine) && mine.cached && !entry.getValue().cached) {
                    continue;
                }
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * @return The map as JSON: {"items": [{"uri", "cached", "filename", "status", "index", "playbackPosition"}, ...]}
     */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : mItems.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("uri", entry.getKey());
            object.put("cached", item.cached);
            if (null != item.filename) {
                object.put("filename", item.filename);
            }
            object.put("status", item.status.name());
            object.put("index", item.index);
            object.put("playbackPosition", item.playbackPosition);
            array.put(object);
        }
        return new JSONObject().put("items", array).toString();
    }

    /**
     * Adds the items of a JSON text written by toJson.
     *
     * @throws JSONException if the text is not such JSON
     * @throws IllegalArgumentException if a status is unknown
     */
    void readJson(String json) throws JSONException {
        JSONArray array = new JSONObject(json).getJSONArray("items");
        Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.cached = object.optBoolean("cached");
            item.filename = object.has("filename") ? object.getString("filename") : null;
            item.status = CacheItem.CacheStatus.valueOf(object.optString("status", CacheItem.CacheStatus.NONE.name()));
            item.index = object.optInt("index", -1);
            item.playbackPosition = object.optInt("playbackPosition");
            items.put(object.getString("uri"), item);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : mItems.entrySet()) {
            items.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return items;
    }

    private void notifyStatus(String key, CacheItem.CacheStatus status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (null != listener) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * @return The item for the key, added if missing
     */
    private CacheItem obtain(String key) {
        CacheItem item = mItems.get(key);
        if (null == item) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Puts an item, dropping the oldest items beyond the capacity. The files of dropped items
     * are deleted.
     */
    private void put(String key, CacheItem item) {
        mItems.put(key, item);
        if (mCapacity > 0) {
            Iterator<Map.Entry<String, CacheItem>> it = mItems.entrySet().iterator();
            while ((mItems.size() > mCapacity) && it.hasNext()) {
                Map.Entry<String, CacheItem> eldest = it.next();
                if (ObjectUtils.equal(eldest.getKey(), key)) {
                    continue;
                }
                it.remove();
                CacheItem old = eldest.getValue();
                if (old.cached && (null != old.filename) && (old.filename.length() > 0)) {
                    deleteDropped(eldest.getKey(), new File(getDirectory(), old.filename).getAbsolutePath());
                }
            }
        }
    }

    private void deleteDropped(final String uri, final String path) {
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onDeletionComplete(boolean result) {
                DeleteListener listener = deleteListener;
                if (null != listener) {
                    listener.onDelete(uri, path, result);
                }
            }
        }).execute(path);
    }
}
