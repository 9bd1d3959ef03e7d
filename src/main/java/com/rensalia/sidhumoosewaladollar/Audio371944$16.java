package com.rensalia.sidhumoosewaladollar;

final class Audio371944$16 implements TrackInfoFetcher.Listener {
    final Audio371944 activity;
    final AudioItem item;

    Audio371944$16(Audio371944 activity, AudioItem item) {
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
        Audio371944.showTrackInfo(this.activity, this.item, result);
    }
}
