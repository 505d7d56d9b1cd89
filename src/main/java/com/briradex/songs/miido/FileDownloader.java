/*
 * Downloads one file over HTTP(S) on the service's worker thread and writes it to TO_PATH. Any
 * request extras are echoed on every status broadcast. The download fails with an error when the
 * response code is not 200 or when the MIME type is on the rejected list. Progress is reported at
 * a throttled rate while the file is written. Any IOException deletes the target file and
 * broadcasts ERROR with the exception text.
 */
package com.briradex.songs.miido;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S). Each broadcast, DOWNLOADING, PROGRESS, DOWNLOADED or
 * ERROR, carries the extras the download was started with.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent==null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.briradex.songs.miido.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.briradex.songs.miido.extra.TO_PATH"));
        // Sent as the Accept header only when present; a null extra leaves the request without
        // one.
        String acceptHeader = intent.getStringExtra("com.briradex.songs.miido.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.briradex.songs.miido.extra.UNACCEPTABLE_MIME_TYPES");
        // DOWNLOADING is sent before connecting, so listeners hear it even when the connection
        // then fails.
        broadcast(status(intent, "DOWNLOADING"));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                if(acceptHeader!=null) {
                    connection.setRequestProperty("Accept", acceptHeader);
                }
                int code = connection.getResponseCode();
                // Any code other than 200 fails, 206 and 304 included; the code and message become
                // the error text.
                if(code!=HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                // "text/html; charset=utf-8" is checked as "text/html"
                String contentType = connection.getContentType();
                // A missing Content-Type becomes "", which matches a rejected type only if "" is
                // on the list. For example, "Audio/MPEG; x=1" becomes "audio/mpeg".
                String mimeType = (contentType==null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT));
                if(unacceptableMimeTypes!=null && unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Content-Type " + mimeType + " is not accepted");
                }
                // This is -1 when the length is unknown. progress then never equals total, so only
                // the time gate triggers progress broadcasts.
                long total = connection.getContentLengthLong();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[65536];
                    long progress = 0;
                    // Starting at 0 makes the first chunk always send a progress broadcast.
                    long lastProgressTime = 0;
                    for(int n; (n = in.read(buffer))!=-1; ) {
                        out.write(buffer, 0, n);
                        progress += n;
                        // at most four progress broadcasts a second, and one at the end
                        if(progress==total || System.currentTimeMillis()-lastProgressTime>=250) {
                            lastProgressTime = System.currentTimeMillis();
                            broadcast(status(intent, "PROGRESS")
                                    .putExtra("com.briradex.songs.miido.extra.PROGRESS_BYTES", progress)
                                    .putExtra("com.briradex.songs.miido.extra.TOTAL_BYTES", total));
                        }
                    }
                } finally {
                    // The file is closed before DOWNLOADED is sent, so receivers find it complete.
                    out.close();
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            broadcast(status(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // Removes a partial file. When the failure came before the file was opened, there may
            // be nothing to delete.
            file.delete();
            broadcast(status(intent, "ERROR").putExtra("com.briradex.songs.miido.extra.ERROR_MESSAGE", e.toString()));
        }
    }

    private static Intent status(Intent request, String result) {
        Intent i = new Intent("com.briradex.songs.miido.FileDownloader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras onto the status, so receivers can tell downloads apart by
        // FROM_URI or TO_PATH.
        return i.putExtras(request);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
