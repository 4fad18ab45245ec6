/*
 * Background service that loads, expands and saves one shared playlist, taking one request at a
 * time on the IntentService worker thread and picking the job from the intent action. Results go
 * out as broadcasts (loaded, not loaded, expanded, saved or error). Each step records a
 * PlaylistStatus both in an instance field and in shared preferences, so the static status queries
 * can read it from any context. The last loaded or expanded playlist sits in a static field that
 * EXPAND and SAVE use as input, so they need an earlier LOAD or a setCurrentPlaylist call. A
 * CANCEL intent is caught in onStartCommand so it can flag and stop work that is already running.
 */
package com.mivorio.dev540217.app647124;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173938_PlaylistManager extends IntentService {

	/**
	 * Last status set by this instance; volatile because the worker thread writes it while
	 * onDestroy, on the main thread, reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives each service instance, which stops when its queue empties,
	 * and is shared with callers of getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Loader and expander of the current job are kept in fields so onStartCommand and onDestroy
	 * can cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;
	
	public Audio173938_PlaylistManager() 
	{
		super("Audio173938_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the loaded playlist, or null when the file is missing, unreadable, stale, cancelled
	 * or failed; status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING, and is left unchanged
	 * when the loader is cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) { 
			try {
				// Read before load, so time spent loading does not count toward the age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				//A playlist older than the maximum age is reported as stale and not returned.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = currentTime - loader.savedTimeMillis;
					// Example: with the default max age of 86,400,000 ms, a file saved 90,000,000
					// ms ago is STALE; a saved time in the future (negative age) is also STALE,
					// and a max age of zero or less turns the check off.
					if ( maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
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
	 * Reads the status persisted by setStatus, so it works from any context without a running
	 * service, giving UNKNOWN when nothing is stored; Enum.valueOf throws if the stored string is
	 * not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				context.getSharedPreferences("com.mivorio.dev540217.app647124.Audio173938.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs!= null && prefs.contains("STATUS")) {
			result = 
				PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves through a loader built from the playlist and broadcasts PLAYLIST_SAVED with the
	 * filename; a null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING
	 * and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev540217.app647124.Audio173938.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);

				sendBroadcast(broadcast);
				// Returning here keeps the error path below for rejected input or a failed save
				// only.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			} 
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);	
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		//Also persist the status in shared preferences.
		SharedPreferences prefs = 
				getSharedPreferences("com.mivorio.dev540217.app647124.Audio173938.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs!= null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.commit();
			}
		}
		
	}

	/**
	 * Sends the current status name with the error so receivers can tell which step failed;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev540217.app647124.Audio173938.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(broadcast);
	}

	/**
	 * These checks read the persisted status, so they reflect the last state any instance wrote,
	 * even one that has since stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone so the save can finish; any running
		// or pending expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app647124.Audio173938.PlaylistManager.action.LOAD".equals(action)) {
				
				// LOADING is stored before validation, so status queries see the job while the
				// filename is checked.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the intent gives no max age.
				long maxAgeInMillisecs = intent.getLongExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) { 
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					
					// Cancellation wins over a playlist that did load, so a late cancel still
					// yields CANCELLED_LOADING and an ERROR broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev540217.app647124.Audio173938.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The static playlist is replaced only on success, so a failed
								// load keeps the previous one.
								currentPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						} 
						else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev540217.app647124.Audio173938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells why: STALE, NOT_FOUND, ERROR_LOADING, or still
							// LOADING when the loader failed without throwing.
							broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} 
				}
			} else if ("com.mivorio.dev540217.app647124.Audio173938.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				String playlistId = null;
				
				Playlist playlist = null;
				
				// EXPAND works on the playlist left by a previous LOAD, EXPAND or
				// setCurrentPlaylist; with none it ends in ERROR_EXPANDING.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null) {
					
			        playlistId = unexpandedPlaylist.id;
					// All four array ids must be supplied; Resources.getStringArray throws
					// NotFoundException for an id that does not exist, such as the default 0.
					final int filesResId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String filename = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && !"".equals(filename);
	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else {
						if (unexpandedPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
								if (expander != null) {
									final String[] expandedFiles = resources.getStringArray(filesResId);
									final String[] expandedTitles = resources.getStringArray(titlesResId);
									
									final String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
									
									final String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
									//Carry the playlist's attributes over to the expander.
									expander.currentIndex = unexpandedPlaylist.currentIndex;
									expander.repeatMode = unexpandedPlaylist.repeatMode;
									expander.shuffleMode = unexpandedPlaylist.shuffleMode;
									expander.playOrder = unexpandedPlaylist.playOrder;
									
									playlist = expander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).toPlaylist();
								}
							}
						}
					}
					
					// An expander cancelled during expand takes priority over whatever it
					// returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev540217.app647124.Audio173938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
	
						// The save runs after the EXPANDED broadcast on the same worker thread, so
						// receivers learn of the expansion before the save finishes.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);	
						broadcastError(null, playlistId);
					}				
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);	
					broadcastError(null, playlistId);
				}
				
			} else if ("com.mivorio.dev540217.app647124.Audio173938.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE uses whatever playlist is current; savePlaylist sets SAVING again and
				// handles a null playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME"));

			} else if ("com.mivorio.dev540217.app647124.Audio173938.PlaylistManager.action.CANCEL".equals(action)) {
				//Nothing to do in onHandleIntent().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs on the main thread as soon as the
			// intent arrives, while onHandleIntent would see it only after the running job ends.
			if ("com.mivorio.dev540217.app647124.Audio173938.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
	
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf leads to onDestroy, which repeats the cancellation unless a save is
				// under way.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed to super and so queued for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
