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
 * Background service that loads, expands and saves playlists one intent at a time on its worker
 * thread. Results go out as local broadcasts, and the last status is kept in shared preferences so
 * it survives the caller.
 */
public class PlaylistManager extends IntentService {

    /**
     * All action and broadcast names share the prefix returned by getPackagePrefix(), so a change
     * here must keep that prefix in step.
     */
    private static final String ACTION_CANCEL
        = "com.prinetra.pj.Audioplayer_1590456220_bf1d4da2dd.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
    private static final String ACTION_EXPAND
        = "com.prinetra.pj.Audioplayer_1590456220_bf1d4da2dd.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
    private static final String ACTION_LOAD
        = "com.prinetra.pj.Audioplayer_1590456220_bf1d4da2dd.PlaylistManager.action.LOAD"; //$NON-NLS-1$
    private static final String ACTION_SAVE
        = "com.prinetra.pj.Audioplayer_1590456220_bf1d4da2dd.PlaylistManager.action.SAVE"; //$NON-NLS-1$

    private static final String BROADCAST_PLAYLIST_LOADED
        = "com.prinetra.pj.Audioplayer_1590456220_bf1d4da2dd.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
        = "com.prinetra.pj.Audioplayer_1590456220_bf1d4da2dd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_EXPANDED
        = "com.prinetra.pj.Audioplayer_1590456220_bf1d4da2dd.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_SAVED
        = "com.prinetra.pj.Audioplayer_1590456220_bf1d4da2dd.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
    private static final String BROADCAST_ERROR
        = "com.prinetra.pj.Audioplayer_1590456220_bf1d4da2dd.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so receivers must use these
     * exact strings.
     */
    private static final String EXTRA_STATUS = "com.prinetra.pj.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
    private static final String EXTRA_FILENAME = "com.prinetra.pj.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
    private static final String EXTRA_MAX_AGE_MILLISECS
        = "com.prinetra.pj.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
    private static final String EXTRA_PLAYLIST_ID = "com.prinetra.pj.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$

    private static final String EXTRA_FILES_RES_ID = "com.prinetra.pj.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TITLES_RES_ID = "com.prinetra.pj.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_DESCRIPTIONS_RES_ID
        = "com.prinetra.pj.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TRACK_TYPES_RES_ID
        = "com.prinetra.pj.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_SAVE_AFTER_EXPANDING
        = "com.prinetra.pj.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

    /**
     * Status is persisted under this file name so the static readers can see it without a bound
     * service.
     */
    private static final String SHARED_PREFERENCES_NAME
        = "com.prinetra.pj.Audioplayer_1590456220_bf1d4da2dd.PlaylistManager"; //$NON-NLS-1$
    private static final String SHARED_PREFERENCES_KEY_STATUS = "STATUS"; //$NON-NLS-1$


    /**
     * Static so the player can read it between intents. It is replaced only by a successful load,
     * a successful expansion or the setter below.
     */
    private static Playlist currentPlaylist;

    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;


    public PlaylistManager() {
        super("Audioplayer_1590456220_bf1d4da2dd_PlaylistManager");
    }

    /**
     * Retrieves the current playlist of Audio Player
     *
     * @return The playlist that is used/displayed by the player. Can be null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks the current status of the playlist being managed
     *
     * @return <ul>
     * <li><code>true</code> - a playlist file is currently being loaded or expanded</li>
     * <li><code>false</code> - no playlist file is currently loading or expanding</li>
     * </ul>
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the field, so it works from any context and after
        // the service has been destroyed.
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks the current status of the playlist being managed
     *
     * @return <ul>
     * <li><code>true</code> - the playlist is currently being expanded</li>
     * <li><code>false</code> - the playlist is not currently being expanded</li>
     * </ul>
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks the current status of the playlist being managed
     *
     * @return <ul>
     * <li><code>true</code> - a playlist file is currently being saved or the playlist is currently being expanded</li>
     * <li><code>false</code> - no playlist file is currently being saved/expanded</li>
     * </ul>
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the last status of a {@link Playlist} that was processed earlier
     *
     * @param context
     * Application context to be used in obtaining a shared preferences for keeping the status
     * variable
     *
     * @return Detected {@link PlaylistStatus} of the playlist managed by this service
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // A stored name that is not a PlaylistStatus constant makes valueOf throw
        // IllegalArgumentException. Nothing is caught here, so renaming an enum constant breaks
        // status values already stored.
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME,
            Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(SHARED_PREFERENCES_KEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCES_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Set the currently managed playlist.
     *
     * @param playlist
     * The {@link Playlist} to be managed by this service
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @return the prefix used by the action and broadcast names of this service, ending with a dot.
     */
    public static String getPackagePrefix() {
        return "com.prinetra.pj.Audioplayer_1590456220_bf1d4da2dd.PlaylistManager."; //$NON-NLS-1$
    }

