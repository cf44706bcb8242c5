package com.prinetra.pj;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service for loading, saving, and expanding playlists.
 *
 */
public class Audioplayer_1590455991_41248d421d_PlaylistManager extends IntentService {

    /**
     * Intent action that loads a playlist from a local file.
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    /**
     * Intent action that saves the current playlist to a local file.
     */
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    /**
     * Intent action that expands the tracks in the current playlist using
     * track resources.
     */
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    /**
     * Intent action that cancels any playlist loading and expanding jobs.
     */
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * Intent action that indicates a playlist was loaded from a local file.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Intent action that indicates a playlist could not be loaded.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Intent action that indicates a playlist was expanded.
     */
    private static final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Intent action that indicates a playlist was saved to a local file.
     */
    private static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Intent action that indicates an error loading, saving, or expanding
     * a playlist.
     */
    private static final String ACTION_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /*
     * Extra specifying the filename of a playlist (as a String).
     */
    private static final String EXTRA_FILENAME = "com.prinetra.pj.PlaylistManager.extra.FILENAME";

    /*
     * Extra specifying the maximum number of milliseconds old that the loaded
     * playlist can be. Only applies to ACTION_LOAD.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.prinetra.pj.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /*
     * Extra indicating whether a playlist should be saved after been expanded.
     * Only applies to ACTION_EXPAND.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.prinetra.pj.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
     * Extra specifying the status of playlist loading or expanding (as a
     * String).
     */
    private static final String EXTRA_STATUS = "com.prinetra.pj.PlaylistManager.extra.STATUS";

    /*
     * Extra specifying the id of the playlist that is loaded or expanded (as a
     * String).
     */
    private static final String EXTRA_PLAYLIST_ID = "com.prinetra.pj.PlaylistManager.extra.PLAYLIST_ID";

    /*
     * Extra specifying the resource ID of a resources that defines the
     * resources of the tracks in a playlist.
     */
    private static final String EXTRA_FILES_RES_ID = "com.prinetra.pj.PlaylistManager.extra.FILES_RES_ID";

    /*
     * Extra specifying the resource ID of a resources that defines the titles
     * of the tracks in a playlist.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.prinetra.pj.PlaylistManager.extra.TITLES_RES_ID";

    /*
     * Extra specifying the resource ID of a resources that defines the
     * descriptions of the tracks in a playlist.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.prinetra.pj.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /*
     * Extra specifying the resource ID of a resources that defines the type
     * of the tracks in a playlist.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.prinetra.pj.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /*
     * Shared preferences filename.
     */
    private static final String SHARED_PREFS_NAME =
            "com.prinetra.pj.Audioplayer_1590455991_41248d421d.PlaylistManager";

    /*
     * Shared preferences key for the current playlist status.
     */
    private static final String SHARED_PREF_STATUS = "STATUS";

    /**
     * Set in onCreate; every broadcast goes through it, so the broadcast helpers must not run
     * before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread by onHandleIntent,
     * hence volatile. It is never cleared, so once a cancel arrives every later load or expand
     * handled by this instance reports as cancelled.
     */
    private volatile boolean cancelRequested;

