package com.briradex.songs.miido;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's items by uri. AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater keep it in an
 * app file through readFile and writeFile.
 */
final class AudioCacheMap {

    interface DeleteCallback {
        void onDeleted(String fromUri, String filename, boolean successful);
    }

    /**
     * Stands for no map; the service replaces it with a map of its own.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteCallback deleteCallback;
    AudioCacheApi.StatusListener statusListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * The status listener hears only a status that differs from the one held.
     */
    void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = item(uri);
        if (item.status != status) {
            item.status = status;
            AudioCacheApi.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    void setFilePath(String uri, String filePath) {
        item(uri).filePath = filePath;
    }

    String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null ? item : CacheItem.empty());
    }

    boolean contains(String uri) {
        return items.containsKey(uri);
    }

    boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    /**
     * The app's own music folder on external storage, which the app may write without a
     * permission.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.briradex.songs.miido/files/" + Environment.DIRECTORY_MUSIC).getPath();
    }

    /**
     * A path in getDirectory named after the uri's last segment, with a number in front where that
     * name is taken by a file or another item.
     */
    String generateFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name == null || name.length() == 0 ? "audio" : name.replaceAll("[^\\w.-]", "_"));
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists() || holdsPath(file.getPath()); n++) {
            file = new File(getDirectory(), n + "_" + name);
        }
        return file.getPath();
    }

    private boolean holdsPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the other map's items, but keeps a downloaded item of this map over one that is not.
     * Where both downloaded a uri to different files, the other's file is deleted and the delete
     * callback told.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final String uri = entry.getKey();
            final CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(uri);
            if (mine == null || !mine.downloaded) {
                items.put(uri, theirs);
            } else if (theirs.downloaded && !mine.filePath.equals(theirs.filePath)) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean successful) {
                        if (deleteCallback != null) {
                            deleteCallback.onDeleted(uri, theirs.filePath, successful);
                        }
                    }
                }).execute(theirs.filePath);
            }
        }
    }

    /**
     * Throws FileNotFoundException when the app has no such file.
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.downloaded = in.readBoolean();
                item.filePath = Playlist.readString(in);
                map.items.put(uri, item);
            }
            return map;
        } finally {
            in.close();
        }
    }

    void writeFile(Context context, String filename) throws IOException {
        // a copy, so the count matches the items written while downloads change the map
        Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.downloaded);
                Playlist.writeString(out, item.filePath);
            }
        } finally {
            out.close();
        }
    }
}
