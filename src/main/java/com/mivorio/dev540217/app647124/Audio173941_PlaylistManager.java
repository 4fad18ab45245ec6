/*
 * A background service loads, expands and saves a Playlist on a worker thread, handling one intent
 * at a time, and reports each outcome as a broadcast in the default category. Each step records a
 * PlaylistStatus in a volatile field and in shared preferences under "STATUS", so other components
 * can check progress through the static getStatus helpers without binding. The loaded or expanded
 * playlist is kept in a static field that later EXPAND and SAVE intents read, so it must be set by
 * a LOAD or by setCurrentPlaylist first. Cancel requests arrive through onStartCommand, which
 * flags the running loader or expander.
 */
package com.mivorio.dev540217.app647124;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173941_PlaylistManager extends IntentService {
	/**
	 * PKG is also the shared preferences file name used by setStatus and getStatus, as well as the
	 * prefix for actions and broadcasts.
	 */
	private static final String PKG = "com.mivorio.dev540217.app647124.Audio173941.PlaylistManager";

	public static final String ACTION_LOAD = PKG + ".action.LOAD";
	public static final String ACTION_EXPAND = PKG + ".action.EXPAND";
	public static final String ACTION_SAVE = PKG + ".action.SAVE";
	public static final String ACTION_CANCEL = PKG + ".action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = PKG + ".broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PKG + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PKG + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PKG + ".broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = PKG + ".broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Read as a long: zero or negative turns off the age check in loadPlaylist, and a missing
	 * extra defaults to one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * In-process copy of the status; broadcasts read it for EXTRA_STATUS, and onDestroy reads it
	 * to decide whether to cancel the loader.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// The last loaded or expanded playlist.
	private static Playlist currentPlaylist;

	/**
	 * Reads the persisted value, so it reflects the last setStatus call from any instance; returns
	 * UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException for a stored
	 * name that matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PKG, 0);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio173941_PlaylistManager() {
		super("Audio173941_PlaylistManager");
	}

	/**
	 * The result is non-null only when the load was neither cancelled nor failed and the file is
	 * young enough. Example: with maxAge 86,400,000 and a file saved 90,000,000 ms ago, fileAge
	 * exceeds the limit, so the status becomes STALE and null is returned; a negative age, meaning
	 * a save time in the future, is also stale unless maxAge is zero or below.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The timestamp is taken before loading, so the time spent reading the file
				// doesn't count toward its age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed, the result stays null and the status is
				// left as it was.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long fileAge = now - loader.savedTimeMillis;
					if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ffe) {
				// Caught before IOException because it is a subclass of it; a missing file gets
				// its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null or empty filename or a null playlist is rejected with ERROR_SAVING before any I/O;
	 * only a successful write broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Assigning to the shared loader field lets onStartCommand and onDestroy see the save
			// in progress.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_SAVED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					result.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(result);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while it is saving a playlist; expanding is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread with intents handled in arrival order; each branch sets its status
	 * first, so observers see LOADING, EXPANDING or SAVING while the work runs.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			final String action = workIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist nextPlaylist;
				if (filename == null || "".equals(filename)) {
					nextPlaylist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					nextPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// The cancel flag, a cancelled loader or a cancelled expander all lead to
					// CANCELLED_LOADING instead of a result broadcast.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// A null playlist means STALE, NOT_FOUND or ERROR_LOADING, or LOADING if
						// the loader failed; for example, a stale file broadcasts NOT_LOADED with
						// EXTRA_STATUS "STALE".
						if (nextPlaylist != null) {
							if (nextPlaylist != null) {
								Intent result = new Intent();
								result.setAction(BROADCAST_PLAYLIST_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only on success, so a failed
								// load keeps the previous one.
								currentPlaylist = nextPlaylist;
								result.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(result);
							}
						} else {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							result.putExtra(EXTRA_STATUS, status.name());
							result.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(result);
						}
					} else {
						// Cancelled: save the status and report it.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// All four extras must name string-array resources; a missing one reads as 0,
					// for which getStringArray throws Resources.NotFoundException.
					int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = workIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so savePlaylist then rejects
					// it and the status ends as ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveFilename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Cancel was requested.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Copies id, name, current index, repeat mode, shuffle mode and play order so
							// the expanded playlist keeps the original's identity.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.currentIndex = playlist.currentIndex;
								expander.repeatMode = playlist.repeatMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.playOrder = playlist.playOrder;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}
					// A cancel during expand takes precedence over any built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(result);
						}
						// Saving happens after the EXPANDED broadcast, so listeners hear about the
						// expansion even if the save fails; the status then moves on to SAVING and
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself unless it rejects its input.
				setStatus(PlaylistStatus.SAVING);
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new name,
	 * which getStatus turns back into a constant with valueOf.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status  = newStatus;
		SharedPreferences prefs = getSharedPreferences(PKG, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which again cancels the expander and,
				// unless a save is under way, the loader.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * EXTRA_STATUS comes from the field at send time, so callers set the status first; the
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(result);
	}
}
