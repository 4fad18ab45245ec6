/*
 * onHandleIntent() sends each queued intent, by action, down a load, expand or save path; load and
 * save go through a PlaylistLoader, and expansion goes through a PlaylistExpander fed from four
 * string-array resources. A successful load or expansion replaces the static currentPlaylist,
 * which EXPAND and SAVE then read, so those requests depend on an earlier LOAD or EXPAND having
 * succeeded in the process. Every step passes through setStatus(), and broadcastError() copies the
 * status just set into its intent, so the status must be set before an error is broadcast. The
 * static status queries read the persisted value and need no service instance.
 */
package com.mivorio.dev540217.app647124;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev540217.app647124.Playlist.PlaylistExpander;
import com.mivorio.dev540217.app647124.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists, one request at a time.
 * The most recent playlist is kept in memory, the current status is stored in
 * shared preferences, and results and errors are sent out as broadcasts.
 * <p/> A cancel request (ACTION_CANCEL) is handled at once in onStartCommand().
 */
public class Audio173936_PlaylistManager extends IntentService {



    // form the property name for reading preference files

    private static final String PREFERENCES_KEY_PREFIX_PROPERTY_NAME =
                "com.mivorio.dev540217.app647124.Audio173936.PlaylistManager";


    /**
     * Key under which setStatus() writes, and getStatus() reads, the enum constant name of the
     * current PlaylistStatus.
     */
    private static final String PREFERENCE_STATUS_NAME = "STATUS";


    /**
     * Request actions handled by onHandleIntent(): LOAD needs EXTRA_FILENAME and takes an optional
     * EXTRA_MAX_AGE, EXPAND needs a current playlist and the resource id extras, and SAVE writes
     * the current playlist to EXTRA_FILENAME.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev540217.app647124.Audio173936.PlaylistManager.action.LOAD";



    private static final String ACTION_EXPAND = "com.mivorio.dev540217.app647124.Audio173936.PlaylistManager.action.EXPAND";



    private static final String ACTION_SAVE = "com.mivorio.dev540217.app647124.Audio173936.PlaylistManager.action.SAVE";



    /**
     * Intercepted in onStartCommand() before queueing; when it later reaches onHandleIntent() it
     * matches the empty branch and does nothing.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev540217.app647124.Audio173936.PlaylistManager.action.CANCEL";




    /**
     * LOADED and SAVED carry EXTRA_FILENAME, NOT_LOADED carries EXTRA_FILENAME and EXTRA_STATUS,
     * and EXPANDED carries EXTRA_PLAYLIST_ID.
     */
    private static final String ACTION_LOAD_BROADCAST =         "com.mivorio.dev540217.app647124.Audio173936.PlaylistManager.broadcast.PLAYLIST_LOADED";



    private static final String ACTION_NOT_LOADED_BROADCAST =   "com.mivorio.dev540217.app647124.Audio173936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";



    private static final String ACTION_EXPANDED_BROADCAST =     "com.mivorio.dev540217.app647124.Audio173936.PlaylistManager.broadcast.PLAYLIST_EXPANDED";



    private static final String ACTION_SAVED_BROADCAST =        "com.mivorio.dev540217.app647124.Audio173936.PlaylistManager.broadcast.PLAYLIST_SAVED";



    /**
     * Sent by broadcastError() for each failure and cancellation; it always carries EXTRA_STATUS,
     * plus the file name or playlist id when known.
     */
    private static final String ACTION_ERROR =                 "com.mivorio.dev540217.app647124.Audio173936.PlaylistManager.broadcast.ERROR";



    // additional parameter extras

    private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME";



    /**
     * A long count of milliseconds; LOAD treats a value of zero or below as no age limit.
     */
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS";



    private static final String EXTRA_STATUS = "com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS";



    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID";



    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID";



    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID";



    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID";



    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID";



    /**
     * Only honoured when EXTRA_FILENAME is not the empty string; with the extra absent the save is
     * still attempted, and savePlaylist() then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING";







    /**
     * Loader for the request in progress; volatile because the worker thread replaces it while
     * onStartCommand() and onDestroy() on the main thread may mark it cancelled.
     */
    private volatile PlaylistLoader playlistFile;


