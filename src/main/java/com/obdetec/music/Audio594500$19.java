package com.obdetec.music;

import android.widget.Toast;

final class Audio594500$19 implements Runnable {
	final Audio594500 audio;
	Audio594500$19(Audio594500 audio){this.audio = audio;}
	
	@Override
	public final void run()  {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
