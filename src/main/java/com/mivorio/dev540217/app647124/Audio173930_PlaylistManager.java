/*
 * Runs playlist load, expand and save jobs on the background worker of an IntentService, one
 * intent at a time, and reports each outcome by broadcast. Each job writes its progress as a
 * status name to shared preferences, so other components can query it through the static helpers
 * without a service instance. A load reads a file through a PlaylistLoader and keeps the result
 * only if it is young enough. An expand builds a new playlist from the current one plus four
 * string-array resources and can save it afterwards. The loaded or expanded playlist lives in a
 * static field that save and expand read back, and cancel requests arrive on the main thread
 * through onStartCommand while a job may still be running.
 */
package com.mivorio.dev540217.app647124;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173930_PlaylistManager extends IntentService {
	/**
	 * Preferences file holding the persisted status under the key on the next line.
	 */
	private static final String SP_PLAYLIST_MANAGER = "com.mivorio.dev540217.app647124.Audio173930.PlaylistManager";
	private static final String SP_PREFERENCE_STATUS = "STATUS";
	private static final String ACTION_LOAD = "com.mivorio.dev540217.app647124.Audio173930.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev540217.app647124.Audio173930.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev540217.app647124.Audio173930.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev540217.app647124.Audio173930.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app647124.Audio173930.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app647124.Audio173930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app647124.Audio173930.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app647124.Audio173930.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev540217.app647124.Audio173930.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Mirrors the last value passed to setStatus; onDestroy and the broadcasts read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance; successful load and expand replace
	 * it, and expand and save read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set only from onStartCommand on the main thread; volatile so the worker thread sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy change these on the main thread while the
	 * worker uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio173930_PlaylistManager() {
	    super("Audio173930_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
	 * or failed loader leaves status at LOADING. A maxAge of zero or less turns off the age check.
	 * With the default of 86,400,000 ms, a file saved two hours ago has an age of 7,200,000 and is
	 * FRESH. A save time in the future gives a negative age and is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(Audio173930_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.savedTimeMillis;
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						playlist = loader.createPlaylist(Audio173930_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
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
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Reads the persisted value rather than the field, so it works from any context. valueOf
	 * throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(SP_PLAYLIST_MANAGER, 0);
		if (sp != null && sp.contains(SP_PREFERENCE_STATUS))
			status = PlaylistStatus.valueOf(sp.getString(SP_PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the write is not marked cancelled midway.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is 24 hours, 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a result, so a playlist that loaded just before a
					// cancel is discarded.
					if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
			            broadcastError(filename, null);
					} else if (playlist != null) {
						Intent bi = null;
						if (playlist != null) {
							bi = new Intent();
							bi.setAction(BROADCAST_PLAYLIST_LOADED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							bi.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bi);
						}
					} else {
						Intent bi = new Intent();
						bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bi.addCategory(Intent.CATEGORY_DEFAULT);
			            // Tells the receiver why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
			            // or LOADING when the loader stopped without an exception.
			            bi.putExtra(EXTRA_STATUS, status.name());
			            bi.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(bi);
					}
				} else {
		            // Reached for a null or empty filename.
		            setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
	            String playlistID = null;
	            Playlist currentPlaylist = Audio173930_PlaylistManager.getCurrentPlaylist();
	        	if (currentPlaylist != null) {
	        		playlistID = currentPlaylist.id;
	            	// Each id defaults to 0, which is never a valid resource, so getStringArray
	            	// would throw Resources.NotFoundException; callers must supply all four.
	            	int filesStringArrayRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesStringArrayRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsStringArrayRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int typesStringArrayRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this check; savePlaylist then rejects it and reports
	            	// ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, currentPlaylist.id);
			            return;
		        	} else {
			        	if (currentPlaylist != null) {
			        		Resources res = getResources();
			        		if (res != null) {
				        		expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
				        		if (expander != null) {
					        		String[] filenames = res.getStringArray(filesStringArrayRes);
					        		String[] titles = res.getStringArray(titlesStringArrayRes);
				            		String[] descriptions = res.getStringArray(descriptionsStringArrayRes);
				            		String[] trackTypes = res.getStringArray(typesStringArrayRes);
				            		// The expanded playlist inherits the position, repeat, shuffle
				            		// and play order, so playback state carries over.
				            		expander.currentIndex = currentPlaylist.currentIndex;
				                	expander.repeatMode = currentPlaylist.repeatMode;
				            		expander.shuffleMode = currentPlaylist.shuffleMode;
				                	expander.playOrder = currentPlaylist.playOrder;
				                	expanded = expander.expand(filenames, titles, descriptions, trackTypes).toPlaylist();
				        		}
			        		}
			        	}
		        	}
		        	// Checked before the result, so a cancel during expansion discards any
		        	// expanded playlist.
		        	if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, playlistID);
		        	} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						Intent bi = null;
						if (expanded != null) {
							bi = new Intent();
							bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expanded);
							bi.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(bi);
						}
						// Runs after the EXPANDED broadcast, so status moves on to SAVING and then
						// to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
			            broadcastError(null, playlistID);
					}
				} else {
					// No current playlist exists to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
	            setStatus(PlaylistStatus.SAVING);
	            // Saves whatever the last successful load or expand left in the static field; a
	            // null playlist ends in ERROR_SAVING.
	            Playlist playlist = Audio173930_PlaylistManager.getCurrentPlaylist();
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Any path other than a successful write falls through to ERROR_SAVING and an error broadcast:
	 * a null playlist, a null or empty filename, or an IOException. The loader wrapping the
	 * playlist is kept in the field, where onStartCommand and onDestroy can reach it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) { 
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(Audio173930_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent bi = new Intent();
					bi.setAction(BROADCAST_PLAYLIST_SAVED);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(bi);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first so that broadcasts sent afterwards carry the new status. commit
	 * writes synchronously, so getStatus callers see the value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(SP_PLAYLIST_MANAGER, 0);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(SP_PREFERENCE_STATUS, status.name());
				e.commit();
			}
		}
	}

	/**
	 * The status always goes in; filename and playlist id are added only when non-null, so
	 * receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent bi = new Intent();
		bi.setAction(BROADCAST_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			bi.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null)
			bi.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		sendBroadcast(bi);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// Every intent, including CANCEL, is still queued for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