    /**
     * Expander for the current EXPAND request, which the main thread may cancel in the same way.
     */
    private volatile PlaylistExpander expander;


    // only publish one playlist at a time
    private static Playlist currentPlaylist;


    /**
     * Last status set by this instance; broadcasts read it, while other components read the
     * persisted copy through getStatus().
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel intent on the main thread and checked by the worker thread during LOAD and
	 * EXPAND.
	 */
	private volatile boolean cancelled;



    public Audio173936_PlaylistManager() {
        super("Audio173936_PlaylistManager");
    }



    /**
     * Package-level access to the shared playlist; null until a LOAD or EXPAND succeeds or
     * setCurrentPlaylist() is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when loading finishes and the saved copy is young enough.
     * Otherwise it returns null after recording STALE, NOT_FOUND or ERROR_LOADING, or returns null
     * with no new status when the loader reports cancellation or failure.
     */
    private Playlist loadPlaylist(String uri, long maxAge) {


        Playlist p = null;

        playlistFile = new PlaylistLoader();
        if (playlistFile == null) {
            return null;
        }
        try {
            // The time is taken before load(), so the age is measured from when the request
            // started rather than after a slow read.
            long now = System.currentTimeMillis();
            playlistFile.load(this, uri);
            if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                return null;
            }
            long fileAge = (now - playlistFile.savedTimeMillis);

            // Example: with maxAge 86400000, a file saved 3600000 ms before now gives fileAge
            // 3600000 and is FRESH, while one saved 90000000 ms before is STALE. A saved time
            // later than now makes fileAge negative, which is STALE unless maxAge is zero or
            // below.
            if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                p = playlistFile.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        }
        catch (FileNotFoundException fnf) {
            // A missing file is kept apart from other read errors, so receivers can see NOT_FOUND
            // in the broadcast status.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    // check state of playlist manager
    static PlaylistStatus getStatus(ContextWrapper context) {

        // UNKNOWN is returned when nothing has been stored yet, for example before any request has
        // run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(
                PREFERENCES_KEY_PREFIX_PROPERTY_NAME, MODE_PRIVATE);
        if (pref != null && pref.contains(PREFERENCE_STATUS_NAME)) {
            String s = pref.getString(PREFERENCE_STATUS_NAME, PlaylistStatus.UNKNOWN.name());
            // Enum.valueOf needs the exact constant name, which setStatus() stores through name().
            status = PlaylistStatus.valueOf(s);
        }
        return status;

    }


    /**
     * Replaces the shared playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to uri through a new PlaylistLoader built from it; a null playlist, null
     * uri or empty uri is reported as ERROR_SAVING without touching storage.
     */
    private void savePlaylist(Playlist playlist, String uri) {

        if (playlist == null || uri == null || uri.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(uri, null);
            return;
        }
        // SAVING also stops onDestroy() from marking this loader cancelled.
        setStatus(PlaylistStatus.SAVING);

        playlistFile = new PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, uri);

            setStatus(PlaylistStatus.SAVED);

