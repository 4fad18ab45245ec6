/*
 * Runs playlist work on a worker thread, one intent at a time: LOAD reads a playlist file, EXPAND
 * adds tracks from string-array resources to the current playlist, and SAVE writes it back. Each
 * step writes a PlaylistStatus to a field and to a SharedPreferences file, so the static helpers
 * can query progress from any ContextWrapper. Results go into the static currentPlaylist and are
 * announced by broadcasts that carry filename, playlist id or status extras. CANCEL is caught in
 * onStartCommand on the main thread and sets flags that the worker checks after loading or
 * expanding. EXPAND uses whatever currentPlaylist holds, so a LOAD or setCurrentPlaylist must come
 * first.
 */
package com.mivorio.dev540217.app647124;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev540217.app647124.Playlist.PlaylistExpander;
import com.mivorio.dev540217.app647124.Playlist.PlaylistLoader;
import com.mivorio.dev540217.app647124.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173940_PlaylistManager extends IntentService {

	/**
	 * Replaced on every load or save and marked CANCELLED from the main thread in onStartCommand
	 * and onDestroy, so it is volatile.
	 */
	private volatile PlaylistLoader playlistStorage;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only in onStartCommand and never cleared by this class.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist is shared by every instance and outlives a single run of the
	 * service.
	 */
	private static Playlist currentPlaylist = null;

	public Audio173940_PlaylistManager() {
		super("Audio173940_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null on a missing file, stale data, an I/O error, or a failed or cancelled load. In
	 * the last two cases no status is set, so it stays LOADING. The timestamp is taken before
	 * load, so time spent loading does not count toward the age.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist result = null;
		playlistStorage = new PlaylistLoader();

		try {
			if (playlistStorage != null) {
				long currentTimestamp = System.currentTimeMillis();
				playlistStorage.load(this, fileName);

				if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
					// Example: with the default maxAgeMillis of 86,400,000 and a file saved 25
					// hours ago, age is 90,000,000, so the playlist is STALE. A negative age,
					// meaning a saved time in the future, is also treated as too old.
					long age = currentTimestamp - playlistStorage.savedTimeMillis;

					// Only check age when maxAgeMillis is positive
					boolean tooOld = maxAgeMillis > 0
							&& (age < 0 || age > maxAgeMillis);

					if (!tooOld) {
						result = playlistStorage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException because FileNotFoundException is its subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(
				"com.mivorio.dev540217.app647124.Audio173940.PlaylistManager",
				0);

		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * A null playlist or a null or empty fileName skips saving and falls through to ERROR_SAVING.
	 * A failed save does the same. Only a successful save returns early after the PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist pl, String fileName) {
		if (pl != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new PlaylistLoader(pl);

			if (playlistStorage == null)
				return;

			try {
				playlistStorage.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast
						.setAction("com.mivorio.dev540217.app647124.Audio173940.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast
						.putExtra(
								"com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME",
								fileName);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this method
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev540217.app647124.Audio173940.PlaylistManager",
				0);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is read from the field when this runs, so callers set the status before
	 * calling.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast
				.setAction("com.mivorio.dev540217.app647124.Audio173940.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast
				.putExtra(
						"com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS",
						status.name());

		if (fileName != null) {
			broadcast
					.putExtra(
							"com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME",
							fileName);
		}

		if (playlistId != null) {
			broadcast
					.putExtra(
							"com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		}

		sendBroadcast(broadcast);
	}

	/**
	 * These helpers read the stored status, not the field, so they work without a service
	 * instance. They report whatever was written last, even after the service stops.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Other loader work is cancelled by writing its
		// state directly.
		if (status != PlaylistStatus.SAVING && playlistStorage != null
				&& (playlistStorage.isPending() || playlistStorage.isRunning()))
			playlistStorage.state = LoaderState.CANCELLED;

		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.mivorio.dev540217.app647124.Audio173940.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String inputFileName = intent
						.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");
				// The default of 24*60*60*1000 is 86,400,000 ms, one day. It fits in int
				// arithmetic.
				long maxAgeMillis = intent
						.getLongExtra(
								"com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS",
								24 * 60 * 60 * 1000);

				if (inputFileName != null && !"".equals(inputFileName)) {
					Playlist playlist = loadPlaylist(inputFileName,
							maxAgeMillis);

					// Cancellation is checked only after loadPlaylist returns, so a CANCEL that
					// arrives during a successful load still ends as CANCELLED_LOADING.
					if (!cancelled
							&& (playlistStorage == null || !playlistStorage.isCancelled())
							&& (playlistExpander == null || !playlistExpander
									.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast
										.setAction("com.mivorio.dev540217.app647124.Audio173940.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast
										.putExtra(
												"com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME",
												inputFileName);
								sendBroadcast(broadcast);
							}
						} else {
							// The STATUS extra says why: NOT_FOUND, STALE or ERROR_LOADING, or
							// still LOADING when the loader failed without an exception.
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.mivorio.dev540217.app647124.Audio173940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast
									.putExtra(
											"com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS",
											status.name());
							broadcast
									.putExtra(
											"com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME",
											inputFileName);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(inputFileName, null);
					}
				} else {
					// A missing or empty filename is reported as a load error without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(inputFileName, null);
				}
			} else if ("com.mivorio.dev540217.app647124.Audio173940.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot is taken so that later changes to currentPlaylist do not affect this
				// expansion.
				Playlist basePlaylist = currentPlaylist;
				Playlist result = null;

				if (basePlaylist != null) {
					String basePlaylistId = basePlaylist.id;
					// A missing id defaults to 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResId = intent
							.getIntExtra(
									"com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId = intent
							.getIntExtra(
									"com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResId = intent
							.getIntExtra(
									"com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String fileName = intent
							.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");

					boolean saveAfterExpanding = false;

					// A null fileName passes this test, so saving can be requested with no name.
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent
								.getBooleanExtra(
										"com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}

					Resources res;
					boolean cancelReported = false;

					// A CANCEL received before expansion starts is reported at once, and no
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						cancelReported = true;
					} else if (basePlaylist != null
							&& (res = getResources()) != null) {
						playlistExpander = new PlaylistExpander(
								basePlaylist.id, basePlaylist.name);

						if (playlistExpander != null) {
							String[] fileNames = res
									.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);
							// The base playlist's position and play modes are copied so the
							// expanded playlist keeps them.
							playlistExpander.currentIndex = basePlaylist.currentIndex;
							playlistExpander.repeatMode = basePlaylist.repeatMode;
							playlistExpander.shuffleMode = basePlaylist.shuffleMode;
							playlistExpander.playOrder = basePlaylist.playOrder;
							result = playlistExpander.expand(fileNames, titles,
									descriptions, trackTypes).toPlaylist();
						}
					}

					// There are three outcomes: cancelled during expansion, expanded, or failed
					// with a null result.
					if (cancelReported) {
						// Cancellation before expanding has already been reported above.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (result != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.mivorio.dev540217.app647124.Audio173940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcast
									.putExtra(
											"com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID",
											result.id);
							sendBroadcast(broadcast);
						}

						// Saving changes the status from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(result, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev540217.app647124.Audio173940.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves whatever currentPlaylist holds. A null playlist leads to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent
						.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev540217.app647124.Audio173940.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// do nothing
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, while onHandleIntent waits in a queue,
	 * so CANCEL reaches work that is already running. stopSelf ends the service, which runs
	 * onDestroy. super still queues the CANCEL intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& "com.mivorio.dev540217.app647124.Audio173940.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			cancelled = true;

			if (playlistStorage != null)
				playlistStorage.state = LoaderState.CANCELLED;

			if (playlistExpander != null)
				playlistExpander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
