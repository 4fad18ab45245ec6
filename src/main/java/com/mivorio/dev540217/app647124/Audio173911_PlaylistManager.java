/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome by broadcast. The three actions share one static cached playlist: LOAD fills it from a
 * file, EXPAND reads it, builds a fuller playlist from four string-array resources and replaces
 * it, and SAVE writes it out. EXPAND and SAVE therefore rely on an earlier LOAD or EXPAND having
 * filled the cache. Each step records a status in a volatile field and in shared preferences, so
 * static helpers can query it from other components. A CANCEL intent is caught in onStartCommand,
 * before it is queued, and flags the running loader or expander.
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
public class Audio173911_PlaylistManager extends IntentService {

  /**
   * Static, so it outlives a single service instance and is shared with the package-level
   * accessors below.
   */
  private static Playlist cachedPlaylist;

  static Playlist getCachedPlaylist() {
    return cachedPlaylist;
  }

  static void setCachedPlaylist(Playlist playlist) {
    cachedPlaylist = playlist;
  }

  /**
   * Volatile because onHandleIntent writes it on the worker thread, while onDestroy reads it on
   * the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Replaced on every load or save; onStartCommand and onDestroy mark it cancelled from the main
   * thread.
   */
  private volatile Playlist.PlaylistLoader fileStore;

  private volatile Playlist.PlaylistExpander expander;

  /**
   * Set only by a CANCEL intent and never cleared here, so it affects the remaining work of this
   * instance.
   */
  private volatile boolean cancelled;

  public Audio173911_PlaylistManager() {
    super("Audio173911_PlaylistManager");
  }

  /**
   * Returns a playlist only if the load was neither cancelled nor failed and the file is fresh.
   * For example, with maxAgeMillis 86,400,000 and a file saved two days ago, the age is
   * 172,800,000, so the status becomes STALE and null is returned. A maxAgeMillis of zero or less
   * disables the age check.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    fileStore = new Playlist.PlaylistLoader();
    if (fileStore != null) {
      try {
        // Taken before loading, so the time spent reading is not counted in the playlist's age.
        long currentMillis = System.currentTimeMillis();
        fileStore.load(this, filename);

        // On cancel or failure no status is set here, so it stays LOADING; the caller checks for
        // cancellation itself.
        if (!fileStore.isCancelled() && !fileStore.isFailed()) {
          long ageOfPlaylist = currentMillis - fileStore.savedTimeMillis;
          // A negative age, meaning a saved time later than now, is also treated as stale.
          if (maxAgeMillis > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = fileStore.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads the persisted status rather than the instance field, so any component can call it
   * without a service instance. It returns UNKNOWN when nothing has been stored. valueOf throws
   * IllegalArgumentException for a stored name that is not an enum constant.
   */
  static PlaylistStatus getStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences(
            "com.mivorio.dev540217.app647124.Audio173911.PlaylistManager",
            Context.MODE_PRIVATE
    );
    if (prefs != null && prefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;
    // A null playlist or a null or empty filename skips saving and falls through to ERROR_SAVING
    // and an error broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      fileStore = new Playlist.PlaylistLoader(playlist);
      if (fileStore == null) {
        return;
      }
      try {
        fileStore.save(this, filename);
        // Set only after save returns; an IOException leaves it false, which triggers the error
        // path below.
        saved = true;
        setStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540217.app647124.Audio173911."
                + "PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager"
                + ".extra.FILENAME", filename);
        sendBroadcast(intent);
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }

    if (!saved) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes synchronously, so the new status is visible to getStatus before this method
   * returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev540217.app647124.Audio173911.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status as an extra, so callers must set the error status first to report the
   * right cause.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
          intent.setAction("com.mivorio.dev540217.app647124.Audio173911."
            + "PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager"
            + ".extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager"
              + ".extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager"
              + ".extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper ctx) {
    return (getStatus(ctx) == PlaylistStatus.EXPANDING);
  }

