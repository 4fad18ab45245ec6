/*
 * Runs playlist work on the single worker thread of an IntentService. LOAD, EXPAND and SAVE
 * intents are handled one at a time in onHandleIntent, while CANCEL is caught earlier in
 * onStartCommand so it can act while another intent is still being handled. A load reads a file
 * through Playlist.PlaylistLoader and, if the file is fresh, stores the result in the static
 * loadedPlaylist. An expand builds a new playlist from four string-array resources and replaces
 * loadedPlaylist, and a save writes loadedPlaylist out. Each step records a PlaylistStatus in a
 * volatile field and in shared preferences, so the static query methods can read progress from
 * other components even after the service stops. Results go out as default-category broadcasts
 * that carry filename, playlist id or status extras.
 */
package com.mivorio.dev540217.app647124;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intent service that loads, expands and saves playlists on its background thread
 * and reports the results by broadcast.
 */
public class Audio173918_PlaylistManager extends IntentService {
    /**
     * Intent actions the service accepts; CANCEL is acted on in onStartCommand, the other three in
     * onHandleIntent in the order their intents arrive.
     */
    interface Actions {
        String LOAD   = "com.mivorio.dev540217.app647124.Audio173918.PlaylistManager.action.LOAD";
        String EXPAND = "com.mivorio.dev540217.app647124.Audio173918.PlaylistManager.action.EXPAND";
        String SAVE   = "com.mivorio.dev540217.app647124.Audio173918.PlaylistManager.action.SAVE";
        String CANCEL = "com.mivorio.dev540217.app647124.Audio173918.PlaylistManager.action.CANCEL";
    }

    /**
     * Actions of the result broadcasts; ERROR and PLAYLIST_NOT_LOADED carry the status name in
     * Extras.STATUS so a receiver can tell which case occurred.
     */
    interface BroadcastActions {
        String ERROR                = "com.mivorio.dev540217.app647124.Audio173918.PlaylistManager.broadcast.ERROR";
        String PLAYLIST_LOADED      = "com.mivorio.dev540217.app647124.Audio173918.PlaylistManager.broadcast.PLAYLIST_LOADED";
        String PLAYLIST_NOT_LOADED  = "com.mivorio.dev540217.app647124.Audio173918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        String PLAYLIST_EXPANDED    = "com.mivorio.dev540217.app647124.Audio173918.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        String PLAYLIST_SAVED       = "com.mivorio.dev540217.app647124.Audio173918.PlaylistManager.broadcast.PLAYLIST_SAVED";
    }

    /**
     * Shared preferences file name, and the key under which setStatus stores the name of the
     * status enum.
     */
    interface SavedSettings {
        String CATEGORY = "com.mivorio.dev540217.app647124.Audio173918.PlaylistManager";
        String STATUS   = "STATUS";
    }

    /**
     * Keys for extras both in requests and in result broadcasts; FILENAME names the file for LOAD
     * and SAVE, the optional save target for EXPAND, and the file in result broadcasts.
     */
    interface Extras {
        String FILENAME                   = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME";
        String MAX_AGE_MILLISECS          = "com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS";
        String STATUS                     = "com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS";
        String PLAYLIST_ID                = "com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID";
        String FILES_RES_ID               = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID";
        String TITLES_RES_ID              = "com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID";
        String DESCRIPTIONS_RES_ID        = "com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        String TRACK_TYPES_RES_ID         = "com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        String SAVE_AFTER_EXPANDING       = "com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    }


