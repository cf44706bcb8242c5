package com.prinetra.pj;

/**
 * One entry of an {@link AudioCacheMap}: where the track of a key (its URL) is stored, whether the
 * file was downloaded, its download status and the play position.
 */
public class CacheItem {

    /**
     * Download status of an item. READY is the status of an item that is not being downloaded.
     */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = ""; // path of the cached file; empty until one is allocated
    boolean downloaded; // the file at path holds the whole track
    /**
     * Kept apart from downloaded, so a status such as ERROR can sit beside any value of
     * downloaded.
     */
    Status status = Status.READY;
    int position; // play position

    /**
     * @return a new item with no path, not downloaded and READY, standing for an absent key
     */
    static CacheItem empty() {
        // Each call gives a new instance, so a caller may change it without affecting other absent
        // keys.
        return new CacheItem();
    }
}
