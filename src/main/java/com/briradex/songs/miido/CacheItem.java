package com.briradex.songs.miido;

/**
 * What the cache knows of one uri: its status, download progress, whether its file was downloaded
 * and where that file is.
 */
final class CacheItem {

    enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    CacheStatus status = CacheStatus.READY;
    int progress;
    boolean downloaded;
    String filePath = "";

    /**
     * The item of a uri the cache doesn't hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
