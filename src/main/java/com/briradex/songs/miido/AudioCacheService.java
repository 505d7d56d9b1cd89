/*
 * Runs an Android service that holds the active audio cache map and coordinates separate loader,
 * saver, downloader and updater components through in-process local broadcasts. Commands arrive
 * through onStartCommand or the public methods. The service starts the matching worker by intent
 * and records which filename is loading or saving. Its four inner receivers then match each reply
 * against those fields before clearing them and sending an AudioCache.* broadcast of their own.
 * Maps are shared through the static cacheMaps table keyed by filename, and startSave puts the map
 * there before launching the saver. pendingDownloads and activeDownloads decide when the
 * foreground download notification is dropped, and every status change stamps lastUpdateTime so a
 * save happens only when something changed.
 */
package com.briradex.songs.miido;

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
 * Keeping AudioCacheMap objects inside a Service ensure they persist beyond short service receiver calls.
 */

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles replies from the saver. A reply counts only if its filename equals savingFilename,
     * so replies for other files are ignored. Each counted outcome clears savingFilename and then
     * starts the load held in pendingLoadFilename, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.briradex.songs.miido.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.briradex.songs.miido.extra.FILENAME");
                // A null FILENAME extra or a name other than the one being saved fails this test.
                // That includes a reply to a save started before onCreate reset savingFilename.
                if(filename!=null && filename.equals(savingFilename)) {
                    // Recording the time the save started makes hasChanged false until a later
                    // status change moves lastUpdateTime past it. For example, an update at 1000
                    // followed by a save started at 1200 leaves nothing to save; an update made
                    // while the save ran is saved next time.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    // While savingFilename holds this name, startSave skips new requests for the
                    // same file, so it must be cleared before another save of that file can start.
                    savingFilename = "";
                    // loadFile clears pendingLoadFilename itself when it starts that load. The
                    // reset after it also drops the deferred load when loadFile skips it because
                    // the same file is already loading.
                    if(pendingLoadFilename!=null && pendingLoadFilename.length()>0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if("com.briradex.songs.miido.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // continue with pending file to load(!)
                String filename = intent.getStringExtra("com.briradex.songs.miido.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so hasChanged stays true and the
                // next saveCurrentIfChanged tries the save again.
                if(filename!=null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(pendingLoadFilename!=null && pendingLoadFilename.length()>0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if("com.briradex.songs.miido.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // continue with pending file to load(!)
                String filename = intent.getStringExtra("com.briradex.songs.miido.extra.FILENAME");
                // The failure is reported through broadcastError, which carries an empty FILE
                // extra. As with a cancel, lastSaveTime is not moved, so the unsaved changes still
                // count as changed.
                if(filename!=null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if(pendingLoadFilename!=null && pendingLoadFilename.length()>0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the loader. The MERGE_AND_DELETE extra, false when absent, picks
     * between two modes. In plain mode the loaded map becomes current. In merge-and-delete mode
     * the loaded playlist's map absorbs the current map and takes its place, and the loaded
     * playlist itself is removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if("com.briradex.songs.miido.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.briradex.songs.miido.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.briradex.songs.miido.extra.MERGE_AND_DELETE", false);
                if(filename!=null && filename.length()>0) {
                    if(mergeAndDelete) {
                        // if it's currently set to the original playlist, don't have any data to delete
                        if(filename.length()>0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            // getCacheMap returns null when nothing is registered under this name.
                            // In that case nothing changes and no LOADED broadcast is sent.
                            if(map!=null) {
                                // The adopted map must report deletions and status changes to this
                                // service, just like a map created here.
                                map.deleteCallback = mapDeleteCallback;
                                map.statusListener = statusListener;
                                // if not the same reference, merge the old current cache into the given map
                                if ( map!=cacheMap && cacheMap!=null ) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // The merged map is registered under the current name. If
                                // currentFilename is empty, putCacheMap ignores the call.
                                putCacheMap(currentFilename, cacheMap);

                                // remove the file of the deleted playlist from the file system
                                File deletePlaylistFile = getFileStreamPath(filename);
                                String deletePlaylistFileFullPath = deletePlaylistFile.getAbsolutePath();
                                if(deletePlaylistFile.exists()) {
                                    // The delete runs as a task whose result is not examined,
                                    // since NoOpFileDeleteCallback does nothing with it.
                                    FileDeleteTask.FileDeleteCallback deletePlaylistCallback = new NoOpFileDeleteCallback(AudioCacheService.this, deletePlaylistFileFullPath);
                                    new FileDeleteTask(deletePlaylistCallback).execute(deletePlaylistFileFullPath);
                                }

                                // because now the cached data was purged along with the playlist, mark as such
                                markNotFound(AudioCacheService.this, filename);
                                // This removes only the deleted playlist's entry. The merged map
                                // stays registered under currentFilename, which differs from this
                                // name here.
                                if(cacheMaps!=null) cacheMaps.remove(filename);
                                // Stamping the update time makes hasChanged true, so the merged
                                // data is written by the next save that checks for changes.
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // we'll allow "empty" but initialized maps to be set as the current
                        if(filename.equals(currentFilename)) {
                            // Passing true merges the current map's entries into the loaded one.
                            // If no map is registered for this name, setCurrentFile creates an
                            // empty one and calls loadFile. Because loadingFilename is cleared
                            // only afterwards, that call returns without starting the load again
                            // whenever loadingFilename still holds this name.
                            setCurrentFile(filename, true);
                            // pending?
                            if(filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            // Marking the time makes the merged result count as a change to be
                            // saved.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }

                }
            } else if("com.briradex.songs.miido.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.briradex.songs.miido.extra.FILENAME");
                // A cancel counts only for the load now in progress, so a stale cancel cannot
                // clear a newer load.
                if(filename!=null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if("com.briradex.songs.miido.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.briradex.songs.miido.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.briradex.songs.miido.extra.MERGE_AND_DELETE", false);
                // A missing file in merge-and-delete mode is recorded silently. In plain mode, a
                // missing file for the active load is reported as a general error.
                if(mergeAndDelete) {
                    // mark as not found so doesn't reload later
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if(filename!=null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if("com.briradex.songs.miido.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.briradex.songs.miido.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.briradex.songs.miido.extra.MERGE_AND_DELETE", false);
                // Errors during merge-and-delete loads are ignored. Only the active plain load is
                // reported and cleared.
                if(!mergeAndDelete && filename!=null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }


    /**
     * Handles downloader replies keyed by FROM_URI. AUDIO_CACHE_FILENAME names the playlist that
     * was current when startDownload queued the item, which is what isCurrent checks against now.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.briradex.songs.miido.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is false when the extra is missing or the user has since switched
            // playlists. In that case the current map is touched only if it already holds the URI.
            boolean isCurrent = (filename!=null && filename.equals(currentFilename));
            if("com.briradex.songs.miido.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.briradex.songs.miido.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0) {
                    // note: don't add a file to a playlist that was previously deleted UNLESS it was set as the "current" playlist
                    if( isCurrent || cacheMap.contains(fromUri) ) {
                        String toPath = intent.getStringExtra("com.briradex.songs.miido.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // startDownload has already added this URI. Because pendingDownloads is a
                        // set, adding it again leaves a single entry.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            } else if("com.briradex.songs.miido.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.briradex.songs.miido.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0) {
                    // release records whether this reply ends one of the downloads counted in
                    // activeDownloads.
                    boolean release = false;

                    // note: don't add a file to a playlist that was previously deleted UNLESS it was set as the "current" playlist
                    if( isCurrent || cacheMap.contains(fromUri) ) {
                        String toPath = intent.getStringExtra("com.briradex.songs.miido.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // if autoplay is set, send the given pending intent
                        boolean autoplay = intent.getBooleanExtra("com.briradex.songs.miido.extra.AUTOPLAY", false);
                        if(autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.briradex.songs.miido.extra.AUTOPLAY_INTENT");
                            if ( autoplayIntent != null ) { // send the given pending intent
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This must be computed before the URI is removed from pendingDownloads
                        // below, or isPending would always report false here.
                        release = (isCurrent || isPending(fromUri));
                        if(pendingDownloads!=null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                // An empty set is replaced by null. isPending and
                                // addPendingDownload both accept null.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two downloads start and activeDownloads becomes 2. The first
                        // finishing reply lowers it to 1 and the notification stays. The second
                        // lowers it to 0, which saves the current map if it changed and removes
                        // the notification. The clamp keeps a reply that is counted twice from
                        // pushing the count below zero.
                        if(release) { // release the foreground notification
                            activeDownloads--;
                            if(activeDownloads<=0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // for a file of another playlist, have the updater record the downloaded file for that playlist
                    if(!isCurrent) {

                        String toPath = intent.getStringExtra("com.briradex.songs.miido.extra.TO_PATH");
                        if ( filename!=null && filename.length()>0 && fromUri!=null && fromUri.length()>0 && toPath!=null && toPath.length()>0 ) {
                            Intent updaterIntent = new Intent("com.briradex.songs.miido.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent!=null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.briradex.songs.miido.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.briradex.songs.miido.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.briradex.songs.miido.extra.PATH", toPath);
                            // ContextCompat.startForegroundService uses startForegroundService on
                            // API 26 and later and plain startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }

                }
            } else if("com.briradex.songs.miido.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.briradex.songs.miido.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0) {
                    // note: don't add a file to a playlist that was previously deleted UNLESS it was set as the "current" playlist
                    if( isCurrent || cacheMap.contains(fromUri) ) {
                        // Both byte counts default to 0 when absent. They are narrowed to int for
                        // setProgress, which keeps them exact up to Integer.MAX_VALUE.
                        long progress = intent.getLongExtra("com.briradex.songs.miido.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.briradex.songs.miido.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.briradex.songs.miido.extra.TO_PATH"); // filename
                        String displayName = "";
                        if(filePath!=null) {
                            // The display name is the text after the last '/', or after the last
                            // '\' if there is no '/'. For example "/data/music/song.mp3" becomes
                            // "song.mp3", and a path with neither separator is shown whole.
                            int index = filePath.lastIndexOf('/');
                            if(index<0) index = filePath.lastIndexOf('\\');
                            if(index>=0) {
                                displayName = filePath.substring(index+1);
                            } else {
                                displayName = filePath;
                            }
                        }
                        Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int)total, (int)progress, false).build();
                        // The same id is used by startForeground, so each progress update replaces
                        // the foreground notification in place instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if("com.briradex.songs.miido.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.briradex.songs.miido.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0) {
                    // note: don't add a file to a playlist that was previously deleted UNLESS it was set as the "current" playlist
                    if( isCurrent || cacheMap.contains(fromUri) ) {
                        // A cancel follows the same release and pending cleanup as a finished
                        // download, but sends no DOWNLOADED broadcast.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        boolean release = ( isCurrent || isPending(fromUri) );
                        if(pendingDownloads!=null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if(release) { // release the foreground notification
                            activeDownloads--;
                            if(activeDownloads<=0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if("com.briradex.songs.miido.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.briradex.songs.miido.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0) {
                    // note: don't add a file to a playlist that was previously deleted UNLESS it was set as the "current" playlist
                    if( isCurrent || cacheMap.contains(fromUri) ) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String msg = intent.getStringExtra("com.briradex.songs.miido.extra.ERROR_MESSAGE");
                        // With a message, the ERROR broadcast puts the message text in the FILE
                        // extra. Without one, broadcastError sends an empty FILE extra.
                        if(msg!=null && msg.length()>0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.briradex.songs.miido.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.briradex.songs.miido.extra.FILE", msg);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean release = ( isCurrent || isPending(fromUri) );
                        if(pendingDownloads!=null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if(release) { // release the foreground notification
                            activeDownloads--;
                            if(activeDownloads<=0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, keyed by the item URI in KEY. A saved reply fires
     * any autoplay intent and always broadcasts DOWNLOADED. Every reply type lowers
     * activeDownloads only when the URI is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.briradex.songs.miido.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.briradex.songs.miido.extra.KEY");
                if(key!=null && key.length()>0) {
                    String path = intent.getStringExtra("com.briradex.songs.miido.extra.PATH");
                    // if autoplay is set, send the given pending intent
                    boolean autoplay = intent.getBooleanExtra("com.briradex.songs.miido.extra.AUTOPLAY", false);
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.briradex.songs.miido.extra.AUTOPLAY_INTENT");
                        if ( autoplayIntent != null ) { // send the given pending intent
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // a pending download also counts toward the foreground notification
                    boolean release = ( isPending(key) );
                    if(release) {
                        if(pendingDownloads!=null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if(activeDownloads<=0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.briradex.songs.miido.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.briradex.songs.miido.extra.KEY");
                if(key!=null && key.length()>0) {
                    // make sure we stop the notification if the download is still pending
                    boolean release = ( isPending(key) );
                    if(release) {
                        if(pendingDownloads!=null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads<=0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.briradex.songs.miido.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.briradex.songs.miido.extra.KEY");
                if(key!=null && key.length()>0) {
                    // make sure we stop the notification if the download is still pending
                    boolean release = ( isPending(key) );
                    if(release) {
                        if(pendingDownloads!=null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if(activeDownloads<=0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance, so a bound client can call
        // the public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // broadcastManager must exist before the receivers below are registered with it.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The "audio_cache" channel is created only on API 26 and later, where it is needed. Low
        // importance with lights, vibration and badge off keeps the download notification quiet,
        // and VISIBILITY_SECRET hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel ("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // on startup, if the audio map is null or we find a stray static one hold over, just create a new one
        if(cacheMap==null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapDeleteCallback);
        }
        // ensure status changes of the map are reported here
        cacheMap.statusListener = statusListener;

        // The null checks register each receiver once per instance. onDestroy unregisters the
        // receivers and sets these fields back to null.
        if(downloaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.briradex.songs.miido.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.briradex.songs.miido.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.briradex.songs.miido.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.briradex.songs.miido.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.briradex.songs.miido.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver!=null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver==null) {
            IntentFilter filter = new IntentFilter("com.briradex.songs.miido.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.briradex.songs.miido.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.briradex.songs.miido.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver!=null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The receivers and onDestroy reset this field to "". Starting from "" keeps the
                // field in that same state from the beginning.
                savingFilename = "";
            }
        }

        if(loaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.briradex.songs.miido.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.briradex.songs.miido.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.briradex.songs.miido.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.briradex.songs.miido.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver!=null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if(updaterReceiver==null) {
            IntentFilter filter = new IntentFilter("com.briradex.songs.miido.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.briradex.songs.miido.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.briradex.songs.miido.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver!=null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. Actions not listed here are ignored. START_NOT_STICKY
        // means the system does not recreate the service after killing it unless new start intents
        // are pending.
        String action = intent.getAction();
        if(action.equals("com.briradex.songs.miido.AudioCache.action.START")) {
            // nothing
        } else if(action.equals("com.briradex.songs.miido.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.briradex.songs.miido.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // startSave ignores the request.
            if((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0) {
                filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.briradex.songs.miido.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save runs only when a status change came after the start of
            // the last completed save.
            if(!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if(action.equals("com.briradex.songs.miido.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.briradex.songs.miido.extra.FILENAME");
            // The same fallback applies to loading. loadFile ignores an empty name and a file that
            // is already loading.
            if((filename==null || filename.length()==0) && currentFilename!=null && currentFilename.length()>0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if(action.equals("com.briradex.songs.miido.AudioCache.action.SET_ITEM")) {
            // nothing
        } else if(action.equals("com.briradex.songs.miido.AudioCache.action.DOWNLOAD")) {
            // The boolean result of startDownload is not used on this path. Outcomes reach
            // listeners through the broadcasts that startDownload and the receivers send.
            startDownload(intent.getStringExtra("com.briradex.songs.miido.extra.FROM_URI"),
                    intent.getBooleanExtra("com.briradex.songs.miido.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.briradex.songs.miido.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.briradex.songs.miido.extra.AUTOPLAY_INTENT") );
        } else if(action.equals("com.briradex.songs.miido.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.briradex.songs.miido.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no worker reply can change state while the service
        // tears down.
        if(downloaderReceiver!=null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver!=null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if(loaderReceiver!=null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver!=null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSave registers the map in the static cacheMaps table before launching the saver, so
        // the map stays reachable there after the field below is cleared.
        saveCurrentIfChanged();

        if(cacheMap !=null) {
            // The map can outlive this service in cacheMaps, so its listener and callback are
            // detached to keep it from calling into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();



    }

    /**
     * Sends a general error whose FILE extra is an empty string. All broadcast helpers send
     * through LocalBroadcastManager, so only receivers in this process see them.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.briradex.songs.miido.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.briradex.songs.miido.extra.FILE", ""); // note: this broadcast doesn't send a filename
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Unlike broadcastError, this sends both the item in FILE and a readable text in
     * ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String errorMsg) {
        Intent i = new Intent();
        i.setAction("com.briradex.songs.miido.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.briradex.songs.miido.extra.ERROR_MESSAGE", errorMsg);
        i.putExtra("com.briradex.songs.miido.extra.FILE", file);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.briradex.songs.miido.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.briradex.songs.miido.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.briradex.songs.miido.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.briradex.songs.miido.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.briradex.songs.miido.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.briradex.songs.miido.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUri, String toFile) {
        Intent i = new Intent();
        i.setAction("com.briradex.songs.miido.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.briradex.songs.miido.extra.FROM_URI", fromUri);
        i.putExtra("com.briradex.songs.miido.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastDownloading(String fromUri, String toFile) {
        Intent i = new Intent();
        i.setAction("com.briradex.songs.miido.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.briradex.songs.miido.extra.FROM_URI", fromUri);
        i.putExtra("com.briradex.songs.miido.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromUri, String toFile) {
        Intent i = new Intent();
        i.setAction("com.briradex.songs.miido.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.briradex.songs.miido.extra.FROM_URI", fromUri);
        i.putExtra("com.briradex.songs.miido.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * If no map is registered for the name, a fresh empty map becomes current and is registered,
     * and a load of the file starts. Otherwise the registered map is reattached to this service
     * and, when mergeInCurrent is true and it differs from cacheMap, absorbs the current map's
     * entries. The outgoing map is not saved here. It stays in cacheMaps only if it was put there
     * earlier.
     */
    final void setCurrentFile(String filename, boolean mergeInCurrent) {
        // if there is no map for the file yet, create one and load it; otherwise make it current
        // we'll allow "empty" but initialized maps to be set as the current
        AudioCacheMap map = getCacheMap(filename);
        if(map==null) {
            cacheMap = new AudioCacheMap(mapDeleteCallback);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            map.deleteCallback = mapDeleteCallback;
            map.statusListener = statusListener;
            if(mergeInCurrent) {
                if(cacheMap!=null && map!=cacheMap) map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    final boolean isPending(String fromUri) {
        // Accepts a null set or a null URI and then reports false.
        return (pendingDownloads!=null && fromUri!=null && pendingDownloads.contains(fromUri));
    }

    private void addPendingDownload(String fromUri) {
        if(pendingDownloads==null) {
            // The set is created lazily and set back to null whenever it becomes empty.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    final void saveCache(String filename) {
        // The filename may differ from currentFilename. startSave then registers the current map
        // under that other name as well.
        startSave(filename, cacheMap);
    }

    final void loadFile(String filename) {
        if(filename!=null && filename.length()>0) {
            // A request for the file already loading is skipped. loadingFilename is set before the
            // loader starts, so its reply can be matched by the loader receiver.
            if(!filename.equals(loadingFilename)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.briradex.songs.miido.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(i);
                // if this was indeed the filename created as a pending load(!), just clear
                if(filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * True only when a status change is newer than the start of the last completed save. Both
     * times start at 0, so a fresh service reports no change.
     */
    private boolean hasChanged() {
        return (lastUpdateTime>lastSaveTime);
    }

    /**
     * Used when downloads settle and when the service is destroyed. It saves under currentFilename
     * only when hasChanged is true.
     */
    private void saveCurrentIfChanged() {
        if(hasChanged()) {
            startSave(currentFilename, cacheMap);
        }
    }

    private void startSave(String filename, AudioCacheMap map) {
        if(filename!=null && filename.length()>0 && map!=null) {
            // Example: a save of "a" starts at 1000, so saveStartTime is 1000. A second request at
            // 1100 is skipped here. When SAVED arrives, lastSaveTime becomes 1000, so an update
            // stamped 1050 still counts as a change and is written by the next save.
            if(!filename.equals(savingFilename)) {	// if currently saving the same filename, just wait and don't bother starting up this intent
                Intent i = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, map);
                i.putExtra("com.briradex.songs.miido.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                // The saver is started as a foreground service. On API 26 and later, that requires
                // the saver to promote itself to the foreground.
                ContextCompat.startForegroundService(this, i);
            }
        }
    }

    /**
     * These accessors go straight to the active map. After onDestroy has nulled cacheMap they do
     * nothing, or they return false, "" or CacheItem.empty().
     */
    public final void setItemStatus(String uriString, CacheItem.CacheStatus status) {
        if(cacheMap!=null) {
            cacheMap.setStatus(uriString, status);
        }
    }

    public final void setItemProgress(String uriString, int progress) {
        if(cacheMap!=null) {
            cacheMap.setProgress(uriString, progress);
        }
    }

    public final void setItemFlag(String uriString, boolean value) {
        if(cacheMap!=null) {
            cacheMap.setDownloaded(uriString, value);
        }
    }

    public final CacheItem getItem(String uriString) {
        return (cacheMap!=null ? cacheMap.getItem(uriString) : CacheItem.empty());
    }

    public final boolean containsItem(String uriString) {
        return (cacheMap!=null && cacheMap.contains(uriString));
    }

    public final boolean isCached(String uriString) {
        return (cacheMap!=null && cacheMap.isCached(uriString));
    }

    public final String getFilePath(String uriString) {
        return (cacheMap!=null ? cacheMap.getFilePath(uriString) : "");
    }

    public final boolean downloadFile(String uriString) {
        // This is a plain download request with no overwrite and no autoplay.
        return startDownload(uriString, false, false, null);
    }

    /**
     * The flag lives in the private "AudioCacheService" preferences file. The method is static so
     * other components can check it without a service instance. An empty name reports false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean output = false;
        if(filename.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs!=null) {
                output = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return output;
    }

    private static void markNotFound(Context context, String filename) {
        if(filename!=null && filename.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs!=null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor!=null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background. Nothing in this class clears the flag once set.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns true when the URI is already pending, when it is already cached with its file on
     * disk, or when a download was launched. It returns false when there is no map, the URI is
     * empty, or the network is unavailable. The pending check comes first so a repeated request
     * does not raise activeDownloads again.
     */
    public final boolean startDownload(String fromUri, boolean forceOverwrite, boolean isOnAutoplay, PendingIntent autoplayIntent) {

        if(isPending(fromUri)) return true;

        boolean result = false;

        if(cacheMap!=null && fromUri!=null && fromUri.length()>0) {

            // if the item is already cached and the file is on disk, just mark it "ready" and broadcast that
            // UNLESS it's explicitly to be overwritten
            if(!forceOverwrite && cacheMap.isCached(fromUri)) {
                // Being marked cached is not enough: if the recorded file no longer exists,
                // control falls through and the item is downloaded again.
                String toFile = cacheMap.getFilePath(fromUri);
                boolean exists = (new File(toFile).exists());
                if(exists) {
                    // technically, it immediately becomes "ready"
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    Intent i = new Intent();
                    i.setAction("com.briradex.songs.miido.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.briradex.songs.miido.extra.FROM_URI", fromUri);
                    i.putExtra("com.briradex.songs.miido.extra.TO_PATH", toFile);
                    broadcastManager.sendBroadcast(i);
                    return true;
                }
            }

            // Without a network, the item's status is left unchanged and false is returned.
            if(NetworkUtil.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // create directories first
                new File(cacheMap.getDirectory()).mkdirs();
                // A fresh file path is generated and stored on each download, so the downloader
                // and the map agree on the target.
                String toFile = cacheMap.generateFilePath(fromUri);
                cacheMap.setFilePath(fromUri, toFile);

                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.briradex.songs.miido.extra.FROM_URI", fromUri);
                i.putExtra("com.briradex.songs.miido.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                i.putExtra("com.briradex.songs.miido.extra.ACCEPT_HEADER", "audio/*");	// filter out anything but audio for this
                i.putExtra("com.briradex.songs.miido.extra.AUTOPLAY", isOnAutoplay);
                // This tag lets FileDownloaderReceiver later work out whether the reply still
                // belongs to the current playlist.
                i.putExtra("com.briradex.songs.miido.extra.AUDIO_CACHE_FILENAME", currentFilename);
                i.putExtra("com.briradex.songs.miido.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent!=null) i.putExtra("com.briradex.songs.miido.extra.AUTOPLAY_INTENT", autoplayIntent);

                i.putExtra("com.briradex.songs.miido.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                i.putStringArrayListExtra("com.briradex.songs.miido.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // A download that starts adds one to activeDownloads and puts the service in the
                // foreground with empty text.
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(i);

                // The URI is recorded after the downloader has been started. The receivers then
                // use the pending set to decide which replies lower activeDownloads.
                addPendingDownload(fromUri);

                result = true;
            }
        }
        return result;
    }

    /**
     * Returns true whenever the URI is cached in the active map, even when the file was already
     * missing or the delete is still running. The real outcome arrives later as a DELETED
     * broadcast or an ERROR broadcast with a message.
     */
    public final boolean deleteCachedFile(final String fromUri) {

        boolean result = false;

        if(cacheMap!=null) {

            if(fromUri!=null && fromUri.length()>0) {

                if(cacheMap.isCached(fromUri)) {
                    // now attempt to delete from the file system
                    final String toFile = cacheMap.getFilePath(fromUri);
                    if(toFile!=null && toFile.length()>0) {
                        File file = new File(toFile);
                        if(file.exists()) {	// only if the file truly exists...

                            // The callback reads the cacheMap field when it runs, so it updates
                            // whichever map is current at that moment.
                            FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onDeleteFinished(boolean successful) {
                                    if(successful) {
                                        // remove it from the audio map
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(fromUri, toFile);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toFile));
                                    }
                                }
                            });
                            fdt.execute(toFile);

                        } else {
                            // treat it as ready so that further operations can be attempted
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * URIs whose downloads still hold a share of activeDownloads. The set is null when empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Holds a load deferred until a save finishes. An empty string means no load is waiting.
     */
    private String pendingLoadFilename = "";

    /**
     * The file whose load is in progress, or "" when none is. Loader replies are matched against
     * it.
     */
    private String loadingFilename;

    /**
     * The file whose save is in progress, or "" when none is. Saver replies are matched against
     * it.
     */
    private String savingFilename;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // the file whose cache map is currently active, so the open cache can be saved
    String currentFilename = "";

    /*
     * cache maps by filename, shared so the saver and loader can reach the latest data
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    // the foreground "downloading" notification
    private NotificationCompat.Builder notificationBuilder;
    /**
     * In-process broadcast hub, set in onCreate and used for all sends and receiver registrations.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Counts the downloads currently holding the foreground notification. When it reaches 0, the
     * notification is removed, and it is clamped so it never goes below 0.
     */
    private int activeDownloads;

    /**
     * Set by statusListener and by the loader merges. hasChanged compares it with lastSaveTime.
     */
    private long lastUpdateTime;
    private long lastSaveTime;
    /**
     * Time the latest save began. It is copied to lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime;

    /**
     * The builder is created once and reused, so progress updates change the same notification.
     * setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * callbacks for map state changes
     */

    private AudioCacheMap.DeleteCallback mapDeleteCallback = new AudioCacheMap.DeleteCallback() {
        // Field initializers run in order, so this callback already exists when the cacheMap
        // initializer below passes it in. Successful deletions become DELETED broadcasts, and
        // failures become an ERROR broadcast with a localized message.
        @Override
        public final void onDeleted(String fromUri, String filename, boolean successful) {
            if(successful) {
                broadcastDeleted(fromUri, filename);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    // the active map
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteCallback);

    /**
     * This listener is declared after the cacheMap initializer, so the first map is built without
     * it and onCreate attaches it.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        // on any status change, update the "last update" time and broadcast the change
        @Override
        public final void onStatusChanged(String uriString, CacheItem.CacheStatus status) {
            // This timestamp is what hasChanged compares against, so every status change makes the
            // next conditional save go ahead.
            lastUpdateTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.briradex.songs.miido.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.briradex.songs.miido.extra.STATUS", status.name());
            i.putExtra("com.briradex.songs.miido.extra.FILE", uriString);
            broadcastManager.sendBroadcast(i);

            // After the STATUS_CHANGE broadcast, the change is also passed to the optional
            // listener when one is set.
            if(listener!=null) listener.onStatusChanged(uriString, status);
        }
    };

    private AudioCacheApi.StatusListener listener;


    /**
     * A null map removes the entry, and an empty or null filename is ignored. The
     * ConcurrentHashMap is created on first use and, being static, outlives any single service
     * instance.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if(filename!=null && filename.length()>0) {
            if(cacheMaps==null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if(cacheMaps!=null) {
                if(map!=null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null name, before any map has been stored, or when no entry
     * exists for the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap output = null;
        if(filename!=null && filename.length()>0) {
            if(cacheMaps!=null) {
                output = cacheMaps.get(filename);
            }
        }
        return output;
    }

}
