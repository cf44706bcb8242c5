/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * around one static current playlist that LOAD and EXPAND replace and EXPAND and SAVE read. Each
 * step records a PlaylistStatus both in a field and in private shared preferences, so the static
 * queries can read the latest state from any context. Results go out as local broadcasts with
 * filename, playlist ID or status extras, and AudioService is handed each freshly loaded or
 * expanded playlist. A CANCEL intent is acted on in onStartCommand, on the calling thread, so it
 * can flag a running loader or expander before it is queued.
 */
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

public class Audioplayer_1590456689_3f1d39d720_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance and by callers of setCurrentPlaylist and
     * getCurrentPlaylist; it stays null until one of those or a successful LOAD or EXPAND sets it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Starts as UNKNOWN; broadcastError and the not-loaded broadcast send whatever value it holds
     * at that moment.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1590456689_3f1d39d720_PlaylistManager() {
        super("Audioplayer_1590456689_3f1d39d720_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; the one-day default in
     * onHandleIntent applies only to intents that lack this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager.action.LOAD", null, context, Audioplayer_1590456689_3f1d39d720_PlaylistManager.class);
        intent.putExtra("com.prinetra.pj.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.prinetra.pj.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader read it and it was not stale. It returns null on
     * stale, missing or unreadable data; it also returns null when the loader reports cancelled or
     * saved, and in that case it leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus errorStatus;
            try
            {
                // Taken before load runs, so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if ((!this.loader.isCancelled()) && (!this.loader.isSaved())) {
                    long age = now - this.loader.lastUpdated;
                    // A negative age counts as stale too. Example: with the one-day default of
                    // 86,400,000 ms, an age of 90,000,000 ms sets STALE and returns null; a max
                    // age of 0 skips this check.
                    if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // FRESH is set only after read returns; an IOException thrown by read lands in
                    // the catch below and sets ERROR_LOADING instead.
                    playlist = this.loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for a missing file to report NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the status from preferences, not from a service field, so it reflects the last status
     * written by any instance and gives UNKNOWN when none was stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Both the request actions and the broadcast actions start with this string; the extra keys
     * use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename reports ERROR_SAVING at once, without
        // passing through SAVING.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try
        {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinetra.pj.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The current status goes along so receivers can tell which failure occurred; the filename and
     * playlist ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinetra.pj.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
        {
            intent.putExtra("com.prinetra.pj.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.prinetra.pj.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        // Like isExpanding, this reads the stored status rather than the field of a running
        // instance.
        PlaylistStatus status = getStatus(context);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            return true;
        }
        return false;
    }

    public void onCreate()
    {
        super.onCreate();
        // The broadcast helpers use this manager, which the framework sets up here before any
        // intent is delivered.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy()
    {
        // A save in progress is left to finish, while an active load is marked cancelled. The
        // expander is cancelled whenever it is busy or has pending work.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.loader != null)
            {
                if ((this.loader.isSavingInProgress()) || (this.loader.isLoadingInProgress())) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.expander != null)
        {
            if ((this.expander.isExpanding()) || (this.expander.hasPendingWork())) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent)
    {
        // With a null intent, action stays null and none of the action checks below match, so
        // nothing happens.
        String action = null;
        String filename = null;
        if (intent != null)
        {
            action = intent.getAction();
            if ("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra("com.prinetra.pj.PlaylistManager.extra.FILENAME");
                // The one-day default applies only to intents without this extra.
                long maxAgeMillisecs = intent.getLongExtra("com.prinetra.pj.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loadPlaylist returns, so a cancel that arrives during the load
                // discards its result even when a playlist was read.
                if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                if (loadedPlaylist != null)
                {
                    if (loadedPlaylist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast so that receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra("com.prinetra.pj.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.prinetra.pj.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                        return;
                    }
                    return;
                }
                // Reached when no playlist came back and nothing was cancelled. The status extra
                // then shows why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
                // loader reported that it was saved.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.prinetra.pj.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.prinetra.pj.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
        }

        // Reached for any non-LOAD action; it also runs for a null intent, where it matches
        // nothing.
        if ("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // A snapshot of the static playlist; if it is null, the else branch below reports
            // ERROR_EXPANDING with no filename or ID.
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            Playlist result = null;
            boolean saveAfterExpanding = false;
            if (playlist != null)
            {
                playlistId = playlist.id;
                int filesResId = intent.getIntExtra("com.prinetra.pj.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.prinetra.pj.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.prinetra.pj.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.prinetra.pj.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.prinetra.pj.PlaylistManager.extra.FILENAME");
                // Saving needs both the SAVE_AFTER_EXPANDING flag and a filename that is not
                // empty. Example: flag true with filename "" gives false; flag true with a null
                // filename gives true, and savePlaylist then reports ERROR_SAVING.
                if (("".equals(filename)) || (!intent.getBooleanExtra("com.prinetra.pj.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                    saveAfterExpanding = false;
                } else {
                    saveAfterExpanding = true;
                }
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (playlist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // The expander is kept in a field so that CANCEL and onDestroy can reach
                        // it while expand runs.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null)
                        {
                            // The four resource IDs come from intent extras and default to 0 when
                            // they are absent.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(trackTypesResId);
                            // The new expander takes its sources from the playlist being expanded.
                            this.expander.fileSource = playlist.fileSource;
                            this.expander.descriptionSource = playlist.descriptionSource;
                            this.expander.titleSource = playlist.titleSource;
                            this.expander.trackTypeSource = playlist.trackTypeSource;
                            result = this.expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Checked after the build so that a cancel arriving during expand discards the
            // result.
            if ((this.expander != null) && (this.expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (result != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is passed the built result.
                AudioService.onPlaylistExpanded(result);
                if (result != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded result replaces the current playlist before the broadcast,
                    // which carries only the playlist ID.
                    currentPlaylist = result;
                    expandedIntent.putExtra("com.prinetra.pj.PlaylistManager.extra.PLAYLIST_ID", result.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                }
                if (saveAfterExpanding)
                {
                    // The save runs after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    savePlaylist(result, filename);
                    return;
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        }
        else if ("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            filename = intent.getStringExtra("com.prinetra.pj.PlaylistManager.extra.FILENAME");
            // SAVE always writes the static current playlist; if it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        }
    }
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader or
     * expander that the worker thread is running right now.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.prinetra.pj.Audioplayer_1590456689_3f1d39d720.PlaylistManager.action.CANCEL".equals(action))
            {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, but when it is handled it matches no action
        // branch and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
