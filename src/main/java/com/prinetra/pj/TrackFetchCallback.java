package com.prinetra.pj;

/**
 * Receives the outcome of fetching a track.
 */
final class TrackFetchCallback implements Fetcher.FetchCallback {

    final Audioplayer owner;

    final AudioItem item;

    TrackFetchCallback(Audioplayer owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /** Passes the fetch result for the item to the owner. */
    @Override
    public final void onResult(FetchResult fetchResult) {
        // Every result, success or failure, is passed to the owner.
        owner.onTrackInfoFetched(item, fetchResult);
    }

    /** Keeps the message when the code is -3 or -1. */
    @Override
    public final void onMessage(String message, int code) {
        // Messages with any other code are dropped, and the owner's earlier errorMessage is kept.
        if (code == -3 || code == -1) {
            owner.errorMessage = message;
        }
    }
}
