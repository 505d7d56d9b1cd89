/*
 * Applies track info for one AudioItem to its Audio521004: it closes dialog 3, releases the track
 * loader, fills the track fields and then shows dialog 2.
 */
package com.briradex.songs.miido;

final class AudioTrackInfoCallback
	implements TrackInfoCallback
{
	final Audio521004 audio;
	final AudioItem item;
	
	AudioTrackInfoCallback(Audio521004 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.releaseTrackLoader();
		audio.trackTitle = item.title;
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackGenre = trackInfo.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackLocation = item.location;
		audio.updateTrackInfo();
		audio.trackInfoReady = true;
		audio.refreshControls();
		audio.showDialog(2);
	}

}
