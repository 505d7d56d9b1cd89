/*
 * Robolectric tests for Audio521004_PlaylistManager, which loads, saves, expands and cancels the
 * static current playlist in response to started Intents. It reports each outcome as a local
 * broadcast, most with a STATUS extra, and stores its status in shared preferences, where
 * readStatus reads it back. run starts the manager with each Intent, lets a Host run it until
 * every started service has stopped, and returns the last recorded broadcast. Before each test the
 * current playlist is cleared, so that none carries over from an earlier test.
 */
package com.briradex.songs.miido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.RandomAccessFile;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Broadcast and action names are built from the manager's own prefix, while extras use this
	 * fixed prefix.
	 */
	private static final String BROADCAST = Audio521004_PlaylistManager.getActionPrefix() + "broadcast.";
	private static final String ACTION = Audio521004_PlaylistManager.getActionPrefix() + "action.";
	private static final String EXTRA = "com.briradex.songs.miido.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private List<Intent> received;

	@Before
	public void listen() {
		received = Host.record(BROADCAST + "ERROR", BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_LOADED",
				BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_SAVED");
		Audio521004_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Starts the manager with each Intent and runs it until it stops; returns the last broadcast. */
	private Intent run(Intent... intents) throws Exception {
		for (Intent intent : intents)
			app.startService(intent);
		// host::stopped waits until no service is running and no start is pending, so Intents
		// started together are all handled before this returns.
		host.runUntil(host::stopped);
		// With no broadcast recorded, get throws, so each run must end in at least one broadcast.
		return received.get(received.size() - 1);
	}

	private static Intent save(String filename) {
		// The Intent names the manager class so that the Host can create it; the filename may be
		// null.
		return new Intent(ACTION + "SAVE").setClassName("com.briradex.songs.miido", Audio521004_PlaylistManager.class.getName())
				.putExtra(EXTRA + "FILENAME", filename);
	}

	private static Intent cancel() {
		return new Intent(ACTION + "CANCEL").setClassName("com.briradex.songs.miido", Audio521004_PlaylistManager.class.getName());
	}

	/**
	 * Two tracks, one file and one stream, with every playlist field set except artwork, which is
	 * null.
	 */
	private Playlist mix() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("mix", "Mix");
		expander.description = "Two songs";
		expander.category = "pop";
		expander.artwork = null;
		expander.attributes = "shuffle";
		return expander.addTracks(new String[] { "/music/a.mp3", "http://127.0.0.1/b" }, new String[] { "A", "B" },
				new String[] { "first", "second" }, new String[] { "file", "stream" }).build();
	}

	private PlaylistStatus status() {
		return Audio521004_PlaylistManager.readStatus(app);
	}

	@Test
	public void savedPlaylistLoadsBackWhole() throws Exception {
		Playlist saved = mix();
		Audio521004_PlaylistManager.setCurrentPlaylist(saved);
		// Saving the current playlist to mix.pl broadcasts PLAYLIST_SAVED and stores SAVED.
		assertEquals(BROADCAST + "PLAYLIST_SAVED", run(save("mix.pl")).getAction());
		assertEquals(PlaylistStatus.SAVED, status());

		Audio521004_PlaylistManager.setCurrentPlaylist(null);
		// Loading mix.pl with no current playlist sends PLAYLIST_LOADED with the filename and
		// playlist id, stores FRESH, and sets the same playlist in the manager and in
		// AudioService.
		Intent loaded = run(Audio521004_PlaylistManager.createLoadIntent(app, "mix.pl"));
		assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
		assertEquals("mix.pl", loaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals("mix", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist playlist = Audio521004_PlaylistManager.getCurrentPlaylist();
		assertSame(playlist, AudioService.playlist);
		// Joined with "|", so the null artwork must come back as null and show as "null".
		assertEquals("Mix|Two songs|pop|null|shuffle", playlist.name + "|" + playlist.description + "|" + playlist.category
				+ "|" + playlist.artwork + "|" + playlist.attributes);
		assertEquals(2, playlist.tracks.size());
		for (int i = 0; i < 2; i++) {
			AudioItem expected = saved.tracks.get(i), track = playlist.tracks.get(i);
			// Location, title, description and type of each track must match those that were
			// saved, in order.
			assertEquals(expected.location + expected.title + expected.description + expected.type,
					track.location + track.title + track.description + track.type);
		}
	}

	@Test
	public void missingFileIsNotFoundAndEmptyNameIsAnError() throws Exception {
		// A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND, while an empty name gives ERROR
		// with ERROR_LOADING.
		Intent notLoaded = run(Audio521004_PlaylistManager.createLoadIntent(app, "none.pl"));
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", notLoaded.getAction());
		assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

		Intent error = run(Audio521004_PlaylistManager.createLoadIntent(app, ""));
		assertEquals(BROADCAST + "ERROR", error.getAction());
		assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void saveOlderThanMaxAgeOrFromTheFutureIsStale() throws Exception {
		Audio521004_PlaylistManager.setCurrentPlaylist(mix());
		run(save("mix.pl"));
		long hour = 60 * 60 * 1000;
		// Two hours is older than the one-hour maximum, and minus one hour lies in the future;
		// both saves must load as STALE.
		for (long age : new long[] { 2 * hour, -hour }) {
			// writeLong overwrites the first eight bytes of the save, where the loader reads the
			// save time, so the file seems saved at now minus age.
			try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath("mix.pl"), "rw")) {
				file.writeLong(System.currentTimeMillis() - age);
			}
			Intent load = Audio521004_PlaylistManager.createLoadIntent(app, "mix.pl").putExtra(EXTRA + "MAX_AGE_MILLISECS", hour);
			assertEquals("STALE", run(load).getStringExtra(EXTRA + "STATUS"));
			// a max age of 0 takes the save whatever its age
			assertEquals(BROADCAST + "PLAYLIST_LOADED", run(Audio521004_PlaylistManager.createLoadIntent(app, "mix.pl")).getAction());
		}
	}

	@Test
	public void expandAddsTheArraysTracksAndSaves() throws Exception {
		Intent expand = Audio521004_PlaylistManager.createExpandIntent(app, R.array.track_files, R.array.track_titles,
				R.array.track_descriptions, R.array.track_types, "app.pl", true);
		// With no current playlist the expansion fails with ERROR_EXPANDING.
		assertEquals("ERROR_EXPANDING", run(expand).getStringExtra(EXTRA + "STATUS"));

		// Expanding a named playlist that has no tracks must send PLAYLIST_EXPANDED with its id
		// and then PLAYLIST_SAVED. It keeps its name and category, gains one track for each title,
		// and writes app.pl.
		Playlist.PlaylistExpander source = new Playlist.PlaylistExpander("app", "App");
		source.category = "demo";
		Audio521004_PlaylistManager.setCurrentPlaylist(source.build());
		received.clear();
		run(expand);
		assertEquals(BROADCAST + "PLAYLIST_EXPANDED", received.get(0).getAction());
		assertEquals("app", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(BROADCAST + "PLAYLIST_SAVED", received.get(1).getAction());
		assertEquals(PlaylistStatus.SAVED, status());
		Playlist playlist = Audio521004_PlaylistManager.getCurrentPlaylist();
		assertEquals("App demo", playlist.name + " " + playlist.category);
		String[] titles = app.getResources().getStringArray(R.array.track_titles);
		assertEquals(titles.length, playlist.tracks.size());
		assertEquals(titles[2], playlist.tracks.get(2).title);
		// Item 2 of the arrays is a playlist link, so its type comes through as playlist.
		assertEquals("playlist", playlist.tracks.get(2).type);
		assertTrue(app.getFileStreamPath("app.pl").exists());
	}

	@Test
	public void saveWithoutPlaylistOrFilenameFails() throws Exception {
		// Saving fails with ERROR_SAVING both when there is no current playlist and when the
		// filename is null, and x.pl is never written.
		assertEquals("ERROR_SAVING", run(save("x.pl")).getStringExtra(EXTRA + "STATUS"));
		Audio521004_PlaylistManager.setCurrentPlaylist(mix());
		assertEquals("ERROR_SAVING", run(save(null)).getStringExtra(EXTRA + "STATUS"));
		assertFalse(app.getFileStreamPath("x.pl").exists());
	}

	@Test
	public void cancelStopsLoadingAndExpandingWithOneError() throws Exception {
		Audio521004_PlaylistManager.setCurrentPlaylist(mix());
		run(save("mix.pl"));
		received.clear();
		// A CANCEL started ahead of the load stops it with exactly one broadcast,
		// CANCELLED_LOADING; the expansion below ends the same way with CANCELLED_EXPANDING, which
		// is also the stored status.
		run(cancel(), Audio521004_PlaylistManager.createLoadIntent(app, "mix.pl"));
		assertEquals(1, received.size());
		assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));

		received.clear();
		run(cancel(), Audio521004_PlaylistManager.createExpandIntent(app, R.array.track_files, R.array.track_titles,
				R.array.track_descriptions, R.array.track_types, "mix.pl", true));
		assertEquals(1, received.size());
		assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
	}

	@Test
	public void cancelledLoaderAndExpanderStopBetweenTracks() throws Exception {
		Audio521004_PlaylistManager.setCurrentPlaylist(mix());
		run(save("mix.pl"));
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// A loader already in CANCELLED reads no track, stays CANCELLED, and a Playlist built from
		// it is empty.
		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		loader.load(app, "mix.pl");
		assertEquals(Playlist.PlaylistLoader.State.CANCELLED, loader.state);
		assertEquals(0, new Playlist(loader, app).tracks.size());

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("x", "X");
		// Cancelling the expander before addTracks leaves the built playlist empty and the
		// expander in CANCELLED.
		expander.cancel();
		Playlist built = expander.addTracks(new String[] { "a" }, new String[] { "A" }, new String[] { "" }, new String[] { "file" }).build();
		assertTrue(built.tracks.isEmpty());
		assertEquals(Playlist.PlaylistExpander.State.CANCELLED, expander.state);
	}

	@Test
	public void statusHelpersReadTheStoredStatus() {
		// Before anything is stored, the status reads as UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, status());
		for (PlaylistStatus stored : PlaylistStatus.values()) {
			// Each status is stored by name under STATUS in the manager's preferences file and
			// must read back unchanged.
			app.getSharedPreferences("com.briradex.songs.miido.Audio521004.PlaylistManager", Context.MODE_PRIVATE)
					.edit().putString("STATUS", stored.name()).commit();
			assertEquals(stored, status());
			boolean expanding = stored == PlaylistStatus.EXPANDING;
			// isLoading is true for LOADING and EXPANDING, isExpanding only for EXPANDING, and
			// isSavingOrExpanding for SAVING and EXPANDING.
			assertEquals(expanding || stored == PlaylistStatus.LOADING, Audio521004_PlaylistManager.isLoading(app));
			assertEquals(expanding, Audio521004_PlaylistManager.isExpanding(app));
			assertEquals(expanding || stored == PlaylistStatus.SAVING, Audio521004_PlaylistManager.isSavingOrExpanding(app));
		}
	}
}
