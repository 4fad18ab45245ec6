/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a broadcast intent with the default category. A load reads a saved
 * playlist by file name and rejects it when it is older than a maximum age. On success the
 * playlist goes into a static field shared by every instance; expand rebuilds that shared playlist
 * from four string-array resources, and save writes it out. Every step records a PlaylistStatus
 * both in a field and in private shared preferences, so other components can follow progress
 * through the static status helpers. A cancel request is acted on as soon as it arrives rather
 * than waiting its turn in the queue.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio173921_PlaylistManager extends IntentService {
    /**
     * Actions accepted in incoming intents; CANCEL is acted on in onStartCommand, the other three
     * in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev540217.app647124.Audio173921.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev540217.app647124.Audio173921.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev540217.app647124.Audio173921.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev540217.app647124.Audio173921.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent by this service; ERROR carries the current status name in
     * EXTRA_STATUS and, where known, the file name or playlist id.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app647124.Audio173921.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app647124.Audio173921.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app647124.Audio173921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app647124.Audio173921.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev540217.app647124.Audio173921.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra keys; the four resource id extras name string-array resources read during
     * expansion, and FILENAME is both read from requests and echoed in broadcasts.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS";

    /**
     * Preferences file and key holding the status as an enum constant name, which getStatus reads
     * back with PlaylistStatus.valueOf.
     */
    private static final String PREFS_NAME = "com.mivorio.dev540217.app647124.Audio173921.PlaylistManager";
    private static final String PREFS_FIELD_STATUS = "STATUS";

    /**
     * 86,400,000 ms fits in an int and is widened to long when passed as the default to
     * getLongExtra.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day (1 x 24 x 60 x 60 x 1000)

    /**
     * Static, so the playlist outlives a single service instance and is what the next EXPAND or
     * SAVE request works on.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced on each load, save and expand, so cancel and onDestroy reach only the most recent
     * one; volatile because those run on the main thread while the worker thread assigns them.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set on the main thread by a cancel request and checked by the worker thread in the load and
     * expand paths.
     */
    private volatile boolean cancelled;

    /**
     * Per-instance copy of the last status written, used for broadcast extras and in onDestroy; it
     * starts as UNKNOWN until the first request sets it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio173921_PlaylistManager() {
        // Names the worker thread.
        super("Audio173921_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it reflects writes by any instance of the service; returns
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_FIELD_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_FIELD_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Updates the field and persists the constant name with commit, which writes synchronously, so
     * a getStatus call that follows sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFS_FIELD_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Helpers for callers that want to avoid starting a conflicting request; each one reads
     * preferences afresh on every call.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Need to make sure saving completes
        if (status != PlaylistStatus.SAVING) {
            // The store is left alone during a save so the write can finish, while the expander is
            // cancelled whenever it is pending or running.
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // interrupts a request the worker thread is already handling instead of waiting behind
            // it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // The intent still goes to super below and reaches onHandleIntent, which does
                // nothing for it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @see IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Status stays LOADING until loadPlaylist replaces it with FRESH, STALE, NOT_FOUND
                // or ERROR_LOADING; a cancelled or failed load leaves it at LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation from any of three sources (the flag, the store or the expander)
                    // turns the result into a CANCELLED_LOADING error even if a playlist was read.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (pl != null) {
                            if (pl != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = pl;

                                loadedIntent.putExtra(EXTRA_FILENAME, filename);

                                sendBroadcast(loadedIntent);
                            }
                        } else {
                            // A null result without cancellation sends NOT_LOADED, with the status
                            // telling receivers why, for example STALE or NOT_FOUND.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty file name is rejected before any read is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the shared playlist, so a LOAD or setPlaylist must come
                // first; otherwise the request ends as ERROR_EXPANDING with no id.
                Playlist pl = currentPlaylist;
                Playlist expanded = null;
                String id = null;

                boolean saveAfterExpanding = false;

                if (pl != null) {
                    id = pl.id;

                    // Missing resource id extras default to 0.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filname = intent.getStringExtra(EXTRA_FILENAME);

                    // An empty file name turns saving off; a null one passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filname)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    } else {
                        saveAfterExpanding = false;
                    }

                    // Checked before expansion begins, so a request cancelled while waiting in the
                    // queue does no work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();

                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);

                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Carries the position and the repeat, shuffle and play order
                                // settings of the current playlist over to the expanded one.
                                playlistExpander.currentIndex = pl.currentIndex;
                                playlistExpander.repeatMode = pl.repeatMode;
                                playlistExpander.shuffleMode = pl.shuffleMode;
                                playlistExpander.playOrder = pl.playOrder;

                                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }

                    // Cancellation is tested before the result, so an expansion cancelled part-way
                    // reports CANCELLED_EXPANDING even if it returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the shared one before the broadcast,
                            // so receivers that call getPlaylist see it.
                            currentPlaylist = expanded;

                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            sendBroadcast(expandedIntent);
                        }

                        // Saving runs on the same worker thread, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filname);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is shared at that moment; a null one ends as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Sends SAVED only when save returns without an IOException; a null playlist, a null or empty
     * name, or an exception all end in ERROR_SAVING with the file name attached.
     */
    private void savePlaylist(Playlist data, String filename) {
        boolean saved = false;

        if (data != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field so that a cancel request or onDestroy can reach it while it
            // runs.
            playlistStore = new Playlist.PlaylistLoader(data);

            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    savedIntent.putExtra(EXTRA_FILENAME, filename);

                    sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Returns the playlist only when the load completes uncancelled and the saved copy is young
     * enough; every other outcome returns null and is described by the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist pl = null;

        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // The clock is read before load, so the time the read itself takes does not count
                // toward the age.
                long now = System.currentTimeMillis();

                playlistStore.load(this, filename);

                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long age = now - playlistStore.savedTimeMillis;

                    // With maxAgeMillis 86,400,000, a copy saved 90,000,000 ms before now has that
                    // age and is STALE; a negative age, meaning a save time after now, is also
                    // STALE, and a maxAgeMillis of 0 or less turns the check off.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = playlistStore.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Sends the generic error broadcast; receivers read the cause from the status extra, which
     * holds the value the caller has just set.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_PLAYLIST_ERROR);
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
}
