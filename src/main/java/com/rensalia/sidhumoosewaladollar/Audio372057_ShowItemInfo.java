/*
 * Runs on the activity once an item's own text is all the track info there is. It closes dialog 3,
 * stops the track info timer and drops the pending request. It then puts the item's title and
 * description in the info fields, blanks the others, refreshes, and opens dialog 2.
 */
package com.rensalia.sidhumoosewaladollar;

/**
 * A runnable that shows the track info dialog with only the title and
 * description of the item filled in.
 */
final class Audio372057_ShowItemInfo implements Runnable {
    final Audio372057 audio;
    final AudioItem item;
    Audio372057_ShowItemInfo(Audio372057 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

	@Override
    public final void run() {
        // Same end state as Audio372057_TrackInfoListener with a null result, except that here the
        // request is cleared before the fields are filled.
        audio.removeDialog(3);
        audio.stopTrackInfoTimer();
        audio.clearTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        // The flag is already true by the time dialog 2 is requested.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
