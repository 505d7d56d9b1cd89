/*
 * Robolectric tests for the Audio521004 activity. Launching it builds the track list from the
 * app's arrays and saves the playlist file. Clicking a track shows its tags in a dialog, or a
 * toast when they cannot be read. Playlist links are fetched through PlaylistDataRequest from a
 * local HTTP server, and AspectRatioImageView sizes itself from its drawable and an ancestor view.
 * A Host runs the services that the activity starts and idles the main looper until each awaited
 * condition holds. Every activity that is launched is kept, so that tearDown can destroy it.
 */
package com.briradex.songs.miido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ShapeDrawable;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Audio521004Test {
	/**
	 * One Host for each test, so every runUntil call in a test works on the same set of running
	 * services.
	 */
	private final Host host = new Host();
	/**
	 * Each controller that launch builds, in launch order; tearDown destroys every one of them.
	 */
	private final List<ActivityController<Audio521004>> launched = new ArrayList<>();
	private Audio521004 activity;
	/**
	 * The app's track_files array. The tests use item 0 as a file track with tags and item 1 as a
	 * stream.
	 */
	private String[] files;
	private HttpServer server;
	/**
	 * Base address with a trailing slash; the port is the one the system picked for the server.
	 */
	private String url;

	/**
	 * setup takes the activity through its start lifecycle, but the list has no adapter until the
	 * started services have run, so launch waits on the Host until the adapter is set.
	 */
	private Audio521004 launch() throws Exception {
		launched.add(Robolectric.buildActivity(Audio521004.class).setup());
		Audio521004 started = launched.get(launched.size() - 1).get();
		ListView list = started.findViewById(R.id.track_list);
		host.runUntil(() -> list.getAdapter() != null);
		return started;
	}

	/**
	 * Reads each adapter item in list order, so the result can be compared whole with the
	 * track_titles array.
	 */
	private List<Object> titles(Audio521004 shown) {
		ListView list = shown.findViewById(R.id.track_list);
		List<Object> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(list.getAdapter().getItem(i));
		return titles;
	}

	@Before
	public void setUp() throws Exception {
		// Clears the static current playlist so the launch below must build the list and save it,
		// instead of reusing a playlist left by an earlier test.
		Audio521004_PlaylistManager.setCurrentPlaylist(null);
		activity = launch();
		files = activity.getResources().getStringArray(R.array.track_files);
		// Binding port 0 on the loopback address lets the system choose a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// radio.m3u holds a header, a blank line, a comment and two entries, the first with
			// spaces around it. Any other path gets only the header and a blank line, so a request
			// for it finds no entry.
			byte[] body = (exchange.getRequestURI().getPath().equals("/radio.m3u")
					? "#EXTM3U\n\n# the first stream\n  http://127.0.0.1/first.mp3 \nhttp://127.0.0.1/second.mp3\n" : "#EXTM3U\n\n").getBytes();
			// The fixed body length is sent before the body is written; closing the stream ends
			// the response.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		// their receivers go, so later tests' broadcasts don't reach them
		for (ActivityController<Audio521004> controller : launched)
			controller.destroy();
		server.stop(0);
	}

	/** Clicks the track, or loads the item's info as a click does; waits until done. */
	private void load(Object track, BooleanSupplier done) throws Exception {
		// An Integer is clicked as a row position of the track list. An AudioItem goes straight to
		// loadTrackInfo, as a click would do with it.
		if (track instanceof Integer)
			((ListView) activity.findViewById(R.id.track_list)).performItemClick(null, (Integer) track, 0);
		else
			activity.loadTrackInfo((AudioItem) track);
		// While the info loads, dialog 3 must be showing and the info button disabled; once done
		// holds, dialog 3 must be gone.
		assertTrue(shadowOf(activity).getDialogById(3).isShowing());
		assertFalse(activity.findViewById(R.id.track_info_button).isEnabled());
		host.runUntil(done);
		assertNull(shadowOf(activity).getDialogById(3));
	}

	private String shownInfo() {
		// The latest alert dialog must be showing, and its message is returned as text.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void firstStartSavesThePlaylistAndSecondStartReadsIt() throws Exception {
		List<Object> expected = Arrays.asList((Object[]) activity.getResources().getStringArray(R.array.track_titles));
		assertEquals(expected, titles(activity));
		// After the first launch the playlist file must exist in the app's files directory.
		assertTrue(activity.getFileStreamPath(Audio521004.PLAYLIST_FILENAME).exists());

		// PLAYLIST_EXPANDED broadcasts are recorded from here on. The second launch must send
		// none, because it reads the saved file instead of expanding the arrays again, and it
		// leaves the stored status FRESH.
		List<android.content.Intent> expanded = Host.record(Audio521004_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		Audio521004_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(expected, titles(launch()));
		assertTrue(expanded.isEmpty());
		assertEquals(PlaylistStatus.FRESH, Audio521004_PlaylistManager.readStatus(activity));
	}

	@Test
	public void fileTrackShowsItsTagsAndTheButtonReopensThem() throws Exception {
		// Tags are registered for the path of files[0] in the shadow retriever; tags that are not
		// set show as empty fields, as the stream test below shows.
		ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
		ShadowMediaMetadataRetriever.addMetadata(files[0], MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");
		load(0, () -> activity.trackInfoReady);
		// The message lists Title, Artist, Album, Genre, Comment and Location in that order, one
		// to a line; Comment is empty here.
		assertEquals("Title: Morning\nArtist: Ann\nAlbum: Dawn\nGenre: Folk\nComment: \nLocation: " + files[0], shownInfo());

		View button = activity.findViewById(R.id.track_info_button);
		assertTrue(button.isEnabled());
		// Once the first dialog is dismissed, the enabled button must show the info again.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		button.performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void streamTrackShowsItsTitleAndLocation() throws Exception {
		load(1, () -> activity.trackInfoReady);
		// No tags are registered for the stream, so Artist, Album, Genre and Comment are all
		// empty.
		assertEquals("Title: Live\nArtist: \nAlbum: \nGenre: \nComment: \nLocation: " + files[1], shownInfo());
		assertTrue(activity.findViewById(R.id.track_info_button).isEnabled());
	}

	@Test
	public void playlistLinkShowsItsFirstStreamOrTheError() throws Exception {
		// For a playlist item the title comes from the item, while Location is the first entry of
		// the fetched list, trimmed of its spaces.
		load(new AudioItem(url + "radio.m3u", "Radio", "", "playlist"), () -> activity.trackInfoReady);
		assertTrue(shownInfo().startsWith("Title: Radio\n"));
		assertTrue(shownInfo().endsWith("Location: http://127.0.0.1/first.mp3"));

		// empty.m3u names no entry and port 1 cannot be reached; each ends in one toast, so the
		// count grows from 1 to 2 within this test.
		load(new AudioItem(url + "empty.m3u", "Empty", "", "playlist"), () -> ShadowToast.shownToastCount() == 1);
		load(new AudioItem("http://127.0.0.1:1/none.m3u", "None", "", "playlist"), () -> ShadowToast.shownToastCount() == 2);
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playlistRequestSkipsCommentsAndBlankLinesAndReportsErrorCodes() {
		List<String> results = new ArrayList<>();
		// The callback records the entry list on success or the error code on failure, so results
		// follow the request order.
		PlaylistDataRequest.PlaylistCallback callback = new PlaylistDataRequest.PlaylistCallback() {
			@Override
			public void onPlaylistData(PlaylistData playlistData) {
				results.add(playlistData.entries.toString());
			}

			@Override
			public void onError(String error, int code) {
				results.add(String.valueOf(code));
			}
		};
		// run is called on the test thread, and the request works synchronously, so every result
		// has been recorded when the loop ends.
		for (String location : new String[] { url + "radio.m3u", url + "empty.m3u", "http://127.0.0.1:1/none.m3u" })
			new PlaylistDataRequest(location, callback).run();
		// In radio.m3u the header, the blank line and "# the first stream" are skipped and the
		// first entry is trimmed. empty.m3u keeps no line, which gives -3, and the failed
		// connection to port 1 raises an IOException, which gives -1.
		assertEquals("[[http://127.0.0.1/first.mp3, http://127.0.0.1/second.mp3], -3, -1]", results.toString());
	}

	@Test
	public void unreadableFileTrackShowsTheError() throws Exception {
		// The exception is registered for the data source of files[0], so reading its tags fails:
		// a toast is shown and trackInfoReady stays false.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files[0]), new IllegalArgumentException());
		load(0, () -> ShadowToast.shownToastCount() == 1);
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.trackInfoReady);
	}

	private AspectRatioImageView measured(String scale, int paddingLeft, FrameLayout ancestor) {
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectScale, scale).addAttribute(R.attr.ratioTarget, "@id/track_list")
				.addAttribute(R.attr.widthRatio, ancestor == null ? "1" : "0.5").build());
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);
		view.setPadding(paddingLeft, 0, 0, 0);
		if (ancestor != null)
			ancestor.addView(view);
		int exactly300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
		view.measure(exactly300, exactly300);
		return view;
	}

	private static String size(View view) {
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void headerFollowsTheImagesAspectRatio() {
		View header = activity.findViewById(R.id.header);
		assertTrue(header instanceof AspectRatioImageView);
		// The header keeps a 320 to 120 shape; its height is computed in integer arithmetic as
		// width * 120 / 320.
		assertEquals(header.getWidth() * 120 / 320, header.getHeight());

		// The 2:1 image gives these sizes. With width, the width stays 300 and the height is 300 /
		// 2 = 150. With height, the height stays 300 and the width is 600. With both, the result
		// matches width.
		assertEquals("300x150", size(measured("width", 0, null)));
		assertEquals("600x300", size(measured("height", 0, null)));
		assertEquals("300x150", size(measured("both", 0, null)));
		// ancestor 400 wide, width ratio 0.5, padding 20: 180 of content width
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.track_list);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		// Over the 180 of content width, the 2:1 image is 90 high, while the measured width stays
		// 300.
		assertEquals("300x90", size(measured("width", 20, ancestor)));
		// no ancestor carries the id: the walk stops at the window's root
		assertEquals("300x150", size(measured("width", 0, activity.findViewById(android.R.id.content))));
	}
}
