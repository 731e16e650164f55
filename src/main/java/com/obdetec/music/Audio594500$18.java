package com.obdetec.music;

final class Audio594500$18 implements Runnable {
	final Audio594500 audio;
	final AudioItem item;
	Audio594500$18(Audio594500 audio, AudioItem item){ this.audio = audio; this.item = item; }
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
