/*
 * Runs on the activity when a track info request fails: dialog 3 is closed and a long toast shows
 * the error string, while the info fields and the timer stay as they were.
 */
package com.rensalia.sidhumoosewaladollar;

import android.widget.Toast;

/**
 * A runnable that reports that the track info could not be retrieved.
 */
final class Audio372057_ShowTrackInfoError implements Runnable {
    final Audio372057 audio;

    Audio372057_ShowTrackInfoError(Audio372057 audio) {
        this.audio = audio;
    }

	@Override
    public final void run() {
        // Removes dialog 3 but opens no other dialog. The failure is reported only by the toast.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
