/*
 * Runs playlist work on the IntentService's single worker thread. Load intents read a saved
 * playlist through Playlist.PlaylistLoader and keep it in the static currentPlaylist. Expand
 * intents rebuild that playlist from four string-array resources through
 * Playlist.PlaylistExpander, and save intents write currentPlaylist to a file. Each step records a
 * PlaylistStatus in the volatile status field and in private SharedPreferences, which readStatus
 * and the is… helpers poll, and each outcome goes out as a broadcast. Expand and save rely on an
 * earlier load, or setCurrentPlaylist, having filled currentPlaylist. Cancel intents are handled
 * in onStartCommand on the main thread, where they can flag the loader and expander the worker is
 * using.
 */
package com.mivorio.dev540217.app647124;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * Background service to load, expand and save playlists
 *
 */
public class Audio173946_PlaylistManager extends IntentService {

    /**
     * The name is handed to IntentService, which uses it to label its worker thread.
     */
    public Audio173946_PlaylistManager() {
        super("Audio173946_PlaylistManager");
    }

    /**
     * Last status set by writeStatus; it is copied into NOT_LOADED and error broadcasts. It is
     * volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent and never reset in this instance, so a later load is reported as
     * cancelled and a later expand is skipped.
     */
    private volatile boolean cancelled;
    /**
     * Loader of the most recent load or save, replaced on each call; cancel and onDestroy act on
     * whichever loader it holds at that moment.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Expander of the most recent expand, kept so cancel and onDestroy can stop it and so the
     * caller can tell a cancelled expand from a failed one.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * ACTION_CANCEL is acted on in onStartCommand; the other three actions are dispatched in
     * onHandleIntent.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev540217.app647124.Audio173946.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.mivorio.dev540217.app647124.Audio173946.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev540217.app647124.Audio173946.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev540217.app647124.Audio173946.PlaylistManager.action.EXPAND";
    /**
     * The four *_RES_ID extras are string-array resource ids used by expand, MAX_AGE is a long in
     * milliseconds, and STATUS carries a PlaylistStatus name.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Every broadcast is sent with CATEGORY_DEFAULT added.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app647124.Audio173946.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app647124.Audio173946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app647124.Audio173946.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app647124.Audio173946.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app647124.Audio173946.PlaylistManager.broadcast.ERROR";
    /**
     * Preferences file and key under which writeStatus stores the status name and readStatus reads
     * it back.
     */
    private static final String APP_PREFS_PLAYLIST_MANAGER = "com.mivorio.dev540217.app647124.Audio173946.PlaylistManager";
    private static final String APP_PREFS_PLAYLIST_MANAGER_STATUS = "STATUS";

    // Currently loaded Playlist
    private static Playlist currentPlaylist;


