/*
 * Receives a ShoutcastInfoTask's outcome for one item of an Audio371916 screen. Metadata goes to
 * showTrackInfo for that item, and two error codes are remembered in lastBadHtml.
 */
package com.rensalia.sidhumoosewaladollar;

final class Audio371916_StreamInfoListener implements ShoutcastInfoTask.Listener {
    final Audio371916 activity;
    final AudioItem item;

    Audio371916_StreamInfoListener(Audio371916 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onError(String html, int code) {
        // ShoutcastInfoTask reports an unusable status page with the stream's uri. Only codes -3
        // and -1 keep it, so the next request for that uri skips the fetch. Any other error code is
        // dropped without effect.
        if ((code == -3) || (code == -1))
            this.activity.lastBadHtml = html;
    }

    @Override
    public void onTrackInfoLoaded(ShoutcastMetadata result) {
        // The result is passed on unchecked, so showTrackInfo receives whatever the task
        // delivered.
        this.activity.showTrackInfo(this.item, result);
    }
}
