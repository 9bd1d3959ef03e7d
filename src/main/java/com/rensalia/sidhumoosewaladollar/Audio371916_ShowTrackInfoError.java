/*
 * A runnable that ends an Audio371916 track-info request with no result: dialog 3 is discarded and
 * a long toast is shown.
 */
package com.rensalia.sidhumoosewaladollar;

import android.widget.Toast;

final class Audio371916_ShowTrackInfoError implements Runnable {
    final Audio371916 activity;

    Audio371916_ShowTrackInfoError(Audio371916 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Closes dialog 3 and tells the user track info could not be fetched.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
