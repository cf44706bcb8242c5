/*
 * Holds one track's title, URL, description and type; the final fields are set once by the
 * constructor and read directly.
 */
package com.prinetra.pj;

/**
 * One track of a {@link Playlist}.
 */
final class AudioItem {
    final String title;
    /**
     * Used both to fetch the track's tag info and as its cache key.
     */
    final String url;
    final String description;
    final String type;

    AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }
}
