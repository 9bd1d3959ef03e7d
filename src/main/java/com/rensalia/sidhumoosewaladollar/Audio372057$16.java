package com.rensalia.sidhumoosewaladollar;

/**
 * A listener that passes a track lookup result on to the activity and keeps
 * the message of certain lookup errors.
 */
final class Audio372057$16 implements TrackLookup.Listener {
    final Audio372057 audio;
    final AudioItem item;

     Audio372057$16(Audio372057 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
     }

	@Override
    public final void onResult(TrackLookupResult result) {
        audio.handleLookupResult(item, result);
	}
	
	@Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 keep the message in lastBadHtml. Every other code is dropped
        // without any effect.
        switch (errorCode) {
        case -3:
        case -1:
            audio.lastBadHtml = message;
        }
    }
}
