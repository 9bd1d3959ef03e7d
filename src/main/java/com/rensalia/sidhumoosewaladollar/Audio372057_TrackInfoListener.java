/*
 * Turns a TrackInfoCallback result for one item into the track info dialog. It closes dialog 3,
 * stops the timer, and copies the item's title and description and the result's artist, album and
 * year into the activity's fields. It then refreshes the view and opens dialog 2.
 */
package com.rensalia.sidhumoosewaladollar;

/**
 * A listener that fills in the track info fields and shows the track info
 * dialog once the track info is received.
 */
final class Audio372057_TrackInfoListener implements TrackInfoCallback {
    final Audio372057 audio;
    final AudioItem item;

     Audio372057_TrackInfoListener(Audio372057 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
     }

	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.stopTrackInfoTimer();
        audio.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This path always blanks the Shoutcast field, whatever the result holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        // The flag is set and the request cleared before dialog 2 is shown, and dialog 3 is
        // removed first.
        audio.showingTrackInfo = true;
        audio.clearTrackInfoRequest();
        audio.showDialog(2);
	}
}
