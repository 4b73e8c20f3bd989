package com.mivorio.dev230101.app214421;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: KEY is marked
 * downloaded at PATH in AUDIO_CACHE_FILENAME, and the file is saved. The result is broadcast with
 * KEY, PATH and every extra of the request (AUTOPLAY, AUTOPLAY_INTENT). It is started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager mBroadcastManager;

    /**
     * Set when the service is destroyed while an update runs on the worker thread
     */
    private volatile boolean mCancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this, R.string.audio_cache_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        mCancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((null == intent) || !"com.mivorio.dev230101.app214421.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.PATH");
        if ((null == filename) || (filename.length() == 0) || (null == key) || (key.length() == 0)
                || (null == path) || (path.length() == 0)) {
            broadcast("com.mivorio.dev230101.app214421.AudioCacheUpdater.broadcast.ERROR", intent);
            return;
        }
        try {
            // A map held in memory for the file is updated, so a later save of it keeps the
            // record. Otherwise the file is read, or a new cache started if there is none.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (null == cache) {
                try {
                    cache = AudioCacheLoader.readCache(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            if (mCancelled) {
                broadcast("com.mivorio.dev230101.app214421.AudioCacheUpdater.broadcast.CANCELLED", intent);
                return;
            }
            // The path is the cache directory plus the file name, as AudioCacheMap.getPath makes it
            cache.setFilename(key, new File(path).getName());
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.writeCache(this, filename, cache);
            broadcast("com.mivorio.dev230101.app214421.AudioCacheUpdater.broadcast.SAVED", intent);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev230101.app214421.AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }

    private void broadcast(String action, Intent request) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (null != request.getExtras()) {
            intent.putExtras(request.getExtras());
        }
        mBroadcastManager.sendBroadcast(intent);
    }
}