  /**
   * Like the other helpers, this reads persisted state, which may still show a state left from an
   * earlier instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return (status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = getStatus(ctx);
    return (status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish; a pending or running load is marked cancelled instead.
    if (status != PlaylistStatus.SAVING && fileStore != null) {
      if (fileStore.isPending() || fileStore.isRunning()) {
        fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev540217.app647124.Audio173911.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String FILENAME = intent.getStringExtra(
                "com.mivorio.dev540217.app647124.PlaylistManager"
                        + ".extra.FILENAME");
        // A caller can pass zero or a negative value to accept a file of any age.
        long MAX_AGE_MILLISECS = intent.getLongExtra("com.mivorio.dev540217.app647124.PlaylistManager"
                        + ".extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // 1 day in millis

        if (FILENAME != null && !"".equals(FILENAME)) {
          Playlist playlist = loadPlaylist(FILENAME, MAX_AGE_MILLISECS);

          // Cancellation is checked before the result, so even a loaded playlist is discarded once
          // a cancel arrives.
          if (cancelled || (fileStore != null && fileStore.isCancelled())
                  || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(FILENAME, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent retIntent = new Intent();
              retIntent.setAction("com.mivorio.dev540217.app647124.Audio173911."
                      + "PlaylistManager.broadcast.PLAYLIST_LOADED");
              retIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The cache is set before the broadcast, so receivers calling getCachedPlaylist see
              // the new playlist.
              cachedPlaylist = playlist;
              retIntent.putExtra(
                      "com.mivorio.dev540217.app647124.PlaylistManager"
                      + ".extra.FILENAME", FILENAME);
              sendBroadcast(retIntent);
            }
          } else {
            // Reached with status NOT_FOUND, STALE or ERROR_LOADING, or LOADING if the loader
            // reported failure; the STATUS extra tells which.
            Intent retIntent = new Intent();
            retIntent.setAction("com.mivorio.dev540217.app647124.Audio173911."
                    + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            retIntent.addCategory(Intent.CATEGORY_DEFAULT);
            retIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager"
                    + ".extra.STATUS", status.name());
            retIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager"
                    + ".extra.FILENAME", FILENAME);
            sendBroadcast(retIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(FILENAME, null);
        }
      } else if ("com.mivorio.dev540217.app647124.Audio173911.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Local snapshot, so the whole expansion works on one playlist even if the static field is
        // replaced meanwhile.
        Playlist cachedPlaylistCopy = cachedPlaylist;
        if (cachedPlaylistCopy != null) {
          String playlistId = cachedPlaylistCopy.id;

          // A missing extra leaves 0, which getStringArray rejects with
          // Resources.NotFoundException.
          int FILES_RES_ID = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager"
                  + ".extra.FILES_RES_ID", 0);
          int TITLES_RES_ID = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager"
                  + ".extra.TITLES_RES_ID", 0);
          int DESCRIPTIONS_RES_ID = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager"
                  + ".extra.DESCRIPTIONS_RES_ID", 0);
          int TRACK_TYPES_RES_ID = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager"
                  + ".extra.TRACK_TYPES_RES_ID", 0);

          String FILENAME = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager"
                  + ".extra.FILENAME");
          // A null filename passes the empty-string test, so savePlaylist later rejects it and
          // reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(FILENAME) && intent.getBooleanExtra(
                  "com.mivorio.dev540217.app647124.PlaylistManager"
                  + ".extra.SAVE_AFTER_EXPANDING", false);

          Playlist expandedPlaylist = null;

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, cachedPlaylistCopy.id);
            return;
          } else if (cachedPlaylistCopy != null) {
            Resources res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistExpander(cachedPlaylistCopy.id,
                      cachedPlaylistCopy.name);
              if (expander != null) {
                String[] files = res.getStringArray(FILES_RES_ID);
                String[] titles = res.getStringArray(TITLES_RES_ID);
                String[] descriptions = res.getStringArray(DESCRIPTIONS_RES_ID);
                String[] trackTypes = res.getStringArray(TRACK_TYPES_RES_ID);

                // Copies the playback position and modes so the expanded playlist keeps the user's
                // current state.
                expander.currentIndex = cachedPlaylistCopy.currentIndex;
                expander.repeatMode = cachedPlaylistCopy.repeatMode;
                expander.shuffleMode = cachedPlaylistCopy.shuffleMode;
                expander.playOrder = cachedPlaylistCopy.playOrder;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
              }
            }
          }

          // Checked first so a cancel during expand reports CANCELLED_EXPANDING even if a result
          // was produced.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            if (expandedPlaylist != null) {
              Intent retIntent = new Intent();
              retIntent.setAction("com.mivorio.dev540217.app647124.Audio173911."
                      + "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              retIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The cache is replaced before the broadcast, matching the LOAD path.
              cachedPlaylist = expandedPlaylist;
              retIntent.putExtra(
                      "com.mivorio.dev540217.app647124.PlaylistManager"
                              + ".extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(retIntent);
            }

            // The save runs after the EXPANDED broadcast, so receivers may get PLAYLIST_EXPANDED
            // followed by PLAYLIST_SAVED or an error.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, FILENAME);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // No cached playlist means no LOAD or EXPAND has succeeded yet in this process.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.mivorio.dev540217.app647124.Audio173911.PlaylistManager.action.SAVE".equals(action)) {
        // Saves whatever is cached; savePlaylist sets SAVING again and reports ERROR_SAVING if the
        // cache is empty.
        setStatus(PlaylistStatus.SAVING);
        String FILENAME = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager"
                + ".extra.FILENAME");
        savePlaylist(cachedPlaylist, FILENAME);
      } else if ("com.mivorio.dev540217.app647124.Audio173911.PlaylistManager.action.CANCEL".equals(action)) {
        /* nothing to do, onStartCommand already handled the cancellation */
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect while
   * onHandleIntent is still busy with earlier work. The super call still queues the CANCEL intent,
   * which onHandleIntent ignores.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev540217.app647124.Audio173911.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        if (fileStore != null) {
          fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Requests that the service stop, which leads to onDestroy and its own cancellation
        // checks.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
