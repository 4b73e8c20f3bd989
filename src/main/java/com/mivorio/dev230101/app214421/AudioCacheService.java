package com.mivorio.dev230101.app214421;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the audio file cache. It downloads files into the cache, deletes them,
 * and loads, saves and merges the cache files that keep track of the cached items.
 */

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Update the index of an item in the current cache.
     *
     * @param key Item key
     * @param index New index
     */
    public final void setItemIndex(String key, int index) {
        // Like the setters below, this does nothing without a current cache, which is the case
        // after onDestroy.
        if (null != mCurrentCache) {
            mCurrentCache.setIndex(key, index);
        }
    }

    /**
     * Update the index and status of an item in the current cache.
     *
     * @param key Key of item
     * @param idx Index of item
     * @param status New status
     */
    public final void setItemStatusAt(String key, int idx, CacheItem.CacheStatus status) {
        if (null != mCurrentCache) {
            mCurrentCache.setStatusAt(key, idx, status);
        }
    }

    /**
     * Update the status of an item based on its key
     *
     * @param key Key of item
     * @param status New status
     */
    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (null != mCurrentCache) {
            mCurrentCache.setStatus(key, status);
        }
    }

    /**
     * Update the downloaded flag of an item.
     *
     * @param key Key of item
     * @param downloaded True if the file has been downloaded
     */
    public final void setItemFlag(String key, boolean downloaded) {
        if (null != mCurrentCache) {
            mCurrentCache.setDownloaded(key, downloaded);
        }
    }

    /**
     * Retrieve the directory underlying the cache
     *
     * @return Directory of the current cache, or an empty string if there is no cache
     */
    public final String getCacheDirectory() {
        if (null != mCurrentCache) {
            return mCurrentCache.getDirectory();
        }
        return "";
    }

    /**
     * If the specified item is not already being downloaded or in the cache, this starts the
     * FileDownloader for it. The file is saved in the directory of the current cache.
     *
     * @param fileUri URI of file to download
     * @param overwrite If the file already exists in the cache, set this flag to cause it to be re-downloaded
     * @param autoPlay If true then the specified intent is sent as soon as the file is downloaded
     * @param intent PendingIntent to send once the file is downloaded
     * @return True if the download was initiated, is already pending, or the file is already in the cache
     */
    public final boolean download(String fileUri, boolean overwrite,
                                boolean autoPlay, PendingIntent intent) {
        // A URI that is already pending is reported as accepted without touching the cache, the
        // foreground state or the active count.
        if (isPendingDownload(fileUri)) {
            return true;
        }
        if ((null != mCurrentCache) && (null != fileUri) && (fileUri.length() > 0)) {
            if (!overwrite && mCurrentCache.isCached(fileUri)) {
                String path = mCurrentCache.getPath(fileUri);
                // Being marked as cached is not enough; the file must also exist on disk. If it
                // has been removed, the code falls through and downloads it again.
                if (new File(path).exists()) {
                    mCurrentCache.setStatus(fileUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fileUri, path);
                    return true;
                }
            }
            if (StorageUtils.isAvailable()) {
                mCurrentCache.setStatus(fileUri, CacheItem.CacheStatus.QUEUED);
                // Creates the cache directory if needed so the downloader can write into it.
                new File(mCurrentCache.getDirectory()).mkdirs();
                // The filename is stored before the TO_PATH extra below reads getPath for this
                // key.
                String filename = mCurrentCache.createFilename(fileUri);
                mCurrentCache.setFilename(fileUri, filename);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev230101.app214421.extra.FROM_URI", fileUri);
                downloadIntent.putExtra("com.mivorio.dev230101.app214421.extra.TO_PATH", mCurrentCache.getPath(fileUri));
                downloadIntent.putExtra("com.mivorio.dev230101.app214421.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev230101.app214421.extra.AUTOPLAY", autoPlay);
                // Tags the download with the cache file that was current when it was requested.
                // FileDownloaderReceiver later compares this tag with mCurrentFile. A match
                // updates the current cache; anything else is handed on to AudioCacheUpdater so
                // that cache file records it.
                downloadIntent.putExtra("com.mivorio.dev230101.app214421.extra.AUDIO_CACHE_FILENAME", mCurrentFile);
                downloadIntent.putExtra("com.mivorio.dev230101.app214421.extra.TIMESTAMP", System.currentTimeMillis());
                if (null != intent) {
                    downloadIntent.putExtra("com.mivorio.dev230101.app214421.extra.AUTOPLAY_INTENT", intent);
                }
                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the existing-file check above is skipped.
                downloadIntent.putExtra("com.mivorio.dev230101.app214421.extra.OVERWRITE", false);

                // HTML pages are not accepted as audio files
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev230101.app214421.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // Only a started download raises mActiveDownloads by one and puts the service in
                // the foreground; its end brings the count down again. The empty content text
                // clears the file name left in the shared builder by an earlier progress update.
                showForeground(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                // Tracked only after the downloader has been started. From here on, a repeated
                // download call for the same URI returns true at the top without starting a second
                // downloader.
                trackDownload(fileUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads a file without overwriting and without autoplay.
     *
     * @param fileUri URI of file to download
     * @return True if the download was initiated, is already pending, or the file is already in the cache
     */
    public final boolean download(String fileUri) {
        return download(fileUri, false, false, null);
    }

    /**
     * Given an item key, retrieves a CacheItem instance describing the item in the cache
     *
     * @param key Item to look up in the cache
     * @return Item in the cache, or an empty item if there is no cache
     */
    public final CacheItem getItem(String key) {
        if (null != mCurrentCache) {
            return mCurrentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Given an item key, checks whether the item is part of the current cache
     *
     * @param key Item to look up in the cache
     * @return True if the current cache contains the key
     */
    public final boolean isItemLoaded(String key) {
        if (null != mCurrentCache) {
            return mCurrentCache.containsKey(key);
        }
        return false;
    }

    /**
     * Given an item key, checks whether the item is cached.
     *
     * @param key Item to look up in the cache
     * @return True if the file is cached
     */
    public final boolean isCached(String key) {
        if (null != mCurrentCache) {
            return mCurrentCache.isCached(key);
        }
        return false;
    }

    /**
     * Given an item key, retrieves the path of the item in the cache.
     *
     * @param key Item to look up in the cache
     * @return Path of item in the cache
     */
    public final String getItemPath(String key) {
        if (null != mCurrentCache) {
            return mCurrentCache.getPath(key);
        }
        return "";
    }

    /**
     * Given an item key, retrieves the name of the item.
     *
     * @param key Item to look up in the cache
     * @return Name of item
     */
    public final String getItemName(String key) {
        if (null != mCurrentCache) {
            return mCurrentCache.getName(key);
        }
        return "";
    }

    /**
     * Checks whether a download is pending or in progress
     *
     * @param key Item to look up in the pending download list
     * @return True if item is in the download queue
     */
    final boolean isPendingDownload(String key) {
        return (null != mPendingDownloads) && (null != key) && mPendingDownloads.contains(key);
    }

    /**
     * If the file is in the cache, this method deletes it on a separate thread and
     * marks the item as not downloaded.
     *
     * @param uri URI of the item to be deleted
     * @return True if the item is cached and the deletion was handled
     */
    public final boolean deleteItem(final String uri) {
        if ((null != mCurrentCache) && (null != uri) && (uri.length() > 0) && StorageUtils.isAvailable()
                && mCurrentCache.isCached(uri)) {
            final String path = mCurrentCache.getPath(uri);
            // A cached item with an empty path still returns true, with nothing changed.
            if ((null != path) && (path.length() > 0)) {
                // Deletion runs through FileDeleter; its callback updates the item and broadcasts
                // the result. This method returns true before the file is gone.
                if (new File(path).exists()) {
                    // Held here, since onDestroy clears mCurrentCache before a late callback.
                    final AudioCacheMap cache = mCurrentCache;
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeletionComplete(boolean result) {
                            if (result) {
                                cache.setDownloaded(uri, false);
                                cache.setStatus(uri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(uri, path);
                                return;
                            }
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // The file is already missing, so the item is reset without any broadcast.
                    mCurrentCache.setDownloaded(uri, false);
                    mCurrentCache.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Get the default capacity for an audio cache (the number of items it's capable of storing)
     *
     * @return Default number of items an audio cache should hold
     */
    static int getDefaultCapacity() {
        // Capacity of every map this class creates.
        return 1024;
    }

    /**
     * Checks whether the specified key has been marked as not found.
     *
     * @param context Context
     * @param key Key to check
     */
    static boolean isNotFound(Context context, String key) {
        // key must not be null. An empty key returns false without reading preferences.
        if (key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != prefs) {
                // Reads the same preference file and "notfound_" prefix that markNotFound writes.
                return prefs.getBoolean("notfound_" + key, false);
            }
        }

        return false;
    }

    /**
     * Returns a cached AudioCacheMap based on its filename
     *
     * @param filename Filename to store the cache with
     * @return Cache or null
     */
    public static AudioCacheMap getCache(String filename) {
        // Returns null until the first putCache call creates the map.
        return ((null != filename) && (filename.length() > 0) && (null != mAudioCaches)) ?
                mAudioCaches.get(filename) :
                null;
    }

    /**
     * Saves the current cache under the specified filename
     *
     * @param filename Filename to store the cache with
     */
    final void saveCache(String filename) {
        startSaving(filename, mCurrentCache);
    }

    /**
     * Makes the cache associated with the specified filename the current cache. If no such
     * cache is held in memory, an empty cache is associated with the filename and the file
     * is loaded.
     *
     * @param filename Filename to load from app storage
     * @param mergeCurrent Merge the current cache into the cache found for the filename
     */
    final void loadCache(String filename, boolean mergeCurrent) {
        AudioCacheMap cache = getCache(filename);
        if (null == cache) {
            // With no map held yet, an empty map becomes current at once and is registered under
            // the name before the loader starts. Its contents arrive with the LOADED broadcast.
            // The previous current cache is not merged in this branch.
            mCurrentCache = new AudioCacheMap(getDefaultCapacity(), mDeleteListener);
            mCurrentCache.statusListener = mStatusListener;
            putCache(filename, mCurrentCache);
            loadFile(filename);
        } else {
            cache.deleteListener = mDeleteListener;
            cache.statusListener = mStatusListener;
            // The current cache is merged into the stored one, never the reverse, and only when
            // they are different objects.
            if (mergeCurrent && (null != mCurrentCache) && (cache != mCurrentCache)) {
                cache.mergeFrom(mCurrentCache);
            }
            mCurrentCache = cache;
        }
        mCurrentFile = filename;
    }

    /**
     * Stops holding the cache of the specified file in memory. A save of that file that has been
     * started reads the map through getCache on the saver's thread, so while it is pending the
     * map stays registered and the save is not lost.
     *
     * @param filename Filename of the cache to close
     */
    final void closeCache(String filename) {
        if ((null != filename) && (filename.length() > 0) && !filename.equals(mSavingFile)) {
            putCache(filename, null);
        }
    }

    /**
     * Keeps the playback position of an item on its record in the current cache.
     *
     * @param key Key of item
     * @param position Playback position in ms
     */
    public final void setPlaybackPosition(String key, int position) {
        if (null != mCurrentCache) {
            mCurrentCache.setPlaybackPosition(key, position);
            mLastChangeTime = System.currentTimeMillis();
        }
    }

    public AudioCacheService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0 on. On older versions the builder's
        // channel id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Must match the channel id given to the builder in getNotificationBuilder.
            String channelId = "audio_cache";
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        // Replace a missing or empty cache with a new one
        if ((null == mCurrentCache) || (AudioCacheMap.EMPTY == mCurrentCache)) {
            mCurrentCache = new AudioCacheMap(getDefaultCapacity(), mDeleteListener);
        }
        // Attached here because mStatusListener does not yet exist when the field initializer
        // builds the first map.
        mCurrentCache.statusListener = mStatusListener;

        if (null == mDownloaderReceiver) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev230101.app214421.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev230101.app214421.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev230101.app214421.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev230101.app214421.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev230101.app214421.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mDownloaderReceiver = new FileDownloaderReceiver();
            if (null != mDownloaderReceiver) {
                // LocalBroadcastManager delivers only broadcasts sent within this process.
                mBroadcastManager.registerReceiver(mDownloaderReceiver, downloaderFilter);
            }
        }

        if (null == mSaverReceiver) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev230101.app214421.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev230101.app214421.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev230101.app214421.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSaverReceiver = new AudioCacheSaverReceiver();
            if (null != mSaverReceiver) {
                mBroadcastManager.registerReceiver(mSaverReceiver, saverFilter);
                // Starts with no save in progress, so startSaving is not blocked by a leftover
                // name.
                mSavingFile = "";
            }
        }

        if (null == mLoaderReceiver) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev230101.app214421.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev230101.app214421.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev230101.app214421.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev230101.app214421.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mLoaderReceiver = new AudioCacheLoaderReceiver();
            if (null != mLoaderReceiver) {
                mBroadcastManager.registerReceiver(mLoaderReceiver, loaderFilter);
                // Starts with no load in progress, so loadFile is not blocked by a leftover name.
                mLoadingFile = "";
            }
        }

        // Register the cache updater receiver as well
        if (null == mUpdaterReceiver) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev230101.app214421.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev230101.app214421.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev230101.app214421.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mUpdaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != mUpdaterReceiver) {
                mBroadcastManager.registerReceiver(mUpdaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Unregister the broadcast receivers
        if (null != mDownloaderReceiver) {
            mBroadcastManager.unregisterReceiver(mDownloaderReceiver);
            mDownloaderReceiver = null;
        }
        if (null != mSaverReceiver) {
            mBroadcastManager.unregisterReceiver(mSaverReceiver);
            mSaverReceiver = null;
            mSavingFile = "";
        }
        if (null != mLoaderReceiver) {
            mBroadcastManager.unregisterReceiver(mLoaderReceiver);
            mLoaderReceiver = null;
            mLoadingFile = "";
        }
        if (null != mUpdaterReceiver) {
            mBroadcastManager.unregisterReceiver(mUpdaterReceiver);
            mUpdaterReceiver = null;
        }

        // Runs after mSavingFile has been reset to "". A save of the same file still in progress
        // therefore cannot make startSaving skip this final save. The saver's reply is not handled
        // by this instance, since its receiver is already unregistered.
        saveCurrentIfChanged();                     // Save any pending changes

        if (null != mCurrentCache) {                // Detach listeners before releasing the cache
            mCurrentCache.statusListener = null;
            mCurrentCache.deleteListener = null;
        }
        // Cleared only after all receivers are unregistered above, because the downloader receiver
        // dereferences mCurrentCache without a null check.
        mCurrentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action; a null action throws at the first equals.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev230101.app214421.AudioCache.action.START")) {

            // Do nothing on purpose

        } else if (action.equals("com.mivorio.dev230101.app214421.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If that is empty too,
            // saveCache does nothing.
            if ((null == filename) || (filename.length() == 0)) {
                if ((null != mCurrentFile) && (mCurrentFile.length() > 0)) {
                    filename = mCurrentFile;
                }
            }

            // Only save the cache if it shows that the cache has changed
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev230101.app214421.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED, the cache is saved even when nothing has changed.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev230101.app214421.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.FILENAME");
            if ((null == filename) || (filename.length() == 0)) {
                if ((null != mCurrentFile) && (mCurrentFile.length() > 0)) {
                    filename = mCurrentFile;
                }
            }
            // The loaded result becomes current only for mCurrentFile or when the loader flags it
            // MERGE_AND_DELETE. Other loads stay registered under their own name.
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev230101.app214421.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev230101.app214421.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app214421.extra.OVERWRITE", false);     // Don't redownload files you already have
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app214421.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214421.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev230101.app214421.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.FROM_URI");
            deleteItem(uri);
        }
        // The system does not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Whenever something unbinds from this service, return true
     * so that onRebind() is called when a client binds again.
     *
     * @param intent Intent calling onUnbind()
     * @return True to allow rebinding
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * This receiver gets notified when cache files have been loaded by the AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214421.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.FILENAME");
                if ((null != filename) && (filename.length() > 0)) {

                    // A loaded file flagged for merging is merged into the current cache and deleted
                    if (intent.getBooleanExtra("com.mivorio.dev230101.app214421.extra.MERGE_AND_DELETE", false)) {
                        // A merge of the current file into itself is ignored.
                        if ((null != filename) && (filename.length() > 0) && !filename.equals(mCurrentFile)) {

                            // Look up the cache so that it can be merged into the current cache
                            AudioCacheMap cache = getCache(filename);
                            if (null != cache) {

                                // Attach listeners
                                cache.deleteListener = mDeleteListener;
                                cache.statusListener = mStatusListener;

                                // Merge into the current cache and use the loaded cache as the new current cache
                                if ((cache != mCurrentCache) && (null != mCurrentCache)) {
                                    // Entries of the current cache are merged into the loaded
                                    // cache, not the other way round. The loaded map then
                                    // replaces the current one.
                                    cache.mergeFrom(mCurrentCache);
                                }
                                // From here the loaded map is stored under mCurrentFile. Its
                                // entry under its own filename is removed further down, so it
                                // is reachable only through the current file.
                                mCurrentCache = cache;

                                // Associate the merged cache with the current file
                                putCache(mCurrentFile, mCurrentCache);

                                // Delete the merged file on a separate thread
                                File deleteFile = getFileStreamPath(filename);
                                String deleteFilename = deleteFile.getAbsolutePath();
                                // The merged file is deleted asynchronously and the outcome is
                                // ignored. The name is marked as not found either way, so
                                // isNotFound reports true for it afterwards.
                                if (deleteFile.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onDeletionComplete(boolean result) {
                                        }
                                    }).execute(deleteFilename);
                                }

                                // Mark the merged file as not found
                                markNotFound(AudioCacheService.this, filename);

                                // Remove the cache entry too
                                if ((null != filename) && (filename.length() > 0) && (null != mAudioCaches)) {
                                    mAudioCaches.remove(filename);
                                }

                                // Stamps a change so the merged result counts as unsaved. It is
                                // then written by the next saveCurrentIfChanged call or
                                // ONLY_IF_CHANGED save.
                                mLastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(mCurrentFile)) {
                        // Load results for other files without the merge flag do not become
                        // current. If the map stored under this name is a different object from
                        // the current cache, the current entries are merged into it before it
                        // becomes current.
                        loadCache(filename, true);

                        // Clear the queued file if it's the one that was just loaded
                        if (filename.equals(mQueuedFile)) {
                            mQueuedFile = "";
                        }

                        mLastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        mLoadingFile = "";
                    } else if (filename.equals(mLoadingFile)) {
                        // The loader keeps the map under its own name, so only the marker is
                        // cleared and a later load of that file runs again.
                        mLoadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app214421.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.FILENAME");
                // Cancellations for a file other than the one being loaded are ignored.
                if ((null != filename) && filename.equals(mLoadingFile)) {
                    broadcastCancelled(filename);
                    mLoadingFile = "";
                }
            } else if ("com.mivorio.dev230101.app214421.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.FILENAME");
                // For a merge, a missing file is only remembered through markNotFound; no error is
                // broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev230101.app214421.extra.MERGE_AND_DELETE", false)) {

                    // Remember that the file to merge was not found
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((null != filename) && filename.equals(mLoadingFile)) {
                        broadcastError();
                        mLoadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app214421.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.FILENAME");
                // Errors while loading a file for merging are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev230101.app214421.extra.MERGE_AND_DELETE", false)) {
                    if ((null != filename) && filename.equals(mLoadingFile)) {
                        broadcastError();
                        mLoadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * This receiver gets notified when cache files have been saved by the AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214421.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.FILENAME");
                // Replies for a file other than the one being saved are ignored.
                if ((null != filename) && filename.equals(mSavingFile)) {
                    // Only a successful save moves mLastSaveTime. After a cancel or error,
                    // hasPendingChanges stays true, so the next conditional save tries again.
                    mLastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    mSavingFile = "";

                    // If a file to be loaded is waiting for the save operation to finish,
                    // start loading that cache file right away
                    if ((null != mQueuedFile) && (mQueuedFile.length() > 0)) {
                        loadFile(mQueuedFile);
                        mQueuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app214421.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.FILENAME");
                if ((null != filename) && filename.equals(mSavingFile)) {
                    broadcastCancelled(filename);
                    mSavingFile = "";

                    // If a file to be loaded is waiting for the save operation to finish,
                    // start loading that cache file right away
                    if ((null != mQueuedFile) && (mQueuedFile.length() > 0)) {
                        loadFile(mQueuedFile);
                        mQueuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app214421.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.FILENAME");
                if ((null != filename) && filename.equals(mSavingFile)) {
                    broadcastError();
                    mSavingFile = "";

                    // If a file to be loaded is waiting for the save operation to finish,
                    // start loading that cache file right away
                    if ((null != mQueuedFile) && (mQueuedFile.length() > 0)) {
                        loadFile(mQueuedFile);
                        mQueuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * This receiver is notified when the AudioCacheUpdater has recorded a downloaded file.
     * If autoplay was requested, the autoplay intent is sent.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app214421.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.KEY");
                if ((null != key) && (key.length() > 0)) {
                    final String path = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.PATH");

                    // The caller can request that an item be played once downloaded
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app214421.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214421.extra.AUTOPLAY_INTENT");
                        if (null != autoplayIntent) {
                            // A cancelled PendingIntent is ignored; the download is still treated
                            // as finished.
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Flag that we're done downloading this key
                    if (isPendingDownload(key)) {
                        if (null != mPendingDownloads) {
                            mPendingDownloads.remove(key);
                            if (mPendingDownloads.isEmpty()) {
                                // An empty set is dropped to null. isPendingDownload and
                                // trackDownload both accept a null set.
                                mPendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // When the last download is complete, stop being a foreground service
                        --mActiveDownloads;
                        // Clamped at zero so an extra completion cannot drive the count negative.
                        // Changes are saved before the foreground notification is removed.
                        if (mActiveDownloads <= 0) {
                            mActiveDownloads = 0;

                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev230101.app214421.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.KEY");
                if ((null != key) && (key.length() > 0)) {
                    // Same bookkeeping as SAVED, but nothing is broadcast for a cancelled update.
                    if (isPendingDownload(key)) {

                        // Flag that we're done downloading this key
                        if (null != mPendingDownloads) {
                            mPendingDownloads.remove(key);
                            if (mPendingDownloads.isEmpty()) {
                                mPendingDownloads = null;
                            }
                        }

                        // When the last download is complete, stop being a foreground service
                        --mActiveDownloads;
                        if (mActiveDownloads <= 0) {
                            mActiveDownloads = 0;

                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app214421.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.KEY");
                if ((null != key) && (key.length() > 0)) {
                    if (isPendingDownload(key)) {

                        // Flag that we're done downloading this key
                        if (null != mPendingDownloads) {
                            mPendingDownloads.remove(key);
                            if (mPendingDownloads.isEmpty()) {
                                mPendingDownloads = null;
                            }
                        }

                        // When the last download is complete, stop being a foreground service
                        --mActiveDownloads;
                        if (mActiveDownloads <= 0) {
                            mActiveDownloads = 0;

                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * This receiver updates the state of the cache as the FileDownloader reports files
     * downloading, downloaded, progressing, cancelled, or failed. Downloads that belong to
     * another cache file are handed on to the AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.AUDIO_CACHE_FILENAME");

            // True if the download was requested for the current cache file
            boolean wasExplicitlyRequested = ((null != filename) && filename.equals(mCurrentFile));
            if ("com.mivorio.dev230101.app214421.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.FROM_URI");
                // Untagged broadcasts are handled here only when the current cache already
                // contains the key.
                if ((null != key) && (key.length() > 0) &&
                        (wasExplicitlyRequested || mCurrentCache.containsKey(key))) {

                    String path = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.TO_PATH");

                    mCurrentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);

                    // Also tracks downloads started elsewhere that belong to the current cache, so
                    // later events treat them as pending. It does not change mActiveDownloads.
                    trackDownload(key);

                    // Broadcast that the download has started
                    broadcastDownloading(key, path);
                }
            }
            if ("com.mivorio.dev230101.app214421.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.FROM_URI");
                if ((null != key) && (key.length() > 0)) {

                    // A download tagged for another file still updates the current cache if that
                    // cache also holds the key. It is then handed to the updater below as well.
                    if (wasExplicitlyRequested || mCurrentCache.containsKey(key)) {

                        String path = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.TO_PATH");

                        // Indicate that an item has been downloaded into the cache
                        mCurrentCache.setDownloaded(key, true);
                        mCurrentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        // The caller can request that an item be played once downloaded
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app214421.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app214421.extra.AUTOPLAY_INTENT");
                            if (null != autoplayIntent) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Flag that we're done downloading this key
                        boolean wasPendingDownload = (wasExplicitlyRequested || isPendingDownload(key));
                        if (null != mPendingDownloads) {
                            mPendingDownloads.remove(key);
                            if (mPendingDownloads.isEmpty()) {
                                mPendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // When the last download is complete, stop being a foreground service
                        if (wasPendingDownload) {
                            --mActiveDownloads;
                            if (mActiveDownloads <= 0) {
                                mActiveDownloads = 0;

                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads tagged for another cache file, or not tagged at all, take this
                    // path. The updater is started only when file name, key and path are all
                    // non-empty, so untagged downloads are not recorded in any cache file.
                    if (!wasExplicitlyRequested) {

                        // Let the AudioCacheUpdater record the download in the cache file it belongs to
                        String path = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.TO_PATH");

                        if ((filename != null) && !filename.isEmpty() &&
                                (key != null) && !key.isEmpty() &&
                                (path != null) && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev230101.app214421.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (null != intent) {
                                // Copies every downloader extra first, including AUTOPLAY and
                                // AUTOPLAY_INTENT. The explicit extras that follow overwrite
                                // same-named entries, so they must stay after this call.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev230101.app214421.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.mivorio.dev230101.app214421.extra.KEY", key);
                            updaterIntent.putExtra("com.mivorio.dev230101.app214421.extra.PATH", path);

                            // On Android 8.0 and later, a service started this way must call
                            // startForeground shortly after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app214421.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.FROM_URI");
                if ((null != key) && (key.length() > 0) && (wasExplicitlyRequested || mCurrentCache.containsKey(key))) {
                    long progress = intent.getLongExtra("com.mivorio.dev230101.app214421.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev230101.app214421.extra.TOTAL_BYTES", 0);

                    // Extract the file name from the full path
                    String path = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.TO_PATH");
                    String title = "";
                    if (null != path) {
                        title = path;
                        // Example: "a/b/track.mp3" gives "track.mp3". A backslash is looked for
                        // only when the path holds no forward slash; a path with neither separator
                        // is shown whole.
                        int idx = title.lastIndexOf('/');
                        if (idx < 0) {
                            idx = title.lastIndexOf('\\');
                        }
                        if (idx >= 0) {
                            title = title.substring(idx + 1);
                        }
                    }

                    // Byte counts are cast to int for setProgress. A size of 2,147,483,648 bytes
                    // or more is truncated to its low 32 bits.
                    Notification notification = getNotificationBuilder().setContentText(title).setProgress((int) total, (int) progress, false).build();
                    // Uses the foreground notification's id, so each update replaces that
                    // notification in place instead of adding another.
                    mNotificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev230101.app214421.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.FROM_URI");
                if ((null != key) && (key.length() > 0)) {

                    if (wasExplicitlyRequested || mCurrentCache.containsKey(key)) {
                        mCurrentCache.setStatus(key, CacheItem.CacheStatus.CANCELLED);

                        // Flag that we're done downloading this key if it was queued
                        boolean wasPendingDownload = (wasExplicitlyRequested || isPendingDownload(key));
                        if (null != mPendingDownloads) {
                            mPendingDownloads.remove(key);
                            if (mPendingDownloads.isEmpty()) {
                                mPendingDownloads = null;
                            }
                        }

                        // When the last download is complete, stop being a foreground service
                        if (wasPendingDownload) {
                            --mActiveDownloads;
                            if (mActiveDownloads <= 0) {
                                mActiveDownloads = 0;

                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app214421.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.FROM_URI");
                if ((null != key) && (key.length() > 0)) {

                    if (wasExplicitlyRequested || mCurrentCache.containsKey(key)) {
                        mCurrentCache.setStatus(key, CacheItem.CacheStatus.ERROR);

                        // Pass along errors or other messages from the downloader
                        String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app214421.extra.ERROR_MESSAGE");
                        if ((null != errorMessage) && (errorMessage.length() > 0)) {
                            broadcastErrorMessage(errorMessage);
                        } else {
                            broadcastError();
                        }

                        // Flag that we're done downloading this key if it was queued
                        boolean wasPendingDownload = (wasExplicitlyRequested || isPendingDownload(key));
                        if (null != mPendingDownloads) {
                            mPendingDownloads.remove(key);
                            if (mPendingDownloads.isEmpty()) {
                                mPendingDownloads = null;
                            }
                        }

                        // When the last download is complete, stop being a foreground service
                        if (wasPendingDownload) {
                            --mActiveDownloads;
                            if (mActiveDownloads <= 0) {
                                mActiveDownloads = 0;

                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    //region Private members
    private Set<String> mPendingDownloads;
    private int mActiveDownloads;
    String mCurrentFile = "";
    private String mQueuedFile = "";
    private String mSavingFile;
    private String mLoadingFile;

    /**
     * Identifies the time when the current cache was last modified
     */
    private long mLastChangeTime;

    /**
     * Identifies the time when the current cache was last saved to disk
     */
    private long mLastSaveTime;

    private FileDownloaderReceiver mDownloaderReceiver;
    private AudioCacheSaverReceiver mSaverReceiver;
    private AudioCacheLoaderReceiver mLoaderReceiver;
    private AudioCacheUpdaterReceiver mUpdaterReceiver;
    private NotificationManager mNotificationManager;
    LocalBroadcastManager mBroadcastManager;
    private NotificationCompat.Builder mNotificationBuilder;
    private AudioCacheApi.StatusListener mListener;

    /**
     * Caches shared among instances of this service, keyed by cache filename.
     */
    private static Map<String, AudioCacheMap> mAudioCaches = null;

    private void showForeground(Notification notification) {

        // Count the active downloads so that the service leaves the foreground
        // only after the last one has finished
        ++mActiveDownloads;

        // The progress updates use the same id, so they replace this notification rather than
        // adding new ones.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Associate the specified cache with the specified cache file
     *
     * @param filename Filename of the cache file
     * @param cache Cache to associate, or null to remove the association
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        // Null or empty names are ignored, and a null map removes the entry. The map is static, so
        // every instance of the service shares it.
        if ((null != filename) && (filename.length() > 0)) {
            if (null == mAudioCaches) {
                mAudioCaches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (null != mAudioCaches) {
                if (null != cache) {
                    mAudioCaches.put(filename, cache);
                } else {
                    mAudioCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Saves mCurrentFile only when a status change or merge has happened since the last successful
     * save.
     */
    private void saveCurrentIfChanged() {
        if (hasPendingChanges()) {
            saveCache(mCurrentFile);
        }
    }

    /**
     * On successful completion of a saving operation, broadcast a message so that
     * listeners know the file has been saved
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214421.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214421.extra.FILENAME", filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A key was already in the cache
     *
     * @param key
     * @param path
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214421.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214421.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev230101.app214421.extra.TO_PATH", path);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * On successful completion of a loading operation, broadcast a message so that
     * listeners know the file has been loaded
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214421.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214421.extra.FILENAME", filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * If loading or saving a cache file has been cancelled, broadcast a message so that
     * listeners know
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214421.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214421.extra.FILENAME", filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * If an error has occurred, broadcast a message so that listeners
     * know an error has occurred
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214421.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is empty for errors that carry no detail.
        intent.putExtra("com.mivorio.dev230101.app214421.extra.FILE", "");
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error with the downloader's message in the file extra
     */
    private void broadcastErrorMessage(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214421.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This overload puts the message itself in the FILE extra. The two-argument overload puts
        // it in ERROR_MESSAGE and the item in FILE, so listeners read both.
        intent.putExtra("com.mivorio.dev230101.app214421.extra.FILE", errorMessage);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error message concerning the specified file
     *
     * @param file File the error concerns
     * @param errorMessage Message describing the error
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214421.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214421.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev230101.app214421.extra.FILE", file);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast that a key has completed downloading
     *
     * @param key
     * @param path
     */
    final void broadcastDownloaded(String key, String path) {

        // Indicate that a file has been downloaded and should be dealt with now
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214421.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214421.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev230101.app214421.extra.TO_PATH", path);
        mBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {

        // Indicate that a file has started downloading
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214421.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214421.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev230101.app214421.extra.TO_PATH", path);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Checks whether the cache has changed and it makes sense to save
     *
     * @return True if there are changes
     */
    private boolean hasPendingChanges() {
        // Both times come from System.currentTimeMillis. A change stamped in the same millisecond
        // as the last save is not treated as pending.
        return (mLastChangeTime > mLastSaveTime);
    }

    /**
     * Declared above mCurrentCache on purpose. Instance field initializers run in textual order,
     * so this listener already exists when the mCurrentCache initializer passes it to the new
     * AudioCacheMap. Moved below that field, it would be handed to the map as null.
     */
    private AudioCacheMap.DeleteListener mDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String uri, String filename, boolean success) {
            if (success) {
                broadcastDeleted(uri, filename);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * This is the current cache associated with the current file
     */
    AudioCacheMap mCurrentCache = new AudioCacheMap(getDefaultCapacity(), mDeleteListener);

    /**
     * This listener is declared after mCurrentCache, so the field initializer cannot attach it.
     * onCreate, loadCache and the loader receiver attach it to each map that becomes current.
     * Every status change stamps mLastChangeTime, which hasPendingChanges compares against
     * mLastSaveTime.
     */
    private AudioCacheApi.StatusListener mStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            mLastChangeTime = System.currentTimeMillis();

            // Broadcast the status to anyone who's listening
            broadcastStatusChange(key, status);

            // Additionally, inform the listener if one is set
            if (null != mListener) {
                mListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Notify any interested parties that the status has been updated. The status
     * is passed as the name of the enumerated value.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214421.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status must not be null. It is sent as its enum constant name, for example "DOWNLOADED".
        intent.putExtra("com.mivorio.dev230101.app214421.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev230101.app214421.extra.FILE", key);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a file deletion event to all listeners
     *
     * @param key Uri of deleted file
     * @param filename Local filename of file
     */
    final void broadcastDeleted(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev230101.app214421.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev230101.app214421.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev230101.app214421.extra.TO_PATH", filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Create or return a notification builder that updates as the download progresses
     *
     * @return NotificationBuilder to use during download
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (mNotificationBuilder == null) {
            // Built once and shared. Content text and progress set by one caller stay on the
            // builder for the next build. setOnlyAlertOnce keeps repeated progress updates from
            // alerting again.
            mNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return mNotificationBuilder;
    }

    /**
     * Track a single download as pending.
     *
     * @param key Uri of download
     */
    private void trackDownload(String key) {
        if (null == mPendingDownloads) {
            // Created lazily because the set is dropped to null whenever it empties.
            mPendingDownloads = new ArraySet<String>();
        }
        mPendingDownloads.add(key);
    }

    /**
     * Starts the AudioCacheLoader for the specified cache file
     *
     * @param filename Filename of file to load from app storage
     */
    final void loadFile(String filename) {
        // A repeated request for the file already loading is dropped. mLoadingFile is cleared by
        // the loader receiver when that file loads, is cancelled or fails.
        if ((null != filename) && (filename.length() > 0) && !filename.equals(mLoadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev230101.app214421.extra.FILENAME", filename);
            // Set before the loader starts, so a request arriving meanwhile sees the load as
            // running.
            mLoadingFile = filename;

            startService(intent);

            // The queued file is being loaded now
            if (filename.equals(mQueuedFile)) {
                mQueuedFile = "";
            }
        }
    }

    /**
     * Marks the specified filename as not found in SharedPreferences
     *
     * @param context Context
     * @param filename Filename to mark
     */
    private static void markNotFound(Context context, String filename) {
        if ((null != filename) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Start saving a cache file, unless that file is already being saved.
     *
     * @param filename Filename to store the cache
     * @param cache Cache to store
     */
    private void startSaving(String filename, AudioCacheMap cache) {

        // A second request for the file already being saved is dropped, not queued. mSavingFile is
        // cleared only by the saver receiver or by onDestroy.
        if ((null != filename) && (filename.length() > 0) && (null != cache) && !filename.equals(mSavingFile)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);

            // Associate this map with the target file so that the saver can find it
            putCache(filename, cache);
            intent.putExtra("com.mivorio.dev230101.app214421.extra.FILENAME", filename);
            mSavingFile = filename;

            // On Android 8.0 and later, the saver must call startForeground shortly after it
            // starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }
    //endregion
}
