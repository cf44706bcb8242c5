package com.prinetra.pj;

import android.app.PendingIntent;

/**
 * What a client bound to {@link AudioCacheService} can ask of the audio cache. Keys are the URLs
 * the tracks are downloaded from.
 */
public interface AudioCacheApi {

    /**
     * Makes the cache stored under the given file name the current one.
     */
    void selectCache(String filename);

    /**
     * @return the item of the key, or an empty item when the key is absent
     */
    CacheItem getCacheItem(String key);

    /**
     * @return the folder the downloaded files are kept in
     */
    String getCacheDirectory();

    /**
     * Whether the current cache has an item for the key.
     */
    boolean hasItem(String key);

    /**
     * Merges the cache stored under the given file name into the current one and deletes that
     * file.
     */
    void mergeAndDeleteCache(String filename);

    /**
     * Downloads the track of the key into the cache unless it is already there.
     */
    boolean downloadItem(String from);

    /**
     * Downloads the track of the key into the cache.
     *
     * @param overwrite download again even if the file is already in the cache
     * @param autoPlay send autoPlayIntent once the file is downloaded
     */
    boolean download(String from, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    /**
     * Stops the download of the key, if one is running.
     */
    void cancelDownload(String from);

    /**
     * Deletes the downloaded file of the key.
     */
    boolean deleteCache(String from);

    /**
     * Sets the downloaded flag of the key.
     */
    void setItemFlag(String key, boolean flag);

    String getFilePath(String key);

    /**
     * The key whose downloaded file is at the given path.
     */
    String getItemKey(String path);

    void setItemState(String key, CacheItem.Status status);

    /**
     * Sets the play position and the status of the key's item in one call.
     */
    void setItemPositionState(String key, int play, CacheItem.Status status);

    void setItemPosition(String key, int play);
}
