package com.prinetra.pj;

/**
 * Fallback that opens dialog 2 with only the item's own title and URL, clearing every
 * other info field.
 */
final class AudioplayerUpdateTask implements Runnable {
    final Audioplayer owner;
    final AudioItem item;

    AudioplayerUpdateTask(Audioplayer owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.dismissProgressDialog();
        // Unlike the info callback, the playlist item is updated here before the fields are filled
        // and before infoLoaded is set.
        owner.updatePlaylistItem();
        owner.title = item.title;
        owner.artist = ""; //$NON-NLS-1$
        owner.album = ""; //$NON-NLS-1$
        owner.genre = ""; //$NON-NLS-1$
        // Every tag field is cleared so that values of a previous track never show.
        owner.coverUrl = ""; //$NON-NLS-1$
        owner.url = item.url;
        owner.updateInfoText();
        // The info is still marked available even though only the title and URL are known.
        owner.infoLoaded = true;
        owner.showDialog(2);
    }
}
