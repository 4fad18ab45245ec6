/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * with the current Playlist held in a static field. LOAD and EXPAND replace that field on success,
 * and SAVE writes it out. Each step records a PlaylistStatus both in the instance field and in
 * private shared preferences, so other components can poll it through the static getStatus
 * helpers. Results go out as default-category broadcasts: loaded, not loaded, expanded, saved, or
 * an error carrying the status name. A CANCEL intent is acted on at once in onStartCommand, which
 * marks the active loader and expander cancelled so the worker's later checks report a cancelled
 * status.
 */
package com.mivorio.dev540217.app647124;

import android.app.IntentService;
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
public class Audio173934_PlaylistManager extends IntentService {
    /**
     * The loader and expander for the current request are volatile because onStartCommand and
     * onDestroy cancel them on the main thread while onHandleIntent uses them on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * read it to report how a request ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this, and nothing in this class clears it, so once it is set every
     * later LOAD and EXPAND handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives any one service instance; other code reaches it through
     * getPlaylist and setPlaylist.
     */
    private static Playlist playlist;
    static Playlist getPlaylist() {
        return playlist;
    }

    public Audio173934_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Audio173934_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so a getStatus call made just afterwards sees the new
        // value; the preference file name and the STATUS key must match those read in getStatus.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev540217.app647124.Audio173934.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("STATUS", status.name());
                prefsEd.commit();
            }
        }
    }

    private void broadcastError(String saveFilename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev540217.app647124.Audio173934.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name so a receiver can tell which step failed; filename and
        // playlist id are added only when they are known.
        i.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS", status.name());
        if (saveFilename != null) {
            i.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", saveFilename);
        }
        if (playlistId != null) {
            i.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }

    /**
     * Returns a playlist only when the file loads and is fresh; otherwise it returns null and
     * leaves the reason in status. If the loader is cancelled or failed after load, status keeps
     * whatever the caller set.
     */
    private Playlist loadPlaylist(String filename, long cacheMaxAgeMilliSeconds) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so age counts from the start of the load rather than its
                // end.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.savedTimeMillis;
                    // A max age of zero or less turns expiry off. With a max age of 86400000 ms
                    // and a file saved 90000000 ms before now, age exceeds the limit and the
                    // result is STALE; a saved time later than now gives a negative age, which is
                    // also STALE.
                    if (cacheMaxAgeMilliSeconds <= 0 || (age >= 0 && age <= cacheMaxAgeMilliSeconds)) {
                        result = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, distinct from ERROR_LOADING for other read
                // failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails before any loader is made, and
        // ERROR_SAVING is broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new loader replaces the field, so a CANCEL arriving now targets the save; onDestroy
        // leaves it alone while status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction("com.mivorio.dev540217.app647124.Audio173934.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
            this.sendBroadcast(i);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     Reads the last stored status of the playlist manager from the shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has ever been stored.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app647124.Audio173934.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String s = prefs.getString("STATUS", playlistStatus.name());
            // valueOf throws IllegalArgumentException for text that is not a constant name;
            // setStatus only ever stores status.name().
            playlistStatus = PlaylistStatus.valueOf(s);
        }
        return playlistStatus;
    }


    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the shared playlist that the next SAVE or EXPAND will use.
     */
    static void setPlaylist(Playlist playlist) {
        Audio173934_PlaylistManager.playlist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while an earlier request is still running on the worker thread rather than
        // waiting its turn.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app647124.Audio173934.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // Setting the state directly marks the loader cancelled; loadPlaylist and
                    // onHandleIntent test isCancelled afterwards.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Calling super still queues the intent, so onHandleIntent also receives CANCEL and does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app647124.Audio173934.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms when the extra is absent; zero or a negative value turns
                // the age check off.
                long cacheMaxAgeMilliSeconds = intent.getLongExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                Playlist loadedPlaylist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadPlaylist(filename, cacheMaxAgeMilliSeconds);
                    // Cancellation wins over any result: even a loaded playlist is dropped and
                    // CANCELLED_LOADING is broadcast.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction("com.mivorio.dev540217.app647124.Audio173934.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only after a fresh, successful
                                // load.
                                playlist = loadedPlaylist;
                                i.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(i);
                            }
                        } else {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev540217.app647124.Audio173934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING if the loader failed without
                            // throwing.
                            i.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(i);
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app647124.Audio173934.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared playlist; without one the request ends with
                // ERROR_EXPANDING and no id.
                Playlist playlistToExpand = playlist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    int filesResId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");
                    // The save flag is read unless the filename is empty; a null filename still
                    // reads it, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            Resources res = getResources();
                            if (res != null) {
                                playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                                if (playlistExpander != null) {
                                    // The four string arrays are read from the resource ids in the
                                    // intent and handed to expand together.
                                    final String[] bundledFiles = res.getStringArray(filesResId);
                                    final String[] bundledTitles = res.getStringArray(titlesResId);
                                    final String[] bundledDescriptions = res.getStringArray(descriptionsResId);
                                    final String[] bundledTrackTypes = res.getStringArray(trackTypesResId);

                                    Playlist.PlaylistExpander expander = playlistExpander;
                                    // Copies the position, modes and play order from the source
                                    // playlist onto the expander before toPlaylist.
                                    expander.currentIndex = playlistToExpand.currentIndex;
                                    expander.repeatMode = playlistToExpand.repeatMode;
                                    expander.shuffleMode = playlistToExpand.shuffleMode;
                                    expander.playOrder = playlistToExpand.playOrder;

                                    expandedPlaylist = expander
                                            .expand(bundledFiles, bundledTitles, bundledDescriptions, bundledTrackTypes)
                                            .toPlaylist();
                                }
                            }
                        }
                    }
                    // Checked even after an early cancellation above.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction("com.mivorio.dev540217.app647124.Audio173934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the shared one before the broadcast is
                            // sent, so a receiver calling getPlaylist sees it.
                            playlist = expandedPlaylist;
                            i.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.sendBroadcast(i);
                        }
                        // The save runs on the same worker thread after the EXPANDED broadcast and
                        // moves status through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev540217.app647124.Audio173934.PlaylistManager.action.SAVE".equals(action)) {
                // Writes the current shared playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev540217.app647124.Audio173934.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is cancelled on destroy except while status is SAVING, since
        // the loader then holds a save rather than a load.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
