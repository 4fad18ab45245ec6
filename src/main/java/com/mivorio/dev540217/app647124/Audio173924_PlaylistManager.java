/*
 * Runs playlist work on a background worker: loading a saved playlist from a file, expanding the
 * current playlist with track arrays from resources, and saving a playlist to a file, chosen by
 * the action of each queued intent. Results reach other components only as broadcasts (loaded, not
 * loaded, expanded, saved, error). A loaded or expanded playlist is kept in a static field that
 * getCurrentPlaylist exposes. Every step writes a status both to a volatile field and to shared
 * preferences, so the static query methods can read progress from any context. A cancel intent is
 * intercepted in onStartCommand, before queueing, where it sets a flag, cancels the active loader
 * or expander and stops the service.
 */
package com.mivorio.dev540217.app647124;

import static com.mivorio.dev540217.app647124.PlaylistStatus.*;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so load, expand
 * and save never overlap within one instance. onStartCommand and onDestroy run on the main thread,
 * which is why the fields they touch are volatile.
 */
public class Audio173924_PlaylistManager extends IntentService {

    public static final String ACTION_CANCEL = "com.mivorio.dev540217.app647124.Audio173924." +
            "PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev540217.app647124.Audio173924." +
            "PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev540217.app647124.Audio173924." +
            "PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev540217.app647124.Audio173924." +
            "PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app647124." +
            "Audio173924.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217." +
            "app647124.Audio173924.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217." +
            "app647124.Audio173924.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217." +
            "app647124.Audio173924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217." +
            "app647124.Audio173924.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app647124." +
            "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app647124." +
            "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app647124." +
            "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app647124." +
            "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app647124." +
            "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app647124." +
            "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev540217.app647124." +
            "PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app647124." +
            "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app647124." +
            "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before widening. It is the default
     * max age when a load intent carries no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DAY_IN_MILLISECONDS = (24 * 60 * 60 * 1000);
    /**
     * Key under which setStatus stores the enum name and getStatus reads it back.
     */
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives the service instance, which ends once its queue is empty. It is
     * replaced only after a successful load or expand, and it is the source playlist for both
     * expand and save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Get the current playlist.
     *
     * @return the current playlist. May be null if no playlist is loaded
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Get the status of the PlaylistManager as saved in the PlaylistManager's preferences.
     *
     * @param parent The application context for this PlaylistManager
     *
     * @return the status of the PlaylistManager as saved in its preferences
     */
    static PlaylistStatus getStatus(ContextWrapper parent) {
        // UNKNOWN is returned until setStatus has stored a status at least once.
        PlaylistStatus resultId = UNKNOWN;

        // The file name and mode 0 (MODE_PRIVATE) must match those in setStatus, or the stored
        // status would not be found.
        SharedPreferences preferences = parent.getSharedPreferences(
            "com.mivorio.dev540217.app647124.Audio173924.PlaylistManager", 0);

        if (preferences != null && preferences.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant; setStatus always stores an enum name.
            resultId = PlaylistStatus.valueOf(
                preferences.getString(STATUS_KEY, UNKNOWN.name()));
        }

        return resultId;
    }

    /**
     * Is the PlaylistManager currently in the process of expanding a partial playlist?
     *
     * @param parent The application context for this PlaylistManager
     *
     * @return true if the PlaylistManager is currently expanding a partial playlist
     */
    static boolean isExpanding(ContextWrapper parent) {
        return getStatus(parent) == EXPANDING;
    }

    /**
     * Is the PlaylistManager currently loading a playlist?
     *
     * @param parent The application context for this PlaylistManager
     *
     * @return true if the PlaylistManager is currently loading a playlist
     */
    static boolean isLoading(ContextWrapper parent) {
        PlaylistStatus status = getStatus(parent);
        // EXPANDING also counts as loading, since expansion builds the playlist that becomes
        // current.
        return status == LOADING || status == EXPANDING;
    }

    /**
     * Is the PlaylistManager currently in the process of saving a playlist? Or is one on the to-do
     * list?
     *
     * @param parent The application context for this PlaylistManager
     *
     * @return true if the PlaylistManager is currently saving a playlist
     */
    static boolean isSaving(ContextWrapper parent) {
        PlaylistStatus status = getStatus(parent);
        // EXPANDING also counts here because an expand intent can end with a save when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        return status == SAVING || status == EXPANDING;
    }

