/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, and reports each
 * result by broadcast. Each step also writes a status name into a private SharedPreferences file,
 * so other components can poll it through the static getters without binding. LOAD reads a file
 * through a PlaylistLoader and turns it away when it is older than a maximum age. EXPAND builds a
 * new playlist from four string-array resources on top of the static current playlist, and can
 * then save it. SAVE writes the current playlist to a file. CANCEL is handled on the main thread
 * in onStartCommand, which flags the loader or expander held in fields while the worker is still
 * busy with an earlier intent.
 */
package com.mivorio.dev540217.app647124;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173933_PlaylistManager extends IntentService {
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio173933_PlaylistManager() {
		super("Audio173933_PlaylistManager");
	}

	/**
	 * Kept alongside the stored preference value, because the broadcasts read it; it is volatile
	 * since onDestroy reads it on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread and read by the worker; nothing shown clears it, so it stays set for
	 * the rest of this service instance.
	 */
	private volatile boolean cancelRequested;
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Returns UNKNOWN when no status has been stored; stored values only come from setStatus as
	 * enum names, so valueOf gets a valid constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev540217.app647124.Audio173933.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN
						.name());
				rc = PlaylistStatus.valueOf(s);
			}
		}
		return rc;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus pls = getStatus(cw);
		return pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus pls = getStatus(cw);
		return pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus pls = getStatus(cw);
		return pls == PlaylistStatus.EXPANDING;
	}

	static Playlist currentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after sees the new value; the
	 * cost is that it blocks the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.Audio173933.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable, failed or cancelled, and in
	 * every case but the last two status tells which.
	 */
	private Playlist load(String filename, long maxUpdateTimespan) {
		Playlist playlist = null;
		// Kept in a field so that onStartCommand and onDestroy can mark it cancelled while load()
		// blocks.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time the load itself takes does not count towards
				// the file's age.
				long now = System.currentTimeMillis();
				loader.load(Audio173933_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with the one-day default of 86400000 and a save made 25 hours ago,
					// diff is 90000000, so the result is STALE and null. A negative diff means the
					// saved time lies in the future and is also STALE, while a max age of 0 or
					// less turns the check off.
					long diff = now - loader.savedTimeMillis;
					if (maxUpdateTimespan > 0
							&& (diff < 0 || diff > maxUpdateTimespan)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(Audio173933_PlaylistManager.this);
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

	/**
	 * An empty or null filename or a null playlist goes straight to ERROR_SAVING and an ERROR
	 * broadcast, as does an IOException while writing.
	 */
	private void save(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			try {
				loader.save(Audio173933_PlaylistManager.this, filename);

				// Notify listeners that saving has finished
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev540217.app647124.Audio173933.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the current status, so callers must set the failure status first; the filename and id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev540217.app647124.Audio173933.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread at delivery time, before the intent is queued, so a CANCEL can reach
	 * work that is already running. Calling super still queues the intent, and onHandleIntent then
	 * ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app647124.Audio173933.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// If no max age extra is given, the default is 86400000 ms, which is one day.
			if ("com.mivorio.dev540217.app647124.Audio173933.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");
				final long maxUpdateTimespan = intent.getLongExtra(
						"com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = load(filename, maxUpdateTimespan);
				// Checked first, so a cancelled load reports CANCELLED_LOADING rather than
				// NOT_LOADED.
				if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev540217.app647124.Audio173933.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers can read it through
						// currentPlaylist().
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// The status sent is whatever load() left: STALE, NOT_FOUND, ERROR_LOADING, or
					// still LOADING when the loader failed.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev540217.app647124.Audio173933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
			} else if ("com.mivorio.dev540217.app647124.Audio173933.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String filename = null;
				Playlist playlist = null;
				boolean saveAfterExpanding = false;
				// A snapshot of the shared playlist, so the expansion works on a single playlist
				// even if another caller replaces it meanwhile.
				Playlist p = currentPlaylist;
				if (p != null) {
					String id = p.id;
					// Missing resource ids default to 0.
					int filesResId = intent.getIntExtra(
							"com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					filename = intent
							.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; save() then turns it away and reports
					// ERROR_SAVING.
					if (!"".equals(filename) && intent
							.getBooleanExtra(
									"com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false)) {
						saveAfterExpanding = true;
					}
					if (cancelRequested) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (p == null) {
						playlist = null;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in a field so that CANCEL and onDestroy can call cancel() while
							// expand() runs.
							expander = new Playlist.PlaylistExpander(
									p.id,
									p.name);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// Carries the original state over, so the expanded playlist
								// keeps its position, modes and play order.
								expander.currentIndex = p.currentIndex;
								expander.repeatMode = p.repeatMode;
								expander.shuffleMode = p.shuffleMode;
								expander.playOrder = p.playOrder;
								playlist = expander.expand(files, titles,
										descriptions, trackTypes).toPlaylist();
							} else {
								playlist = null;
							}
						}
					}
					// Stops cancellation from being broadcast twice.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancellation was already reported above.
					} else if (expander != null ? expander.isCancelled() : false) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev540217.app647124.Audio173933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before receivers are
							// told.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving runs only after the EXPANDED broadcast, so listeners get
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							save(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// No current playlist exists, so the error carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev540217.app647124.Audio173933.PlaylistManager.action.SAVE".equals(action)) {
				// save() sets SAVING again, or ERROR_SAVING if its arguments are invalid.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");
				save(currentPlaylist(), filename);
			} else if ("com.mivorio.dev540217.app647124.Audio173933.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// While a save is running the loader is left alone, so the file being written is not cut
		// off; pending or running loads are marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
}
