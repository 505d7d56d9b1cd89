/*
 * Robolectric tests for AudioCacheService together with AudioCacheMap and the loader, saver and
 * downloader services it starts. Each test drives the service by calling onStartCommand, or by
 * starting a service through the app. A Host then runs whatever that starts and idles the main
 * looper, and the test reads the local broadcasts recorded in received. A local HTTP server
 * answers every path with the same 150000-byte body and sets the status and Content-Type by path.
 * Test files are written into the app's files directory with that body, so deletes and merges act
 * on real files.
 */
package com.briradex.songs.miido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * P is the package prefix from which action, extra and broadcast names are built; B is the
	 * prefix of AudioCache broadcasts.
	 */
	private static final String P = "com.briradex.songs.miido.";
	private static final String B = P + "AudioCache.broadcast.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	/**
	 * 150000 bytes, all zero except byte 7, which setUp sets to 42. A downloaded file must match
	 * this exactly.
	 */
	private final byte[] song = new byte[150000];
	/**
	 * Kept so that the service can be destroyed after each test.
	 */
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private List<Intent> received;
	private HttpServer server;
	private String url;

	@Before
	public void setUp() throws Exception {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		// Registered before any start, so every broadcast of these actions, including the loader's
		// FILE_NOT_FOUND, is recorded in arrival order.
		received = Host.record(B + "STATUS_CHANGE", B + "DELETED", B + "ERROR", B + "DOWNLOADING", B + "DOWNLOADED",
				B + "ALREADY_IN_CACHE", B + "SAVED", B + "LOADED", P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		song[7] = 42;
		// a.mp3 is audio, page.mp3 is a web page, anything else is missing
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The body is written whatever the status, so a failed download is told apart only by
			// its 404 status or the text/html Content-Type.
			exchange.sendResponseHeaders(path.endsWith("a.mp3") || path.contains("page") ? 200 : 404, song.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(song);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stop() {
		// its receivers go, so later tests' broadcasts don't reach it
		controller.destroy();
		server.stop(0);
	}

	/**
	 * The same uri serves as both FROM_URI and FILENAME, and every call passes start id 1.
	 */
	private void start(String action, String uri) {
		service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri)
				.putExtra(P + "extra.FILENAME", uri), 0, 1);
	}

	/**
	 * Runs started services until a broadcast of that action has been recorded, then returns the
	 * latest one. Tests clear received before awaiting an action they have already seen.
	 */
	private Intent await(String broadcast) throws Exception {
		host.runUntil(() -> Host.last(received, broadcast) != null);
		return Host.last(received, broadcast);
	}

	/**
	 * Writes the song bytes under the name in the files directory and returns that file.
	 */
	private File file(String name) throws Exception {
		File file = new File(app.getFilesDir(), name);
		Files.write(file.toPath(), song);
		return file;
	}

	/**
	 * A fresh map in which uri points to the given path and is marked downloaded, which makes
	 * isCached true for it.
	 */
	private AudioCacheMap mapWith(String uri, File downloaded) {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setFilePath(uri, downloaded.getPath());
		map.setDownloaded(uri, true);
		return map;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundClientActsOnTheCurrentMap() throws Exception {
		// onBind hands out a ServiceBinder whose getService is this same service instance.
		assertSame(service, ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService());
		service.setItemStatus("u", CacheItem.CacheStatus.QUEUED);
		service.setItemProgress("u", 40);
		assertTrue(service.containsItem("u"));
		assertFalse(service.isCached("u"));
		// A queued item is not cached until its flag is set; its file path is empty because none
		// was ever set.
		service.setItemFlag("u", true);
		assertTrue(service.isCached("u"));
		assertEquals(40, service.getItem("u").progress);
		assertEquals("", service.getFilePath("u"));
		// The status change is broadcast with the status name in STATUS and the uri in FILE.
		Intent change = await(B + "STATUS_CHANGE");
		assertEquals("QUEUED u", change.getStringExtra(P + "extra.STATUS") + " " + change.getStringExtra(P + "extra.FILE"));
	}

	@Test
	public void deleteRemovesACachedFile() throws Exception {
		File cached = file("a.mp3");
		// Replacing cacheMap directly makes the DELETE start act on this map.
		service.cacheMap = mapWith("u", cached);
		start("DELETE", "u");
		Intent deleted = await(B + "DELETED");
		// DELETED carries the uri and the path of the deleted file; afterwards the file is gone
		// and the uri is no longer cached.
		assertEquals("u " + cached.getPath(), deleted.getStringExtra(P + "extra.FROM_URI") + " " + deleted.getStringExtra(P + "extra.TO_PATH"));
		assertFalse(cached.exists());
		assertFalse(service.isCached("u"));

		// a directory with a file in it cannot be deleted
		File folder = new File(app.getFilesDir(), "folder");
		// mkdirs creates the folder with a child inside it. Deleting it then gives an ERROR with
		// the unable_to_delete_file text, and the entry stays cached.
		assertTrue(new File(folder, "in").mkdirs());
		service.cacheMap = mapWith("v", folder);
		start("DELETE", "v");
		assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()), await(B + "ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertTrue(service.isCached("v"));

		received.clear();
		// A uri that the map does not hold: no item is created for it.
		start("DELETE", "w");
		host.runUntil(() -> true);
		assertTrue(received.isEmpty());
		assertFalse(service.containsItem("w"));
	}

	@Test
	public void mapRules() throws Exception {
		List<String> changes = new ArrayList<>();
		AudioCacheMap map = new AudioCacheMap(null);
		// Each status change is recorded as "uri status".
		map.statusListener = (uri, status) -> changes.add(uri + " " + status);
		map.setStatus("u", CacheItem.CacheStatus.QUEUED);
		// Setting the same status again is not a change, so only QUEUED and READY reach the
		// listener; a READY item is still not cached, and neither is an unknown uri.
		map.setStatus("u", CacheItem.CacheStatus.QUEUED);
		map.setStatus("u", CacheItem.CacheStatus.READY);
		assertEquals("[u QUEUED, u READY]", changes.toString());
		assertFalse(map.isCached("u"));
		assertFalse(map.isCached("x"));

		// Generated paths lie in the map's directory and keep the file name. Once one path is
		// taken by setFilePath, a second uri with the same file name gets a different path.
		String first = map.generateFilePath("http://h/a/song.mp3");
		map.setFilePath("one", first);
		String second = map.generateFilePath("http://h/b/song.mp3");
		assertTrue(first.startsWith(map.getDirectory() + "/") && second.startsWith(map.getDirectory() + "/"));
		assertTrue(first.endsWith("song.mp3"));
		assertNotEquals(first, second);

		// both hold a downloaded file for "u": this map keeps its own, the other's is deleted
		File mine = file("mine.mp3"), theirs = file("theirs.mp3");
		List<String> deleted = new ArrayList<>();
		map = mapWith("u", mine);
		map.deleteCallback = (uri, filename, successful) -> deleted.add(uri + " " + filename + " " + successful);
		AudioCacheMap other = mapWith("u", theirs);
		other.setStatus("v", CacheItem.CacheStatus.DOWNLOADING);
		// merge keeps this map's file for u and adds v with the status it had in the other map.
		// The other map's file is deleted and reported to deleteCallback with true. That report
		// comes later, so the Host runs until it arrives.
		map.merge(other);
		host.runUntil(() -> !deleted.isEmpty());
		assertEquals("u " + theirs.getPath() + " true", deleted.get(0));
		assertEquals(mine.getPath(), map.getFilePath("u"));
		assertEquals(CacheItem.CacheStatus.DOWNLOADING, map.getItem("v").status);
		assertTrue(mine.exists());
		assertFalse(theirs.exists());
	}

	@Test
	public void downloadFetchesTheFileIntoTheCache() throws Exception {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> progress = new ArrayList<>();
		// Each PROGRESS broadcast captures the current download notification, so the last capture
		// shows its final state.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
			}
		}, Host.filter(P + "FileDownloader.broadcast.PROGRESS"));
		// A DOWNLOADING broadcast comes before DOWNLOADED. The TO_PATH lies under the cache
		// directory and holds exactly the served bytes, and the item ends as DOWNLOADED and
		// cached.
		start("DOWNLOAD", url + "a.mp3");
		String path = await(B + "DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		assertNotNull(Host.last(received, B + "DOWNLOADING"));
		assertTrue(path.startsWith(service.cacheMap.getDirectory()));
		assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(url + "a.mp3"));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url + "a.mp3").status);
		Notification last = progress.get(progress.size() - 1);
		// The final notification shows the file name taken from the URL, with progress at the full
		// 150000 bytes; the service has left the foreground by then.
		assertEquals("a.mp3", last.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(song.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
		assertTrue(shadowOf(service).isForegroundStopped());

		// A second download of a cached uri gives ALREADY_IN_CACHE with the same path, and the
		// service again ends out of the foreground.
		start("DOWNLOAD", url + "a.mp3");
		assertEquals(path, await(B + "ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void webPageOrFailedRequestIsAnError() throws Exception {
		// page.mp3 is served with status 200 as text/html, and gone.mp3 gets status 404. Each must
		// give an ERROR that names the file, leave the item in ERROR and not cached. received is
		// cleared on each pass so that await finds this uri's error.
		for (String uri : new String[] { url + "page.mp3", url + "gone.mp3" }) {
			received.clear();
			start("DOWNLOAD", uri);
			assertNotNull(await(B + "ERROR").getStringExtra(P + "extra.FILE"));
			assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
			assertFalse(service.isCached(uri));
		}
	}

	@Test
	public void saveCacheWritesTheMapOnlyIfChanged() throws Exception {
		// The status change marks the map as changed, so the first save, made only if changed,
		// writes list.map.
		service.setItemStatus("u", CacheItem.CacheStatus.QUEUED);
		Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "list.map")
				.putExtra(P + "extra.ONLY_IF_CHANGED", true);
		service.onStartCommand(save, 0, 1);
		assertEquals("list.map", await(B + "SAVED").getStringExtra(P + "extra.FILENAME"));
		assertEquals(CacheItem.CacheStatus.QUEUED, AudioCacheMap.readFile(app, "list.map").getItem("u").status);

		// Nothing has changed since that save, so no saver is started.
		service.onStartCommand(save, 0, 2);
		assertNull(shadowOf(app).peekNextStartedService());

		// a change made after the saver wrote the file, before its result arrives, is saved next
		service.onStartCommand(new Intent(save).putExtra(P + "extra.ONLY_IF_CHANGED", false), 0, 3);
		Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
		Thread.sleep(5);
		service.setItemStatus("u", CacheItem.CacheStatus.READY);
		// Idling the main looper handles what the saver posted, so the next save, made only if
		// changed, still sees the later change and writes READY.
		shadowOf(Looper.getMainLooper()).idle();
		received.clear();
		service.onStartCommand(save, 0, 4);
		await(B + "SAVED");
		assertEquals(CacheItem.CacheStatus.READY, AudioCacheMap.readFile(app, "list.map").getItem("u").status);
	}

	@Test
	public void currentFileLoadsItsMapAndMissingFileIsAnError() throws Exception {
		// A map with u cached and progress 7 is written to list.map. setCurrentFile loads it,
		// sends LOADED with the filename, and the service then reports the same entry.
		AudioCacheMap saved = mapWith("u", file("a.mp3"));
		saved.setProgress("u", 7);
		saved.writeFile(app, "list.map");
		service.setCurrentFile("list.map", false);
		assertEquals("list.map", await(B + "LOADED").getStringExtra(P + "extra.FILENAME"));
		assertTrue(service.isCached("u"));
		assertEquals(7, service.getItem("u").progress);

		// currentFilename is set directly to a file that does not exist, and LOAD_CACHE without a
		// uri reloads it, which ends in ERROR.
		service.currentFilename = "none.map";
		start("LOAD_CACHE", null);
		assertNotNull(await(B + "ERROR"));
	}

	@Test
	public void mergeAndDeleteFoldsTheCurrentMapIntoAnotherPlaylist() throws Exception {
		// The current map holds u at current.mp3 and v as queued; other.map holds u at other.mp3.
		File current = file("current.mp3"), other = file("other.mp3");
		service.currentFilename = "current.map";
		service.cacheMap = mapWith("u", current);
		service.cacheMap.setStatus("v", CacheItem.CacheStatus.QUEUED);
		mapWith("u", other).writeFile(app, "other.map");
		// The loader merges other.map into the current map and deletes it. u's current file is
		// deleted in favour of other's path, v is kept, and the same map object stays registered
		// under current.map. other.map is then removed and marked as not found.
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "other.map")
				.putExtra(P + "extra.MERGE_AND_DELETE", true));
		assertEquals("other.map", await(B + "LOADED").getStringExtra(P + "extra.FILENAME"));
		assertEquals(current.getPath(), await(B + "DELETED").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(other.getPath(), service.getFilePath("u"));
		assertTrue(service.containsItem("v"));
		assertSame(service.cacheMap, AudioCacheService.getCacheMap("current.map"));
		host.runUntil(() -> !app.getFileStreamPath("other.map").exists());
		assertTrue(AudioCacheService.isNotFound(app, "other.map"));

		// even with its file back, a purged playlist's map is not read again
		new AudioCacheMap(null).writeFile(app, "other.map");
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "other.map"));
		await(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
	}

	@Test
	public void downloadForAnEarlierPlaylistIsRecordedByTheUpdater() throws Exception {
		// first.map is both the current file and registered as a cache map before the download
		// starts.
		service.currentFilename = "first.map";
		AudioCacheService.putCacheMap("first.map", service.cacheMap);
		start("DOWNLOAD", url + "a.mp3");
		new AudioCacheMap(null).writeFile(app, "second.map");
		// Switching to second.map while the download runs: the result is written into first.map's
		// saved file, and the current map has no item for the uri.
		service.setCurrentFile("second.map", false);
		String path = await(B + "DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
		AudioCacheMap first = AudioCacheMap.readFile(app, "first.map");
		assertTrue(first.isCached(url + "a.mp3"));
		assertEquals(path, first.getFilePath(url + "a.mp3"));
		assertFalse(service.containsItem(url + "a.mp3"));
	}
}
