package com.briradex.songs.miido;

import java.util.List;

/**
 * The entries of a fetched M3U playlist, in order.
 */
final class PlaylistData {
	final List<String> entries;

	PlaylistData(List<String> entries) {
		this.entries = entries;
	}
}
