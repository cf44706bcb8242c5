package com.prinetra.pj;

/**
 * Shows the track info dialog without any fetched details.
 */
final class TrackUpdateTask implements Runnable {

    final Audioplayer owner;

    final AudioItem item;

    TrackUpdateTask(Audioplayer owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /** Fills in the item's title and url and shows the track info dialog. */
    @Override
    public final void run() {

        // Dismiss the progress dialog.
        owner.removeDialog(3);
        owner.dismissProgressDialog();

        // Finish obtaining the track info.
        owner.updatePlaylistItem();
        owner.title = item.title;
        // Details are always blanked here; only the item's title and url are kept.
        owner.album = "";
        owner.artist = "";
        owner.genre = "";
        owner.coverUrl = "";
        owner.url = item.url;
        owner.updateInfoText();
        owner.infoLoaded = true;

        // Show the track info dialog to the user.
        owner.showDialog(2);
    }
}
