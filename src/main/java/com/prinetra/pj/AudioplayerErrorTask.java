/*
 * Closes the player's dialog 3, then shows a long toast saying the track info could not be
 * obtained.
 */
package com.prinetra.pj;

import android.widget.Toast;

final class AudioplayerErrorTask implements Runnable {
    final Audioplayer owner;

    AudioplayerErrorTask(Audioplayer owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
