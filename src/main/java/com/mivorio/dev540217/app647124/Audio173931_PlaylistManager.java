/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the job from the intent's action string. Each step records its progress as a
 * PlaylistStatus. The status is kept in a volatile field and also written to private
 * SharedPreferences, so the static readStatus helpers can query it from any Context. Results go
 * into the static currentPlaylist, which later EXPAND and SAVE requests read, and each outcome is
 * reported by a broadcast. CANCEL is caught in onStartCommand on the main thread, so it can flag
 * the job that is already running.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio173931_PlaylistManager extends IntentService {
    /**
     * Shared by every instance in the process. It is replaced only after a successful load or
     * expand, and it is the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Set while a job runs so that onStartCommand and onDestroy, on another thread, can cancel it;
     * volatile makes the new reference visible there.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Holds the loader from the latest load or save; onDestroy checks status before touching it,
     * so a running save is left alone.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set by a CANCEL intent and never cleared in this class, so it applies to every later intent
     * this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; the error and not-loaded broadcasts
     * report this value.
     */
    private volatile PlaylistStatus status;

    public Audio173931_PlaylistManager() {
        super("Audio173931_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Otherwise the stored name is turned back
     * into the enum, so it must match a PlaylistStatus constant or valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(
                "com.mivorio.dev540217.app647124.Audio173931.PlaylistManager",
                Context.MODE_PRIVATE);

        if ( settings != null && settings.contains( "STATUS" ) ) {
            String currentStatus = settings.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
            result = PlaylistStatus.valueOf( currentStatus );
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus( context );

        return currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus( context );

        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus( context );

        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }
    /**
     * Updates the field and the persisted copy. commit writes synchronously, so a readStatus call
     * made right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev540217.app647124.Audio173931.PlaylistManager",
                Context.MODE_PRIVATE);

        if ( settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putString("STATUS", newStatus.name());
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
        // A save in progress is left to finish; only a pending or running load is marked cancelled
        // here.
        if ( status != PlaylistStatus.SAVING
                && playlistFile != null
                && ( playlistFile.isPending() || playlistFile.isRunning() ) ) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning() ) ) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    // An IntentService automatically calls stopSelf() after processing the Intent.
    // Use this instead of a normal Service to save having to call stopSelf manually, hence is
    // preferable for background tasks.
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD: loadPlaylist leaves its own status (FRESH, STALE, NOT_FOUND or ERROR_LOADING),
            // which the broadcasts below report.
            if ("com.mivorio.dev540217.app647124.Audio173931.PlaylistManager.action.LOAD".equals(action)) {
                setStatus( PlaylistStatus.LOADING );

                final String filename = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");
                // Used when the MAX_AGE_MILLISECS extra is absent. loadPlaylist compares it with
                // an age in milliseconds, and zero or a negative value turns the age check off.
                long maxAgeSecs = 86400000L;
                maxAgeSecs = intent.getLongExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeSecs);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist( filename, maxAgeSecs );

                    // only continue if not asked to stop!
                    if (cancelled
                            || ( playlistFile != null && playlistFile.isCancelled() )
                            || ( playlistExpander != null && playlistExpander.isCancelled() )) {
                        // A cancel wins over a loaded result: the playlist is dropped and
                        // currentPlaylist keeps its old value.
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    } else if ( result != null) {
                        if ( result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction( "com.mivorio.dev540217.app647124.Audio173931.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                            // On success the status stays FRESH, as set by loadPlaylist.
                            currentPlaylist = result;
                            broadcast.putExtra( "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename );
                            sendBroadcast( broadcast );
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction( "com.mivorio.dev540217.app647124.Audio173931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                        // Carries the reason left by loadPlaylist, such as STALE or NOT_FOUND. If
                        // the loader was cancelled or failed without throwing, the status is still
                        // LOADING.
                        broadcast.putExtra( "com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS", status.name() );
                        broadcast.putExtra( "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename );
                        sendBroadcast( broadcast );
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            } else if ("com.mivorio.dev540217.app647124.Audio173931.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus( PlaylistStatus.EXPANDING );

                Playlist playlist = currentPlaylist;
                if ( playlist != null ) {
                    Playlist result = null;
                    final String playlistId = playlist.id;
                    // Each resource id falls back to 0 when its extra is missing; the four ids
                    // name string arrays that are passed together to expand.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;

                    // A null filename still passes this test and reads the save flag, and
                    // savePlaylist then rejects it with ERROR_SAVING; only an empty string turns
                    // saving off here.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    }
                    final String saveFilename = filename;
                    // only continue if not asked to stop!
                    if (cancelled) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.id );
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if ( res != null) {
                            // The expander is stored in the field before expand runs, so a CANCEL
                            // that arrives meanwhile can call cancel on it.
                            playlistExpander = new Playlist.PlaylistExpander( playlist.id,
                                    playlist.name);
                            if ( playlistExpander != null) {
                                // carry the playlist's details over to the expanded playlist
                                playlistExpander.currentIndex = playlist.currentIndex;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.playOrder = playlist.playOrder;
                                result = playlistExpander
                                            .expand(
                                                    res.getStringArray(filesResId),
                                                    res.getStringArray(titlesResId),
                                                    res.getStringArray(descriptionsResId),
                                                    res.getStringArray(trackTypesId)
                                            )
                                            .toPlaylist();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel during expansion discards its
                    // result.
                    if ( playlistExpander != null && playlistExpander.isCancelled() ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    } else if ( result != null ) {
                        // EXPANDED is set before the broadcast. A requested save then moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus( PlaylistStatus.EXPANDED );

                        if ( result != null ) {
                            Intent broadcast = new Intent();
                            broadcast.setAction( "com.mivorio.dev540217.app647124.Audio173931.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                            currentPlaylist = result;
                            broadcast.putExtra( "com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID", result.id );
                            sendBroadcast( broadcast );
                        }

                        if ( saveAfterExpanding ) {
                            // direct the result to be saved
                            savePlaylist( result, saveFilename );
                        }
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither a filename nor a playlist id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            } else if ("com.mivorio.dev540217.app647124.Audio173931.PlaylistManager.action.SAVE".equals(action)) {
                setStatus( PlaylistStatus.SAVING );
                // Saves whatever currentPlaylist holds at this moment; a null playlist or a
                // missing filename ends in ERROR_SAVING.
                savePlaylist( currentPlaylist, intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME") );
            } else if ( "com.mivorio.dev540217.app647124.Audio173931.PlaylistManager.action.CANCEL".equals( action ) ) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The status becomes SAVED and PLAYLIST_SAVED is broadcast only when save returns normally. A
     * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(final Playlist result, final String saveFilename) {
        if (result != null
                && saveFilename != null && !"".equals( saveFilename )) {
            setStatus( PlaylistStatus.SAVING );

            playlistFile = new Playlist.PlaylistLoader( result );
            if ( playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, saveFilename);
                setStatus( PlaylistStatus.SAVED );
                Intent broadcast = new Intent();
                broadcast.setAction( "com.mivorio.dev540217.app647124.Audio173931.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                broadcast.putExtra( "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", saveFilename );
                sendBroadcast( broadcast );
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( saveFilename, null );
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app647124.Audio173931.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if ( playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if ( playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf without a start id stops the service, and onDestroy then repeats the
                // cancel checks.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by IntentService, and its branch in onHandleIntent
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The STATUS extra comes from the field, so callers set the status first; filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction( "com.mivorio.dev540217.app647124.Audio173931.PlaylistManager.broadcast.ERROR" );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( "com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS", status.name() );
        if ( filename != null ) {
            broadcast.putExtra( "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename );
        }
        if ( playlistId != null ) {
            broadcast.putExtra( "com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }
        sendBroadcast( broadcast );
    }

    private Playlist loadPlaylist( final String filename, final long maxAgeSecs ) {
        Playlist result = null;

        playlistFile = new Playlist.PlaylistLoader();
        if ( playlistFile != null ) {
            try {
                // The time is taken before loading, so time spent reading the file does not add to
                // the age.
                long itemLastModified = System.currentTimeMillis();

                playlistFile.load(Audio173931_PlaylistManager.this,
                        filename);

                // only continue if not asked to stop!
                if ( playlistFile.isCancelled() || playlistFile.isFailed() ) {
                    // nothing more to do
                } else {
                    // if too old, leave the result null
                    long age = itemLastModified - playlistFile.savedTimeMillis;
                    // Example: now 1,000,000 and saved at 900,000 gives an age of 100,000, which
                    // is under the 86400000 default, so FRESH. A saved time later than now makes
                    // the age negative and counts as STALE.
                    if (maxAgeSecs > 0 && (age < 0 || age > maxAgeSecs)) {
                        // file is too old
                        setStatus( PlaylistStatus.STALE );
                    } else {
                        result = playlistFile.createPlaylist(Audio173931_PlaylistManager.this);
                        setStatus( PlaylistStatus.FRESH );
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch (IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return result;
    }

}
