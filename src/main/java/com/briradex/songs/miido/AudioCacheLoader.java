package com.briradex.songs.miido;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a playlist's cache map from its file and registers it with AudioCacheService; the result
 * is broadcast as LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent==null) {
            return;
        }
        String filename = intent.getStringExtra("com.briradex.songs.miido.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.briradex.songs.miido.extra.MERGE_AND_DELETE", false);
        String result = "LOADED";
        // a file marked not found was purged along with its playlist, so it is not read again
        if(filename==null || filename.length()==0 || AudioCacheService.isNotFound(this, filename)) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.readFile(this, filename));
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent i = new Intent("com.briradex.songs.miido.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.briradex.songs.miido.extra.FILENAME", filename);
        i.putExtra("com.briradex.songs.miido.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
