package com.prinetra.pj;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. The sources tell where the tracks come from: a track's url is the file
 * source followed by its file name.
 */
final class Playlist {

    private static final Charset UTF_8 = Charset.forName("UTF-8"); //$NON-NLS-1$

    String id;
    String name;
    String fileSource;
    String descriptionSource;
    String titleSource;
    String trackTypeSource;
    final List<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * Reads a playlist from its file, or writes one to it, as JSON. A loader is made either to load
     * (no playlist) or to save (with the playlist).
     */
    static final class PlaylistLoader {

        enum LoaderState {
            READY, LOADING, LOADED, SAVING, SAVED, CANCELLED
        }

        /**
         * Set to CANCELLED from the main thread while the worker thread loads, hence volatile.
         */
        volatile LoaderState state = LoaderState.READY;

        /**
         * Time in milliseconds at which the loaded playlist was last saved.
         */
        long lastUpdated;

        /**
         * Null for a loader made without a playlist until a load succeeds.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist file. A cancel seen before or after reading leaves the state
         * CANCELLED and nothing loaded.
         *
         * @param fileName
         * The full path to the playlist file
         *
         * @throws java.io.FileNotFoundException if the file does not exist
         * @throws IOException if the file cannot be read or parsed
         */
        void load(Context context, String fileName) throws IOException {
            // A loader cancelled before loading never reads the file.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.LOADING;
            try {
                JSONObject json = new JSONObject(readFile(new File(fileName)));
                Playlist loaded = new Playlist();
                // A missing key gives null; save leaves out null fields, so they load back as
                // null.
                loaded.id = json.optString("id", null); //$NON-NLS-1$
                loaded.name = json.optString("name", null); //$NON-NLS-1$
                loaded.fileSource = json.optString("fileSource", null); //$NON-NLS-1$
                loaded.descriptionSource = json.optString("descriptionSource", null); //$NON-NLS-1$
                loaded.titleSource = json.optString("titleSource", null); //$NON-NLS-1$
                loaded.trackTypeSource = json.optString("trackTypeSource", null); //$NON-NLS-1$
                // getJSONArray and getLong throw for a missing key, so a file without tracks or
                // lastUpdated fails as an IOException.
                JSONArray tracks = json.getJSONArray("tracks"); //$NON-NLS-1$
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Argument order is title, url, description, type, the same fields save
                    // writes.
                    loaded.tracks.add(new AudioItem(track.optString("title", null), //$NON-NLS-1$
                        track.optString("url", null), track.optString("description", null), //$NON-NLS-1$ //$NON-NLS-2$
                        track.optString("type", null))); //$NON-NLS-1$
                }
                lastUpdated = json.getLong("lastUpdated"); //$NON-NLS-1$
                // Set only after every field is parsed, so a failed parse leaves the previous
                // playlist in place.
                playlist = loaded;
            } catch (JSONException e) {
                // load throws only IOException, with the JSON error as its cause.
                throw new IOException(e);
            } finally {
                // a cancel that arrived meanwhile wins over the result
                if (state == LoaderState.LOADING) {
                    // A loader that already held a playlist ends LOADED even when this parse
                    // failed.
                    state = playlist != null ? LoaderState.LOADED : LoaderState.READY;
                }
            }
        }

        /**
         * @return the playlist that was loaded, or <code>null</code>
         */
        Playlist read(Context context) {
            // Null while loading, after a cancel, after a failed load, and for a loader that only
            // saved.
            return state == LoaderState.LOADED ? playlist : null;
        }

        /**
         * Writes the playlist with the current time as its last update.
         *
         * @param fileName
         * The full path to the playlist file
         */
        void save(Context context, String fileName) throws IOException {
            // Needs a loader made with a playlist; the state is set to SAVING even when it was
            // CANCELLED.
            state = LoaderState.SAVING;
            try {
                JSONObject json = new JSONObject();
                // put with a null value removes the key, so a null field is left out of the file.
                json.put("id", playlist.id); //$NON-NLS-1$
                json.put("name", playlist.name); //$NON-NLS-1$
                json.put("fileSource", playlist.fileSource); //$NON-NLS-1$
                json.put("descriptionSource", playlist.descriptionSource); //$NON-NLS-1$
                json.put("titleSource", playlist.titleSource); //$NON-NLS-1$
                json.put("trackTypeSource", playlist.trackTypeSource); //$NON-NLS-1$
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title); //$NON-NLS-1$
                    track.put("url", item.url); //$NON-NLS-1$
                    track.put("description", item.description); //$NON-NLS-1$
                    track.put("type", item.type); //$NON-NLS-1$
                    tracks.put(track);
                }
                json.put("tracks", tracks); //$NON-NLS-1$
                // Updated before writing, so lastUpdated changes even when the write below fails.
                lastUpdated = System.currentTimeMillis();
                json.put("lastUpdated", lastUpdated); //$NON-NLS-1$

                // Creates the file or truncates an existing one.
                OutputStream out = new FileOutputStream(fileName);
                try {
                    // Written as UTF-8, the charset readFile decodes with.
                    out.write(json.toString().getBytes(UTF_8));
                } finally {
                    out.close();
                }
                state = LoaderState.SAVED;
            } catch (JSONException e) {
                // Either failure leaves the state READY, never SAVING.
                state = LoaderState.READY;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.READY;
                throw e;
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * @return whether this loader was used to save its playlist
         */
        boolean isSaved() {
            return state == LoaderState.SAVED;
        }

        boolean isLoadingInProgress() {
            return state == LoaderState.LOADING;
        }

        boolean isSavingInProgress() {
            return state == LoaderState.SAVING;
        }

        /**
         * The whole file is read into memory before parsing.
         */
        private static String readFile(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return new String(bytes.toByteArray(), UTF_8);
            } finally {
                in.close();
            }
        }
    }

    /**
     * Builds a playlist's tracks from parallel arrays of file names, titles, descriptions and track
     * types. It can be cancelled from another thread while it expands.
     */
    static final class PlaylistExpander {

        private final Playlist playlist = new Playlist();
        /**
         * Both flags are volatile, as cancel and the checks may come from another thread than
         * expand.
         */
        private volatile boolean cancelled;
        private volatile boolean expanding;
        private boolean expanded;

        String fileSource;
        String descriptionSource;
        String titleSource;
        String trackTypeSource;

        PlaylistExpander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        /**
         * Adds one track per file name; its url is the file source followed by the file name, and
         * its title, description and type are taken from the same index. Stops when cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
            String[] trackTypes) {
            expanding = true;
            try {
                // titles, descriptions and trackTypes must be at least as long as files. The
                // cancel is checked before each track, so the tracks added so far stay.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    playlist.tracks.add(new AudioItem(titles[i], fileSource + files[i],
                        descriptions[i], trackTypes[i]));
                }
            } finally {
                expanding = false;
                // expanded is set even after a cancel or an exception, so hasPendingWork turns
                // false.
                expanded = true;
            }
            return this;
        }

        /**
         * @return the playlist with this expander's id, name, sources and tracks
         */
        Playlist build() {
            // Sources are copied here, so they may be set after expand; every call returns the
            // same playlist.
            playlist.fileSource = fileSource;
            playlist.descriptionSource = descriptionSource;
            playlist.titleSource = titleSource;
            playlist.trackTypeSource = trackTypeSource;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isExpanding() {
            return expanding;
        }

        /**
         * @return whether the expander was made and has not expanded yet
         */
        boolean hasPendingWork() {
            // False while expanding and after expand returns, even when it was cancelled.
            return !expanded && !expanding;
        }
    }
}
