package com.prinetra.pj;

/**
 * Fallback that opens dialog 2 with only the item's own title and description, clearing every
 * other info field.
 */
final class Audioplayer$18 implements Runnable {
    final Audioplayer owner;
    final AudioItem item;

    Audioplayer$18(Audioplayer owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.showWebAlbumArt();
        owner.closeEqualizerDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = ""; //$NON-NLS-1$
        owner.infoAlbum = ""; //$NON-NLS-1$
        owner.infoYear = ""; //$NON-NLS-1$
        owner.infoComment = ""; //$NON-NLS-1$
        owner.infoDescription = item.description;
        owner.refreshAlbumArt();
        // The info is still marked available even though only the title and description are known.
        owner.trackInfoAvailable = true;
        owner.showDialog(2);
    }
}
