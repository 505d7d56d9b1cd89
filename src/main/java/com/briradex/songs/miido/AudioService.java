package com.briradex.songs.miido;

/**
 * The audio side's view of the playlist. Nothing in this app plays audio yet: this class only
 * keeps the playlist that the playlist manager hands it.
 */
final class AudioService {
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * The expanded source is dropped, so the next load replaces it.
	 */
	static void onPlaylistExpanded(Playlist source) {
		Playlist held = playlist;
		if (held != null && source != null && held.id != null && held.id.equals(source.id))
			playlist = null;
	}
}
