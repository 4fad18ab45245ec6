/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist, expanding the
 * loaded one from string-array resources, and saving it, reporting each outcome by broadcast.
 * Progress is mirrored into a PlaylistStatus kept both in a field and in private
 * SharedPreferences, so other components can poll it through getStatus and its helpers.
 * onHandleIntent dispatches on the intent action; loading and saving go through a
 * Playlist.PlaylistLoader held in a field, and expanding goes through a Playlist.PlaylistExpander.
 * The latest loaded or expanded playlist lives in a static field shared across service instances.
 * Cancel requests are handled in onStartCommand on the main thread, so they can stop work that
 * onHandleIntent is still running.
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

public class Audio173937_PlaylistManager extends IntentService {

	/**
	 * Set only by ACTION_CANCEL and never cleared, so every later load or expand handled by this
	 * instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread; loadPlaylist and savePlaylist each replace it with a new loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static so the playlist outlives this service instance; written by the broadcast helpers and
	 * setPlaylist, and read by ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist loadedPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the stored status; setStatus updates it together with the preference, and
	 * the broadcast helpers copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getPlaylist() {return loadedPlaylist;}
	static void setPlaylist(Playlist pl) {loadedPlaylist = pl;}
	
	public final static String PREFS_NAME = "com.mivorio.dev540217.app647124.Audio173937.PlaylistManager";
	public final static String PREF_STATUS = "STATUS";
	final static String ACTION_LOAD = "com.mivorio.dev540217.app647124.Audio173937.PlaylistManager.action.LOAD";
	final static String ACTION_EXPAND = "com.mivorio.dev540217.app647124.Audio173937.PlaylistManager.action.EXPAND";
	final static String ACTION_SAVE = "com.mivorio.dev540217.app647124.Audio173937.PlaylistManager.action.SAVE";
	final static String ACTION_CANCEL = "com.mivorio.dev540217.app647124.Audio173937.PlaylistManager.action.CANCEL";
	final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app647124.Audio173937.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app647124.Audio173937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app647124.Audio173937.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app647124.Audio173937.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_ERROR = "com.mivorio.dev540217.app647124.Audio173937.PlaylistManager.broadcast.ERROR";
	final static String EXTRA_STATUS = "com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS";
	final static String EXTRA_FILENAME = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public Audio173937_PlaylistManager() {
		super("Audio173937_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left running so that destroying the service does not cut a
		// write short; loading is cancelled by setting the loader's state field directly.
		if ((loader != null) && (status != PlaylistStatus.SAVING) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // stop the loader
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before super queues the intent, so a cancel takes effect at once instead of waiting
		// behind queued work; the queued cancel intent then does nothing in onHandleIntent.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		Context context2 = context;
		SharedPreferences prefs = context2.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// Only setStatus writes this key, always with an enum name, so valueOf gets a valid
			// constant.
			s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return ((getStatus(context) == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus s = getStatus(context);
		if (s == PlaylistStatus.LOADING) {
			loading = true;
		} else if (s == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		return loading;
	}
	
	static boolean isSaving(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus s = getStatus(context);
		if (s == PlaylistStatus.SAVING) {
			saving = true;
		} else if (s == PlaylistStatus.EXPANDING) {
			saving = true;
		}
		return saving;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the limit is 24 h (24 × 60 × 60 × 1000 = 86,400,000 ms).
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist came back; otherwise a null playlist is
					// sent as not loaded, carrying whatever status loadPlaylist left.
					if ((cancelled) || (((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled()) )) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist0 = loadedPlaylist;
				if (playlist0 != null) {
					final String playlistId0 = playlist0.id;
					// Missing resource-id extras default to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion also needs the save extra set to true; without it the
					// expanded playlist is only broadcast.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId0);
						return;
					} else {
						if (playlist0 != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								String[] files = null;
								String[] titles = null;
								String[] descriptions = null;
								String[] trackTypes = null;
								// The current position, repeat and shuffle modes and play order
								// are copied across, so the expanded playlist resumes where the
								// loaded one was.
								expander = new Playlist.PlaylistExpander(playlist0.id, playlist0.name);
								if (expander != null) {
									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);
									expander.currentIndex = playlist0.currentIndex;
									expander.repeatMode = playlist0.repeatMode;
									expander.shuffleMode = playlist0.shuffleMode;
									expander.playOrder = playlist0.playOrder;
									expanded = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
								}
							}
						}
					}
					// An expander cancelled from onStartCommand during expand() takes precedence
					// over any result it returned.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId0);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// broadcastPlaylistExpanded also stores the expanded playlist statically
						// before the optional save runs.
						broadcastPlaylistExpanded(expanded, filename);
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId0);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is currently held statically; a null playlist or empty
				// filename leads savePlaylist to report ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Assigned before sendBroadcast so receivers reading getPlaylist() on delivery see the
			// new playlist.
			loadedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status here is the one loadPlaylist set, such as STALE or NOT_FOUND, which tells
		// receivers why nothing loaded.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastError(String filename) {
		broadcastError(filename, null);
	}
	
	/**
	 * Filename and playlist id are added only when non-null; the status name is always included.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, s.name());
				// commit() writes synchronously, so a getStatus call from another component right
				// after this returns sees the new value.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Success sends BROADCAST_PLAYLIST_SAVED and returns early; a null playlist, null or empty
	 * filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load(), so time spent reading the file is not counted
				// as playlist age.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// For example, a playlist saved 90,000,000 ms ago with the default limit of
					// 86,400,000 is stale; a saved time later than now gives a negative age, which
					// is also stale unless the limit is non-positive.
					long ageMilliseconds = nowMillis - loader.savedTimeMillis;
					// a non-positive max age means the playlist never goes stale
					if ((maxAgeMillisecs <= 0) || ((ageMilliseconds >= 0) && (ageMilliseconds <= maxAgeMillisecs))) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// A stale playlist is not built, so the caller receives null and
						// broadcasts not loaded with STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
}
