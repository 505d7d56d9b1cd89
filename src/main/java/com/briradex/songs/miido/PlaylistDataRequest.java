package com.briradex.songs.miido;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches an M3U playlist over HTTP on the calling thread. Blank lines and comments (#) are
 * skipped; every other line is an entry.
 */
final class PlaylistDataRequest
	implements Runnable
{
	interface PlaylistCallback {
		void onPlaylistData(PlaylistData playlistData);

		/**
		 * Code -1: the playlist cannot be fetched. Code -3: it names no entry.
		 */
		void onError(String error, int code);
	}

	final String location;
	final PlaylistCallback callback;

	PlaylistDataRequest(String location, PlaylistCallback callback) {
		this.location = location;
		this.callback = callback;
	}

	@Override
	public final void run() {
		List<String> entries = new ArrayList<String>();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
			try {
				int code = connection.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				for (String line; (line = reader.readLine()) != null; ) {
					line = line.trim();
					if (line.length() > 0 && !line.startsWith("#"))
						entries.add(line);
				}
				reader.close();
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			callback.onError(e.toString(), -1);
			return;
		}
		if (entries.isEmpty())
			callback.onError("No entry in " + location, -3);
		else
			callback.onPlaylistData(new PlaylistData(entries));
	}
}
