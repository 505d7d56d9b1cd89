/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts whose actions share the prefix returned by
 * getActionPrefix. Each step stores a PlaylistStatus both in a volatile field and in private
 * shared preferences, so readStatus and the isLoading-style checks can answer from other
 * components. A playlist that is loaded or expanded goes into a static field that other code reads
 * and replaces through the static accessors. A cancel arrives through onStartCommand on the main
 * thread and sets the flag and the loader or expander state that the worker checks after loading
 * and after expanding.
 */
package com.briradex.songs.miido;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521004_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.briradex.songs.miido";
	
	/**
	 * Both the broadcast actions and the request actions start with this string, so a receiver can
	 * match every broadcast by this prefix alone.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX =
			PACKAGE_PREFIX + ".Audio521004.PlaylistManager.";

	private static final String BROADCAST_PREFIX = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String EXTRA_PREFIX = PACKAGE_PREFIX + ".PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String ACTION_PREFIX = PACKAGE_PREFIX + ".Audio521004.PlaylistManager.action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	
	private static final String PREFERENCES_NAME = PACKAGE_PREFIX + ".Audio521004.PlaylistManager";
	private static final String PREFERENCES_NAME_STATUS = "STATUS";
	
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; it applies only when a load intent lacks the
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Static, so the playlist outlives each service instance; load and expand write it on the
	 * worker thread, and other code reads or sets it through the accessors.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	
	public Audio521004_PlaylistManager() {
		super("Audio521004_PlaylistManager");
	}
	
	// a max age of 0 accepts the saved playlist regardless of its age
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio521004_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * The four ids name string arrays that the expander reads in parallel; the filename is the
	 * save target when saveAfterExpanding is set.
	 */
	static Intent createExpandIntent(Context context, int filesId, int titlesId, int descriptionsId, int trackTypesId, String filename, boolean saveAfterExpanding) {
		Intent intent = new Intent(ACTION_EXPAND, null, context, Audio521004_PlaylistManager.class);
		intent.putExtra(EXTRA_FILES_RES_ID, filesId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesId);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * A missing key yields UNKNOWN; a stored string that names no PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCES_NAME_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * EXPANDING also counts as loading, so callers treat an expansion as a load still in progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the worker thread, which IntentService feeds one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so readers see the request has
			// started even when it fails at once.
			saveStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// createLoadIntent stores 0, which turns the age check off; the one-day default
			// applies only to intents built without this extra.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename)) {
				saveStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAge);
			// Checks the cancel flag and the loader and expander states, since onStartCommand may
			// cancel either while loadPlaylist runs; a cancel overrides any result.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				saveStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				broadcastLoadedPlaylist(playlist, filename);
			} else {
				// The status extra tells receivers why nothing was loaded, such as NOT_FOUND,
				// STALE or ERROR_LOADING as stored by loadPlaylist.
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			saveStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the playlist already in currentPlaylist, so one must have been
			// loaded or set first.
			final Playlist source = currentPlaylist;
			if (source == null) {
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = source.id;
			
			// Each id must name a string array resource; a missing extra reads as 0, which
			// getStringArray cannot resolve.
			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null one leaves it on, and savePlaylist then
			// records ERROR_SAVING.
			final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist playlist = null;
			if (cancelled) {
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else if (source != null) {
				final Resources res = getResources();
				if (res != null) {
					// The expander copies the source's metadata and builds a new playlist from the
					// four arrays; holding it in the field lets a cancel reach it while addTracks
					// and build run.
					expander = new Playlist.PlaylistExpander(source.id, source.name);
					if (expander != null) {
						expander.description = source.description;
						expander.category = source.category;
						expander.artwork = source.artwork;
						expander.attributes = source.attributes;
						playlist = expander.addTracks(res.getStringArray(filesId),
								res.getStringArray(titlesId),
								res.getStringArray(descriptionsId),
								res.getStringArray(trackTypesId)).build();
					}
				}
			}

			// A cancel during building is reported even when build returned a playlist.
			if (expander != null && expander.isCancelled()) {
				saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				saveStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the source playlist, and currentPlaylist is replaced
				// before the broadcast so receivers calling getCurrentPlaylist get the expanded
				// one.
				AudioService.onPlaylistExpanded(source);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_EXPANDED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(i);

				// Saving comes after the broadcast, so the status moves from EXPANDED to SAVING
				// and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			} else {
				saveStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			saveStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; with none, or with no filename, savePlaylist
			// records ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
		}
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is not marked cancelled; otherwise a loader still
		// loading or saving is, and a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.PlaylistLoader.State.LOADING || loader.state == Playlist.PlaylistLoader.State.SAVING))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (expander != null && (expander.state == Playlist.PlaylistExpander.State.PENDING || expander.state == Playlist.PlaylistExpander.State.RUNNING))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// running on the worker thread; the queued cancel intent itself does nothing in
		// onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The status extra comes from the field, so callers store the final status with saveStatus
	 * first; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * currentPlaylist is set before sending, so receivers can fetch the loaded playlist through
	 * getCurrentPlaylist.
	 */
	private void broadcastLoadedPlaylist(Playlist playlist, String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Returns a playlist only when the load succeeds and passes the age check; every null return
	 * except a cancel has stored its reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		
		try {
			// now is read before load, so the time spent loading does not count toward the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled()
					|| loader.state == Playlist.PlaylistLoader.State.FAILED) {
				// A failed load reports ERROR_LOADING; a cancel is reported by the caller.
				if (loader.state == Playlist.PlaylistLoader.State.FAILED)
					saveStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			long timestamp = loader.timestamp;
			long age = now - timestamp;
			// Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before now, age
			// exceeds maxAge and the result is STALE; a stamp later than now gives a negative age
			// and is STALE too.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				saveStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = new Playlist(loader, this);
			saveStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			saveStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			saveStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;		
	}

	/**
	 * Writes the playlist through a PlaylistLoader into an app-private file; success stores SAVED
	 * and broadcasts PLAYLIST_SAVED with the filename, and any IOException stores ERROR_SAVING and
	 * broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			saveStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		saveStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		
		try {
			loader.state = Playlist.PlaylistLoader.State.SAVING;
			DataOutputStream out = null;
			try {
				// MODE_PRIVATE replaces any existing file.
				out = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
				loader.save(out);
				loader.state = Playlist.PlaylistLoader.State.SAVED;
			} catch (IOException e) {
				loader.state = Playlist.PlaylistLoader.State.FAILED;
				// Rethrown so that the outer catch records ERROR_SAVING after the finally block
				// has closed the stream.
				throw e;
			} finally {
				// An IOException from flush or close also reaches the outer catch; the stream is
				// closed even when flush fails.
				if (out != null) {
					try {
						out.flush();
					} finally {
						out.close();
					}
				}
			}

			saveStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(i);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		saveStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after sees the new value; the
	 * field copy feeds the status extra of broadcasts.
	 */
	private void saveStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREFERENCES_NAME_STATUS, status.name());
				edit.commit();
			}
		}
	}
}
