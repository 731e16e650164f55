/*
 * Answers a finished track info fetch: closes the progress dialog, copies the item's title and
 * description plus the fetched tags into the activity, then opens the track info dialog.
 */
package com.obdetec.music;

final class Audio594500_TrackInfoListener implements TrackInfoTask.Listener {
	final Audio594500 audio;
	final AudioItem item;
	Audio594500_TrackInfoListener(Audio594500 audio, AudioItem item){ this.audio = audio; this.item = item; }
	
	@Override
	public final void onTrackInfo(MetadataReceiver trackInfo) {
		audio.removeDialog(Audio594500.DIALOG_TRACK_INFO_PROGRESS);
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
		audio.showingTrackInfo = true;
		audio.showDialog(Audio594500.DIALOG_TRACK_INFO);
	}
}