    /**
     * Loader for the current load or save, kept in a field so onStartCommand and onDestroy, which
     * run on the main thread, can mark it cancelled while the worker thread uses it; volatile
     * makes the new loader visible across threads.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander for the current EXPAND request, kept in a field so it can be cancelled from the
     * main thread in the same way.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand writes this, setting it to true, so once a CANCEL arrives it stays true
     * for the rest of this service instance.
     */
    private volatile boolean         cancelRequested;
    /**
     * Latest status set by setStatus; broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives the service instance and other code can reach it through
     * getLoadedPlaylist; it is written by LOAD, EXPAND and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;


    /**
     * @return Current loaded playlist.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }



    public Audio173918_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio173918_PlaylistManager");
    }


    /**
     * Loads a playlist from file.
     *
     * @param filename     Filename to load playlist from.
     * @param maxAgeMillis Maximum age of file in milliseconds. If more than this file treated as stale.
     *                     If zero or -ve then doesn't check if stale.
     * @return Playlist loaded from file, or null if none was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // The loader is stored in the field before loading starts, so a CANCEL that arrives
        // meanwhile can reach it.
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
                // The time is taken before the load, so the file's age is measured from the moment
                // loading began.
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // A cancelled or failed load leaves the status unchanged and returns null.
                if (playlistFile.isCancelled()) {
                     // cancelled so no action required
                }
                else if (playlistFile.isFailed()) {
                     // error  so no action required
                }
                else {
                    long ageMillis = currentTimeMillis - playlistFile.savedTimeMillis;
                    // The file is stale when checking is on and its save time is in the future or
                    // older than the limit. With the default limit of one day (86,400,000 ms), a
                    // file saved 90,000,000 ms ago is STALE and no playlist is created, while a
                    // maxAgeMillis of 0 accepts any age.
                    if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file becomes NOT_FOUND rather than a loading error; the caller then
                // sends PLAYLIST_NOT_LOADED with this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Read status of playlist manager from shared prefs, so can be read even after the service
     * has stopped.
     *
     * @return Current status of Playlist Manager, or UNKNOWN if status is not found.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when preferences are unavailable or no status has been stored yet.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(SavedSettings.CATEGORY, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SavedSettings.STATUS)) {
                String statusName = prefs.getString(SavedSettings.STATUS, PlaylistStatus.UNKNOWN.name());
                // In this class only setStatus writes this key, always as status.name(), so
                // valueOf maps it back to the same enum constant.
                currentStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return currentStatus;
    }

    /**
     * Sets the loaded playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves playlist to given filename and broadcasts the result.
     *
     * @param playlist Playlist to save.
     * @param filename Filename to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename skips saving and falls through to the
        // ERROR_SAVING broadcast at the end.
        if ( (playlist != null) && (filename != null) && (!"".equals(filename)) ) {

            setStatus(PlaylistStatus.SAVING);

            // The save goes through a loader held in the shared field; onDestroy leaves this
            // loader alone while the status is SAVING.
            playlistFile =  new Playlist.PlaylistLoader(playlist);

            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);

                // broadcast success
                setStatus(PlaylistStatus.SAVED);
                // The success broadcast carries only the filename, and the return after it skips
                // the error path below.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BroadcastActions.PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Extras.FILENAME, filename);
                sendBroadcast(broadcastIntent);

                // return without error
                return;
            }
            catch (IOException e) {
                // An IOException falls through to the ERROR_SAVING status and its broadcast.
                e.printStackTrace();
            }

        }
        // The status is set before the call because broadcastError reads the status field.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets current status and also stores it in a shared preference so it is kept
     * even if the service has stopped.
     */
    private void setStatus(PlaylistStatus status){
        // The field is set first so the broadcasts that follow read the new value; commit writes
        // synchronously, so the stored status is in place before any later broadcast or query.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SavedSettings.CATEGORY, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(SavedSettings.STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Send error broadcast for UI to handle.
     *
     * @param filename   Filename, or null to leave it out.
     * @param playlistId Playlist id, or null to leave it out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BroadcastActions.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, not from a parameter, so every caller sets the status
        // before calling this.
        broadcastIntent.putExtra(Extras.STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(Extras.FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(Extras.PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * @return true if status is expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored status, so this works from any component with a Context, whether or not
        // the service is running.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true if status is loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // Both LOADING and EXPANDING count as busy here.
        return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
    }

    /**
     * @return true if status is saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // An EXPAND request with a save moves from EXPANDING to SAVING, and this check is true in
        // both stages.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }



    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left to finish; otherwise a pending or running
        // loader is marked CANCELLED by setting its state field directly.
        if (status != PlaylistStatus.SAVING) {
            if ( (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()) ) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Any pending or running expansion is stopped through the expander's own cancel method.
        if ( (expander != null) && (expander.isPending() || expander.isRunning()) ) expander.cancel();

        super.onDestroy();
    }

    /**
     * Handle action in intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Actions.LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so readers see the request
                // start even if it then fails.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Extras.FILENAME);
                // A request without MAX_AGE_MILLISECS gets a one-day limit; 0 or less turns off
                // the staleness check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ( (filename != null) && (!"".equals(filename)) ) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // broadcast the result
                    if ((cancelRequested) || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        // Cancellation takes priority over the load result. The cancel flag, a
                        // cancelled loader, or a cancelled expander left from an earlier EXPAND
                        // each give CANCELLED_LOADING, even if a playlist was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else  {
                        if (newPlaylist != null) {
                            if (newPlaylist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BroadcastActions.PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is replaced only after a fresh load that was
                                // not cancelled, and before the broadcast, so receivers find the
                                // new playlist.
                                loadedPlaylist = newPlaylist;
                                loadedIntent.putExtra(Extras.FILENAME, filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BroadcastActions.PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells the receiver whether the file was STALE, NOT_FOUND
                            // or ERROR_LOADING; after a loader failure it is still LOADING.
                            notLoadedIntent.putExtra(Extras.STATUS, status.name());
                            notLoadedIntent.putExtra(Extras.FILENAME, filename);
                            sendBroadcast(notLoadedIntent);
                        }
                    }
                }
                else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (Actions.EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;

                // The playlist is read once into a local, so a later change to the static field
                // does not change which playlist is expanded.
                final Playlist playlistToExpand = loadedPlaylist;

                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // All four array ids must be supplied; a missing one defaults to 0, which
                    // getStringArray cannot resolve to an array.
                    final int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
                    final String saveAfterExpandingFilename = intent.getStringExtra(Extras.FILENAME);
                    // A save needs the flag set and a filename that is not empty. A null filename
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(saveAfterExpandingFilename)) &&
                            (intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false));

                    // A CANCEL that arrived before expansion started ends the request before any
                    // expander is created.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {

                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id, playlistToExpand.name);

                            if (expander != null) {
                                final String[] files        = resources.getStringArray(filesResId);
                                final String[] titles       = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes   = resources.getStringArray(trackTypesResId);

                                // Position, modes and play order are copied before expand so
                                // the expanded playlist inherits them.
                                expander.currentIndex = playlistToExpand.currentIndex;
                                expander.repeatMode   = playlistToExpand.repeatMode;
                                expander.shuffleMode  = playlistToExpand.shuffleMode;
                                expander.playOrder    = playlistToExpand.playOrder;

                                // parameters are set before the playlist is expanded
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // broadcast the result

                    if ((expander != null) && (expander.isCancelled())) {  // check to see if cancelled
                        // Cancellation is checked before the result, so a cancelled expansion is
                        // reported as cancelled even if it returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BroadcastActions.PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the static one before the broadcast,
                            // so receivers that call getLoadedPlaylist see it.
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(Extras.PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }

                        // optionally save playlist too
                        if (saveAfterExpanding) {
                            // savePlaylist moves the status on from EXPANDED to SAVING, then to
                            // SAVED or ERROR_SAVING, and sends its own broadcast after
                            // PLAYLIST_EXPANDED.
                            savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
                        }
                    }
                    else {
                        // Reached when expansion produced no playlist and was not cancelled.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no loaded playlist to expand, the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if (Actions.SAVE.equals(action)) {
                // The save uses whatever playlist the static field holds at this moment; if it is
                // null, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Extras.FILENAME);
                savePlaylist(Audio173918_PlaylistManager.getLoadedPlaylist(), filename);
            }
            else if (Actions.CANCEL.equals(action)) {
                // cancel is handled in onStartCommand()
            }
        }
    }

    /**
     * Handles cancel action and delegates to onHandleIntent() for all else.
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread as each intent arrives, so a CANCEL acts at once instead of
        // waiting behind the intent being handled.
        if (intent != null) {
            String action = intent.getAction();
            if (Actions.CANCEL.equals(action)) {
                cancelRequested = true;

                if (playlistFile != null) {
                    // The loader is cancelled by setting its state directly, while the expander
                    // uses its cancel method.
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf ends the service, and onDestroy then cancels any loader or expander
                // that is still pending or running.
                stopSelf();


            }
        }

        // Every intent, CANCEL included, is passed to the superclass, which queues it for
        // onHandleIntent; there a CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


}
