package com.briradex.songs.miido;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. PlaylistLoader reads and writes it as an app file; PlaylistExpander
 * builds it from string arrays.
 */
final class Playlist {
	String id;
	String name;
	String description;
	String category;
	String artwork;
	String attributes;
	final List<AudioItem> tracks = new ArrayList<AudioItem>();

	private Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Takes what the loader read.
	 */
	Playlist(PlaylistLoader loader, Context context) {
		this(loader.playlist.id, loader.playlist.name);
		description = loader.playlist.description;
		category = loader.playlist.category;
		artwork = loader.playlist.artwork;
		attributes = loader.playlist.attributes;
		tracks.addAll(loader.playlist.tracks);
	}

	/**
	 * A null string is written as a false flag, so it reads back as null.
	 */
	static void writeString(DataOutputStream out, String value) throws IOException {
		out.writeBoolean(value != null);
		if (value != null)
			out.writeUTF(value);
	}

	static String readString(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	/**
	 * Reads a playlist file, or writes one. The file holds the save time, the playlist's fields and
	 * its tracks.
	 */
	static final class PlaylistLoader {
		enum State { LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		volatile State state = State.LOADING;
		long timestamp;
		private final Playlist playlist;

		PlaylistLoader() {
			this(new Playlist((String) null, null));
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file. A cancel between tracks stops
		 * the load with state CANCELLED.
		 */
		void load(Context context, String filename) throws IOException {
			DataInputStream in = null;
			try {
				in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
				timestamp = in.readLong();
				playlist.id = readString(in);
				playlist.name = readString(in);
				playlist.description = readString(in);
				playlist.category = readString(in);
				playlist.artwork = readString(in);
				playlist.attributes = readString(in);
				for (int count = in.readInt(); count > 0; count--) {
					if (isCancelled())
						return;
					playlist.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
				}
				state = State.LOADED;
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			} finally {
				if (in != null)
					in.close();
			}
		}

		void save(DataOutputStream out) throws IOException {
			timestamp = System.currentTimeMillis();
			out.writeLong(timestamp);
			writeString(out, playlist.id);
			writeString(out, playlist.name);
			writeString(out, playlist.description);
			writeString(out, playlist.category);
			writeString(out, playlist.artwork);
			writeString(out, playlist.attributes);
			out.writeInt(playlist.tracks.size());
			for (AudioItem track : playlist.tracks) {
				writeString(out, track.location);
				writeString(out, track.title);
				writeString(out, track.description);
				writeString(out, track.type);
			}
		}
	}

	/**
	 * Builds a playlist from parallel string arrays, one track per file. A cancel stops adding
	 * tracks.
	 */
	static final class PlaylistExpander {
		enum State { PENDING, RUNNING, DONE, CANCELLED }

		volatile State state = State.PENDING;
		String description;
		String category;
		String artwork;
		String attributes;
		private final Playlist playlist;

		PlaylistExpander(String id, String name) {
			playlist = new Playlist(id, name);
		}

		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			moveTo(State.RUNNING);
			for (int i = 0; i < files.length && !isCancelled(); i++)
				playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			return this;
		}

		Playlist build() {
			playlist.description = description;
			playlist.category = category;
			playlist.artwork = artwork;
			playlist.attributes = attributes;
			moveTo(State.DONE);
			return playlist;
		}

		synchronized void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		private synchronized void moveTo(State next) {
			if (state != State.CANCELLED)
				state = next;
		}
	}
}
