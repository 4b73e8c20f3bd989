package com.mivorio.dev230101.app214421;

/**
 * One record of the audio cache: whether the file of a URI has been downloaded, the name of that
 * file inside the cache directory, and the item's status in the list.
 */
class CacheItem {

    enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * True once the file has been downloaded into the cache
     */
    boolean cached;

    /**
     * Name of the file inside the cache directory, or null before one is given
     */
    String filename;

    CacheStatus status = CacheStatus.NONE;

    /**
     * Position of the item in its playlist, -1 if unknown
     */
    int index = -1;

    /**
     * Playback position in ms
     */
    int playbackPosition;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        cached = other.cached;
        filename = other.filename;
        status = other.status;
        index = other.index;
        playbackPosition = other.playbackPosition;
    }

    /**
     * @return A new item that is not cached, has no file and no status
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
