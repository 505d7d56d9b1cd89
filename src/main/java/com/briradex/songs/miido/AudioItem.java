package com.briradex.songs.miido;

/**
 * One track of a playlist. The type tells how Audio521004 completes its track info.
 */
final class AudioItem {
	static final String TYPE_FILE = "file";
	static final String TYPE_STREAM = "stream";
	static final String TYPE_PLAYLIST = "playlist";

	final String location;
	final String title;
	final String description;
	final String type;

	AudioItem(String location, String title, String description, String type) {
		this.location = location;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
