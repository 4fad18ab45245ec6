package com.mivorio.dev540217.app647124;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists on one worker thread, one intent at a
 * time. Status is also written to shared preferences so the static helpers can read it without a
 * service instance, and results go out as broadcasts with the default category.
 */
public class Audio173922_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives the service instance; set by a successful load or expand broadcast and
	 * read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
    public static final String ACTION_LOAD 					= "com.mivorio.dev540217.app647124.Audio173922.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND 				= "com.mivorio.dev540217.app647124.Audio173922.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE 					= "com.mivorio.dev540217.app647124.Audio173922.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL 				= "com.mivorio.dev540217.app647124.Audio173922.PlaylistManager.action.CANCEL";
    
    public static final String BROADCAST_SAVED 				= "com.mivorio.dev540217.app647124.Audio173922.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_LOADED 			= "com.mivorio.dev540217.app647124.Audio173922.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED 		= "com.mivorio.dev540217.app647124.Audio173922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED 			= "com.mivorio.dev540217.app647124.Audio173922.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR  			= "com.mivorio.dev540217.app647124.Audio173922.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME 				= "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID 			= "com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID			= "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_STATUS 				= "com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID			= "com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_DESCRIPTIONS_RES_ID 	= "com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID 	= "com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS 		= "com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PREFS_NAME = "com.mivorio.dev540217.app647124.Audio173922.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    
    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set only by a CANCEL intent, and stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    
	/**
     * Accesses the current playlist (if there is one).
     * @return the currentPlaylist, or null
     */
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    /**
     * This method will load the requested playlist file into memory (but will not expand it).
     * @param filename
     * @param maxAge
     * @return the Playlist that was loaded, or null if fails
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	
        // Kept in the field so a CANCEL or onDestroy can mark it cancelled while load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		long start = System.currentTimeMillis();
				loader.load(this, filename);
	        	// On cancel or failure the playlist stays null and the status keeps whatever the
	        	// caller set, normally LOADING.
	        	boolean loaded = !loader.isCancelled() && !loader.isFailed();
	        	if (loaded) {
	                // Example: with the default maxAge of 86400000 ms, a file stamped 2 hours
	                // before start is 7200000 ms old and counts as FRESH. A timestamp after start
	                // gives a negative age, which is STALE unless maxAge <= 0.
	                long millisecondsOld = start - loader.savedTimeMillis;
	        		if (maxAge <= 0 || (millisecondsOld >= 0 && millisecondsOld <= maxAge)) {
		            	playlist = loader.createPlaylist(this);
		            	this.setStatus(PlaylistStatus.FRESH);
	        		}
	        		else {
		            	this.setStatus(PlaylistStatus.STALE);
	        		}
	        	}
			} catch (FileNotFoundException e) {
            	this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
            	this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }
    
    /**
     * Will read the status from shared preferences.
     * @param context
     * @return the current playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// UNKNOWN when nothing has been stored yet. The stored text comes from name() in
    	// setStatus, so renaming an enum constant makes valueOf throw on older stored values.
    	PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio173922_PlaylistManager.PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio173922_PlaylistManager.PREFS_KEY_STATUS))
			currentStatus = PlaylistStatus.valueOf(prefs.getString(Audio173922_PlaylistManager.PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	
    	return currentStatus;
    }
    
	/**
     * Sets the currentPlaylist reference.
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
     * This method will save an already loaded playlist to file.
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING.
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
        	this.setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
	        	try {
					loader.save(this, filename);
					// Set before the broadcast so receivers calling readStatus see SAVED.
					this.setStatus(PlaylistStatus.SAVED);
					success = true;
	    			Intent intent = new Intent();
	    			intent.setAction(Audio173922_PlaylistManager.BROADCAST_SAVED);
	    			intent.addCategory(Intent.CATEGORY_DEFAULT);
	    			intent.putExtra(Audio173922_PlaylistManager.EXTRA_FILENAME, filename);
	    			sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }
        
		if (!success) {
        	this.setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
		}
    }
    
    /**
     * Sets the status of the playlist manager.
     * <br /><em>Note: This status can be retrieved using the "readStatus()" static method.</em>
     * @param newStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
    	this.status = newStatus;
    	
    	// Write status to the shared preference...
    	// 		Allows static call to get status info without instantiating the service.
    	SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(PREFS_KEY_STATUS, newStatus.name());
    			// commit() writes synchronously, so a readStatus straight after this call sees the
    			// new value.
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Sends a broadcast intent with all the relevant extras for an error.
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio173922_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the last status set, so callers must call setStatus before this.
		intent.putExtra(Audio173922_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(Audio173922_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(Audio173922_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
    }
    
    /**
     * Checks to see if the playlist manager is currently expanding a playlist.
     * @param context
     * @return true if it is expanding, false if not or if status cannot be determined.
     */
    static boolean isExpanding(ContextWrapper context) {
    	// Reads the stored status, which is whatever setStatus last wrote and may come from an
    	// earlier service instance.
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Checks to see if the playlist manager is currently loading or expanding a playlist.
     * @param context
     * @return true if it is loading or expanding, false if not or if status cannot be determined.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Checks to see if the playlist manager is currently expanding or saving a playlist.
     * @param context
     * @return true if it is expanding or saving, false if not or if status cannot be determined.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	public Audio173922_PlaylistManager() {
		// Name of the worker thread.
		super("Audio173922_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override 
	public void onDestroy() {
		// A save in progress is not cancelled on destroy; only a pending or running load is.
		if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
        super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio173922_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Set before the filename check so an empty filename still ends in ERROR_LOADING
				// rather than the previous state.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio173922_PlaylistManager.EXTRA_FILENAME);
				// The default maximum age is 24 hours.
				final long maxAge = intent.getLongExtra(Audio173922_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAge);
					// Any cancellation counts, including an expander left cancelled by an earlier
					// EXPAND in this instance.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// A null result covers stale, not found and I/O errors; receivers tell
						// them apart by the status extra.
						if (result != null) {
							broadcastPlaylistLoaded(result, filename);
						}
						else 
							broadcastPlaylistNotLoaded(filename);
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Audio173922_PlaylistManager.ACTION_EXPAND.equals(action)) {
				// Expands the current playlist (and saves the expanded version, if requested).
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				String playlistID = null;
				if (currentPlaylist != null) {
					playlistID = currentPlaylist.id;
					
					// All four ids must name string arrays; getStringArray throws
					// Resources.NotFoundException for an id that doesn't exist.
					int fileRes = intent.getIntExtra(Audio173922_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesRes = intent.getIntExtra(Audio173922_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsRes = intent.getIntExtra(Audio173922_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesRes = intent.getIntExtra(Audio173922_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio173922_PlaylistManager.EXTRA_FILENAME);
					boolean save = false;
					// Only an empty filename turns saving off. A null filename still reads the
					// flag, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename))
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a CANCEL or onDestroy can cancel the expansion.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(fileRes);
								String[] titles = resources.getStringArray(titlesRes);
								String[] descriptions = resources.getStringArray(descriptionsRes);
								String[] trackTypes = resources.getStringArray(trackTypesRes);
								// The constructor takes only id and name, so the remaining
								// metadata is copied from the loaded playlist.
								expander.currentIndex = currentPlaylist.currentIndex;
								expander.repeatMode = currentPlaylist.repeatMode;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.playOrder = currentPlaylist.playOrder;
								playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}
					
					// Cancellation is checked first, so a cancelled expansion never reports
					// EXPANDED even if it produced a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This also makes the expanded playlist the current one before it is
						// saved.
						broadcastPlaylistExpanded(playlist);
						if (save)
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			}
			else if (Audio173922_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Set here as well as in savePlaylist, so onDestroy skips cancelling the loader
				// even before the arguments are checked.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(Audio173922_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (Audio173922_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, so cancelling doesn't wait
			// behind the intent being handled.
			if (Audio173922_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				// Cancel anything that is in progress...
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				// Stopping the service ends the worker thread, so intents still queued are not
				// handled.
				stopSelf();
			}
		}
		// Queues the intent for onHandleIntent; a CANCEL intent does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Sends a broadcast intent with all the relevant extras for a playlist loading event.
	 * @param playlist
	 * @param filename
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Audio173922_PlaylistManager.BROADCAST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending because the broadcast carries only the filename; receivers fetch
			// the playlist through getCurrentPlaylist.
			currentPlaylist = playlist;
			intent.putExtra(Audio173922_PlaylistManager.EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Sends a broadcast intent with all the relevant extras for a playlist NOT loading event.
	 * @param filename
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio173922_PlaylistManager.BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use the status to tell STALE, NOT_FOUND, ERROR_LOADING and cancelled loads
		// apart.
		intent.putExtra(Audio173922_PlaylistManager.EXTRA_STATUS, status.name());
		intent.putExtra(Audio173922_PlaylistManager.EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	
	/**
	 * Sends a broadcast intent with all the relevant extras for a playlist expanded event.
	 * @param playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Audio173922_PlaylistManager.BROADCAST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending; the broadcast carries only the playlist id.
			currentPlaylist = playlist;
			intent.putExtra(Audio173922_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			sendBroadcast(intent);
		}
	}
}