    /**
     * Replaced for each expand and read from the main thread by onStartCommand and onDestroy to
     * cancel it, so it may point at a finished expander.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * In-memory copy of the status; setStatus keeps it in step with the shared preference that the
     * static queries read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives this service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an IntentService.
     */
    public Audioplayer_1590455991_41248d421d_PlaylistManager() {
        super(Audioplayer_1590455991_41248d421d_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates a new load intent object.
     */
    static Intent buildLoadIntent(Context context, String filename) {

        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1590455991_41248d421d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so this intent loads a playlist
        // however old it is. Leaving the extra out would give the 24 hour default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads a playlist.
     *
     * @param filename        Playlist filename.
     * @param maxLifetimeMsec The playlist must have been saved within this many milliseconds from
     *                        now, otherwise it is ignored. The default is 24 hours.
     * @return Loaded playlist or null if nothing was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxLifetimeMsec) {

        // Stays null for a cancelled or saved loader, a stale file or an I/O error; the
        // caller then sends the not-loaded broadcast unless a cancel is seen.
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading so the time spent reading the file does not count toward
                // the playlist's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isSaved()) {

                    // Make sure the loaded playlist isn't too old to return.
                    final long age = now - playlistLoader.lastUpdated;
                    // Only checked when maxLifetimeMsec is positive. A negative age means the
                    // last update is later than now, and it is also treated as stale. For example,
                    // with a 24 hour limit (86400000 ms), a playlist saved 25 hours ago (90000000
                    // ms) is rejected.
                    if (maxLifetimeMsec > 0 && (age < 0 || age > maxLifetimeMsec)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    // Build the playlist.
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Make the loaded playlist the current playlist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                // Checked before IOException because FileNotFoundException is a subclass of it;
                // the other order would report every missing file as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Returns the playlist loading and expanding status.
     *
     * @param context Context.
     * @return Playlist status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            // Without a stored value the result is UNKNOWN. valueOf throws if the stored name
            // matches no PlaylistStatus constant.
            if (prefs.contains(SHARED_PREF_STATUS)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns a string prefixed with the package name to make it unique.
     *
     * @return String
     */
    public static String getActionPrefix() {
        // Used in static field initialisers, so it must stay static and must not depend on
        // instance state.
        return "com.prinetra.pj.Audioplayer_1590455991_41248d421d" + ".PlaylistManager.";
    }

    /** Sets the current playlist. */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file.
     *
     * @param playlist Playlist to save.
     * @param filename Filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Starts as true so that a null playlist, a null or empty filename, or an IOException all
        // end in the ERROR_SAVING branch below.
        boolean error = true;

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // Save the current playlist to a file.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    error = false;
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Sets the playlist loading and expanding status.
     *
     * @param status Playlist status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The value is written synchronously with commit, so the static status queries in other
        // components see it as soon as this returns.
        saveStatus(SHARED_PREF_STATUS, status);
    }

    /**
     * Broadcasts {@link #ACTION_PLAYLIST_SAVED}.
     *
     * @param filename Playlist filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the playlist loading and expanding status.
     *
     * @param key   Shared preference key.
     * @param state Playlist status.
     */
    private void saveStatus(String key, PlaylistStatus state) {
        final SharedPreferences prefs =
                this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, state.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts {@link #ACTION_ERROR}.
     *
     * @param filename   Playlist filename.
     * @param playlistId Playlist ID.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status at the time of the call, so callers set the error status first and
        // broadcast after.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /** Returns the current playlist. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether a playlist is being expanded.
     *
     * @param context Context.
     * @return True or false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether a playlist is being loaded or expanded.
     *
     * @param context Context.
     * @return True or false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether a playlist is being saved or expanded.
     *
     * @param context Context.
     * @return True or false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Instantiate a Broadcast Manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel any active loaders.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isLoadingInProgress() || playlistLoader.isSavingInProgress()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel any active expanders.
        if (playlistExpander != null) {
            if (playlistExpander.hasPendingWork() || playlistExpander.isExpanding()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checks cancellation before the result, so a playlist that loaded but was
                    // cancelled is still reported as cancelled and not published.
                    if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes current only when no cancel is seen.
                            // loadPlaylist has already handed it to AudioService.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    // 0 is used when an extra is absent, and getStringArray throws for resource id
                    // 0, so all four resource ids must be supplied.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. If saving is then requested, savePlaylist
                    // rejects the null filename and reports ERROR_SAVING.
                    final boolean save = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {

                        final Resources resources = this.getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descResId);
                                final String[] types = resources.getStringArray(typesResId);
                                playlistExpander.fileSource = playlist.fileSource;
                                playlistExpander.descriptionSource = playlist.descriptionSource;
                                playlistExpander.titleSource = playlist.titleSource;
                                playlistExpander.trackTypeSource = playlist.trackTypeSource;
                                expandedPlaylist = playlistExpander
                                        .expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // Checks a cancel that arrived during expand. The expander may be one
                    // left from an earlier request.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // Let the audio service know the playlist was expanded.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers that read
                            // getCurrentPlaylist get the expanded version.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Save the expanded playlist.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and then either SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        final String action = (intent != null ? intent.getAction() : null);
        // Handled here, not only in onHandleIntent, because the worker thread runs intents one at
        // a time; a cancel queued there would wait behind the very job it is meant to stop.
        if (ACTION_CANCEL.equals(action)) {
            cancelRequested = true;

            // Cancel any active loaders.
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Cancel any active expanders.
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Stops the service; the pending cancel intent is still passed to super below.
            stopSelf();
        }

        // Passing the intent to super queues it for onHandleIntent, including a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
