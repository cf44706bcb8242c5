package com.prinetra.pj;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * The player screen: the current playlist as a grid whose column count follows the width, and the
 * info line of the track whose info was fetched last. A tap fetches a track's tag info, a long tap
 * downloads the track into the cache.
 */
public class Audioplayer extends Activity {

    /**
     * The playlist file in the app's files folder.
     */
    private static final String PLAYLIST_FILENAME = "playlist.json"; //$NON-NLS-1$

    /**
     * Extra keys of PlaylistManager, spelled as it spells them.
     */
    private static final String EXTRA_FILENAME = "com.prinetra.pj.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
    private static final String EXTRA_FILES_RES_ID = "com.prinetra.pj.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TITLES_RES_ID = "com.prinetra.pj.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_DESCRIPTIONS_RES_ID
        = "com.prinetra.pj.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TRACK_TYPES_RES_ID
        = "com.prinetra.pj.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_SAVE_AFTER_EXPANDING
        = "com.prinetra.pj.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

    /**
     * Cell backgrounds; both keep the dark title text readable.
     */
    private static final int CELL_COLOR = 0xFFE0E0E0;
    private static final int MARKED_CELL_COLOR = 0xFF90CAF9;

    /**
     * The info of the track shown, filled by TrackInfoCallback and TrackUpdateTask.
     */
    String title = ""; //$NON-NLS-1$
    String artist = ""; //$NON-NLS-1$
    String album = ""; //$NON-NLS-1$
    String genre = ""; //$NON-NLS-1$
    String coverUrl = ""; //$NON-NLS-1$
    String url = ""; //$NON-NLS-1$
    boolean infoLoaded;

    /**
     * The message of the last failed fetch, kept by TrackFetchCallback; cleared by each tap.
     */
    String errorMessage;

    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    /**
     * The list starts empty, so the grid shows no cells until a playlist is shown.
     */
    private List<AudioItem> tracks = Collections.emptyList();

    /** The track tapped last, and the track whose info is shown, which its cell marks. */
    private AudioItem tappedItem;
    private AudioItem shownItem;

