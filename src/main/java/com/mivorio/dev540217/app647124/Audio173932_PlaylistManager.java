/*
 * Runs playlist loading, expansion and saving as queued background work, and reports each outcome
 * to other components through broadcasts. Callers start the service with one of the action intents
 * and extras; onHandleIntent handles them one at a time, calling loadPlaylist or savePlaylist and
 * building a new Playlist for expansion. Every step records a PlaylistStatus both in a field and
 * in private SharedPreferences, so that static helpers such as isLoading can read progress from
 * any component. The loaded or expanded playlist is kept in a static field that getCurrentPlaylist
 * exposes. A cancel request is handled in onStartCommand on the calling thread, which flags and
 * stops any running loader or expander.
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
 * As an IntentService, it queues start intents and passes them to onHandleIntent on a single
 * worker thread, so one load, expand or save finishes before the next begins.
 */
public class Audio173932_PlaylistManager extends IntentService {
	
    // Actions this service handles
	public static final String ACTION_LOAD                        = "com.mivorio.dev540217.app647124.Audio173932.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND                      = "com.mivorio.dev540217.app647124.Audio173932.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE                        = "com.mivorio.dev540217.app647124.Audio173932.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL                      = "com.mivorio.dev540217.app647124.Audio173932.PlaylistManager.action.CANCEL";	
	
    // The default time-out to check for playlist expiration.
    public static final long DEFAULT_TIME_TO_EXPIRATION_MILLISECS = 24 * 60 * 60 * 1000;
    
    // BroadcastReceiver can filter the broadcasts sent by PlaylistManager by these actions
    public static final String INTENT_PLAYLIST_SAVED              = "com.mivorio.dev540217.app647124.Audio173932.PlaylistManager.broadcast.PLAYLIST_SAVED";            
    public static final String INTENT_PLAYLIST_LOADED             = "com.mivorio.dev540217.app647124.Audio173932.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String INTENT_PLAYLIST_NOT_LOADED         = "com.mivorio.dev540217.app647124.Audio173932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String INTENT_PLAYLIST_EXPANDED           = "com.mivorio.dev540217.app647124.Audio173932.PlaylistManager.broadcast.PLAYLIST_EXPANDED";        
    public static final String INTENT_PLAYLIST_ERROR              = "com.mivorio.dev540217.app647124.Audio173932.PlaylistManager.broadcast.ERROR";
    
    // Extra carrying the current playlist status
    public static final String INTENT_PLAYLIST_STATUS             = "com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS";

    // Extra carrying the name of the file the playlist is loaded from or saved to
    public static final String SAVED_PLAYLIST_FILENAME            = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME";
    
    /**
     * Extra holding the id of the expanded playlist in success and error broadcasts.
     */
    public static final String PLAYLIST_ID                        = "com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * These four extras each carry the id of a string-array resource that supplies one column of
     * the expanded tracks.
     */
    public static final String FILES_RES_ID                       = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID";

    public static final String TITLES_RES_ID                      = "com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID";
    
    public static final String DESCRIPTIONS_RES_ID                = "com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String TRACK_TYPES_RES_ID                 = "com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    public static final String MAX_AGE_MILLISECS                  = "com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    public static final String SAVE_AFTER_EXPANDING               = "com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	
	/**
	 * Preferences file holding the persisted status under the PREFERENCES_STATUS key.
	 */
	private static final String SHARED_PREFERENCES_NAME           = "com.mivorio.dev540217.app647124.Audio173932.PlaylistManager";
	
