/*
 * Fills the Audio521004 track fields from one AudioItem with only its title and location, leaves
 * the rest empty, marks the info ready and swaps dialog 3 for dialog 2.
 */
package com.briradex.songs.miido;

final class AudioTrackLoadRunnable
	implements Runnable
{
	final Audio521004 audio;
	final AudioItem item;
	
	AudioTrackLoadRunnable(Audio521004 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.releaseTrackLoader();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackLocation = item.location;
		audio.updateTrackInfo();
		audio.trackInfoReady = true;
		audio.refreshControls();
		audio.showDialog(2);
	}

}
