package com.prinetra.pj;

/**
 * Receives the playlists that {@link PlaylistManager} loads or expands. The app has no playback
 * code, so this only holds the playlist it was given last.
 */
final class AudioService {

    /**
     * volatile, so a playlist stored on the worker thread is seen by the other threads that read
     * it.
     */
    private static volatile Playlist playlist;

    private AudioService() {
    }

    /**
     * Called on the playlist manager's worker thread after a playlist was read from its file.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * Called on the playlist manager's worker thread after a playlist was expanded.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
