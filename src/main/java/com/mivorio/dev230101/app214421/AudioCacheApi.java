package com.mivorio.dev230101.app214421;

/**
 * The audio cache as seen by its users.
 */
interface AudioCacheApi {

    /**
     * Told whenever the status of an item in the cache is set.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
