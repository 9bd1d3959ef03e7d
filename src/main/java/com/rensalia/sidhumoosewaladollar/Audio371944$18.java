package com.rensalia.sidhumoosewaladollar;

final class Audio371944$18 implements Runnable {
    final Audio371944 activity;
    final AudioItem item;

    Audio371944$18(Audio371944 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // Opens dialog 2 with only the item's title and description. Here the list is refreshed
        // before the fields are filled.
        this.activity.removeDialog(3);
        Audio371944.clearTrackInfo(this.activity);
        this.activity.refreshList();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio371944.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
