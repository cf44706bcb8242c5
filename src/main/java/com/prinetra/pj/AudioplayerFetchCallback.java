package com.prinetra.pj;

/**
 * Passes fetched track data on to the player and keeps the message of certain errors.
 */
final class AudioplayerFetchCallback implements Fetcher.FetchCallback {
    final Audioplayer owner;
    final AudioItem item;

    AudioplayerFetchCallback(Audioplayer owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(FetchResult result) {
        // This runs on the fetching thread; onTrackInfoFetched moves the UI work to the UI thread.
        owner.onTrackInfoFetched(item, result);
    }

    @Override
    public final void onMessage(String message, int errorCode) {
        // keep the message only for these two error codes
        if (errorCode == -3 || errorCode == -1) {
            // Other codes leave any earlier message in place.
            owner.errorMessage = message;
        }
    }
}
