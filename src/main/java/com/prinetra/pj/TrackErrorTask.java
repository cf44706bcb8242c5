package com.prinetra.pj;

import android.widget.Toast;

/**
 * Shows an error message after getting track info.
 */
final class TrackErrorTask implements Runnable {

    final Audioplayer owner;

    TrackErrorTask(Audioplayer owner) {
        this.owner = owner;
    }

    /** Shows an error message after getting track info. */
    @Override
    public final void run() {
        // Removes the progress dialog; the toast shows the message for the long duration.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
