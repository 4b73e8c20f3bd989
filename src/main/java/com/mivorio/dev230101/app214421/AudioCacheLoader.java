package com.mivorio.dev230101.app214421;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a cache file from the app's private files and registers the loaded map with
 * AudioCacheService under the file's name. The result is broadcast with the FILENAME and
 * MERGE_AND_DELETE extras of the request.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager mBroadcastManager;

    /**
     * Set when the service is destroyed while a load runs on the worker thread
     */
    private volatile boolean mCancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        mCancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.FILENAME");
        boolean merge = intent.getBooleanExtra("com.mivorio.dev230101.app214421.extra.MERGE_AND_DELETE", false);
        if ((null == filename) || (filename.length() == 0)) {
            broadcast("com.mivorio.dev230101.app214421.AudioCacheLoader.broadcast.ERROR", filename, merge);
            return;
        }
        try {
            AudioCacheMap cache = readCache(this, filename);
            if (mCancelled) {
                broadcast("com.mivorio.dev230101.app214421.AudioCacheLoader.broadcast.CANCELLED", filename, merge);
                return;
            }
            AudioCacheService.putCache(filename, cache);
            broadcast("com.mivorio.dev230101.app214421.AudioCacheLoader.broadcast.LOADED", filename, merge);
        } catch (FileNotFoundException e) {
            broadcast("com.mivorio.dev230101.app214421.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, merge);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev230101.app214421.AudioCacheLoader.broadcast.ERROR", filename, merge);
        }
    }

    /**
     * Reads a cache file written by AudioCacheSaver.
     *
     * @param context Context whose private files hold the file
     * @param filename Name of the file
     * @return A new map holding the file's items, without listeners
     * @throws FileNotFoundException if there is no such file
     */
    static AudioCacheMap readCache(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        cache.readJson(bytes.toString("UTF-8"));
        return cache;
    }

    private void broadcast(String action, String filename, boolean merge) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214421.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev230101.app214421.extra.MERGE_AND_DELETE", merge);
        mBroadcastManager.sendBroadcast(intent);
    }
}
