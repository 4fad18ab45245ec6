/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. onHandleIntent dispatches on the intent action to
 * loadPlaylist, the inline expansion path or savePlaylist. Each step records progress through
 * setStatus, which writes both a field and private shared preferences, so the static helpers can
 * read the status from any ContextWrapper. The loaded or expanded playlist is kept in a static
 * field shared across the process. CANCEL requests arrive through onStartCommand on the main
 * thread and set volatile state that the worker checks after loading or expanding.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio173935_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL request. The expand path reads it before starting and the load path reads it
	 * after loading.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives the service instance. It is replaced only after a successful load or
	 * expansion.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loads without cancel or failure and is young enough. STALE,
	 * NOT_FOUND and ERROR_LOADING are set here. A cancelled or failed loader leaves the caller's
	 * LOADING status untouched.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the age is measured from when the request started
				// rather than from when the read finished.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long ageMS = now - playlistLoader.savedTimeMillis;
					// A maxAgeMS of zero or less turns the age check off. With the one-day default
					// of 86,400,000 ms, a file saved 25 hours ago gives 90,000,000 ms, which
					// becomes STALE. A negative age means the saved time lies in the future, and
					// that is treated as stale too.
					if (maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException fnfex) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public Audio173935_PlaylistManager() {
		super("Audio173935_PlaylistManager");
	}

	/**
	 * Reads the persisted status, so it works from any component, not just the service. It gives
	 * UNKNOWN when nothing has been stored. Stored values come from setStatus via name(), so
	 * valueOf maps them back to constants.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = cw.getSharedPreferences("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, null filename or empty filename yields ERROR_SAVING and an error broadcast.
	 * On success the status becomes SAVED and PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy can see it, although onDestroy leaves the loader
			// alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} catch (final IOException ioex) {
					ioex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is updated first. commit() then writes synchronously, so a getStatus call on
	 * another thread sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the current field, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager.broadcast.ERROR");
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

	static boolean isExpanding(final ContextWrapper cw) {
		boolean expanding = false;
		final PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	/**
	 * Like the helpers around it, this only compares the persisted status. It says nothing about
	 * whether a worker is actually running.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		boolean loadingOrExpanding = false;
		final PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			loadingOrExpanding = true;
		}
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		boolean savingOrExpanding = false;
		final PlaylistStatus status = getStatus(cw);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			savingOrExpanding = true;
		}
		return savingOrExpanding;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, a pending or running loader is not marked cancelled. An expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Queues the intent for onHandleIntent, including CANCEL, which is a no-op there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time,
	 * but the processing happens on a worker thread that runs independently from other application logic. So, if this
	 * code takes a long time, it will hold up other requests to the same IntentService, but it will not hold up anything
	 * else. When all requests have been handled, the IntentService stops itself, so you should not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist playlist = null;
		Resources res;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot of the static playlist, so a concurrent setCurrentPlaylist
				// cannot change it partway through expansion.
				final Playlist current = currentPlaylist;
				if (current != null) {
					final String playlistId = current.id;
					final int filesResId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");
					// Saving needs a non-empty filename and the SAVE_AFTER_EXPANDING flag. A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = ((!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// Captured once, so the report below matches the decision taken here even if a
					// CANCEL arrives meanwhile.
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					} else {
						if (current != null) {
							res = getResources();
							if (res != null) {
								playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
								if (playlistExpander != null) {
									final String[] filenames = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									final Playlist.PlaylistExpander expander = playlistExpander;
									// Copies the playback position, repeat, shuffle and play
									// order, so the expanded playlist keeps the current playback
									// state.
									expander.currentIndex = current.currentIndex;
									expander.repeatMode = current.repeatMode;
									expander.shuffleMode = current.shuffleMode;
									expander.playOrder = current.playOrder;
									// The four string arrays come from the resource IDs in the
									// intent extras, which default to 0 when absent.
									playlist = expander.expand(filenames, titles, descriptions, trackTypes).toPlaylist();
								}
							}
						}
					}
					if (cancelledBeforeExpanding) {
						// Already reported as cancelled above.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist see the expanded playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(broadcastIntent);
							}
							// Saving runs after EXPANDED is broadcast, so savePlaylist's status
							// (SAVING, then SAVED or ERROR_SAVING) overwrites EXPANDED.
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// There was no current playlist to expand, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");
				// The default maximum age is 1000 × 3600 × 24 = 86,400,000 ms, which is one day.
				final long maxAgeMS = intent.getLongExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 3600 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMS);
					// Checked after loading, so a playlist read while a CANCEL arrived is
					// discarded and reported as CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						final Intent broadcastIntent;
						if (playlist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Same ordering as in the expand path: the static playlist is set
							// before the broadcast goes out.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						} else {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why nothing loaded, for example STALE, NOT_FOUND or
							// ERROR_LOADING as set by loadPlaylist. It is still LOADING if the
							// loader failed without throwing.
							broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager.action.SAVE".equals(action)) {
				// Set before calling savePlaylist, which then moves the status to SAVED or
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand already
			}
		}
	}
}