    /**
     * Generates an {@link Intent} to load a playlist without an age limit
     *
     * @param fileName
     * The full path to the playlist file that needs to be loaded
     *
     * @return an intent to load the given playlist file with this service
     */
    static Intent getLoadIntent(Context context, String fileName) {
        // A max age of 0 turns off the age check in loadPlaylist. By contrast, a load intent
        // without this extra gets a default of 86400000 ms, which is one day.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the specified playlist
     *
     * @param fileName
     * The full path to the playlist file that needs to be loaded
     * @param maxAgeMillisecs
     * Maximum playlist age in milliseconds. If the playlist file is older than this, then it
     * will not be loaded back into the system.
     *
     * @return The playlist loaded from storage
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist result = null;

        // Stored in the field before loading so that a cancel or onDestroy arriving meanwhile can
        // mark it CANCELLED.
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                long timeStart = System.currentTimeMillis();
                playlistStorage.load(this, fileName);
                // The file is read only while the loader reports neither isCancelled nor isSaved.
                // Otherwise the result stays null, and no status or broadcast is set here.
                if (!playlistStorage.isCancelled() && !playlistStorage.isSaved()) {
                    // A negative age means lastUpdated lies in the future, and that is rejected
                    // like an over-age file. For example, starting at 10,000 with lastUpdated
                    // 4,000 gives an age of 6,000, which is rejected when the max age is 5,000.
                    long timeAge = timeStart - playlistStorage.lastUpdated;

                    // reject playlists older than the allowed age
                    if (maxAgeMillisecs > 0) {
                        if (timeAge < 0 || timeAge > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return result;
                        }
                    }

                    // read the file into the playlist
                    result = playlistStorage.read(this);
                    setStatus(PlaylistStatus.FRESH);

                    // The audio service is told before the caller learns of the result. This
                    // happens even if onHandleIntent later reports the load as cancelled.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Saves the currently managed playlist
     *
     * @param playlist
     * The playlist to be saved. If it is <code>null</code> or does not have a filename, then
     * an error status will be created.
     * @param fileName
     * File location to where the playlist to be saved.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty file name, or a null playlist, ends in ERROR_SAVING plus an error
        // broadcast and no write.
        if (playlist != null && fileName != null && !"".equals(fileName)) { //$NON-NLS-1$
            setStatus(PlaylistStatus.SAVING);

            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(fileName, null);
        }
    }

    /**
     * Sets the current status of the {@link Playlist} that is managed by this service so that it
     * can be read later even if the context that uses this service loses its state. Changes the
     * corresponding {@link SharedPreferences} for fast lookup.
     *
     * @param newStatus
     * The most up-to-date status on the {@link Playlist} being managed by this service
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(SHARED_PREFERENCES_KEY_STATUS, newStatus);
    }

    /**
     * Sends a broadcast message that a specific playlist has been saved and exports the name of the
     * file that was written.
     *
     * @param fileName
     * The full path to the playlist file that was saved
     */
    private void sendPlaylistSaved(String fileName) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME,
            Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit is synchronous, so the status is on disk before the next step runs on
                // this worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Sends a generic error broadcast message with the current status.
     *
     * @param fileName
     * The full path to the processed playlist that encountered an error; may be <code>null</code>
     * @param id
     * The ID of the playlist that was processed when the report was generated; may be
     * <code>null</code>
     */
    private void sendError(String fileName, String id) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before any intent is handled, because every send method uses broadcastManager
        // without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // ensure unfinished playlist work gets stopped
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null && (playlistStorage.isLoadingInProgress()
                || playlistStorage.isSavingInProgress())) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null
            && (playlistExpander.isExpanding() || playlistExpander.hasPendingWork())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass null here when the system redelivers the start, so this is
        // ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // mark the playlist as loading
            setStatus(PlaylistStatus.LOADING);

            // read in the requested file
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to 86400000 ms, one day. getLoadIntent always passes 0,
            // meaning no limit.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName)) { //$NON-NLS-1$
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(fileName, null);
                return;
            }

            // load the playlist and update the status along the way
            final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

            // report a cancellation instead of the result if the service was cancelled
            if (cancelled || (playlistStorage != null && playlistStorage.isCancelled())
                || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(fileName, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only when a non-null playlist was read and no
                    // cancellation was seen.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here reflects why nothing was returned, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // obtain a playlist from the managed one
            Playlist playlist = null;
            // Copied to a local so that a concurrent setCurrentPlaylist cannot swap the source
            // mid-expansion.
            Playlist src = currentPlaylist;
            if (src != null) {
                String playlistId = src.id;

                // prepare arguments for expansion
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpansion = false;
                // A null file name still passes this test. savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(fileName)) { //$NON-NLS-1$
                    saveAfterExpansion = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // check if the service is cancelled before too much work can be done
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, src.id);
                    return;
                } else if (src != null) {
                    // expand the given playlist
                    Resources resources = getResources();
                    if (resources != null) {
                        // Created and stored before expanding so that ACTION_CANCEL can reach it
                        // through the field.
                        playlistExpander = new Playlist.PlaylistExpander(src.id, src.name);
                        if (playlistExpander != null) {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descrs = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypeResId);
                            playlistExpander.fileSource = src.fileSource;
                            playlistExpander.descriptionSource = src.descriptionSource;
                            playlistExpander.titleSource = src.titleSource;
                            playlistExpander.trackTypeSource = src.trackTypeSource;
                            playlist = playlistExpander.expand(fileNames, titles, descrs,
                                trackTypes).build();
                        }
                    }
                }

                // check for cancellation even after expansion
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // notify the audio service
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist; // update the current playlist to the newer one
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // The save runs after the EXPANDED broadcast, so receivers will see a SAVED or
                    // error broadcast afterwards.
                    if (saveAfterExpansion) {
                        // save the expanded playlist
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // save the current playlist to the specified file path
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread, because onHandleIntent runs only after the current
            // intent finishes. The cancel intent is still queued and reaches onHandleIntent, where
            // it matches no action.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels any pending expander work.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
