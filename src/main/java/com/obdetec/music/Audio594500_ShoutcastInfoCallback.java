/*
 * Passes a Shoutcast info result for one item to its Audio594500 for display; on error code -3 or
 * -1 it stores the returned text in lastBadHtml.
 */
package com.obdetec.music;

final class Audio594500_ShoutcastInfoCallback implements ShoutcastInfoManager.ResultCallback {
	final Audio594500 audio;
	final AudioItem item;
	Audio594500_ShoutcastInfoCallback(Audio594500 audio, AudioItem item){ this.audio = audio; this.item = item; }
	
	@Override
	public final void onResult(ShoutcastInfo result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String result, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = result;
		}
	}
}