    /*
        ------------------------------------------------------------------------
        Startup
        ------------------------------------------------------------------------
     */


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel can reach the loader and expander
        // while onHandleIntent is still busy on the worker thread.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    // The loader is flagged by writing its state field directly, while the
                    // expander is stopped through its cancel method.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even if other intents are still
                // queued, and onDestroy then cancels whatever loader or expander remains.
                stopSelf();
            }
        }
        // The cancel intent still goes to super; onHandleIntent has no branch for ACTION_CANCEL,
        // so if it reaches the worker it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on one worker thread, so load, expand and save never
        // overlap within this service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first so isLoadingOrExpanding reports true while the file is
                // read.
                writeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 3600 * 1000 = 86,400,000 ms, one day; a value of zero or
                // less turns off the age check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation outranks the load result, so a playlist that did load is
                    // dropped. The expander test also sees an expander left over from an earlier
                    // expand in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful, uncancelled load replaces currentPlaylist;
                                // FRESH, written by loadPlaylist, stays as the status.
                                currentPlaylist = loadedPlaylist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Here the status holds whatever loadPlaylist last wrote (NOT_FOUND,
                            // STALE or ERROR_LOADING), or it is still LOADING when the loader
                            // reported failure without an exception. Receivers can tell these
                            // cases apart only through EXTRA_STATUS.
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedIntent.putExtra(EXTRA_STATUS, status.name());
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(loadedIntent);
                        }
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                // A local copy, so the expansion keeps working on one playlist even if
                // setCurrentPlaylist replaces the static field in the meantime.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    final String originalPlaylistId = playlistToExpand.id;
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs EXTRA_SAVE_AFTER_EXPANDING and a filename that is
                    // not empty. A null filename passes this check, but savePlaylist then rejects
                    // it with ERROR_SAVING.
                    boolean saveAfterExpand = false;
                    if (!"".equals(filename)) {
                        saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    final Playlist expandedPlaylist =
                            loadAndExpandPlaylist(playlistToExpand, filesId, titlesId, descriptionsId, trackTypesId);

                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Cancelled before expanding; loadAndExpandPlaylist has reported it.
                    } else if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // EXPANDED is written before the broadcast, so a receiver polling
                            // readStatus sees it.
                            writeStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                final Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sendBroadcast so a receiver calling
                                // getCurrentPlaylist gets the expanded playlist.
                                currentPlaylist = expandedPlaylist;
                                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(playlistExpandedIntent);
                            }
                            // Saving moves the status from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING, with its own broadcast.
                            if (saveAfterExpand) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            writeStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written here and again inside savePlaylist; a null currentPlaylist or
                // a null or empty filename ends in ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
        }
    }


    /*
        ------------------------------------------------------------------------
        Utility methods
        ------------------------------------------------------------------------
     */

    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives each service instance and persists between intents.
        return currentPlaylist;
    }


    /**
     * Lets callers supply the playlist that a later expand or save intent works on, without
     * loading one.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Returns the status last stored by any instance, or UNKNOWN if nothing has been stored yet. A
     * stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(APP_PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(APP_PREFS_PLAYLIST_MANAGER_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(APP_PREFS_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }


    /**
     * Decided only from the stored status: true for LOADING or EXPANDING, and false for finished
     * states such as FRESH or EXPANDED.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus s = readStatus(contextWrapper);
        final boolean result = (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
        return result;
    }


    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus s = readStatus(contextWrapper);
        final boolean result = (s == PlaylistStatus.EXPANDING);
        return result;
    }


    /**
     * SAVED and EXPANDED count as finished, so only the two in-progress states give true.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus s = readStatus(contextWrapper);
        final boolean result = (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
        return result;
    }


    /**
     * The field is updated before the preferences. commit() writes synchronously on the worker
     * thread, so the stored value is in place before the broadcast that follows it.
     */
    private void writeStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(APP_PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(APP_PREFS_PLAYLIST_MANAGER_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * The current status name is always sent; filename and playlist id extras are added only when
     * non-null, so receivers must treat them as optional.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }


    /*
        ------------------------------------------------------------------------
        Heavy lifting methods
        ------------------------------------------------------------------------
     */


    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        // Age is measured from when loading started. Example: start 100,000,000 and
        // savedTimeMillis 90,000,000 give an age of 10,000,000, which is within the one-day
        // default, so FRESH.
        final long loadStartMillisecs = System.currentTimeMillis();
        long loadAgeMillisecs = -1;
        Playlist playlist = null;
        // Stored in the field before loading starts so a cancel intent or onDestroy can flag it
        // during the load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                loader.load(this, filename);
                // A cancelled or failed loader leaves playlist null and writes no status, so the
                // status stays LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    // Loading was cancelled; nothing to return
                } else {
                    loadAgeMillisecs = loadStartMillisecs - loader.savedTimeMillis;
                    // See if playlist is too old
                    if (maxAgeMillisecs <= 0 || (loadAgeMillisecs >= 0 && loadAgeMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.createPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    } else {
                        writeStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, or the
                // second catch would not compile.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                writeStatus(PlaylistStatus.ERROR_LOADING);
                ioe.printStackTrace();
            }
        }
        return playlist;
    }


    /**
     * Builds a new playlist from four string arrays, carrying over currentIndex, repeatMode,
     * shuffleMode and playOrder from the given playlist. It returns null when cancelled beforehand
     * or when getResources returns null. A cancel during expand is detected afterwards by the
     * caller through expander.isCancelled.
     */
    private Playlist loadAndExpandPlaylist(
            final Playlist playlist,
            final int filesId,
            final int titlesId,
            final int descriptionsId,
            final int trackTypesId) {
        Playlist expandedPlaylist = null;
        if (cancelled) {
            // Reported here, so onHandleIntent sees CANCELLED_EXPANDING and does not report it a
            // second time.
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
        } else if (playlist != null) {
            final Resources resources = getResources();
            if (resources != null) {
                // Stored in the field before expand runs so cancel intents and onDestroy can reach
                // it.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (expander != null) {
                    // Each id must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException otherwise, and nothing here catches it.
                    final String[] files = resources.getStringArray(filesId);
                    final String[] titles = resources.getStringArray(titlesId);
                    final String[] descriptions = resources.getStringArray(descriptionsId);
                    final String[] trackTypes = resources.getStringArray(trackTypesId);
                    expander.currentIndex = playlist.currentIndex;
                    expander.repeatMode = playlist.repeatMode;
                    expander.shuffleMode = playlist.shuffleMode;
                    expander.playOrder = playlist.playOrder;
                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                }
            }
        }
        return expandedPlaylist;
    }


    /**
     * Writes the playlist through a new PlaylistLoader built from it, then broadcasts SAVED with
     * the filename. Rejected input and IOException both fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            writeStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets a cancel intent flag this save, while onDestroy
            // leaves it alone as long as the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    writeStatus(PlaylistStatus.SAVED);

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(savedIntent);
                    // Returning here is what keeps a successful save from reaching the error path
                    // below.
                    return;
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        // Reached on a null playlist, a null or empty filename, or an IOException.
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Runs on the main thread when the service stops. A running or pending loader is flagged
     * cancelled unless the status is SAVING, which lets a save in progress finish. A running or
     * pending expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
}
