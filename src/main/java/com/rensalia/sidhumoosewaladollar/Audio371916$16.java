package com.rensalia.sidhumoosewaladollar;

final class Audio371916$16 implements TrackInfoFetcher.Listener {
    final Audio371916 activity;
    final AudioItem item;

    Audio371916$16(Audio371916 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned HTML. Any other error code is dropped without
        // effect.
        if ((code == -3) || (code == -1))
            this.activity.lastBadHtml = html;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfoResult result) {
        Audio371916.showTrackInfo(this.activity, this.item, result);
    }
}