    private TextView infoLine;
    private ProgressDialog playlistProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        infoLine = (TextView) findViewById(R.id.info_line);
        RecyclerView grid = (RecyclerView) findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 3));
        grid.setAdapter(adapter);

        startService(new Intent("com.prinetra.pj.AudioCache.action.START", null, this, //$NON-NLS-1$
            AudioCacheService.class));

        // the playlist broadcasts are sent with the default category
        String prefix = PlaylistManager.getPackagePrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load below starts, so its reply can't be missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // A playlist already in memory is shown without reading the file again.
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            showTracks(playlist);
        } else {
            // a missing or unreadable file is answered with PLAYLIST_NOT_LOADED
            playlistProgressDialog = ProgressDialog.show(this, null,
                getString(R.string.loading_playlist), true, true);
            startService(PlaylistManager.getLoadIntent(this, getPlaylistPath()));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Dismissing here keeps the progress dialog from outliving the activity.
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // each tap removes dialog 2, so it is built anew with the track's info
            return new AlertDialog.Builder(this).setTitle(title)
                .setMessage(getString(R.string.track_info, artist, album, genre, url))
                .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Sets the info line under the grid from the track's title, artist, album and genre, leaving
     * out those that are empty.
     */
    void updateInfoText() {
        StringBuilder text = new StringBuilder();
        for (String field : new String[] { title, artist, album, genre }) {
            if (field != null && field.length() > 0) {
                // Only non-empty fields get a separator between them. Title "A", empty artist and
                // album "C" give "A · C".
                text.append(text.length() > 0 ? " \u00b7 " : "").append(field); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        infoLine.setText(text);
    }

    /**
     * Marks the cell of the tapped track, whose info is now shown, and unmarks the one before.
     */
    void updatePlaylistItem() {
        shownItem = tappedItem;
        adapter.notifyDataSetChanged();
    }

    /**
     * Dismisses the progress dialog shown while the playlist loads or expands, if it is showing.
     */
    void dismissProgressDialog() {
        // This is null when the playlist was already in memory at onCreate.
        if (playlistProgressDialog != null && playlistProgressDialog.isShowing()) {
            playlistProgressDialog.dismiss();
        }
    }

    /**
     * Gets every fetch result on the fetching thread and shows the tag info read from
     * the bytes, dialog 2 without details when there are none, or the error toast when the fetch
     * failed, each on the UI thread.
     */
    void onTrackInfoFetched(final AudioItem item, FetchResult fetchResult) {
        if (!fetchResult.succeeded) {
            runOnUiThread(new TrackErrorTask(this));
        } else if (fetchResult.bytes != null) {
            final TrackInfo info = TrackInfo.parse(fetchResult.bytes,
                getResources().getStringArray(R.array.id3_genres));
            // Parsing stays on the fetching thread; only showing the result moves to the UI
            // thread.
            runOnUiThread(() -> new TrackInfoCallback(this, item).onTrackInfo(info));
        } else {
            runOnUiThread(new TrackUpdateTask(this, item));
        }
    }

    private String getPlaylistPath() {
        return getFileStreamPath(PLAYLIST_FILENAME).getAbsolutePath();
    }

    private void showTracks(Playlist playlist) {
        tracks = playlist.tracks;
        adapter.notifyDataSetChanged();
    }

    /**
     * Makes the playlist from the settings and has PlaylistManager expand it from the arrays and
     * save it to the playlist file.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
            getString(R.string.playlist_id), getString(R.string.playlist_name));
        expander.fileSource = getString(R.string.playlist_base_url);
        PlaylistManager.setCurrentPlaylist(expander.build());

        Intent intent = new Intent(PlaylistManager.getPackagePrefix() + "action.EXPAND", null, //$NON-NLS-1$
            this, PlaylistManager.class);
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        // This is the same full path the load intent uses.
        intent.putExtra(EXTRA_FILENAME, getPlaylistPath());
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /** Shows progress dialog 3 and fetches the track's tag info. */
    private void showTrackInfo(AudioItem item) {
        // Clearing the message keeps an earlier fetch's error from showing for this tap.
        errorMessage = null;
        // The tapped track becomes the marked one only once its info is shown, in
        // updatePlaylistItem.
        tappedItem = item;
        removeDialog(2);
        showDialog(3);
        new Fetcher(item.url).fetch(new TrackFetchCallback(this, item));
    }

    /** Has AudioCacheService download the track into the cache. */
    private void downloadTrack(AudioItem item) {
        Intent intent = new Intent("com.prinetra.pj.AudioCache.action.DOWNLOAD", null, this, //$NON-NLS-1$
            AudioCacheService.class);
        // The track's URL is the cache key.
        intent.putExtra("com.prinetra.pj.extra.FROM_URI", item.url); //$NON-NLS-1$
        startService(intent);
    }

    /**
     * Shows the current playlist once it is loaded or expanded; makes it when there is no file.
     */
    final class PlaylistReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ((PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED") //$NON-NLS-1$
                .equals(intent.getAction())) {
                // The progress dialog stays up until PLAYLIST_EXPANDED arrives.
                expandPlaylist();
            } else {
                dismissProgressDialog();
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED both land here.
                showTracks(PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    /**
     * One cell per track, showing its title.
     */
    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final TrackHolder holder = new TrackHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.track_cell, parent, false));
            // The position is read at tap time because a holder is reused for other tracks.
            holder.itemView.setOnClickListener(view -> showTrackInfo(tracks.get(holder.getAdapterPosition())));
            holder.itemView.setOnLongClickListener(view -> {
                downloadTrack(tracks.get(holder.getAdapterPosition()));
                // Returning true consumes the long tap, so no click follows it.
                return true;
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            // The comparison is by identity. After showTracks replaces the list, no cell is marked
            // until another track's info is shown.
            holder.title.setBackgroundColor(item == shownItem ? MARKED_CELL_COLOR : CELL_COLOR);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {

        final TextView title;

        TrackHolder(View itemView) {
            super(itemView);
            // The root view of track_cell must be a TextView.
            title = (TextView) itemView;
        }
    }
}
