/*
 * Runs playlist load, expand and save jobs as a background IntentService, where each Intent's
 * action and extras pick the job, and reports each outcome by broadcast. Loading reads a file
 * through a PlaylistLoader and keeps the result only if its saved time is within a maximum age.
 * Expanding rebuilds the current playlist from four string-array resources through a
 * PlaylistExpander and can save right after. The resulting playlist sits in a static field that
 * other package classes read and replace, and every status change is persisted to private
 * preferences so static queries work without a service instance. A cancel intent is caught in
 * onStartCommand on the main thread, which flags the loader, the expander and the cancelled field
 * that the worker thread checks.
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

public class Audio173947_PlaylistManager extends IntentService 
{
	private static final String TAG = Audio173947_PlaylistManager.class.getSimpleName();
	
	/**
	 * Preferences file that holds the last status; it is shared by setStatus and the static
	 * getStatus queries.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev540217.app647124.Audio173947.PlaylistManager";
	
	public static final String ACTION_SAVE = "com.mivorio.dev540217.app647124.Audio173947.PlaylistManager.action.SAVE";
	public static final String ACTION_LOAD = "com.mivorio.dev540217.app647124.Audio173947.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.mivorio.dev540217.app647124.Audio173947.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev540217.app647124.Audio173947.PlaylistManager.action.EXPAND";

	public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID= "com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String _PREF_STATUS = "STATUS";
	
	public static final String _BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app647124.Audio173947.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String _BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app647124.Audio173947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String _BROADCAST_ERROR = "com.mivorio.dev540217.app647124.Audio173947.PlaylistManager.broadcast.ERROR";
	private static final String _BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app647124.Audio173947.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String _BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app647124.Audio173947.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Static, so it outlives any one service instance and is shared with package callers of
	 * getPlaylist and setPlaylist. Load and expand replace it only on success.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These four fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio173947_PlaylistManager() 
	{
		super(TAG);
	}

	static Playlist getPlaylist()
	{
		Playlist playlist = currentPlaylist;
		return playlist;
	}

	/**
	 * Returns null unless the file loads without cancel or failure and is young enough. For
	 * example, with the default maxAge of 86,400,000 ms, a file saved 2 hours ago gives time =
	 * 7,200,000, so it is FRESH. A maxAge of zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) 
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		long now = -1;
		long time = 0;
		if (playlistFile != null)
		{
			try 
			{
				now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// If the loader reports cancel or failure without throwing, no status is set here,
				// so the status stays LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed())
				{
					time = playlistFile.savedTimeMillis;
					time = now - time;
					// A negative time, meaning a saved time ahead of the clock, counts as stale
					// unless the age check is off.
					if (maxAge <= 0 || (time >= 0 && time <= maxAge))
					{
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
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
	 * Reads the persisted status rather than the instance field, so any context can ask while the
	 * service runs or after it stops. Enum valueOf throws if the stored text names no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains(_PREF_STATUS))
			{
				status = PlaylistStatus.valueOf(settings.getString(_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Otherwise it skips straight to
	 * ERROR_SAVING and an error broadcast. The saved flag decides which of the SAVED and
	 * ERROR_SAVING paths runs.
	 */
	private void savePlaylist(Playlist playlist, String filename) 
	{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
			{
				return;
			}
			try 
			{
				playlistFile.save(this, filename);
				saved = true;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			if (saved)
			{
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(_BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			}
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates both the instance field, which broadcastError and NOT_LOADED read for EXTRA_STATUS,
	 * and the preferences, which the static queries read. commit writes synchronously, so a query
	 * after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status so that receivers can tell which job failed and how. Filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent broadcast = new Intent();
		broadcast.setAction(_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) 
	{
		boolean expanding = Audio173947_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
		return expanding;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = Audio173947_PlaylistManager.getStatus(context);
		boolean loadingOrExpanding = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = Audio173947_PlaylistManager.getStatus(context);
		boolean savingOrExpanding = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return savingOrExpanding;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
	}

	@Override
	public void onDestroy() 
	{
		// The loader is left untouched while a save is under way, so a save in progress is not
		// flagged cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that loaded fully
					// is still discarded if cancel arrived meanwhile.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(_BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						// Covers STALE, NOT_FOUND and ERROR_LOADING, and also LOADING when the
						// loader failed without throwing. EXTRA_STATUS tells them apart.
						Intent broadcast = new Intent();
						broadcast.setAction(_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				// Expansion works only on the playlist already held in currentPlaylist. With none
				// held, it ends in ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = currentPlaylist;
				if (pl != null)
				{
					String playlistId = pl.id;
					// Callers must pass all four array ids, because the default 0 names no
					// resource.
					int fileNamesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename extra is null, not empty, so saveAfter can be true here.
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					String[] fileNames = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					Playlist playlist = null;
					if (!cancelled)
					{
						if (pl != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
								if (playlistExpander != null)
								{
									fileNames = resources.getStringArray(fileNamesRes);
									titles =  resources.getStringArray(titlesRes);
									descriptions =  resources.getStringArray(descRes);
									trackTypes =  resources.getStringArray(trackTypesRes);
									// Copies position, repeat, shuffle and play order, so the
									// expanded playlist keeps the playback state of the one it
									// replaces.
									playlistExpander.currentIndex = pl.currentIndex;
									playlistExpander.repeatMode = pl.repeatMode;
									playlistExpander.shuffleMode = pl.shuffleMode;
									playlistExpander.playOrder = pl.playOrder;
							    	playlist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).toPlaylist();
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					// This is checked after toPlaylist(), so a cancel during expansion discards the
					// result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(_BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the optional save, so
							// savePlaylist and getPlaylist both see the expanded version.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfter)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				// savePlaylist sets SAVING again for valid input. When no playlist is held or the
				// filename is empty, it moves on to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} 
			else if (ACTION_CANCEL.equals(action)) 
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect during the current job instead of waiting behind it. The CANCEL intent is still
		// queued by the super call, and it reaches the empty branch in onHandleIntent.
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				// Asks the service to stop. The worker sees the flags only at its next check,
				// after the current load or expand step returns.
				stopSelf();						
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
