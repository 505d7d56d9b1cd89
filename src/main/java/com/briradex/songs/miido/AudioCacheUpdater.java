package com.briradex.songs.miido;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the cache map of a playlist other than the current one, and
 * writes that playlist's file. The SAVED or ERROR broadcast carries the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_updater_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent!=null && "com.briradex.songs.miido.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.briradex.songs.miido.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.briradex.songs.miido.extra.KEY");
            String result = "ERROR";
            try {
                // the registered map holds the latest data; else the playlist's file does
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if(map==null) {
                    map = AudioCacheMap.readFile(this, filename);
                }
                map.setFilePath(key, intent.getStringExtra("com.briradex.songs.miido.extra.PATH"));
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.writeFile(this, filename);
                result = "SAVED";
            } catch (IOException e) {
            }
            Intent i = new Intent("com.briradex.songs.miido.AudioCacheUpdater.broadcast." + result);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
        stopForeground(true);
    }
}
