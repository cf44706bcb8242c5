package com.prinetra.pj;

/**
 * Told when the download status of an item in an {@link AudioCacheMap} changes.
 */
public interface StatusListener {
    /**
     * key is the item's URL in the map; status is the status just set.
     */
    void onStatusChanged(String key, CacheItem.Status status);
}
