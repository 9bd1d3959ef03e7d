/*
 * Callback for a file or URL tag fetch on an Audio371916 screen. It turns the result into the
 * screen's track-info fields and opens the track-info dialog.
 */
package com.rensalia.sidhumoosewaladollar;

final class Audio371916_TrackInfoListener implements TrackInfoCallback {
    final Audio371916 activity;
    final AudioItem item;

    Audio371916_TrackInfoListener(Audio371916 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3, resets the fields, fills them and opens dialog 2.
        this.activity.removeDialog(3);
        Audio371916.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with empty artist, album and year. Title and
        // description always come from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // File tags carry no stream status, so that section is always emptied here.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio371916.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        // Unlike ShowItemInfo, the list is refreshed after the views are filled, right before
        // dialog 2 opens.
        this.activity.refreshList();
        this.activity.showDialog(2);
    }
}
