/*
 * A runnable that switches an Audio371916 screen from dialog 3 to dialog 2 for one item. It sets
 * the screen's track-info fields directly, leaving artist, album, year and stream status empty.
 */
package com.rensalia.sidhumoosewaladollar;

final class Audio371916_ShowItemInfo implements Runnable {
    final Audio371916 activity;
    final AudioItem item;

    Audio371916_ShowItemInfo(Audio371916 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // Opens dialog 2 with only the item's title and description. Here the list is refreshed
        // before the fields are filled.
        this.activity.removeDialog(3);
        Audio371916.clearTrackInfo(this.activity);
        this.activity.refreshList();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Views are filled before showDialog(2), so the dialog opens showing this item's fields.
        Audio371916.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
