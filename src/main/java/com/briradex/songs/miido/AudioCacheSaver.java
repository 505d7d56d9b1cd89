package com.briradex.songs.miido;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered for FILENAME to that file; the result is broadcast as SAVED or
 * ERROR. Started in the foreground, it stays there until the file is written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a service started with startForegroundService, on the channel that
     * AudioCacheService creates.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_saver_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent!=null) {
            String filename = intent.getStringExtra("com.briradex.songs.miido.extra.FILENAME");
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            String result = "ERROR";
            if(map!=null) {
                try {
                    map.writeFile(this, filename);
                    result = "SAVED";
                } catch (IOException e) {
                }
            }
            Intent i = new Intent("com.briradex.songs.miido.AudioCacheSaver.broadcast." + result);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.briradex.songs.miido.extra.FILENAME", filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
        stopForeground(true);
    }
}