            // broadcast save so fragment can refresh cursor
            Intent i = new Intent();
            i.setAction(ACTION_SAVED_BROADCAST);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra(EXTRA_FILENAME, uri);
            sendBroadcast(i);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(uri, null);
        }
    }

    /**
     * Updates the in-memory status and persists its name; commit() writes synchronously, so the
     * value is stored before the next step or broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(
                PREFERENCES_KEY_PREFIX_PROPERTY_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS_NAME, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ACTION_ERROR with the current status, so callers set the failure status first.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent i = new Intent();

        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }

    /**
     * Check if the playlist manager is currently expanding a playlist
     *
     * @return true if an expansion is currently in progress
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if the playlist manager is currently loading a playlist
     *
     * @return true if an operation is currently in progress
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);

        // EXPANDING counts as loading here, and also as saving in isSaving().
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }


    /**
     * Check if the playlist manager is currently saving a playlist
     *
     * @return true if an operation is currently in progress
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);

        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // cleanup
         if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            // A save in progress is left alone; a pending or running load is marked cancelled
            // directly through its state field.
            playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending()||expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action and is ignored.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before validation, so status queries see the request as soon as
            // it starts.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000); // 1 day
            if (filename == null || filename.equals("")) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // After loading, cancellation takes precedence over any result; otherwise a non-null
            // playlist is published, and a null result sends NOT_LOADED with the status that
            // loadPlaylist() left, such as STALE or NOT_FOUND.
            Playlist result = loadPlaylist(filename, maxAge);

            // if the download task was cancelled, then don't broadcast result
            if (cancelled  ||
                    ((playlistFile != null && playlistFile.isCancelled()) ||
                    ((expander != null && expander.isCancelled())))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (result != null) {
                if (result != null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_LOAD_BROADCAST);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist() see the new one.
                    currentPlaylist = result;
                    i.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(i);
                }
            }
            else {
                Intent i = new Intent();
                i.setAction(ACTION_NOT_LOADED_BROADCAST);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist() set, or still LOADING if the loader
                // reported failure without throwing.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(i);
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            // Expansion reads the shared playlist, so a LOAD or EXPAND must have succeeded first.
            setStatus(PlaylistStatus.EXPANDING);
            // check if there is a playlist loaded
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist result = null;
            String id = playlist.id;

            // Each extra is an Android string-array resource id and defaults to 0 when absent; the
            // four arrays go to expand() in the order files, titles, descriptions, track types.
            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String uri = intent.getStringExtra(EXTRA_FILENAME);
            // Example: EXTRA_FILENAME "" with SAVE_AFTER_EXPANDING true gives save false, while a
            // filename such as "list.m3u" with the flag true gives save true.
            boolean save = (!"".equals(uri) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            // if the download task was cancelled, then don't broadcast result
            if (cancelled) {
                // A cancel that arrived before this request started ends it before any resources
                // are read.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                // expand files in playlist

                Resources res = getResources();

                if (res == null) {
                    result = null;
                }

                else {
                    expander = new PlaylistExpander(playlist.id, playlist.name);
                    if (expander == null) {
                        result = null;
                    }
                    else {
                        String[] fileUris = res.getStringArray(filesId);
                        String[] titles = res.getStringArray(titlesId);
                        String[] descriptions = res.getStringArray(descriptionsId);
                        String[] trackTypes = res.getStringArray(trackTypesId);

                        // set a few key playlist fields
                        expander.currentIndex = playlist.currentIndex;
                        expander.repeatMode = playlist.repeatMode;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.playOrder = playlist.playOrder;

                        result =
                                expander.expand(
                                        fileUris,
                                        titles,
                                        descriptions,
                                        trackTypes).toPlaylist();
                    }
                }
            }

            // if the download task was cancelled, then don't broadcast result
            if (expander != null && expander.isCancelled()) {
                // Cancellation during expand() takes precedence over a result, and the error
                // carries the source playlist's id.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null,id);
            }
            else if (result != null) {
                // On success the expanded playlist replaces the shared one, and EXPANDED is
                // broadcast before any save, so receivers hear of the expansion even if the save
                // then fails.
                setStatus(PlaylistStatus.EXPANDED);
                if (result != null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_EXPANDED_BROADCAST);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = result;
                     i.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    sendBroadcast(i);
                }
                // Saving after expansion moves the status on to SAVING and then SAVED or
                // ERROR_SAVING, and sends its own broadcast.
                if (save) {
                    savePlaylist(result, uri);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // The save uses whatever playlist is shared when this request runs; if none is,
            // savePlaylist() reports ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // ignore request; dealt with elsewhere
        }
    }

    /**
     * This method allows cancel request to be processed
     * immediately. (Because this is an IntentService,
     * there is a single thread dedicated to completing
     * tasks in its queue, so onHandleIntent() won't be
     * run until the current task is finished.)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread as each intent arrives, so a cancel takes effect while the
        // worker thread is still busy with an earlier request.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() asks the system to stop the service, which leads to onDestroy() and
                // its cleanup.
                stopSelf();
            }
        }
        // The superclass still queues the cancel intent, which is why onHandleIntent() has an
        // empty ACTION_CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

}
