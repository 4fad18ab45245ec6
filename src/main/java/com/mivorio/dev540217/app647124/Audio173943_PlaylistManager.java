package com.mivorio.dev540217.app647124;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This Service serves as a wrapper around the {@link Playlist.PlaylistLoader} and
 * {@link Playlist.PlaylistExpander} classes.
 * It provides the following functionality:
 * <pre>
 * <ul>
 * <li>Loading a playlist from a file on storage - onHandleIntent</li>
 * <li>Saving a playlist to a file on storage - onHandleIntent</li>
 * <li>Expanding the current playlist from string array resources - onHandleIntent</li>
 * <li>Cancelling any loading or expanding that is currently in progress.</li>
 * <li>Broadcasting intents telling consumers of this Service what has happened.</li>
 * </ul>
 * </pre>
 *
 */
public class Audio173943_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives any one service instance and can be read or replaced
	 * through getCurrentPlaylist and setCurrentPlaylist without a running service.
	 */
	private static Playlist 		currentPlaylist;		// The current playlist
	/**
	 * Written on the IntentService worker thread and read in onDestroy on the main thread, hence
	 * volatile. Every change also goes to SharedPreferences through setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread. Nothing in this
	 * class sets it back to false.
	 */
	private volatile boolean 		cancelled;
	private volatile Playlist.PlaylistLoader	loader;
	private volatile Playlist.PlaylistExpander	expander;

	/**
	 * Returns the current default playlist.
	 * @return the current default playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio173943_PlaylistManager() {
		super("Audio173943_PlaylistManager");
	}

	/**
	 * Sets the default (current) playlist.
	 * @param playlist - the current default playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gets the status of the PlaylistManager
	 * 
	 * @param ctx - the current context
	 * @return the current PlaylistManager status
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match setStatus. If the stored string is
		// not the name of a PlaylistStatus constant, valueOf throws IllegalArgumentException, for
		// example after a constant is renamed.
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev540217.app647124.Audio173943.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * Returns true if the Playlist Manager is expanding a playlist.
	 * 
	 * @param ctx - the current context
	 * @return true if the Playlist Manager is expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gets true if the Playlist Manager is loading or expanding a playlist.
	 * 
	 * @param ctx - the current context
	 * @return  true if the Playlist Manager is loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the Playlist Manager is saving or expanding a playlist.
	 * 
	 * @param ctx - the current context
	 * @return true if the Playlist Manager is saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// During SAVING the loader field holds the saver, not a load, so it is not marked
		// cancelled then.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This is where all the work of the Playlist Manager is done.
	 * <pre>
	 * The Playlist Manager can perform the following actions, which are specified using the
	 * Intent action as follows:
	 * 
	 * com.mivorio.dev540217.app647124.Audio173943.PlaylistManager.action.LOAD
	 * Load a playlist from a file on storage. The filename is in a string extra with tag:
	 * com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME
	 * 
	 * A long extra with tag com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS
	 * specifies the maximum age (in milliseconds) of the saved playlist. It defaults to one day.
	 * If it is <= 0, no age limit is applied.
	 * 
	 * com.mivorio.dev540217.app647124.Audio173943.PlaylistManager.action.EXPAND
	 * Expand the current playlist using the string array resources given by these integer extras:
	 * 
	 * com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID
	 * com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID
	 * com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID
	 * com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID
	 * 
	 * If the boolean extra
	 * com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING
	 * is true, the expanded playlist is saved to the file specified in:
	 * com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME
	 * 
	 * com.mivorio.dev540217.app647124.Audio173943.PlaylistManager.action.SAVE
	 * Save the current playlist in a file with the filename specified in:
	 * com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME
	 * 
	 * com.mivorio.dev540217.app647124.Audio173943.PlaylistManager.action.CANCEL
	 * cancels any loading or expanding that is currently running.
	 * 
	 * A cancel intent is handled by the onStartCommand method.
	 * 
	 * An intent with an action not specified above is ignored.
	 * </pre>
	 */
	@Override
	protected void onHandleIntent(Intent callerIntent) {
		// These names must match the ones rebuilt in onStartCommand, broadcastError and
		// savePlaylist, and the ones receivers use. Actions and broadcasts carry "Audio173943" in
		// their prefix; extras do not.
		final String prefix = "com.mivorio.dev540217.app647124.Audio173943.PlaylistManager";		// Prefix of the action and broadcast names
		final String extraPrefix = "com.mivorio.dev540217.app647124.PlaylistManager";		// Prefix of the extra names

		final String ACTION_LOAD = prefix + ".action.LOAD";
		final String ACTION_EXPAND = prefix + ".action.EXPAND";
		final String ACTION_SAVE = prefix + ".action.SAVE";
		final String ACTION_CANCEL = prefix + ".action.CANCEL";
		final String EXTRA_FILENAME = extraPrefix + ".extra.FILENAME";
		final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + ".extra.MAX_AGE_MILLISECS";
		final String EXTRA_FILES_RES_ID = extraPrefix + ".extra.FILES_RES_ID";
		final String EXTRA_TITLES_RES_ID = extraPrefix + ".extra.TITLES_RES_ID";
		final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + ".extra.DESCRIPTIONS_RES_ID";
		final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + ".extra.TRACK_TYPES_RES_ID";
		final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + ".extra.SAVE_AFTER_EXPANDING";
		final String EXTRA_STATUS = extraPrefix + ".extra.STATUS";
		final String EXTRA_PLAYLIST_ID = extraPrefix + ".extra.PLAYLIST_ID";
		final String BROADCAST_PLAYLIST_LOADED = prefix + ".broadcast.PLAYLIST_LOADED";
		final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + ".broadcast.PLAYLIST_NOT_LOADED";
		final String BROADCAST_PLAYLIST_EXPANDED = prefix + ".broadcast.PLAYLIST_EXPANDED";
		
		if (callerIntent != null) {
			final String action = callerIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// This puts the Playlist Manager in loading state
				setStatus(PlaylistStatus.LOADING);
				Playlist newPlaylist = null;
				final String filename = callerIntent.getStringExtra(EXTRA_FILENAME);
				// Note: A positive maxAgeMillisecs sets an age limit
				final long maxAgeMillisecs = callerIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null filename adds no FILENAME extra to the error broadcast. An empty one is
				// sent as "".
				if (filename == null || "".equals(filename)) {
					// No file to load the playlist from
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancel that lands after
					// loading finished still discards the playlist. The expander check also
					// catches a cancel left over from an earlier expand in this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// Loading has been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						// If the playlist was loaded, set it as the current playlist
						// and broadcast that playlist was loaded
						if (newPlaylist != null) {
							// The status stays FRESH as set by loadPlaylist. The current playlist
							// is replaced before sending, so receivers calling getCurrentPlaylist
							// see the new one.
							Intent bcIntent = new Intent();
							bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							bcIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bcIntent);
						}
					} else {
						// Unable to load the playlist for some reason
						Intent bcIntent = new Intent();
						// The status extra gives the reason set by loadPlaylist: STALE, NOT_FOUND
						// or ERROR_LOADING. It is still LOADING if the loader failed without
						// throwing.
						bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcIntent.putExtra(EXTRA_STATUS, status.name());
						bcIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bcIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// The playlist to expand
				final Playlist sourcePlaylist = currentPlaylist;
				// A snapshot of the static field, so a setCurrentPlaylist call from another thread
				// does not change the source during expansion.
				if (sourcePlaylist != null) {
					// Get the playlist ID of what we're expanding just in case of an error
					final String playlistId = sourcePlaylist.id;
					// Get the resources ID parameters
					final int filesResId = callerIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					// A missing extra gives 0. Resources.getStringArray throws
					// Resources.NotFoundException for an ID with no resource.
					final int titlesResId = callerIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = callerIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = callerIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Get save after expanding parameters
					final String filename = callerIntent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && callerIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else {
						// Expand the playlist from the track string array resources
						if (sourcePlaylist != null) {
							// The expander is stored in the field before expand() runs, so a
							// cancel handled in onStartCommand or onDestroy can stop it partway.
							Resources res = getResources();
							if (res != null) {
								// Get the arrays for the expander
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
								if (expander != null) {
									String[] trackFiles = res.getStringArray(filesResId);
									String[] trackTitles = res.getStringArray(titlesResId);
									String[] trackDescriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.currentIndex = sourcePlaylist.currentIndex;
									expander.repeatMode = sourcePlaylist.repeatMode;
									expander.shuffleMode = sourcePlaylist.shuffleMode;
									expander.playOrder = sourcePlaylist.playOrder;
									newPlaylist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes).toPlaylist();
								}
							}
						}								
					}
					/*
					 * It is possible that the cancel intent was sent when expansion was completely
					 * finished. If so, we should not set the status to CANCELLED_EXPANDING.
					 */
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancelled before expanding started; already reported above
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// The order is: EXPANDED, then the PLAYLIST_EXPANDED broadcast, then the
						// save. So receivers get the expanded broadcast before PLAYLIST_SAVED or
						// ERROR.
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent bcIntent = new Intent();
							bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							bcIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(bcIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						// Unable to expand the playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set even when the save is rejected for a null playlist or filename. In that case
				// the status moves straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist
				savePlaylist(currentPlaylist, callerIntent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}			
		}
	}

	/**
	 * This method is called for all Intents, including ones with the cancel action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String prefix = "com.mivorio.dev540217.app647124.Audio173943.PlaylistManager";		// Allows prefixing static strings
		final String ACTION_CANCEL = prefix + ".action.CANCEL";
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread. In onHandleIntent a
			// cancel would wait behind the work it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel playlist loading or expanding
				cancelled = true;
				// Stop any more loading
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Stop any more expanding
				if (expander != null) {
					expander.cancel();
				}
				// Ends the service. onDestroy then repeats the cancellation of any pending or
				// running loader and expander.
				stopSelf();
			}			
		}
		// Still required: the super call queues the intent for onHandleIntent and returns the
		// restart mode. Cancel intents are queued too and do nothing there.
		return super.onStartCommand(intent, flags, startId);
	}	

	/**
	 * Sets the status of the Playlist Manager.
	 * 
	 * @param status - the new status of the Playlist Manager
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.Audio173943.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so a getStatus call made right after this method
				// returns already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts that loading, expanding or saving a playlist failed or was cancelled.
	 * <pre>
	 * The broadcast action is:
	 * com.mivorio.dev540217.app647124.Audio173943.PlaylistManager.broadcast.ERROR
	 * with the current status in the extra:
	 * com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS
	 * 
	 * If given, the filename and the playlist ID are added in the extras:
	 * com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME
	 * com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID
	 * </pre>
	 * 
	 * @param filename - the playlist file name, or null
	 * @param playlistId - the playlist ID, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		final String prefix = "com.mivorio.dev540217.app647124.Audio173943.PlaylistManager";		// Prefix of the broadcast name
		final String extraPrefix = "com.mivorio.dev540217.app647124.PlaylistManager";		// Prefix of the extra names
		final String EXTRA_STATUS = extraPrefix + ".extra.STATUS";
		final String EXTRA_FILENAME = extraPrefix + ".extra.FILENAME";
		final String EXTRA_PLAYLIST_ID = extraPrefix + ".extra.PLAYLIST_ID";
		final String BROADCAST_ERROR = prefix + ".broadcast.ERROR";

        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the field, so callers must call setStatus with the failure state before calling
        // this.
        bcIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	bcIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(bcIntent);
	}

	/**
	 * Loads a playlist
	 * @param filename - the name of the playlist file to be loaded
	 * @param maxAgeMilliseconds - the maximum age of the saved playlist; no limit if <= 0
	 * @return the playlist loaded from the file, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;		// Stays null unless a fresh playlist is loaded
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Get current time before loading
				long loadTime = System.currentTimeMillis();
				// Attempt to load the playlist file
				loader.load(this, filename);
				// On a cancelled or failed load, the status stays LOADING. onHandleIntent then
				// reports the cancel or the failure.
				if (!loader.isCancelled()) {
					// Playlist hasn't been cancelled during load
					if (!loader.isFailed()) {
						// No error happened while loading
						// Check the age of the playlist
						long age = loadTime - loader.savedTimeMillis;
						// For example, a timestamp of 1,000 and a loadTime of 86,401,000 give an
						// age of 86,400,000. That equals one day and is still accepted. A negative
						// age, from a timestamp later than loadTime, counts as stale unless there
						// is no limit.
						if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
							result = loader.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException e) {
				// Must be caught before IOException, of which it is a subclass. Otherwise this
				// branch could never be reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Saves a playlist to a file on storage and broadcasts the saved
	 * playlist filename.
	 * 
	 * @param playlist - the playlist to be written
	 * @param filename - the name of the file to be written
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Save the playlist to the playlist file
			loader = new Playlist.PlaylistLoader(playlist);
			// Replaces any loader from a load. onDestroy leaves it alone because the status is
			// SAVING.
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bcIntent = new Intent();
				bcIntent.setAction("com.mivorio.dev540217.app647124.Audio173943.PlaylistManager.broadcast.PLAYLIST_SAVED");
				bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bcIntent);
				// Skips the error reporting below, which handles a rejected playlist or filename
				// and a failed write.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
