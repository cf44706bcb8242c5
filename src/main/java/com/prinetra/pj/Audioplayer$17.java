package com.prinetra.pj;

/**
 * Handles received track info for one item. It fills the owner's info fields and then opens dialog
 * 2.
 */
final class Audioplayer$17 implements InfoCallback {
    final Audioplayer owner;
    final AudioItem item;

    Audioplayer$17(Audioplayer owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(TrackInfo info) {
        owner.removeDialog(3);
        owner.showWebAlbumArt();
        owner.infoTitle = item.title;
        // With null info, the artist, album and year are set to empty strings so that no stale
        // values from a previous track are shown.
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoYear = info.year;
        } else {
            owner.infoArtist = ""; //$NON-NLS-1$
            owner.infoAlbum = ""; //$NON-NLS-1$
            owner.infoYear = ""; //$NON-NLS-1$
        }
        owner.infoComment = ""; //$NON-NLS-1$
        owner.infoDescription = item.description;
        owner.refreshAlbumArt();
        // Set only after the fields are filled, so dialog 2 sees complete data.
        owner.trackInfoAvailable = true;
        owner.closeEqualizerDialog();
        owner.showDialog(2);
    }
}
