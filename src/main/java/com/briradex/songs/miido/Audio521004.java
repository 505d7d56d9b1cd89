/*
 * Shows the playlist's tracks in a list and, when one is clicked, reads that track's info on a
 * worker thread. onCreate registers a local receiver for the playlist manager's broadcasts, then
 * asks the manager to load the playlist file. A missing file leads to an expand-and-save, and the
 * save leads to a fresh load. A loaded playlist fills the list. The worker chooses how to read a
 * track by the track's type and hands each outcome back to the UI thread through a callback or
 * runnable. Dialogs 2 and 3 are managed dialogs built in onCreateDialog.
 */
package com.briradex.songs.miido;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist screen. It lists the playlist's tracks and shows a track's info when one is clicked:
 * dialog 3 while the info loads, dialog 2 with the info. The playlist is read from its file through
 * Audio521004_PlaylistManager; without a file, it is expanded from the app's arrays and saved.
 */
public class Audio521004 extends Activity
	implements AdapterView.OnItemClickListener
{
	/**
	 * One file name serves both the load and the expand-and-save, so the reload after a save reads
	 * what was just written.
	 */
	static final String PLAYLIST_FILENAME = "audio521004.playlist";
	static final String PLAYLIST_ID = "audio521004";

	/**
	 * Empty strings rather than null, so the info text formats cleanly before any track is read.
	 */
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackGenre = "";
	String trackComment = "";
	String trackLocation = "";
	/**
	 * Nothing here sets this to true; while it is false, refreshControls keeps the info button
	 * disabled.
	 */
	boolean trackInfoReady;
	/**
	 * Recorded by AudioPlaylistCallback on the track loader's thread.
	 */
	volatile String playlistError;

	private Thread trackLoader;
	private List<AudioItem> tracks = new ArrayList<AudioItem>();
	private ListView trackList;
	private Button trackInfoButton;
	private AlertDialog trackInfoDialog;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Removes the manager's prefix before matching. For an action of prefix +
			// "broadcast.PLAYLIST_SAVED", this leaves "broadcast.PLAYLIST_SAVED". The filter built
			// in onCreate admits only such actions, so the prefix is always present.
			String broadcast = intent.getAction().substring(Audio521004_PlaylistManager.getActionPrefix().length());
			if ("broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
				// Without a file, an empty playlist with this id and the app's name becomes
				// current first, because build() is called with no tracks added.
				Audio521004_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.app_name)).build());
				startService(Audio521004_PlaylistManager.createExpandIntent(Audio521004.this, R.array.track_files,
						R.array.track_titles, R.array.track_descriptions, R.array.track_types, PLAYLIST_FILENAME, true));
			} else if ("broadcast.PLAYLIST_SAVED".equals(broadcast)) {
				// Loads the file that was just saved, so the chain not-loaded, expand, saved, load
				// ends with the file's contents.
				startService(Audio521004_PlaylistManager.createLoadIntent(Audio521004.this, PLAYLIST_FILENAME));
			} else if ("broadcast.PLAYLIST_LOADED".equals(broadcast)) {
				// The current playlist may be null; showTracks then leaves the list as it is.
				showTracks(Audio521004_PlaylistManager.getCurrentPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio521004);
		trackList = findViewById(R.id.track_list);
		trackList.setOnItemClickListener(this);
		trackInfoButton = findViewById(R.id.track_info_button);
		trackInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialog(2);
			}
		});
		// Disables the button at start, because trackInfoReady is still false.
		refreshControls();

		IntentFilter filter = new IntentFilter();
		// Each action is built as prefix + "broadcast." + name, which is the same shape that
		// onReceive strips and matches.
		for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED" })
			filter.addAction(Audio521004_PlaylistManager.getActionPrefix() + "broadcast." + broadcast);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// The load starts only after the receiver is registered, so its result broadcast cannot
		// arrive unheard.
		startService(Audio521004_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	private void showTracks(Playlist playlist) {
		if (playlist == null)
			return;
		// The list of tracks is shared, not copied, so a list position indexes the same track
		// whose title is shown in that row.
		tracks = playlist.tracks;
		List<String> titles = new ArrayList<String>();
		for (AudioItem track : tracks)
			titles.add(track.title);
		trackList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions line up with tracks because the adapter's titles were built from tracks in the
		// same order.
		loadTrackInfo(tracks.get(position));
	}

	/**
	 * Shows dialog 3, then completes the item's info on the track loader's thread, by its type.
	 */
	void loadTrackInfo(final AudioItem item) {
		trackInfoReady = false;
		refreshControls();
		showDialog(3);
		// Cleared before each load, so an earlier track's error is not reported for this one.
		playlistError = null;
		// Each click starts a new thread and overwrites the field; earlier threads are not
		// stopped.
		trackLoader = new Thread(new Runnable() {
			@Override
			public void run() {
				loadTrack(item);
			}
		}, "track loader");
		trackLoader.start();
	}

	private void loadTrack(final AudioItem item) {
		if (AudioItem.TYPE_FILE.equals(item.type)) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// An unreadable source makes this call throw a RuntimeException, which sends the
				// error runnable to the UI thread instead of the info.
				retriever.setDataSource(item.location);
				final TrackInfo trackInfo = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
						tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
						tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AudioTrackInfoCallback(Audio521004.this, item).onTrackInfo(trackInfo);
					}
				});
			} catch (RuntimeException e) {
				// the source cannot be read
				runOnUiThread(new TrackInfoErrorRunnable(this));
			} finally {
				try {
					// Runs on the success path and on the error path alike. Any IOException from
					// release is ignored, because the outcome was already posted.
					retriever.release();
				} catch (IOException e) {
				}
			}
		} else if (AudioItem.TYPE_PLAYLIST.equals(item.type)) {
			// run() is called directly, so the request completes on this worker thread, and
			// playlistError can be checked right after it returns.
			new PlaylistDataRequest(item.location, new AudioPlaylistCallback(this, item)).run();
			if (playlistError != null)
				runOnUiThread(new TrackInfoErrorRunnable(this));
		} else {
			// a stream has no tags to read
			runOnUiThread(new AudioTrackLoadRunnable(this, item));
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return (value != null ? value : "");
	}

	/**
	 * Called on the track loader's thread: the item's info is that of the stream named by the
	 * playlist's first entry.
	 */
	void handlePlaylistData(AudioItem item, PlaylistData playlistData) {
		// Keeps the clicked item's title and description but marks it a stream, so the stream path
		// handles the first entry.
		runOnUiThread(new AudioTrackLoadRunnable(this, new AudioItem(playlistData.entries.get(0), item.title, item.description, AudioItem.TYPE_STREAM)));
	}

	void releaseTrackLoader() {
		trackLoader = null;
	}

	void refreshControls() {
		trackInfoButton.setEnabled(trackInfoReady);
	}

	void updateTrackInfo() {
		// Stays null until dialog 2 is first created; after that, the existing dialog's message is
		// replaced in place.
		if (trackInfoDialog != null)
			trackInfoDialog.setMessage(trackInfoText());
	}

	private String trackInfoText() {
		return getString(R.string.track_info_text, trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// Stored so that updateTrackInfo can change the message later, because a managed
				// dialog is built only once.
				trackInfoDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info)
						.setMessage(trackInfoText())
						.setPositiveButton(android.R.string.ok, null)
						.create();
				return trackInfoDialog;
			case 3:
				ProgressDialog loading = new ProgressDialog(this);
				loading.setMessage(getString(R.string.loading_track_info));
				loading.setIndeterminate(true);
				return loading;
		}
		return super.onCreateDialog(id);
	}
}
