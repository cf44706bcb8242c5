package com.prinetra.pj;

/**
 * Background load track info.
 */
final class TrackInfoCallback implements InfoCallback {

    /**
     * The owner's dialogs and track fields are updated directly from the callback.
     */
    final Audioplayer owner;

    final AudioItem item;

    TrackInfoCallback(Audioplayer owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /** Called with the fetched track info, which may be null. */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dismiss the progress dialog.
        owner.removeDialog(3);
        owner.dismissProgressDialog();

        // Finish obtaining the track info.
        owner.title = item.title;
        if (trackInfo != null) {
            owner.album = trackInfo.album;
            owner.artist = trackInfo.artist;
            owner.genre = trackInfo.genre;
        } else {
            // Without track info, empty strings are used rather than null so updateInfoText always
            // has text.
            owner.album = "";
            owner.artist = "";
            owner.genre = "";
        }
        // Always cleared, even when track info arrives.
        owner.coverUrl = "";
        owner.url = item.url;
        owner.updateInfoText();
        owner.infoLoaded = true;
        // Runs after infoLoaded is set, unlike TrackUpdateTask, which calls updatePlaylistItem
        // before the fields change.
        owner.updatePlaylistItem();

        // Show the track info dialog to the user.
        owner.showDialog(2);
    }
}
