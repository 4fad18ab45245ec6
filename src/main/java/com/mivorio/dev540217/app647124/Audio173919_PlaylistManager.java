/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome as a broadcast and stores its progress as a status string in private SharedPreferences,
 * which other components read through the static helpers. The playlist that was loaded or expanded
 * is held in a static field shared with callers. onHandleIntent chooses LOAD, EXPAND or SAVE by
 * the intent's action. CANCEL is handled in onStartCommand before the intent is queued: it sets a
 * flag and cancels the active loader and expander.
 */
package com.mivorio.dev540217.app647124;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173919_PlaylistManager extends IntentService {
    /**
     * Broadcast actions are built by filling in a suffix; for example, "ERROR" gives the same
     * prefix followed by ".broadcast.ERROR".
     */
    private static final String BROADCAST_TEMPLATE = "com.mivorio.dev540217.app647124.Audio173919.PlaylistManager.broadcast.%s";
    /**
     * The worker thread writes this field, and onDestroy and onStartCommand on the main thread
     * read it, so it is volatile. setStatus keeps it in step with the stored preference, and
     * broadcastError sends its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for the current load or save, so the main thread can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    /**
     * Holds the expander for the current EXPAND, so onDestroy and onStartCommand can cancel it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only onStartCommand sets this, and only to true, so once a CANCEL arrives it stays set for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the value outlives a single service instance and is shared with
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private static final String PLAYLISTMANAGER_SETTINGS = "com.mivorio.dev540217.app647124.Audio173919.PlaylistManager";
    private static final String PLAYLISTMANAGER_SETTINGS_STATUS = "STATUS";

    public Audio173919_PlaylistManager() {
        super("Audio173919_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load succeeds and the file's saved time is within maxAge. A
     * maxAge of 0 or less turns the age check off. Example: with maxAge 86400000, a file saved 2
     * hours ago has age 7200000 and gives FRESH; one saved 30 hours ago gives STALE and null. A
     * saved time in the future gives a negative age, which also counts as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                // The time is taken before load, so age is measured from when the load began.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                // On a cancelled or failed load the status is left as the caller set it (LOADING),
                // and null is returned.
                if (playlistStorage.isCancelled()) {
                }
                else if (playlistStorage.isFailed()) {
                    // failed - keep moving
                }
                else {
                    long age = now - playlistStorage.savedTimeMillis;
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        result = playlistStorage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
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
     * Reads the stored status, so any component with a ContextWrapper can query it without
     * binding. Only setStatus writes this key, using name(), so valueOf gets back a valid
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper playlistManager) {
        PlaylistStatus item = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = playlistManager.getSharedPreferences(PLAYLISTMANAGER_SETTINGS, MODE_PRIVATE);
        if (sp != null) {
            if(sp.contains(PLAYLISTMANAGER_SETTINGS_STATUS)) {
                item = PlaylistStatus.valueOf(sp.getString(PLAYLISTMANAGER_SETTINGS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return item;
    }

    static void setCurrentPlaylist(Playlist item) {
        currentPlaylist = item;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Otherwise, or on an IOException, control
     * reaches the ERROR_SAVING path at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent saved = new Intent();
                    saved.setAction(String.format(BROADCAST_TEMPLATE, "PLAYLIST_SAVED"));
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(saved);
                    // This early return skips the error reporting below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so another component calling getStatus right after this sees
     * the new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences sp = getSharedPreferences(PLAYLISTMANAGER_SETTINGS, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PLAYLISTMANAGER_SETTINGS_STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name so receivers can tell which stage failed. Call setStatus
     * first, because the status is read here. The filename and id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(String.format(BROADCAST_TEMPLATE, "ERROR"));
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(error);
    }

    static boolean isExpanding(ContextWrapper playlistManager) {
        return getStatus(playlistManager) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the stored status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper playlistManager) {
        PlaylistStatus status = getStatus(playlistManager);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while the stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper playlistManager) {
        PlaylistStatus status = getStatus(playlistManager);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled unless a save is in progress, so a save is allowed to
        // finish. The expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistStorage != null) && (playlistStorage.isPending() || playlistStorage.isRunning())) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;

        if (intent != null) {
            action = intent.getAction();
            if ("com.mivorio.dev540217.app647124.Audio173919.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist;
                String tempFilename = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours.
                long aMaxAge = intent.getLongExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename goes straight to ERROR_LOADING without touching the
                // loader.
                if ((tempFilename != null) && !"".equals(tempFilename)) {
                    playlist = loadPlaylist(tempFilename, aMaxAge);
                    // The result is published only if no cancellation came from the flag, the
                    // loader or the expander. Otherwise the status becomes CANCELLED_LOADING.
                    if (!cancelled && ((playlistStorage == null) || !playlistStorage.isCancelled()) && ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent load = new Intent();
                                load.setAction(String.format(BROADCAST_TEMPLATE, "PLAYLIST_LOADED"));
                                load.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                load.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", tempFilename);
                                sendBroadcast(load);
                            }
                        }
                        else {
                            Intent load = new Intent();
                            load.setAction(String.format(BROADCAST_TEMPLATE, "PLAYLIST_NOT_LOADED"));
                            load.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS holds the reason set in loadPlaylist, such as NOT_FOUND,
                            // STALE or ERROR_LOADING. It stays LOADING when the loader reported a
                            // failure.
                            load.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS", status.name());
                            load.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", tempFilename);
                            sendBroadcast(load);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(tempFilename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(tempFilename, null);
                }
            }
            else if ("com.mivorio.dev540217.app647124.Audio173919.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // get the playlist to be expanded
                Playlist current = currentPlaylist;
                if (current != null) {
                    // The id is kept so that error broadcasts name the playlist that was asked
                    // for.
                    String originalId = current.id;

                    // expand the current playlist
                    int filesId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String tempFilename = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");
                    // Saving happens only if the flag is true and the filename is not empty. A
                    // missing (null) filename passes this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    boolean shouldSaveAfterExpanding = !"".equals(tempFilename) && intent.getBooleanExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist xps = null;
                    // A cancel that arrived before expansion started ends the action here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else {
                        if (current != null) {
                            Resources r = getResources();
                            if (r != null) {
                                playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
                                if (playlistExpander != null) {
                                    String[] files = r.getStringArray(filesId);
                                    String[] titles = r.getStringArray(titlesId);
                                    String[] descriptions = r.getStringArray(descriptionsId);
                                    String[] trackTypes = r.getStringArray(trackTypesId);
                                    // The position, modes and play order are copied from the
                                    // current playlist before expand.
                                    playlistExpander.currentIndex = current.currentIndex;
                                    playlistExpander.repeatMode = current.repeatMode;
                                    playlistExpander.shuffleMode = current.shuffleMode;
                                    playlistExpander.playOrder = current.playOrder;
                                    // expand runs on the worker thread, so a CANCEL handled in
                                    // onStartCommand can cancel it while it runs.
                                    xps = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                                }
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if it produced a playlist.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    }
                    else if (xps == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (xps != null) {
                            Intent expand = new Intent();
                            expand.setAction(String.format(BROADCAST_TEMPLATE, "PLAYLIST_EXPANDED"));
                            expand.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, the static playlist is replaced before receivers are
                            // told.
                            currentPlaylist = xps;
                            expand.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID", xps.id);
                            sendBroadcast(expand);
                        }
                        if (shouldSaveAfterExpanding) {
                            // The save sets SAVING and then SAVED or ERROR_SAVING, which replaces
                            // EXPANDED as the stored status.
                            savePlaylist(xps, tempFilename);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev540217.app647124.Audio173919.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current. If it is null, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.mivorio.dev540217.app647124.Audio173919.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent handles intents one at a time. So a CANCEL handled here can reach a job
        // that is running.
        if ((intent != null) && "com.mivorio.dev540217.app647124.Audio173919.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStorage != null) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // After stopSelf, onDestroy repeats the cancellation checks. super still queues this
            // intent, and it reaches the empty CANCEL branch.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