	private static final String PREFERENCES_STATUS                = "STATUS";
	/**
	 * Static, so it outlives a single service instance and is shared with any caller of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist     currentPlaylist;
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set only by onStartCommand on the main thread, and checked by the worker between steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader or saver, which is replaced on each load and save, so that
	 * onStartCommand and onDestroy can mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * The string names the worker thread. UNKNOWN is set only in memory here and is not written to
	 * preferences.
	 */
	public Audio173932_PlaylistManager() {
		super("Audio173932_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null, with no exception, whenever the playlist is missing, stale, unreadable,
	 * cancelled or failed; the reason is left in status.
	 */
	private Playlist loadPlaylist(String filename, long timeToExpirationMillis) {
		Playlist result = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is taken before load so that the time spent reading does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				storage.load(Audio173932_PlaylistManager.this, filename);
				// If the loader ends cancelled or failed without throwing, no status is set here
				// and the caller's LOADING stays in place.
				if (!storage.isCancelled() && !storage.isFailed()) {
    				// For example, with a limit of 86,400,000 ms, a playlist saved 90,000,000 ms
    				// ago is STALE. A negative age, meaning a save time in the future, is also
    				// STALE unless the limit is zero or less.
    				final long age = now - storage.savedTimeMillis;
    				// A non-positive maximum age means the saved playlist never expires
    				if (timeToExpirationMillis <= 0 || age >= 0 && age <= timeToExpirationMillis) {
    					result = storage.createPlaylist(Audio173932_PlaylistManager.this);
    					setStatus(PlaylistStatus.FRESH);
    				}
    				else {
    					setStatus(PlaylistStatus.STALE);
    				}
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last commit by any service instance. A stored
	 * string must match a PlaylistStatus constant, because valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper factory) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences storage = factory.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (storage != null && storage.contains(PREFERENCES_STATUS)) {
			result = PlaylistStatus.valueOf(
					storage.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
	 * and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage == null) {
				return;
			}
			try {
				storage.save(Audio173932_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				
	            final Intent intent = new Intent();
	            intent.setAction(INTENT_PLAYLIST_SAVED);
	            intent.addCategory(Intent.CATEGORY_DEFAULT);
	            intent.putExtra(SAVED_PLAYLIST_FILENAME, filename);
	            sendBroadcast(intent);
	        	// The return skips the error reporting below, which handles both invalid input and
	        	// an IOException.
	        	return;
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the new status is visible to readStatus before the next step
	 * or broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences storage = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (storage != null) {
			SharedPreferences.Editor editor = storage.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The error broadcast carries the current status name, so setStatus must be called first for
	 * receivers to see the cause.
	 */
	private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(INTENT_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_PLAYLIST_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(SAVED_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper factory) {
		return readStatus(factory) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here, as well as in isSavingOrExpanding.
	 */
	static boolean isLoading(ContextWrapper factory) {
		PlaylistStatus status = readStatus(factory);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper factory) {
		PlaylistStatus status = readStatus(factory);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left running, while a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before anything else, so isLoading is true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(SAVED_PLAYLIST_FILENAME);
				long timeToExpirationMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_TIME_TO_EXPIRATION_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                	final Playlist playlist = loadPlaylist(filename, timeToExpirationMillis);
                    final Intent replyIntent = new Intent();
                    // Cancellation takes precedence, so a playlist loaded just before a cancel is
                    // dropped and reported as CANCELLED_LOADING.
                    if (cancelled
                            || storage != null && storage.isCancelled()
                            || expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        replyIntent.setAction(INTENT_PLAYLIST_NOT_LOADED);
                        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        replyIntent.putExtra(INTENT_PLAYLIST_STATUS, status.name());
                        replyIntent.putExtra(SAVED_PLAYLIST_FILENAME, filename);
                        sendBroadcast(replyIntent);
                    }
                    else {
                        replyIntent.setAction(INTENT_PLAYLIST_LOADED);
                        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a fresh, successful load replaces the shared current playlist.
                        currentPlaylist = playlist;
                        replyIntent.putExtra(SAVED_PLAYLIST_FILENAME, filename);
                        sendBroadcast(replyIntent);
                    }
                }
                else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on a snapshot of the shared playlist, so a concurrent
				// setCurrentPlaylist does not change what is expanded.
				final Playlist playlistToBeExpanded = currentPlaylist;
				Playlist playlist = null;
				String playlistId = null;
				if (playlistToBeExpanded != null) {
				    playlistId = playlistToBeExpanded.id;
					// Each id must name a string-array resource, because getStringArray throws
					// Resources.NotFoundException otherwise.
					final int filesResourceId            = intent.getIntExtra(FILES_RES_ID,         0);
					final int titlesResourceId           = intent.getIntExtra(TITLES_RES_ID,        0);
					final int descriptionsResourceId     = intent.getIntExtra(DESCRIPTIONS_RES_ID,  0);
					final int trackTypesResourceId       = intent.getIntExtra(TRACK_TYPES_RES_ID,   0);
					final String filename                = intent.getStringExtra(SAVED_PLAYLIST_FILENAME);
					// A null filename passes this test, so when the flag is set, savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpand        = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistToBeExpanded.id);
					}
					else if (playlistToBeExpanded != null) {
					    final Resources resources = getResources();
					    if (resources != null) {
					        expander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.name);
					        if (expander != null) {
				                String[] filenames = resources.getStringArray(filesResourceId);
				                String[] titles = resources.getStringArray(titlesResourceId);
				                String[] descriptions = resources.getStringArray(descriptionsResourceId);
				                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
				                // Copying the position, repeat, shuffle and play order keeps the
				                // playback state in the expanded playlist.
				                expander.currentIndex = playlistToBeExpanded.currentIndex;
				                expander.repeatMode = playlistToBeExpanded.repeatMode;
				                expander.shuffleMode = playlistToBeExpanded.shuffleMode;
				                expander.playOrder = playlistToBeExpanded.playOrder;
				                playlist = expander.expand(filenames, titles, descriptions, trackTypes).toPlaylist();
					        }
					    }
					}
					final Intent replyIntent = new Intent();
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
					    // Already reported by the cancelled branch above
					}
					else if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
					}
					else if (playlist != null) {
				        setStatus(PlaylistStatus.EXPANDED);
	                    replyIntent.setAction(INTENT_PLAYLIST_EXPANDED);
	                    replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    currentPlaylist = playlist;
	                    replyIntent.putExtra(PLAYLIST_ID, playlist.id);
	                    sendBroadcast(replyIntent);
				        // The save runs after the EXPANDED broadcast, so receivers see the
				        // expansion before any SAVED or error broadcast.
				        if (saveAfterExpand) {
				        	savePlaylist(playlist, filename);
				        }
					}
					else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its arguments are valid; otherwise it
				// replaces SAVING with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(SAVED_PLAYLIST_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
			    // Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can interrupt work
		// already running on the worker.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
            // stopSelf leads to onDestroy, which also cancels any pending loader or expander.
            stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
