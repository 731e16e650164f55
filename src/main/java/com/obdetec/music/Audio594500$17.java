package com.obdetec.music;

final class Audio594500$17 implements TrackInfoCallback {
	final Audio594500 audio;
	final AudioItem item;
	Audio594500$17(Audio594500 audio, AudioItem item){ this.audio = audio; this.item = item; }
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio594500.access$5300(audio);
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio594500.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio594500.access$5500(audio);
		audio.showDialog(2);
	}
}
