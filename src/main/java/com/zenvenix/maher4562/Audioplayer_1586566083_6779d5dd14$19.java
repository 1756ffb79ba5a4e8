package com.zenvenix.maher4562;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be retrieved.
 *
 */
final class Audioplayer_1586566083_6779d5dd14$19 implements Runnable {
    Audioplayer_1586566083_6779d5dd14$19(Audioplayer_1586566083_6779d5dd14 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a toast. No track info fields change and no details dialog
        // opens.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1586566083_6779d5dd14 owner;
}
