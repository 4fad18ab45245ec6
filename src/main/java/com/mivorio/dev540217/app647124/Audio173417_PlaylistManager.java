/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one request at a time,
 * and reports each outcome by broadcast. Every step records a PlaylistStatus in a volatile field
 * and also in SharedPreferences, so the static helpers can read progress from any other component.
 * A LOAD that succeeds stores the playlist in the static currentPlaylist. EXPAND reads that
 * playlist, builds a larger one from four string-array resources, replaces it and can then save
 * it. CANCEL is handled in onStartCommand on the main thread, which flags the active loader and
 * expander while the worker is still busy.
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

public class Audio173417_PlaylistManager extends IntentService {
	/**
	 * Replaced on each load or save; volatile because onStartCommand and onDestroy read it on the
	 * main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL request, and checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the value last passed to setStatus; the error and NOT_LOADED broadcasts read it to
	 * report which failure happened.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static final String ACTION_CANCEL = "com.mivorio.dev540217.app647124.Audio173417.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev540217.app647124.Audio173417.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.mivorio.dev540217.app647124.Audio173417.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev540217.app647124.Audio173417.PlaylistManager.action.SAVE";

	public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app647124.Audio173417.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app647124.Audio173417.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app647124.Audio173417.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app647124.Audio173417.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app647124.Audio173417.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_IN_MILLIS = "com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	
	/**
	 * Name of the SharedPreferences file; KEY_STATUS stores the status enum's name() there.
	 */
	private static final String APP_DATA = "com.mivorio.dev540217.app647124.Audio173417.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000, used as the default maximum age of a saved playlist.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;

	/**
	 * Static, so the playlist outlives this service instance and other components can share it
	 * through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	
	/**
	 * Returns a playlist only when the file was read, the loader was neither cancelled nor failed,
	 * and the saved copy is young enough. Otherwise it returns null with status STALE, NOT_FOUND
	 * or ERROR_LOADING. A cancelled or failed loader leaves the status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist retVal = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore != null) {
			
			try {
				// Taken before the load, so the time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);

				// Go no further when the loader was cancelled or stopped:
				if (!(playlistStore.isCancelled() 
					  || playlistStore.isFailed()))					
				{ 
					// Example: saved two hours ago, so diff is 7,200,000, which is within the
					// default 86,400,000 and gives FRESH. A negative diff, from a clock set back,
					// counts as stale unless maxAgeMillis <= 0.
					long diff = now - playlistStore.savedTimeMillis;	

					// diff < 0... odd, but possible. 
					// maxAgeMillis <= 0 disables obsolescence:
					if (maxAgeMillis <= 0L || diff >= 0 && diff <= maxAgeMillis) {

						retVal = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

					} else { 
						// Just return null.
						setStatus(PlaylistStatus.STALE);
					}
				}
			
			} catch (FileNotFoundException ex) {

				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retVal;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Reads the persisted status rather than the field, so any context can check progress even
	 * when it has no reference to the service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(APP_DATA, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(KEY_STATUS)) {
			retVal = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast. Success sends PLAYLIST_SAVED and returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
				return;

			try {
				
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent bIntent = new Intent();
				bIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				bIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bIntent.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(bIntent);
				
				// Skips the error status and broadcast below, which only failed or rejected saves
				// reach.
				return;
				
			} catch (IOException ex) {

				ex.printStackTrace();
				
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * commit() writes synchronously, so a getStatus call made right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences sp = this.getSharedPreferences(APP_DATA, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}


	/**
	 * Always carries the current status. The filename and playlist id are added only when they are
	 * non-null, so receivers must allow for either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent bIntent = new Intent();
		bIntent.setAction(BROADCAST_ERROR);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			bIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		this.sendBroadcast(bIntent);
	}


	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	public Audio173417_PlaylistManager() {
		super("Audio173417_PlaylistManager");
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public void onDestroy() {
		// Cancel unfinished work, unless a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// The expander is cancelled whatever the status, unlike the loader above.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}


	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call stopSelf().
	 * 
	 * @param intent
	 *            The value passed to {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs one queued request. LOAD, EXPAND and SAVE each finish by setting a status and
		// sending exactly one outcome broadcast, or two when an expansion is followed by a save.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives a one-day limit; a value of zero or less accepts a saved
				// playlist of any age.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLIS,
						MILLISECS_PER_DAY);
				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {

					playlist = loadPlaylist(filename, maxAge);

					// Checked even when a playlist came back, so a cancelled load never replaces
					// currentPlaylist.
					if (cancelled
							|| (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {

						if (playlist != null) {
							Intent bIntent = new Intent();
							bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							bIntent.putExtra(EXTRA_FILENAME, filename);
							this.sendBroadcast(bIntent);
						}

					} else {

						// The status extra tells the receiver why nothing loaded, for example
						// STALE, NOT_FOUND or ERROR_LOADING.
						Intent bIntent = new Intent();
						bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bIntent.putExtra(EXTRA_STATUS, status.name());
						bIntent.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(bIntent);
					}
					
				} else {

					// A missing or empty filename is reported as a load error without touching the
					// file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;

				}

				
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlistToExpand = getCurrentPlaylist();
				Playlist newPlaylist = null;

				if (playlistToExpand != null) {

					String playlistId = playlistToExpand.id;

					// Each id defaults to 0 when its extra is missing, and all four are passed to
					// getStringArray below.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still makes doSave true when the extra asks for saving;
					// savePlaylist then rejects it and broadcasts ERROR_SAVING.
					boolean doSave = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					
					else if (playlistToExpand != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Copies the position, repeat, shuffle and play order, so the
								// expanded playlist continues from where the old one was.
								playlistExpander.currentIndex = playlistToExpand.currentIndex;
								playlistExpander.repeatMode = playlistToExpand.repeatMode;
								playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
								playlistExpander.playOrder = playlistToExpand.playOrder;
								newPlaylist = playlistExpander
										.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}
					
					// Checked before success, so an expansion cancelled midway never replaces
					// currentPlaylist, even if expand returned a result.
					if ( (playlistExpander != null && playlistExpander.isCancelled()) ) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else if (newPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						if (newPlaylist != null) {
							Intent bIntent = new Intent();
							bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							bIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							this.sendBroadcast(bIntent);
						}
						
						// The save runs after the EXPANDED broadcast, and its SAVED or
						// ERROR_SAVING status overwrites EXPANDED.
						if (doSave)
							savePlaylist(newPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);						
						broadcastError(null, playlistId);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {

				// Set before validation; savePlaylist sets SAVING again for valid input, or
				// ERROR_SAVING otherwise.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}


	/**
	 * Runs on the main thread, ahead of the queue, so CANCEL can reach a worker that is still
	 * busy. The intent still goes to super, which queues it, and onHandleIntent then does nothing
	 * with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// The loader is cancelled by setting its state directly, while the expander is
				// cancelled through its own method.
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