    /**
     * Set the current playlist.
     *
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Set by a cancel intent and not cleared in this class, so it stays true until this instance
     * is destroyed.
     */
    private volatile boolean cancelled = false;
    /**
     * Kept in fields so that onStartCommand and onDestroy, on the main thread, can cancel work
     * running on the worker thread. The loader field is also replaced for each save.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    /**
     * Create an instance of the PlaylistManager
     */
    public Audio173924_PlaylistManager() {
        super("Audio173924_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is the one writing a file, so it is left alone.
        // Otherwise a load that is running or pending is marked CANCELLED.
        if (status != SAVING && this.loader != null &&
                (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null &&
                (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A max age of zero or less turns off the staleness check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DAY_IN_MILLISECONDS);

                // A null or empty name fails at once. broadcastError skips null extras, so a null
                // name adds no EXTRA_FILENAME.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Cancellation shows up as the flag, a cancelled loader, or a cancelled
                    // expander. Any of them reports CANCELLED_LOADING, even if a playlist was
                    // built.
                    if (this.cancelled ||
                        (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null) {
                        Intent broadcastIntent;

                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Reached when loadPlaylist returns null. EXTRA_STATUS carries the reason:
                        // STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader ended
                        // failed.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                Playlist playlist = null;

                // Expansion works from the static playlist, so an earlier load (or a
                // setCurrentPlaylist call) must have made one current.
                final Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;
                    Resources resources;
                    // The four resource ids are read as parallel string arrays below; an id absent
                    // from the intent defaults to 0.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs both the flag and a name other than the empty string. A null
                    // name passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this intent stops the expand before any work,
                    // with the old playlist id in the error.
                    if (this.cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null &&
                             (resources = getResources()) != null) {
                        // The expander is stored in the field before expand runs, so a cancel from
                        // onStartCommand can reach it mid-expansion.
                        this.expander = new Playlist.PlaylistExpander(
                            oldPlaylist.id, oldPlaylist.name);
                        if (this.expander != null) {
                            final String[] resFiles =
                                resources.getStringArray(filesResId);
                            final String[] resTitles =
                                resources.getStringArray(titlesResId);
                            final String[] resDescriptions =
                                resources.getStringArray(descriptionsResId);
                            final String[] resTrackTypes =
                                resources.getStringArray(trackTypesResId);

                            // The expander starts from the old playlist's metadata and play order.
                            this.expander.currentIndex = oldPlaylist.currentIndex;
                            this.expander.repeatMode = oldPlaylist.repeatMode;
                            this.expander.shuffleMode = oldPlaylist.shuffleMode;
                            this.expander.playOrder = oldPlaylist.playOrder;

                            // The four arrays go to expand together, and its result is turned into
                            // the playlist that replaces the current one.
                            playlist = this.expander.expand(resFiles, resTitles,
                                resDescriptions, resTrackTypes).toPlaylist();
                        }
                    }

                    // Checked after expand returns, so a cancelled expansion never replaces the
                    // current playlist, even if it produced one.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else if (playlist != null) {
                        // EXPANDED is set before the broadcast and the optional save. A save then
                        // moves the status on to SAVING and SAVED or ERROR_SAVING.
                        setStatus(EXPANDED);
                        Intent broadcastIntent;

                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else {
                        // Reached when getResources returned null or expansion produced no
                        // playlist; the old id tells receivers which playlist was not expanded.
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this intent is handled, not when it was
                // sent, so an earlier queued load or expand decides what is written.
                setStatus(SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
        // effect while a long load or expand is still running on the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                
                if (this.expander != null) {
                    this.expander.cancel();
                }
                
                // After stopSelf, onDestroy runs and cancels the loader or expander again if
                // either is still running or pending.
                stopSelf();
            }
        }

        // The superclass queues every intent, including cancel, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcast an error message.
     *
     * @param fileName (optional) The name of the playlist file
     * @param playlistId (optional) The id of the playlist that could not be created
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status reports the cause, such as CANCELLED_LOADING or ERROR_SAVING, because every
        // caller sets it just before this call.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Load a playlist from a file.
     *
     * @param fileName The name of the file containing the playlist
     * @param maxAge The maximum age in milliseconds the file can be before it is considered stale
     *
     * @return The loaded playlist or null if the playlist could not be loaded
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;

        // Stored in the field before load starts so that a cancel from onStartCommand can mark it
        // CANCELLED while it reads.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before reading, so the time spent loading does not count
                // toward the file's age.
                long timeNow = System.currentTimeMillis();
                this.loader.load(this, fileName);
                // A loader that ends cancelled or failed yields null and leaves the status at
                // LOADING.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long age = timeNow - this.loader.savedTimeMillis;
                    // With the default max age of 86,400,000, a file saved 3,600,000 ms ago has
                    // age 3,600,000, so it is FRESH and becomes a playlist. One saved two days ago
                    // (172,800,000) is STALE and yields null. A negative age, from a saved time in
                    // the future, is also stale unless maxAge is zero or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = this.loader.createPlaylist(this);
                        setStatus(FRESH);
                    }
                    else {
                        setStatus(STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty name, reports ERROR_SAVING without touching the
        // loader.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(SAVING);
            
            // This replaces any earlier loader in the field; with status SAVING, onDestroy will
            // not mark it cancelled.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, fileName);

                    // SAVED is set only when save returns without an IOException.
                    setStatus(SAVED);
                    Intent broadcastIntent;

                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
        else {
            setStatus(ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Set the playlist manager status and update the status in shared preferences.
     *
     * @param newStatus the new PlaylistManager status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first, so broadcasts on this thread see the new status even if the
        // preferences cannot be written.
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(
            "com.mivorio.dev540217.app647124.Audio173924.PlaylistManager", 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                // commit writes synchronously, so the stored status is already updated when the
                // broadcast that follows reaches receivers calling getStatus.
                editor.commit();
            }
        }
    }
}
