/*
 * Carries ShoutcastInfoTask's callbacks for one item back to the activity. A loaded result goes to
 * showTrackInfo together with the item, and an error may record the message in the activity's
 * lastBadHtml.
 */
package com.rensalia.sidhumoosewaladollar;

/**
 * A listener that passes a stream status result on to the activity and keeps
 * the uri of certain status errors.
 */
final class Audio372057_StreamInfoListener implements ShoutcastInfoTask.Listener {
    final Audio372057 audio;
    final AudioItem item;

     Audio372057_StreamInfoListener(Audio372057 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
     }

	@Override
    public final void onTrackInfoLoaded(ShoutcastMetadata result) {
        audio.showTrackInfo(item, result);
	}
	
	@Override
    public final void onError(String message, int errorCode) {
        // ShoutcastInfoTask reports an unusable status page with the stream's uri. Only error codes
        // -3 and -1 keep it in lastBadHtml, so the next request for that uri skips the network.
        // Every other code is dropped without any effect.
        switch (errorCode) {
        case -3:
        case -1:
            // There is no break, so -3 falls through to this assignment and both codes store the
            // same message.
            audio.lastBadHtml = message;
        }
    }
}
