package com.briradex.songs.miido;

/**
 * The audio cache as its clients see it: AudioCacheService implements it, and a StatusListener
 * hears each item's status change.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String uriString, CacheItem.CacheStatus status);
    }
}
