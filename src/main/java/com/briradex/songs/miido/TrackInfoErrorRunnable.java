/*
 * Closes dialog 3 on the Audio521004 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.briradex.songs.miido;

import android.widget.Toast;

final class TrackInfoErrorRunnable
	implements Runnable
{
	final Audio521004 audio;
	
	TrackInfoErrorRunnable(Audio521004 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
