/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each outcome
 * by broadcast while recording progress as a status name in private SharedPreferences. LOAD reads
 * a file through a PlaylistLoader and rejects it as STALE when it is older than the allowed age;
 * on success the result goes into the static loadedPlaylist. EXPAND builds a new playlist from
 * string-array resources, carries over the playback state of loadedPlaylist, and can save the
 * result. SAVE writes loadedPlaylist to a file. CANCEL is handled in onStartCommand on the main
 * thread, so it can flag the running loader or expander instead of waiting behind queued work.
 */
package com.mivorio.dev540217.app647124;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173916_PlaylistManager extends IntentService {

	/**
	 * Returns the shared playlist. It is null until a successful LOAD or EXPAND, or a call to
	 * setLoadedPlaylist, fills it.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Static, so the playlist outlives each service instance while the process lives. This matters
	 * because the IntentService stops itself once its queue drains.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the last value passed to setStatus. Error and not-loaded broadcasts copy it into
	 * their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader in flight so that onDestroy and CANCEL can mark it cancelled from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. Status is set
	 * for the first three cases; in the last two it stays LOADING as set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
		Playlist newPlaylist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The start time is taken before loading, so time spent reading does not count
				// toward the playlist's age.
				final long start = System.currentTimeMillis();
				
				playlistStore.load(this, filename);
				
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					final long playlistAge = start - playlistStore.savedTimeMillis;
					
					// A maxPlaylistAgeMillisecs of zero or less disables the check. For example,
					// with the one-day default of 86,400,000 and a save 90,000,000 ms before
					// start, the playlist is STALE. A negative age, meaning the save time lies
					// after start, is also treated as STALE.
					if (maxPlaylistAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAgeMillisecs)) {//Check playlist age
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = playlistStore.createPlaylist(this);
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
		
		return newPlaylist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it sets ERROR_SAVING and
	 * broadcasts an error. On success it sets SAVED and sends PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {		
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in playlistStore like a load. Since status is SAVING here, onDestroy leaves
			// this loader uncancelled.
			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
										
					//Notify the UI
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev540217.app647124.Audio173916.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}					
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates both the field and the preferences. commit writes synchronously, so readStatus in
	 * another component sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences statusPrefs = getSharedPreferences("com.mivorio.dev540217.app647124.Audio173916.PlaylistManager", MODE_PRIVATE);
		if (statusPrefs != null) {
			final SharedPreferences.Editor statusEditor = statusPrefs.edit();
			if (statusEditor != null) {
				statusEditor.putString("STATUS", status.name());
				statusEditor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the current field, which is why every caller sets the status
	 * first. The filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev540217.app647124.Audio173916.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcast);
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored value must be a PlaylistStatus
	 * name, as setStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences statusPrefs = context.getSharedPreferences("com.mivorio.dev540217.app647124.Audio173916.PlaylistManager", MODE_PRIVATE);
		if ((statusPrefs != null) && statusPrefs.contains("STATUS"))					
			currentStatus = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return currentStatus;
	}
	
	/**
	 * These helpers read the persisted status, so activities can poll progress without binding to
	 * the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Lets callers supply the playlist that later EXPAND and SAVE intents work on.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	public Audio173916_PlaylistManager() {
		// The name passed to super names the worker thread.
		super("Audio173916_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, while a pending or running load is marked
		// cancelled. The expander is cancelled in either state.
		if (status != PlaylistStatus.SAVING)
			if ((playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending()))
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app647124.Audio173916.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");
				// The default is 24*60*60*1000 = 86,400,000 ms, one day.
				long maxPlaylistAgeMillisecs = intent.getLongExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L); //1 day default

				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);

					// Cancellation is checked before the result, so a playlist produced around the
					// time of a cancel is discarded as CANCELLED_LOADING.
					if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev540217.app647124.Audio173916.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						// Carries the reason left by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING when the loader failed without throwing.
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev540217.app647124.Audio173916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev540217.app647124.Audio173916.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
							
				// The shared playlist is copied into a local so the expansion works on one fixed
				// source.
				final Playlist playlistToExpand = loadedPlaylist;
				final String playlistId = (playlistToExpand != null) ? playlistToExpand.id : null;

				Playlist expandedPlaylist = null;				

				if (playlistToExpand != null) {
					// Each of the four ids must name a string-array resource; the default of 0
					// names none.
					final int filesResId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); 
					final String savePlaylistFilename = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");					
					// A missing filename passes the empty-string test, but savePlaylist then
					// rejects it with ERROR_SAVING.
					final boolean savePlaylistAfterExpanding = !"".equals(savePlaylistFilename) && intent.getBooleanExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {

							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copies the position, repeat and shuffle modes and play order, so
								// the expanded playlist continues where the loaded one was.
								playlistExpander.currentIndex = playlistToExpand.currentIndex;
								playlistExpander.repeatMode = playlistToExpand.repeatMode;
								playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
								playlistExpander.playOrder = playlistToExpand.playOrder;

								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}

					// Expander cancellation takes precedence over a produced result.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {						
						//Expanding done
						setStatus(PlaylistStatus.EXPANDED);
						
						//Notify the UI
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev540217.app647124.Audio173916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before broadcasting, so receivers
							// that call getLoadedPlaylist see the expanded one.
							loadedPlaylist = expandedPlaylist;
							broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						
						//Save after being asked to
						if (savePlaylistAfterExpanding) {
							// Saving runs after the broadcast, moving status from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, savePlaylistFilename);
						}					
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when no playlist was loaded to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev540217.app647124.Audio173916.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");
				// Saves the shared playlist; if none is loaded, savePlaylist reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if ("com.mivorio.dev540217.app647124.Audio173916.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, before anything is queued. It
			// raises the flag, marks the loader and expander cancelled and stops the service.
			// Passing to super still queues the CANCEL intent, which onHandleIntent ignores.
			if ("com.mivorio.dev540217.app647124.Audio173916.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
