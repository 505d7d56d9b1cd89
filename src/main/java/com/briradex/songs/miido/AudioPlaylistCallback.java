/*
 * Passes playlist data for one AudioItem on to its Audio521004 and keeps the error message only
 * for codes -3 and -1.
 */
package com.briradex.songs.miido;

final class AudioPlaylistCallback
	implements PlaylistDataRequest.PlaylistCallback
{
	final Audio521004 audio;
	final AudioItem item;
	
	AudioPlaylistCallback(Audio521004 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onPlaylistData(PlaylistData playlistData) {
		audio.handlePlaylistData(item, playlistData);
	}

	@Override
	public final void onError(String error, int code) {
		// Any other code leaves playlistError unchanged.
		switch (code) {
			case -3:
			case -1:
				audio.playlistError = error;
				break;
		}
	}

}
