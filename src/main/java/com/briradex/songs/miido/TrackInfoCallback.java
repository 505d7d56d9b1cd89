package com.briradex.songs.miido;

/**
 * Receives the metadata read for a track.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
