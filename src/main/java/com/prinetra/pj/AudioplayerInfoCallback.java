package com.prinetra.pj;

/**
 * Handles received track info for one item. It fills the owner's info fields and then opens dialog
 * 2.
 */
final class AudioplayerInfoCallback implements InfoCallback {
    final Audioplayer owner;
    final AudioItem item;

    AudioplayerInfoCallback(Audioplayer owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 and the progress dialog are closed before any field changes, so dialog 2 opens
        // alone.
        owner.removeDialog(3);
        owner.dismissProgressDialog();
        owner.title = item.title;
        // With null info, the artist, album and genre are set to empty strings so that no stale
        // values from a previous track are shown.
        if (info != null) {
            owner.artist = info.artist;
            owner.album = info.album;
            owner.genre = info.genre;
        } else {
            owner.artist = ""; //$NON-NLS-1$
            owner.album = ""; //$NON-NLS-1$
            owner.genre = ""; //$NON-NLS-1$
        }
        // TrackInfo has no cover field, so the cover URL is always cleared, even when a tag was
        // found.
        owner.coverUrl = ""; //$NON-NLS-1$
        owner.url = item.url;
        owner.updateInfoText();
        // Set only after the fields are filled, so dialog 2 sees complete data.
        owner.infoLoaded = true;
        // Here the playlist item is updated after infoLoaded is set; the fallback task updates it
        // first.
        owner.updatePlaylistItem();
        owner.showDialog(2);
    }
}
