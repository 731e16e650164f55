/*
 * Closes the track info progress dialog, then shows a long toast saying the track info could not
 * be fetched.
 */
package com.obdetec.music;

import android.widget.Toast;

final class Audio594500_TrackInfoFailed implements Runnable {
	final Audio594500 audio;
	Audio594500_TrackInfoFailed(Audio594500 audio){this.audio = audio;}
	
	@Override
	public final void run()  {
		audio.removeDialog(Audio594500.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
