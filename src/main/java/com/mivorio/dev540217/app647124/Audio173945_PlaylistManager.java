/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a broadcast with CATEGORY_DEFAULT. Progress is kept both in the volatile
 * status field and in private SharedPreferences under "STATUS", so the static helpers can answer
 * from any ContextWrapper without a service instance. The loaded or expanded playlist lives in a
 * static field that ACTION_EXPAND and ACTION_SAVE read, so those actions need an earlier
 * successful load or a setCurrentPlaylist call. Cancel intents are acted on in onStartCommand on
 * the main thread, and the worker checks the resulting flags after each long step.
 */
package com.mivorio.dev540217.app647124;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev540217.app647124.Playlist.PlaylistExpander;
import com.mivorio.dev540217.app647124.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173945_PlaylistManager extends IntentService {
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * Nothing in this class sets it back to false, so once set it affects every later intent
	 * handled by this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value passed to setStatus. The error and not-loaded broadcasts copy its name, so
	 * setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save and kept in a field so onStartCommand and onDestroy can mark
	 * the running one cancelled.
	 */
	private volatile PlaylistLoader playlistLoader;

	private volatile PlaylistExpander playlistExpander;

	/**
	 * Static, so it is shared across service instances and with package callers through
	 * getCurrentPlaylist and setCurrentPlaylist. It is written on the worker thread.
	 */
	private static Playlist currentPlaylist = null;

	public static final String SHARED_PREFS_NAME = "com.mivorio.dev540217.app647124.Audio173945.PlaylistManager";
	/**
	 * onHandleIntent handles LOAD, SAVE and EXPAND. CANCEL takes effect in onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev540217.app647124.Audio173945.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev540217.app647124.Audio173945.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev540217.app647124.Audio173945.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev540217.app647124.Audio173945.PlaylistManager.action.EXPAND";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app647124.Audio173945.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app647124.Audio173945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app647124.Audio173945.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Carries STATUS, plus FILENAME or PLAYLIST_ID when they are known.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app647124.Audio173945.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app647124.Audio173945.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long. When it is absent, the value defaults to one day.
	 */
	public static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String INTENT_EXTRA_STATUS = "com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS";
	public static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID";
	public static final String INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID";
	public static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID";
	public static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING= "com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the loader is cancelled or failed, when the file is stale, missing or
	 * unreadable. Each of these cases except cancel and fail sets a status. On cancel or fail the
	 * status stays LOADING. For example, with maxAgeMillis 86,400,000 and a file saved 25 hours
	 * ago, fileAge is 90,000,000, which is over the limit, so the result is STALE. A negative age,
	 * meaning a saved time in the future, is also STALE. A maxAgeMillis of 0 or less turns the age
	 * check off.
	 */
	private Playlist loadPlaylist(String inFilename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}

		try {
			// Taken before load, so the time spent reading does not count toward the file's age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, inFilename);

			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				return null;
			}

			long fileAge = now - playlistLoader.savedTimeMillis;
			if (maxAgeMillis > 0
					&& (fileAge < 0 || fileAge > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// Only get past here if loader not cancelled and working with a
			// fresh version of the file
			playlist = playlistLoader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any component. It returns
	 * UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPref = contextWrapper
				.getSharedPreferences(SHARED_PREFS_NAME,
						Context.MODE_PRIVATE);

		if (sharedPref != null) {
			if (!sharedPref.contains("STATUS")) {
				return PlaylistStatus.UNKNOWN;
			}
			String sStatus = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			savedStatus = PlaylistStatus.valueOf(sStatus);
		}

		return savedStatus;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
	 * without touching the loader. Otherwise the status moves from SAVING to SAVED and
	 * BROADCAST_PLAYLIST_SAVED is sent, or it ends in ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist paramPlaylist, String paramFilename) {

		if (paramPlaylist == null || paramFilename == null || "".equals(paramFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(paramFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Save the playlist
		playlistLoader = new PlaylistLoader(paramPlaylist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, paramFilename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast that the playlist was saved
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(INTENT_EXTRA_FILENAME, paramFilename);
			sendBroadcast(intent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(paramFilename, null);
	}

	/**
	 * commit() writes synchronously, so once this returns, getStatus called from another thread
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus statusID) {

		status = statusID;

		SharedPreferences sharedPref = this.getSharedPreferences(SHARED_PREFS_NAME,
				Context.MODE_PRIVATE);

		if (sharedPref == null) {
			return;
		}

		SharedPreferences.Editor edit = sharedPref.edit();

		if (edit != null) {
			edit.putString("STATUS", statusID.name());
			edit.commit();
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(INTENT_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These checks read SharedPreferences, not the instance field, so they reflect the last status
	 * any instance persisted.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	public Audio173945_PlaylistManager() {
		super("Audio173945_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel anything that's running/pending
		// If status == SAVING the loader is left running so the playlist
		// state can still be saved.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whatever the status.
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the single worker thread. Each branch sets its in-progress status first, so polling
	 * callers see LOADING, EXPANDING or SAVING before the work starts.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Intent newIntent;
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// A filename extra that is missing or empty fails at once with ERROR_LOADING.
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				//	Maximum gap between now and file's last modified time, to
				//	allow the file to be read instead of forcing an update
				//	It's days, hours, minutes, seconds, milliseconds
				final long maxAgeMillis = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60 * 1000);

				if (filename == null || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				//	Set status based on whether cancelled or not
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Checked after the load returns, so a cancel that arrives mid-load discards even
				// a successfully loaded playlist and leaves currentPlaylist unchanged.
				if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())
					) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// currentPlaylist changes only on success. FRESH was already set inside
				// loadPlaylist.
				if (loadedPlaylist != null) {
					// Broadcast that we loaded the playlist?
					if (loadedPlaylist != null) {
						newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;
						newIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
						sendBroadcast(newIntent);
					}
				} else {
					// Broadcast that playlist load failed
					newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
					// the loader reported failure without an exception.
					newIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
					newIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
					sendBroadcast(newIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				Playlist expandedPlaylist = null;

				// Resource ids default to 0, and getStringArray throws Resources.NotFoundException
				// for an id that does not exist. Callers must therefore pass all four ids.
				int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// The flag is dropped only for an empty filename. A null filename still reaches
				// savePlaylist, which then reports ERROR_SAVING.
				boolean saveAfterExpanding = intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false)
						&& !"".equals(filename);

				Resources resources;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				// A cancel that arrived before expansion started stops here, before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					resources = getResources();
					if (resources != null) {
						playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
						if (playlistExpander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);

							// The expanded playlist keeps the source playlist's position, modes and play
							// order.
							playlistExpander.currentIndex = playlist.currentIndex;
							playlistExpander.repeatMode = playlist.repeatMode;
							playlistExpander.shuffleMode = playlist.shuffleMode;
							playlistExpander.playOrder = playlist.playOrder;

							// The four arrays go to expand together, and the result is converted
							// back into a Playlist.
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
						}
					}
				}

				// It doesn't matter how we got here (if statements
				// will break), it matters if we got cancelled.
				if ((playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				setStatus(PlaylistStatus.EXPANDED);

				// Broadcast that we expanded the playlist?
				if (expandedPlaylist != null) {
					newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing currentPlaylist here means a later ACTION_SAVE writes the expanded
					// playlist.
					currentPlaylist = expandedPlaylist;
					newIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					sendBroadcast(newIntent);
				}

				// Runs on the same worker thread, so the status goes from EXPANDED to SAVING, then
				// to SAVED or ERROR_SAVING, and a saved broadcast follows the expanded one.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds. If nothing has been loaded, savePlaylist
				// gets null and reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(INTENT_EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing - handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while the worker is still busy. The
		// loader state is set directly and the expander's cancel() is called, and the worker sees
		// either at its next check. The intent still goes to super, and onHandleIntent ignores it.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
