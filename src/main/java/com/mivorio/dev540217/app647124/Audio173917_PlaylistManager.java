/*
 * Loads, expands and saves playlists on an IntentService worker thread, one request at a time. It
 * reports progress through a status value stored in private SharedPreferences and reports results
 * through broadcasts. Callers send intents with the action LOAD, EXPAND, SAVE or CANCEL. CANCEL is
 * caught early in onStartCommand so it can flag a loader or expander that is still running. The
 * playlist that was last loaded or expanded sits in a static field shared by all instances, so
 * EXPAND and SAVE work on whatever LOAD, EXPAND or setCurrentPlaylist left there. The static
 * status queries read the same preferences that setStatus commits, so other components can poll
 * progress without binding.
 */
package com.mivorio.dev540217.app647124;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173917_PlaylistManager extends IntentService {

    public Audio173917_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Audio173917_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Stored values come only from setStatus
     * via name(), so valueOf receives a constant name that PlaylistStatus has defined.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMANAGER_TAG, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each call re-reads the preferences, so the result reflects the most recent committed
     * setStatus, even one made by another instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Null until a LOAD or EXPAND succeeds or a caller sets a playlist. The field is static, so
     * the value outlives each service instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Carries the current status name so receivers can tell which stage failed. The filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(PM_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PM_EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(PM_EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcast.putExtra(PM_EXTRA_PLAYLIST_ID, id);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the saved copy is
     * young enough. On a cancelled or failed load, status keeps its previous value and null is
     * returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before loading, so onStartCommand or onDestroy on the main thread
        // can mark it cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.savedTimeMillis;
                    // With a maxAge of one day (86400000 ms) and a copy saved two days ago, age is
                    // 172800000, so the copy is STALE and null is returned. An age below zero
                    // means the saved time lies in the future, which is also treated as stale. A
                    // maxAge of zero or less turns the check off.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, fails before any loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field, but onDestroy leaves it running because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(PM_BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(PM_EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory field and commits synchronously, so the static getters see the new
     * value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_TAG, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish. Otherwise a running or pending loader is marked
        // cancelled. The expander is cancelled in either case.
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (PM_ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL intents are still queued, and onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (PM_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
                // Without the extra, saved copies older than one day count as stale.
                long maxAge = intent.getLongExtra(PM_EXTRA_MAX_AGE_MILLISECS, PM_DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load returns, because cancellation can arrive from the
                    // main thread during it. An expander left over from an earlier EXPAND that was
                    // cancelled also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PM_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(PM_EXTRA_STATUS, status.name());
                        broadcast.putExtra(PM_EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PM_BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful load, before
                            // receivers are told.
                            currentPlaylist = playlist;
                            broadcast.putExtra(PM_EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (PM_ACTION_EXPAND.equals(action)) {
                // Expands the shared playlist using four string-array resources whose IDs arrive
                // as extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist m3uPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // A missing extra leaves 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(PM_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PM_EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(PM_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PM_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Only a filename that is not empty can turn on saving. A null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(PM_EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel received earlier in this instance's life stops the expansion before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descs = resources.getStringArray(descsResId);
                                final String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                                // Carries the playback position and the repeat, shuffle and
                                // play-order settings into the expander so the expanded playlist
                                // keeps them.
                                expander.currentIndex = playlist.currentIndex;
                                expander.repeatMode = playlist.repeatMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.playOrder = playlist.playOrder;
                                m3uPlaylist = expander.expand(files, titles, descs, trackTypeStrings).toPlaylist();
                            }
                        }
                    }
                    // Checked after expand returns, because onStartCommand or onDestroy may have
                    // cancelled the expander while it ran.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (m3uPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (m3uPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PM_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one and is announced by
                            // its id before the optional save.
                            currentPlaylist = m3uPlaylist;
                            broadcast.putExtra(PM_EXTRA_PLAYLIST_ID, m3uPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(m3uPlaylist, filename);
                        }
                    }
                } else {
                    // No shared playlist to expand, so playlistId is still null in the error
                    // broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (PM_ACTION_SAVE.equals(action)) {
                // Saves the shared playlist. savePlaylist sets SAVING again, or ERROR_SAVING when
                // the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (PM_ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Action and broadcast names build on PLAYLISTMANAGER_TAG, which also names the preferences
     * file. Extra keys use a separate prefix, and senders must match these strings exactly.
     */
    private static final String PLAYLIST_MANAGER_PACKAGE_NAME = "com.mivorio.dev540217.app647124.Audio173917";
    private static final String PLAYLISTMANAGER_TAG = PLAYLIST_MANAGER_PACKAGE_NAME + ".PlaylistManager";
    private static final String PM_EXTRA_PREFIX = "com.mivorio.dev540217.app647124.PlaylistManager";

    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String PM_ACTION_CANCEL = PLAYLISTMANAGER_TAG + ".action.CANCEL";
    private static final String PM_ACTION_EXPAND = PLAYLISTMANAGER_TAG + ".action.EXPAND";
    private static final String PM_ACTION_LOAD = PLAYLISTMANAGER_TAG + ".action.LOAD";
    private static final String PM_ACTION_SAVE = PLAYLISTMANAGER_TAG + ".action.SAVE";

    private static final String PM_EXTRA_DESCRIPTIONS_RES_ID = PM_EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String PM_EXTRA_FILENAME = PM_EXTRA_PREFIX + ".extra.FILENAME";
    private static final String PM_EXTRA_FILES_RES_ID = PM_EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String PM_EXTRA_MAX_AGE_MILLISECS = PM_EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String PM_EXTRA_PLAYLIST_ID = PM_EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String PM_EXTRA_STATUS = PM_EXTRA_PREFIX + ".extra.STATUS";
    private static final String PM_EXTRA_TITLES_RES_ID = PM_EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String PM_EXTRA_SAVE_AFTER_EXPANDING = PM_EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String PM_EXTRA_TRACK_TYPES_RES_ID = PM_EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    private static final String PM_BROADCAST_ERROR = PLAYLISTMANAGER_TAG + ".broadcast.ERROR";
    private static final String PM_BROADCAST_PLAYLIST_EXPANDED = PLAYLISTMANAGER_TAG + ".broadcast.PLAYLIST_EXPANDED";
    private static final String PM_BROADCAST_PLAYLIST_LOADED = PLAYLISTMANAGER_TAG + ".broadcast.PLAYLIST_LOADED";
    private static final String PM_BROADCAST_PLAYLIST_NOT_LOADED = PLAYLISTMANAGER_TAG + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String PM_BROADCAST_PLAYLIST_SAVED = PLAYLISTMANAGER_TAG + ".broadcast.PLAYLIST_SAVED";

    /**
     * AlarmManager.INTERVAL_DAY is one day in milliseconds.
     */
    private static final long PM_DEFAULT_MAX_AGE_MILLISECS = AlarmManager.INTERVAL_DAY;

    /**
     * These fields are volatile because the worker thread writes them and the main thread reads or
     * changes them in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Shared by all instances and read by the static accessors from any thread.
     */
    private static Playlist currentPlaylist;

}
