package com.prinetra.pj;

/**
 * Receives the info read from a track.
 */
interface InfoCallback {

    /**
     * @param trackInfo
     * The track's tag info, or <code>null</code> when the track has no tag
     */
    void onTrackInfo(TrackInfo trackInfo);
}
