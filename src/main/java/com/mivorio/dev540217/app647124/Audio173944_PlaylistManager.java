/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. It
 * records each step as a PlaylistStatus in SharedPreferences and reports each outcome as a
 * broadcast. A load reads a file through Playlist.PlaylistLoader and, when the data is fresh
 * enough, publishes it as the static current playlist. An expand builds a new playlist from four
 * string-array resources, takes its settings from the current playlist, replaces it, and can then
 * save it. A save writes the current playlist, so expand and save need a load or
 * setCurrentPlaylist first. A cancel is handled in onStartCommand on the main thread and sets
 * flags that the worker checks after a load or an expand returns.
 */
package com.mivorio.dev540217.app647124;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio173944_PlaylistManager extends IntentService 
{
	/**
	 * Name of the preferences file that holds the last status, so the static getStatus can report
	 * progress to callers that hold only a Context.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev540217.app647124.Audio173944.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Static, so one service instance can load a playlist and a later instance can expand or save
	 * it, as long as the process stays alive.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or write them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Replaced on every load and save, so a cancel reaches only the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;


	public Audio173944_PlaylistManager() 
	{
		super("Audio173944_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}


	/**
	 * Returns null unless the load succeeds and is fresh. STALE, NOT_FOUND and ERROR_LOADING set a
	 * status, but a cancelled or failed loader sets none, so the caller's LOADING stays. Example:
	 * a limit of 86400000 and a save two days ago give an age of 172800000, which is over the
	 * limit, so the result is STALE and null. An age below zero, meaning a saved time in the
	 * future, also counts as stale. A limit of zero or less turns off the age check.
	 */
	private Playlist loadPlaylist(String filepath, long approxCacheAgeMillis) 
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) 
		{
			try 
			{
				// The time is taken before the load, so the time the load itself takes is not
				// added to the cache age.
				final long now = System.currentTimeMillis();
				loader.load(this, filepath); 
				if (!loader.isCancelled() && !loader.isFailed()) { 
					long lastModifiedAgeMillis = now - loader.savedTimeMillis;
					if (approxCacheAgeMillis > 0 && (lastModifiedAgeMillis < 0 || lastModifiedAgeMillis > approxCacheAgeMillis)) 
						setStatus(PlaylistStatus.STALE);
					else
					{
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} 
			catch (FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) 
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) 
		{
			if (prefs.contains(PREFS_STATUS)) 
			{
				playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}

	/**
	 * If the playlist or path is missing, it reports ERROR_SAVING with the path. Otherwise it goes
	 * from SAVING to SAVED and broadcasts PLAYLIST_SAVED, or goes to ERROR_SAVING on an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filepath) 
	{
		if (playlist == null || filepath == null || "".equals(filepath)) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filepath, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {

				loader.save(this, filepath); 
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(Audio173944_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio173944_PlaylistManager.EXTRA_FILEPATH, filepath);
				sendBroadcast(intent);
			}
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filepath, null);
			}
		}
	}

	/**
	 * Writes the field and the preferences together. commit() writes synchronously, so a getStatus
	 * call made after this returns already sees the new value. Blocking here is acceptable because
	 * it runs on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) 
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) 
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) 
			{
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so every caller calls setStatus before this.
	 */
	private void broadcastError(String filepath, String createdPlaylistId)
	{
		Intent intent = new Intent();
		intent.setAction(Audio173944_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio173944_PlaylistManager.EXTRA_STATUS, status.name());
		if (filepath != null)
			intent.putExtra(Audio173944_PlaylistManager.EXTRA_FILEPATH, filepath);
		if (createdPlaylistId != null)
			intent.putExtra(Audio173944_PlaylistManager.EXTRA_CREATED_PLAYLIST_ID, createdPlaylistId);
		sendBroadcast(intent);
	}

	/**
	 * These three helpers read the persisted status, not the field, so they work from any Context
	 * without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) 
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	/**
	 * While a save is running, the loader is left as it is. Any other pending or running load, and
	 * any pending or running expand, is marked cancelled before the service goes away.
	 */
	@Override
	public void onDestroy() 
	{
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) 
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning())) 
			expander.cancel();

		super.onDestroy();
	}


	/**
	 * Intents are handled one at a time on the worker thread. Each branch sets a starting status,
	 * then a final status, then sends exactly one result broadcast. An expand followed by a save
	 * sends a second one.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		Playlist playlist;
		String createdPlaylistId = null;

		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{  // load and reload playlists

				setStatus(PlaylistStatus.LOADING);
				String filepath = intent.getStringExtra(EXTRA_FILEPATH);
				// defaults to one day
				long approxCacheAgeMillis = intent.getLongExtra(EXTRA_APPROX_CACHE_AGE_MILLISECS, 86400000L); 

				if (filepath != null && !"".equals(filepath))
				{
					playlist = (Playlist) loadPlaylist(filepath, approxCacheAgeMillis);

					// Cancellation is checked only after loadPlaylist returns, so a cancel that
					// arrives mid-load is reported as CANCELLED_LOADING even if the load finished.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filepath, null);
					}
					else
					{
						// When the result is null, NOT_LOADED carries the status loadPlaylist left
						// behind: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING.
						if (playlist != null) 
						{
							if (playlist != null) 
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio173944_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before the broadcast, so receivers
								// that call getCurrentPlaylist see the new one.
								Audio173944_PlaylistManager.setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(Audio173944_PlaylistManager.EXTRA_FILEPATH, filepath);
								sendBroadcast(broadcastIntent);
							}
						} 
						else 
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio173944_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(Audio173944_PlaylistManager.EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(Audio173944_PlaylistManager.EXTRA_FILEPATH, filepath);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filepath, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{  // expand playlist items

				setStatus(PlaylistStatus.EXPANDING);
				playlist = getCurrentPlaylist();
				if (playlist != null) 
				{
					// The id of the source playlist goes into every error broadcast from this
					// branch, so receivers can tell which expansion failed.
					createdPlaylistId = playlist.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResourceId = intent.getIntExtra(Audio173944_PlaylistManager.EXTRA_FILES_RESOURCE_ID, 0); 
					int titlesResourceId = intent.getIntExtra(Audio173944_PlaylistManager.EXTRA_TITLES_RESOURCE_ID, 0); 
					int descriptionsResourceId = intent.getIntExtra(Audio173944_PlaylistManager.EXTRA_DESCRIPTIONS_RESOURCE_ID, 0); 
					int trackTypesResourceId = intent.getIntExtra(Audio173944_PlaylistManager.EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					String filepath = intent.getStringExtra(Audio173944_PlaylistManager.EXTRA_FILEPATH);
					// A null path passes the empty-string test. So a null path with the flag set
					// still calls savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filepath) && intent.getBooleanExtra(Audio173944_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)); 

					Playlist expandedPlaylist = null;
					if (cancelled) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, createdPlaylistId);
						return;
					}
					else if (playlist != null) 
					{
						Resources resources = getResources();
						if (resources != null) {
							// The new expander takes the id and name of the source, so the
							// expanded playlist keeps the same id.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {

								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);

								// The expanded playlist keeps the position, modes and play order of the one
								// it expands.
								expander.currentIndex = playlist.currentIndex; 
								expander.repeatMode = playlist.repeatMode; 
								expander.shuffleMode = playlist.shuffleMode;
								expander.playOrder = playlist.playOrder;

								if (expander != null)
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();

							}
						}
					}

					// The expander's cancel flag is checked after expand returns, and a cancelled
					// result is dropped even if it was complete.
					if (expander != null && expander.isCancelled()) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						expandedPlaylist = null;
						broadcastError(null, createdPlaylistId);
					}
					else if (expandedPlaylist != null) 
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) 
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio173944_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source as the shared current
							// playlist before receivers are told.
							Audio173944_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(Audio173944_PlaylistManager.EXTRA_CREATED_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) 
							savePlaylist(expandedPlaylist, filepath);
					} 
					else 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, createdPlaylistId);
					}
				} 
				else 
				{ // not already loaded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, createdPlaylistId);
				}

			} 
			else if (ACTION_SAVE.equals(action)) 
			{

				// savePlaylist sets SAVING again when its inputs are valid. Setting it here covers
				// the case where they are not, just before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = getCurrentPlaylist();
				String filepath = intent.getStringExtra(EXTRA_FILEPATH);
				savePlaylist(playlist, filepath);

			}
			else if (ACTION_CANCEL.equals(action)) 
			{

				// handled in onStartCommand

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// This runs on the main thread as soon as the intent arrives, so a load or expand running
		// on the worker can be flagged now instead of after the queue drains. cancelled is never
		// reset, so any later intent this instance handles sees it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) 
		{
			cancelled = true;

			if (loader != null) 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (expander != null) 
				expander.cancel();

			this.stopSelf();
		}
		// The cancel intent is still queued by super, and onHandleIntent ignores it when it is
		// reached.
		return super.onStartCommand(intent, flags, startId); 
	}

	/**
	 * Incoming actions that onHandleIntent and onStartCommand compare against the intent action.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev540217.app647124.Audio173944.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev540217.app647124.Audio173944.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev540217.app647124.Audio173944.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev540217.app647124.Audio173944.PlaylistManager.action.CANCEL";

	/**
	 * Outgoing broadcasts are sent with CATEGORY_DEFAULT. Receivers read the path, status or
	 * playlist id from the extras below.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app647124.Audio173944.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app647124.Audio173944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app647124.Audio173944.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app647124.Audio173944.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev540217.app647124.Audio173944.PlaylistManager.broadcast.ERROR";

	/**
	 * Used both as an extra in incoming intents and in the LOADED, NOT_LOADED, SAVED and ERROR
	 * broadcasts.
	 */
	private static final String EXTRA_FILEPATH = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_CREATED_PLAYLIST_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS";
	/**
	 * Read as a long, and the load branch uses one day when it is absent.
	 */
	private static final String EXTRA_APPROX_CACHE_AGE_MILLISECS = "com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

}
