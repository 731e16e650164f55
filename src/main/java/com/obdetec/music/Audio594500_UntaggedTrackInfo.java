/*
 * Opens the track info dialog for an item without tags, after closing the progress dialog. Title
 * and description come from the item, and every other field is blanked so nothing from an earlier
 * track remains.
 */
package com.obdetec.music;

final class Audio594500_UntaggedTrackInfo implements Runnable {
	final Audio594500 audio;
	final AudioItem item;
	Audio594500_UntaggedTrackInfo(Audio594500 audio, AudioItem item){ this.audio = audio; this.item = item; }
	
	@Override
	public final void run() {
		audio.removeDialog(Audio594500.DIALOG_TRACK_INFO_PROGRESS);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio594500.DIALOG_TRACK_INFO);
	}
}
