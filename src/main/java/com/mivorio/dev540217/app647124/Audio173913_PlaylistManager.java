/*
 * Runs playlist loading, expansion and saving as an IntentService, so LOAD, EXPAND and SAVE
 * requests run one at a time on a worker thread. All three actions share the static current
 * playlist: a load sets it, an expand replaces it with a rebuilt copy, and a save writes it out.
 * Each step records a status in shared preferences, so the static query methods can read progress
 * from any context, and results go out as broadcasts. A CANCEL request is caught in onStartCommand
 * on the main thread, where it flags the service and stops the active loader or expander
 * mid-operation.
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
 * Loads, expands and saves playlists.
 */
public class Audio173913_PlaylistManager extends IntentService {

	/**
	 * Held across service instances and read through getCurrentPlaylist; this class replaces it
	 * only after a successful load or expansion.
	 */
	private static Playlist s_playlist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader m_loader;
	private volatile Playlist.PlaylistExpander m_expander;
	private volatile boolean m_cancelled;
	/**
	 * Mirrors the last value persisted by setStatus; broadcastError and the not-loaded broadcast
	 * report it.
	 */
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;

	public Audio173913_PlaylistManager() {
		super("Audio173913_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return s_playlist;
	}
	
	/**
	 * Returns null unless the file loads and is recent enough. The status becomes FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING, and stays unchanged when the loader ends cancelled or failed
	 * without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		m_loader = new Playlist.PlaylistLoader();
		if (m_loader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				m_loader.load(this, filename);
				if (!m_loader.isCancelled() && !m_loader.isFailed()) {
					long age = now - m_loader.savedTimeMillis;
					// A max age of zero or less turns the check off, and a negative age (saved
					// time later than now) counts as stale. Example: with a max of 86,400,000 ms
					// and a file saved 25 hours ago, the age is 90,000,000, so the playlist is
					// STALE and null is returned.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
					{
						// Stale playlist
						setStatus(PlaylistStatus.STALE);							
					}
					else
					{
						result = m_loader.createPlaylist(this);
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
		return result;
	}
	
	/**
	 * Reads the name persisted by setStatus from the same preferences file, or returns UNKNOWN if
	 * none is stored; the stored name must match an enum constant because valueOf throws
	 * otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev540217.app647124.Audio173913.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		s_playlist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast, as does an IOException. On success the early return skips that error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			m_loader = new Playlist.PlaylistLoader(playlist);
			if (m_loader == null) {
				return;
			}
			try {
				m_loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev540217.app647124.Audio173913.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
				return;
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		m_status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.Audio173913.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
		        editor.putString("STATUS", status.name());
		        editor.commit();
			}
		}		
	}

	/**
	 * The status extra comes from m_status, so callers must set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev540217.app647124.Audio173913.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS", m_status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		if (getStatus(context) == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}	
	
	/**
	 * These helpers read only the persisted status, so they can be called without a running
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so the write can finish; a running or pending
		// expander is always cancelled.
		if (m_status != PlaylistStatus.SAVING) 
		{
			if (m_loader != null && (m_loader.isRunning() || m_loader.isPending())) {
				m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}				
		}
		if (m_expander != null && (m_expander.isRunning() || m_expander.isPending())) {
			m_expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Every path through LOAD ends in exactly one broadcast: loaded, not loaded, or error.
			if ("com.mivorio.dev540217.app647124.Audio173913.PlaylistManager.action.LOAD".equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancellation flag discards the result, even a loaded playlist, and
					// reports CANCELLED_LOADING.
					if (!m_cancelled && (m_loader == null || !m_loader.isCancelled()) && (m_expander == null || !m_expander.isCancelled())) 
					{
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev540217.app647124.Audio173913.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								s_playlist = playlist;
								broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						}
						else 
						{
							// The status extra tells receivers why nothing loaded, for example
							// STALE or NOT_FOUND.
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev540217.app647124.Audio173913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS", m_status.name());
							broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// This branch is reached only when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev540217.app647124.Audio173913.PlaylistManager.action.EXPAND".equals(action))
			{
				// Expansion works on the current static playlist and fails at once with
				// ERROR_EXPANDING if there is none.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = s_playlist;
				if (playlist != null) 
				{
					String playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);					
					String filename = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A missing filename still passes this
					// test, but savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (!m_cancelled) {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								m_expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (m_expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] types = resources.getStringArray(trackTypesResId);
									Playlist.PlaylistExpander expander = m_expander;
									expander.currentIndex = playlist.currentIndex;
									expander.repeatMode = playlist.repeatMode;
									expander.shuffleMode = playlist.shuffleMode;
									expander.playOrder = playlist.playOrder;
									// The new playlist keeps the current id, name, position, modes
									// and play order, with tracks built from the four arrays.
									playlist = expander.expand(files, titles, descriptions, types).toPlaylist();
								}
								else
								{
									playlist = null;
								}
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						// A cancel that arrives before expansion starts reports the old playlist
						// id and returns, leaving the static playlist unchanged.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					// This is checked before the result, so an expansion cancelled part way is
					// reported as cancelled even when a playlist came back.
					if (m_expander != null && m_expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) 
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev540217.app647124.Audio173913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the expanded one.
							s_playlist = playlist;
							broadcast.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, moving the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfter) {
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
			else if ("com.mivorio.dev540217.app647124.Audio173913.PlaylistManager.action.SAVE".equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current when this request reaches the worker thread.
				savePlaylist(s_playlist, filename);
			}
			else if ("com.mivorio.dev540217.app647124.Audio173913.PlaylistManager.action.CANCEL".equals(action)) 
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs at once on the main thread, while onHandleIntent requests wait in a queue, so
		// a cancel here can stop work already in progress. The m_cancelled flag is not cleared
		// anywhere in this class, so it stays set for this service instance.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app647124.Audio173913.PlaylistManager.action.CANCEL".equals(action)) {
				m_cancelled = true;
				if (m_loader != null) {
					m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
		        if (m_expander != null) {
		        	m_expander.cancel();
		        }
		        stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	
}
