/*
 * A background IntentService that loads, expands and saves a Playlist, handling one request at a
 * time on its worker thread and reporting each outcome by broadcast. onHandleIntent sends LOAD to
 * loadPlaylist, EXPAND to a PlaylistExpander fed from string-array resources, and SAVE (also
 * optionally after an expand) to savePlaylist. The resulting playlist lives in a static field so
 * it outlives each service instance. Progress is written by setStatus to SharedPreferences so the
 * static query helpers can read it from any ContextWrapper. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, so it can flag and stop work already running in
 * onHandleIntent.
 */
package com.mivorio.dev540217.app647124;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173908_PlaylistManager extends IntentService {
    private static final String PLAYLIST_MANAGER_SHARED_PREF_NAME = "com.mivorio.dev540217.app647124.Audio173908.PlaylistManager";
    private static final String PLAYLIST_MANAGER_SHARED_PREF_PREFIX = "com.mivorio.dev540217.app647124.Audio173908.PlaylistManager";
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.mivorio.dev540217.app647124.PlaylistManager";
    
    /**
     * Action strings use the shared-preference prefix while extras use a different prefix; an
     * intent whose action matches none of the four actions is ignored by onHandleIntent.
     */
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_SHARED_PREF_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_SHARED_PREF_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_SHARED_PREF_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_SHARED_PREF_PREFIX + ".action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_SHARED_PREF_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_SHARED_PREF_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_SHARED_PREF_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_SHARED_PREF_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = PLAYLIST_MANAGER_SHARED_PREF_PREFIX + ".broadcast.ERROR";
    private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * The single key under which setStatus stores the status enum name and readStatus reads it
     * back.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREF_KEY_STATUS = "STATUS"; 

    // Retained between invocations, since an IntentService doesn't live forever
    private static Playlist currentPlaylist;

    // Keep references to the loader and expander so we can cancel
    private volatile Playlist.PlaylistLoader loader;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread; a new instance starts with them unset.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never reset on this instance, so later LOAD or EXPAND requests
     * queued on the same instance are also treated as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Reads the persisted status, so it reports the last value any instance stored; a process that
     * dies mid-load leaves LOADING stored.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status=readStatus(wrapper);
        return status==PlaylistStatus.LOADING||status==PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper)==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status=readStatus(wrapper);
        return status==PlaylistStatus.SAVING||status==PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; mode 0 is MODE_PRIVATE. valueOf throws
     * IllegalArgumentException if the stored text is not an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status=PlaylistStatus.UNKNOWN;
        SharedPreferences sp=wrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREF_NAME, 0);
        if (sp!=null&&sp.contains(PLAYLIST_MANAGER_SHARED_PREF_KEY_STATUS)) {
            status=PlaylistStatus.valueOf(sp.getString(PLAYLIST_MANAGER_SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Audio173908_PlaylistManager() {
        super("Audio173908_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Not synchronized; the static field is shared with whatever instance handles the next
     * request.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist=playlist;
    }

    /**
     * Returns a playlist only when the load finishes without cancel or failure and its age passes
     * the check. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING; on an
     * internal cancel or failure the status is left at whatever the caller set, LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist=null;

        loader=new Playlist.PlaylistLoader();
        if (loader!=null) {
            try {
                // Taken before loading so time spent reading the file is not counted as age.
                long now=System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()&&!loader.isFailed()) {
                    // Check the age of the loaded playlist
                    long playlistAge=now-loader.savedTimeMillis;
                    // A max age of zero or less disables the check, and a negative age is treated
                    // as stale. Example: max 86,400,000 ms and a playlist saved 90,000,000 ms ago
                    // gives STALE and null.
                    if (maxAgeMillisecs<=0||(playlistAge>=0&&playlistAge<=maxAgeMillisecs)) {
                        // OK to go ahead and use the loaded playlist
                        playlist=loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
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

        return playlist;
    }

    /**
     * A null playlist or null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. Only IOException is caught; any failure also ends in ERROR_SAVING because ok
     * stays false.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok=false;
        if (playlist!=null&&filename!=null&&!"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL arriving now marks this saving loader
            // cancelled.
            loader=new Playlist.PlaylistLoader(playlist);
            if (loader!=null) {
                try {
                    loader.save(this, filename);
                    ok=true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent=new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The in-memory field is updated first, then persisted with commit, which writes synchronously
     * so readStatus in other components sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status=newStatus;
        SharedPreferences sp=getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREF_NAME, 0);
        if (sp!=null) {
            SharedPreferences.Editor editor=sp.edit();
            if (editor!=null) {
                editor.putString(PLAYLIST_MANAGER_SHARED_PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes in every error broadcast so receivers can tell which stage
     * failed; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the error
        Intent broadcastIntent=new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set extras
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId!=null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A load is stopped by setting the loader state directly, but this is skipped while SAVING so
     * a save can finish writing; an expansion is cancelled in any status.
     */
    @Override
    public void onDestroy() {
        // Cancel any busy playlist manipulations
        if (status!=PlaylistStatus.SAVING) {
            // Any ongoing load can be cancelled
            if (loader!=null&&(loader.isRunning()||loader.isPending())) {
                loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander!=null&&(expander.isRunning()||expander.isPending())) {
            // Any ongoing expansion can be cancelled
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent!=null) {
            final String action=intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename=intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is 24*60*60*1000 = 86,400,000 ms, one day.
                long maxAgeMillisecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                if (filename!=null&&!"".equals(filename)) {
                    // Load the playlist
                    Playlist playlist=loadPlaylist(filename, maxAgeMillisecs);
                    // expander may still refer to an earlier EXPAND handled by this instance, so a
                    // cancelled earlier expansion also marks this load as cancelled.
                    if (!cancelled&&(loader==null||!loader.isCancelled())&&(expander==null||!expander.isCancelled())) {
                        if (playlist!=null) {
                            if (playlist!=null) {
                                // Broadcast that playlist is loaded
                                Intent broadcastIntent=new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Save the newly loaded playlist as the current playlist
                                currentPlaylist=playlist;
                                // Broadcast it.
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // If the playlist couldn't be loaded, broadcast an error message.
                            Intent broadcastIntent=new Intent();
                            // EXTRA_STATUS tells receivers why no playlist came back: STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING when the loader itself reported
                            // cancel or failure.
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set up the body of the message
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            // Broadcast it.
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Any playlist that did load is discarded, and currentPlaylist keeps its
                        // previous value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field, which is why the later assignment uses the
                // class-qualified name.
                Playlist currentPlaylist=getCurrentPlaylist();
                if (currentPlaylist!=null) {
                    Playlist playlist=null;
                    // Kept so error broadcasts can name the playlist the expansion started from.
                    String origPlaylistId=currentPlaylist.id;
                    // Each id must name a string-array resource; a missing extra yields 0, which
                    // is then passed to getStringArray.
                    int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename=intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is turned off only for an empty filename; a null filename still
                    // enables it, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding="".equals(saveFilename)?false:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Read once so the pre-check and the result branches below agree even if
                    // CANCEL arrives during the expansion.
                    boolean cancelledBeforeExpanding=cancelled;
                    if (cancelledBeforeExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist!=null) {
                        // Expand the playlist
                        Resources resources=this.getResources();
                        if (resources!=null) {
                            expander=new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander!=null) {
                                String[] files=resources.getStringArray(filesResId);
                                String[] titles=resources.getStringArray(titlesResId);
                                String[] descriptions=resources.getStringArray(descriptionsResId);
                                String[] trackTypes=resources.getStringArray(trackTypesResId);
                                // Expand file and title arrays creating a new playlist, 
                                // merging in supplementary metadata from old playlist
                                expander.currentIndex = currentPlaylist.currentIndex;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.playOrder = currentPlaylist.playOrder;
                                playlist=expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    if (cancelledBeforeExpanding) {
                        // The cancellation has already been reported above.
                    } else if (expander!=null&&expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else if (playlist!=null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist!=null) {
                            // Broadcast that playlist is expanded
                            Intent broadcastIntent=new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Save the newly expanded playlist as the current playlist
                            Audio173908_PlaylistManager.currentPlaylist=playlist;
                            // Broadcast it.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs synchronously on the same worker thread, so status moves
                        // EXPANDED, SAVING, then SAVED or ERROR_SAVING before the next queued
                        // intent.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; it saves the static currentPlaylist, so with
                // none loaded the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename=intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL reach the loader and
     * expander while onHandleIntent is busy with another request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            final String action=intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel any busy playlist manipulations
                cancelled=true;
                if (loader!=null) {
                    // Unlike onDestroy, this cancels the loader even while saving.
                    loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander!=null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy; the CANCEL intent is still
                // passed to super and reaches onHandleIntent, where it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
