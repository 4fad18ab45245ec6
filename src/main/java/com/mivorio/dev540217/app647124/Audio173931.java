/*
 * Shows one playlist of audio tracks built from resource arrays, lets the user play it through a
 * bound AudioService, and keeps the music-control bar (play/pause, seek bar, times, title, shuffle
 * and repeat indicators) in step with the service through broadcasts. onCreate either asks the
 * Audio173931_PlaylistManager service to load or expand the playlist, or builds it at once from
 * the arrays. PlaylistManagerReceiver then takes the result from the manager's static current
 * playlist, stores it in the playlist field, hands it to the audio service and refreshes the list
 * adapter. onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters them. Shuffle and repeat modes are stored in shared preferences and read back
 * wherever they are needed. Ringtone, notification and alarm actions keep a pending request code
 * and track index while the write-settings and storage permission steps run.
 */
package com.mivorio.dev540217.app647124;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control bar and as the item-click and context-menu listener
 * for the playlist adapter, so every row action comes back through onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio173931 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

		} // onReceive()
	}

	/*
	 * Handle broadcast from setting ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR".equals(action)) {
			}
		} // onReceive()
	}

	/**
	 * Updates the control bar from audio service broadcasts, but only while the service's playlist
	 * has the same source as this activity's playlist. Broadcasts about a playlist started from
	 * another screen are dropped, so they cannot move this seek bar or change this title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if(isPlayingThisPlaylist()) {
				if("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlaybackState constant name. valueOf throws on
					// null or on an unknown name, so such a broadcast is ignored.
					if(stateName == null) {
						return;
					}
					final AudioService.PlaybackState playbackState;
					try {
						playbackState = AudioService.PlaybackState.valueOf(stateName);
					}
					catch(final IllegalArgumentException e) {
						return;
					}
					// Each state sets the bar its own way. Stopped resets it to zero and clears
					// the title, Preparing shows the service's now-playing text, Playing resyncs
					// the seek bar and restarts the progress updater, and Paused starts the
					// blinking of the current time.
					switch(playbackState) {
						case Stopped:
							// onStop sets seekBar to null, so it is looked up again here before it
							// is reset.
							if(seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							// The blinker toggles the time view between visible and invisible, so
							// after stopping it the view is forced visible. Without this it could
							// stay hidden after a pause ends.
							if(titleBlinker != null) {
								if(currentTimeView != null) {
									titleBlinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// When the title already shows the "no track" message, that message is
							// kept and only a real track title is cleared.
							if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitleText("");
							}
							break;
						case Preparing:
							if(audioService != null) {
								setTrackTitleText(audioService.getNowPlayingText());
							}
							// updatePlayPauseButtons(true) shows the pause button only when
							// isPlayingThisPlaylist also holds, which is already the case inside
							// this branch.
							updatePlayPauseButtons(true);
							if(titleBlinker != null) {
								if(currentTimeView != null) {
									titleBlinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							syncSeekBar();
							updatePlayPauseButtons(true);
							if(titleBlinker != null) {
								if(currentTimeView != null) {
									titleBlinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if(titleBlinker != null) {
								// Paused is the only state that starts the blinker, and the time
								// view is not forced visible here because the blinker now owns its
								// visibility.
								titleBlinker.start();
							}
							break;
						default:
							break;
					}
					// Every state change redraws all rows, so the per-row play or pause markers
					// follow the service.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED".equals(action)) {
					if(seekBar != null) {
						// The same value drives the bar's progress and the formatted time, so it
						// must use the unit of the bar's maximum, which syncSeekBar takes from
						// getDuration.
						final int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app647124.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}
				}
				else if("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.NOW_PLAYING_TEXT");
					// A null or empty text turns into the "no track" message, so the title is
					// never left blank by this broadcast.
					if((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(R.string.no_track);
					}
					else {
						// A stopped player keeps the current status text unless it is "no track"
						if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
							// Example: the service is stopped and the title shows "Song A", so the
							// new text is replaced by "" and the title is cleared. If the title
							// showed the "no track" message instead, the incoming text is
							// displayed.
							if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
					setTrackTitleText(nowPlayingText);
				}
				else if("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if("com.mivorio.dev540217.app647124.broadcast.ERROR".equals(action)) {
					// An error message replaces the title, while a broadcast without a message
					// leaves the title unchanged.
					final String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.ERROR_MESSAGE");
					if(errorMessage != null) {
						setTrackTitleText(errorMessage);
					}
				}
			}

		} // onReceive()

	} // class AudioServiceReceiver

	/**
	 * Handles the playlist manager's results. The playlist itself does not come in the intent: it
	 * is read from the manager's static getCurrentPlaylist after a LOADED or EXPANDED broadcast.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if("com.mivorio.dev540217.app647124.Audio173931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The manager loaded the playlist from disk.
				final boolean playingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameSource(playlist));
				// The modes stored in preferences override whatever modes the loaded playlist
				// carried, so the user's last choice wins over the saved file.
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.ShuffleMode playlistMode = loadPlaylistMode();
				final Playlist loadedPlaylist = Audio173931_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());
					// Writes the loaded playlist back through the manager right away, which also
					// stores the preference modes just applied to it.
					savePlaylist();
					if(playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumeOffset = 0;
					}

					// The service may now hold a different playlist object, so the seek bar, times
					// and buttons are read again, and blinking resumes if the service is paused on
					// this playlist.
					syncSeekBar();

					if((audioService != null) && (isPlayingThisPlaylist())) {
						if(audioService.getState() == AudioService.PlaybackState.Paused) {
							if(titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			}
			else if("com.mivorio.dev540217.app647124.Audio173931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, so expand it.
				expandPlaylist();
			}
			else if("com.mivorio.dev540217.app647124.Audio173931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Follows the same steps as the LOADED branch without the extra save, because
				// expandPlaylist already asked the manager to save after expanding.
				final boolean playingThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameSource(playlist));
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				final Playlist.ShuffleMode playlistMode = loadPlaylistMode();
				final Playlist expandedPlaylist = Audio173931_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());
					if(playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumeOffset = 0;
					}
				}

				// The refresh animation stops even when no expanded playlist was available, so the
				// spinner cannot stay stuck.
				hideRefreshProgress();
			}
			else if("com.mivorio.dev540217.app647124.Audio173931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if("com.mivorio.dev540217.app647124.Audio173931.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is decoded by enum name, and ERROR_EXPANDING is the only status
				// acted on. It stops the refresh animation started by expandPlaylist, and any
				// other status is ignored.
				final String statusName = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					// The STATUS extra must name a PlaylistStatus constant, or the broadcast is
					// ignored.
					final PlaylistStatus status;
					try {
						status = PlaylistStatus.valueOf(statusName);
					}
					catch(final IllegalArgumentException e) {
						return;
					}
					switch(status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}

		} // onReceive()

	} // class PlaylistManagerReceiver

	// Checks the cache state of each playlist item and corrects it.
	final class CacheStateTask extends AsyncTask {
		/**
		 * Must be assigned before execute: doInBackground and onPostExecute both read the
		 * activity's playlist and services through this field without a null check.
		 */
		Audio173931 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean itemChanged;

			// Both the playlist and the bound cache service are needed. If either is missing the
			// task reports no change and the list is not redrawn.
			if((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Network state is read once per run, so each item in a pass is judged against the
				// same availability and download permission.
				final boolean keepAudioCached = NetworkState.isAvailable();
				final boolean queueAudioDownloads = NetworkState.isDownloadAllowed();
				if(activity.audioService != null) {
					final boolean playingThisPlaylist = activity.playlist.hasSameSource(activity.audioService.getPlaylist());

					// The audio item currently playing if it belongs to this playlist
					final AudioItem audioItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// isCancelled is checked before each item, so cancel(true) from onStop ends
					// the loop between items rather than after the whole list.
					final int itemCount = activity.playlist.getCount();
					itemChanged = false;
					for(int i = 0; (i < itemCount) && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							final String uriString = item.uri;
							final boolean isCurrentTrack = item.isSameTrack(audioItem);
							// Example: an item is marked cached but the network is unavailable, so
							// keepAudioCached is false and the flag is cleared even if the file
							// exists. With the network up, the flag survives only when
							// cachedFileExists finds the file.
							if(activity.audioCacheService.contains(uriString)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uriString);

								// If the cached file doesn't exist, remove the cached status.
								if(cacheItem.cached && !(keepAudioCached && activity.cachedFileExists(uriString))) {
									activity.audioCacheService.setCached(uriString, false);
									itemChanged = true;
								}

								// A QUEUED item starts downloading without autoplay when downloads
								// are allowed. A PLAYING or STREAMING item that is no longer the
								// service's current track of this playlist is set back to STOPPED.
								final CacheItem.CacheState cacheState = cacheItem.state;
								if(queueAudioDownloads && (cacheState == CacheItem.CacheState.QUEUED)) {
									if(item.isDownloadable() && !item.type.isLiveStream()) {
										// Download, but don't autoplay.
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
								else if(((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
									&& (!playingThisPlaylist || !isCurrentTrack)) {
									// Not playing any more, so change back to stopped
									activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
									itemChanged = true;
								}
							}

							// The current track's state is copied from the service on every pass.
							// itemChanged is set even when the state was already the same, so a
							// run with a current track always ends in a redraw.
							if(playingThisPlaylist && isCurrentTrack) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
										itemChanged = true;
									}
									else {
										activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
										itemChanged = true;
									}
								}
								else if(activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
									itemChanged = true;
								}
							}
						}
					}
				}
				else {
					// With no audio service bound, only the cached-flag check runs, because no
					// track can be current.
					final int itemCount = activity.playlist.getCount();
					itemChanged = false;
					for(int i = 0; (i < itemCount) && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							final String uriString = item.uri;
							// If the cached file doesn't exist, remove the cached status.
							if(activity.audioCacheService.contains(uriString) && activity.audioCacheService.getItem(uriString).cached
								&& !(keepAudioCached && activity.cachedFileExists(uriString))) {
								activity.audioCacheService.setCached(uriString, false);
								itemChanged = true;
							}
						}
					}
				}
			}
			else {
				if(activity.playlist != null) {
					final AudioCacheService cacheService = activity.audioCacheService;
				}
				itemChanged = false;
			}

			// The boxed result is handed to onPostExecute, which unboxes it on the UI thread.
			return new Boolean(itemChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean itemChanged = (Boolean) result;
			// Redraws only for a run that was not cancelled and that changed at least one item,
			// and only when the list view exists.
			if(!isCancelled() && itemChanged && (activity.recyclerView != null)) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/* Static fields */

	private static boolean sFirstRun = true;

	/**
	 * Shared by all instances and used only to decide in isParentReachable whether the parent
	 * screen can be reached.
	 */
	private static NavigationHelper themeHelper = new NavigationHelper();

	/* Member fields */

	int defaultColor = -1;

	/**
	 * Holds the sound action (1 ringtone, 2 notification, 3 alarm) and its track index while the
	 * permission dialogs and system screens are open. The value -1 means nothing is pending, and
	 * both are reset to -1 on refusal, cancel or completion.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private int toolbarColor; // The color of the music controls bar

	private String statusText; // The text shown as track title

	/**
	 * Refreshed from preferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	private AudioService audioService;

	private Toast toast = null;

	/**
	 * Placeholders that applyToolbarTheme overwrites with the theme's text color and a secondary
	 * color derived from it.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBound becomes true only once the connection is made. bindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice and onStop unbinds even before the
	 * connection completes.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheServiceBound;

	private Playlist playlist;

	private boolean pendingPlaylistSetup; // play this playlist from the start once ready

	private MenuItem refreshMenuItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private Blinker titleBlinker; // blinks the current time while paused
	/**
	 * Flipped on each blink tick. It starts false, so the first tick hides the time.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted from the track info
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * playlistExpandable decides whether the playlist comes through the manager service, and
	 * needRefreshAction keeps the refresh menu item. Both are saved in the instance state so a
	 * recreated activity keeps the same menu.
	 */
	private boolean playlistExpandable;
	private boolean shareMenuEnabled = true;
	private boolean shareActionShown = true;
	private boolean needRefreshAction;

	// Track info dialog
	private View trackInfoView;
	/**
	 * Filled by showTrackInfo, read by onPrepareDialog for dialog 2, and saved in
	 * onSaveInstanceState so an open track info dialog shows the same content after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoShoutcast;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	boolean showingTrackInfo; // true if currently showing dialog, false otherwise
	AudioItem pendingTrackItem; // item whose track info is being retrieved
	TrackInfoTask trackInfoLoader; // retrieves track info to display in track info dialog
	/**
	 * Compared against a track's URI in isDifferentFromLastHtml, and carried across recreation in
	 * the instance state bundle.
	 */
	volatile String lastBadHtml;

	// Start the refresh animation once the refresh menu item exists.
	private boolean startProgressWhenReady;

	/**
	 * displayRotation is recorded in onCreate. paused is set true when a configuration change
	 * keeps the instance and false in onPause.
	 */
	private int displayRotation = -1; // current rotation of the display
	private boolean paused = false;

	/**
	 * Reconciles the activity's playlist with the service's on connect and applies any playback
	 * that was waiting for the service.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries a reference to the service object, which is cast to AudioService
			// so its methods can be called directly.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;

			syncSeekBar();

			// If the audio player is paused, make sure the time blinks.
			if(isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if(titleBlinker != null) {
					titleBlinker.start();
				}
			}

			// If the service already holds a non-empty playlist with the same source, the activity
			// adopts that object, so both share one current index and shuffle order. If the
			// service has no playlist or an empty one, it is given the activity's playlist. A
			// non-empty playlist from another source is left alone.
			if(playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if((servicePlaylist != null) && (servicePlaylist.getCount() != 0)) {
					if(playlist.hasSameSource(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumeOffset = 0;
						audioService.setResuming(false);

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.resumeOffset = 0;
					audioService.setResuming(false);
				}
				// A playback request that arrived before the service existed starts here from the
				// first track and is then cleared so it runs once.
				if(pendingPlaylistSetup) {
					playTrackAt(0);
					pendingPlaylistSetup = false;
				}
			}

			updateShuffleIndicator(loadPlaylistMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// As soon as the cache service is reachable, it is asked to load this screen's cache
			// file by name.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheServiceBound = true;
			audioCacheService.requestCache("Audio173931_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Re-posts itself every 1000 ms only while the service reports playing, so the chain
			// ends by itself on pause or stop and syncSeekBar starts it again. A position of -1 is
			// shown as 0:00.
			if(audioService != null) {
				if(seekBar != null) {
					final int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private CacheStateTask cacheSyncTask;
	private CacheLoadTask cacheLoader;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Builds the blinker whose tick alternately hides and shows the current time. It runs only
	 * between start in the Paused paths and stop in the other states and onStop.
	 */
	public Audio173931() {
		playlist = null;

		titleBlinker = new Blinker(new Runnable() {
			@Override
			public final void run() {
				if(currentTimeView != null) {
					if(blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	/**
	 * Get text to display in "Listening to" in the normal message.
	 * @param item The audio item to check
	 * @return The "Listening to" message text.
	 */
	private String getListeningToText(final AudioItem item) {
		// Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)".
		// If the item has a web link, a space and its URI are added. With no title the URI alone
		// is used, and a null item gives "".
		String trackName = (item != null) ? item.title : "";
		if(trackName != null && trackName.length() > 0) {
			// Add artist, album and year if we have them.
			final String artist = item.artist;
			final String album = item.album;
			final String year = item.year;

			// Only add if we have at least one element
			final boolean haveArtistName = (artist != null) && (artist.length() > 0);
			final boolean haveAlbumName = (album != null) && (album.length() > 0);
			final boolean haveYearName = (year != null) && (year.length() > 0);
			if(haveArtistName || haveAlbumName || haveYearName) {
				trackName += " (";

				if(haveArtistName) {
					trackName += artist;
					if(haveAlbumName) {
						trackName += ", " + album;
					}
					if(haveYearName) {
						trackName += ", " + year;
					}
				}
				else if(haveAlbumName) {
					trackName += album;
					if(haveYearName) {
						trackName += ", " + year;
					}
				}
				else if(haveYearName) {
					trackName += year;
				}
				trackName += ")";
			}

			if(item.hasWebLink()) {
				if(trackName.length() > 0) {
					trackName += " ";
				}
				trackName += item.uri;
			}
		}
		else if(item != null) {
			// No track name. Use the URL instead.
			final String url = item.uri;
			if(url != null && url.length() > 0) {
				trackName = item.uri;
			}
			else {
				trackName = "";
			}
		}

		// Returns "" rather than a bare "listening to" message when there is no text, so callers
		// can substitute their own fallback.
		return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
	}

	/*
	 * Request storage permission for a new operation.
	 * @param newRequestCode a request code for the operation
	 * @param newTrackIndex the position of the audio track in the playlist
	 */
	private void requestStorageForSetting(final int newRequestCode, final int newTrackIndex) {
		// Stores the pending action first, because the dialog callbacks and
		// onRequestPermissionsResult read these fields rather than the arguments.
		pendingRequestCode = newRequestCode;
		pendingTrackIndex = newTrackIndex;

		// Check if we have write permission
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			 PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
																	 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When an explanation is due, the permission is requested only after the user
				// confirms. Cancel, the negative button or dismissing the dialog clear the pending
				// action.
				final String message = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio173931.this,
																  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
																  pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, listener, cancelListener);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												  newRequestCode);
			}
		}
		else {
			// Permission already granted; set the sound now.
			switch(newRequestCode) {
				// With permission already held, the request code is mapped straight to a
				// RingtoneManager type and the pending fields are cleared. An unknown code does
				// nothing.
				case 1:
					setTrackAsSound(newTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(newTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(newTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/*
	 * Ask the playlist manager to load the saved playlist.
	 * @param maxAge Maximum age of the saved playlist in milliseconds.
	 */
	private void loadPlaylistIfStale(final long maxAge) {
		// Starts the manager's LOAD action with the playlist file name and a maximum age in
		// milliseconds. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts for
		// this flow.
		final Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173931.PlaylistManager.action.LOAD", null,
			this,
			Audio173931_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173931_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Show track info for this track item
	 * @param item The audio item to show info for
	 * @param result Stream metadata, if any
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		// Clearing the loader and pending item first means a later cancel of the progress dialog
		// finds nothing to cancel. The dialog work is posted to the handler so it runs on the UI
		// thread.
		trackInfoLoader = null;
		pendingTrackItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Stream results are compared to TrackResult.empty() by reference. A non-empty
					// song title is added below the item title after a blank line.
					if((result != null) && (result != TrackResult.empty())) {
						final String crlf = System.getProperty("line.separator");
						if(result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + crlf + crlf + result.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// online set to any non-zero value picks the online text. The listener,
						// peak, maximum and bitrate lines follow, each on its own line.
						trackInfoShoutcast = ((result.online != 0) ? getString(R.string.metadata_status_online)
																	: getString(R.string.metadata_status_offline)) + crlf +
											 getString(R.string.metadata_current_listeners,
													   result.currentListeners, result.uniqueListeners) + crlf +
											 getString(R.string.metadata_peak_listeners,
													   result.peakListeners) + crlf +
											 getString(R.string.metadata_max_listeners,
													   result.maxListeners) + crlf +
											 getString(R.string.metadata_bitrate,
													   result.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared for stream results, so onPrepareDialog
					// hides those sections for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Display the indicator for shuffle mode.
	 * @param shuffleMode Enabled or disabled shuffle mode.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		// For SHUFFLE only the tint changes and the current drawable is kept. The other modes
		// reset the drawable and use the inactive tint.
		final ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleModeButton != null) {
			switch(shuffleMode) {
				case SEQUENTIAL:
					shuffleModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Set the playlist mode.
	 * @param playlistMode New playlist mode
	 * @param feedbackText Text to display as toast.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode playlistMode, final String feedbackText) {
		// The activity's playlist is reshuffled every time SHUFFLE is chosen. The service's
		// playlist is shuffled only when its order differs from the activity's, or when the
		// activity has no playlist.
		if(playlist != null) {
			playlist.shuffleMode = playlistMode;
			if(playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			if(playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				final boolean shufflePlaylist = (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true;
				if(shufflePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(playlistMode);

		// Write mode to shared preferences
		final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity",
																		 Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				// Stored by enum name, so loadPlaylistMode must read it back with valueOf.
				// Renaming a constant makes valueOf throw for values stored earlier.
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}

		if((feedbackText != null) && (feedbackText.length() > 0)) {
			showToast(feedbackText);
		}
	}

	/**
	 * Display the indicator for repeat mode.
	 * @param repeatMode Current repeat mode.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		// Tints the repeat icon with the active color for ONE_TRACK and ALL_TRACKS and with the
		// inactive color otherwise. ONE_TRACK also switches to the repeat-one drawable.
		final ImageView repeatModeButton = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatModeButton != null) {
			switch(repeatMode) {
				case OFF:
					repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatModeButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatModeButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Set the repeat mode.
	 * @param repeatMode New repeat mode
	 * @param feedbackText Text to display as toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String feedbackText) {
		// The new mode goes to the service, the activity's playlist and preferences. The toast is
		// shown only for non-empty feedback, so the menu paths that pass null stay silent.
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Write mode to shared preferences
		final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity",
																		 Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if((feedbackText != null) && (feedbackText.length() > 0)) {
			showToast(feedbackText);
		}
	}

	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener listener,
								   final DialogInterface.OnCancelListener cancelListener) {
		// Put up a confirm dialog.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Show or hide the play and pause buttons, depending on the current player state
	 * @param isActuallyPlaying True when the audio is playing.
	 */
	private void updatePlayPauseButtons(final boolean isActuallyPlaying) {
		// If audio is playing, it shows pause, not play
		final boolean showPause = isActuallyPlaying && isPlayingThisPlaylist();

		// Example: while another screen's playlist is playing, showPause is false, so this bar
		// shows play even though audio is playing. The buttons are found lazily and cached in
		// fields.
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Whether the current cache file of this item exists
	private boolean cachedFileExists(final String uriString) {
		// Needs the bound cache service and a non-empty URI, and then checks that the file at the
		// service's path for that URI exists.
		return (audioCacheService != null) && (uriString != null) && (uriString.length() > 0)
			&& new File(audioCacheService.getFilePath(uriString)).exists();
	}

	private boolean isDifferentFromLastHtml(final String url) {
		// True for any non-null URL that differs from lastBadHtml. While lastBadHtml is null,
		// every non-null URL counts as different.
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * Opens the system screen for changing this package's system settings with request code 50.
	 * onActivityResult then checks the grant and continues to the storage permission step with the
	 * stored pending action.
	 */
	private void requestWriteSettingsPermission(final int newRequestCode, final int newTrackIndex) {
		pendingRequestCode = newRequestCode;
		pendingTrackIndex = newTrackIndex;

		final String message = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev540217.app647124"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	// Hands the new playlist to the audio service, keeping the service's current track where possible.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Example: the service is playing item X, but the old playlist's current index is -1. X is
		// searched in the new playlist by item and then by URI, found at 6, and index 6 becomes
		// current. The service's player state is copied before the new list is handed over.
		if((audioService != null) && (newPlaylist != null)) {
			final Playlist oldPlaylist = audioService.getPlaylist();
			if(oldPlaylist != null) {
				Playlist.sync();
				// This compares against the playlist field rather than newPlaylist. A changed list
				// from a different source stops here without being handed to the service.
				if(!oldPlaylist.isEqualTo(playlist)) {
					if(!oldPlaylist.hasSameSource(newPlaylist)) {
						return;
					}
					int newItemIndex = oldPlaylist.getCurrentIndex();
					if((newItemIndex == -1) || !AudioItem.isSameTrack(oldPlaylist.getItem(newItemIndex),
																   audioService.getCurrentItem())) {
						final AudioItem serviceAudioItem = audioService.getCurrentItem();
						if(serviceAudioItem != null) {
							newItemIndex = newPlaylist.indexOf(serviceAudioItem);
							if(newItemIndex == -1) {
								newItemIndex = newPlaylist.indexOfUri(serviceAudioItem.uri);
							}
						}
						else {
							newItemIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(newItemIndex)) {
						newPlaylist.setCurrentIndex(newItemIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.resumeOffset = 0;
		}
	}

	/**
	 * One Toast is created and reused, so a quick series of messages replaces the text instead of
	 * queueing several toasts.
	 */
	private void showToast(final String message) {
		if((message != null) && (message.length() > 0)) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * An overrideColor of -1 means the theme's toolbar text color is used. The inactive color is
	 * derived from the active one, and both indicators start inactive, so the update indicator
	 * methods must run afterwards to show an active mode.
	 */
	private void applyToolbarTheme(final int overrideColor) {
		if(overrideColor != -1) {
			activeColor = overrideColor;
		}
		else {
			final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}

		inactiveColor = activeColor;
		final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		final ImageView play = (ImageView) findViewById(R.id.play);
		if(play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if(pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if(trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if(timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}
		final ImageView previous = (ImageView) findViewById(R.id.prev);
		if(previous != null) {
			previous.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView next = (ImageView) findViewById(R.id.next);
		if(next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if(timeTotal != null) {
			timeTotal.setTextColor(activeColor);
		}
	}

	/**
	 * Set a selected track as a sound.
	 * @param trackIndex The position of the track item in the playlist
	 * @param ringtoneType The RingtoneManager type of sound to set
	 */
	private void setTrackAsSound(final int trackIndex, final int ringtoneType) {
		// The checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and the ringtone-type rule. Only then is SetRingtoneService started with the
		// item, the playlist folder and the type.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem selectedItem = null;
			if(playlist != null) {
				selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if(selectedItem != null) {
					final AudioItem audioItem = selectedItem;
					if(audioItem.type.isLiveStream()) {
						final String message = getString(R.string.unable_to_set_live_stream,
														 getSoundTypeName(ringtoneType));
						Toast.makeText(Audio173931.this, message, Toast.LENGTH_LONG).show();
					}
					else if(!isWifiOnlyDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(Audio173931.this, R.string.unable_to_set_ringtone_on_wifi,
									   Toast.LENGTH_LONG).show();
					}
					else {
						final Intent setRingtoneIntent = new Intent(Audio173931.this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setRingtoneIntent);
					}
				}
				else {
					final String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(Audio173931.this, message, Toast.LENGTH_LONG).show();
				}
			}
			else {
				final String message = getString(R.string.error_no_playlist);
				Toast.makeText(Audio173931.this, message, Toast.LENGTH_LONG).show();
			}
		}
		else {
			final String message = getString(R.string.unable_to_set_no_external_storage,
											 getSoundTypeName(ringtoneType));
			Toast.makeText(Audio173931.this, message, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(final String time) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * The playlist's index is set even when no adapter exists, but playback starts only when the
	 * adapter returns an item and the service is bound. recyclerView must already exist, which
	 * onCreate ensures.
	 */
	private void playTrackAt(final int position) {
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

		if((audioItem != null) && (audioService != null)) {
			// Hand off the playlist and start playing.
			audioService.setPlaylist(playlist);
			audioService.resumeOffset = 0;
			audioService.setResuming(false);
			final Intent playIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Dropping the cached title view makes the next syncSeekBar refill the title from the
			// service's now-playing text.
			trackTitleView = null;
			if(!serviceBound) {
				bindRequested = true;
				// Without a connection the service is bound through the play intent, and
				// onServiceConnected later runs syncSeekBar in place of the direct call.
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				syncSeekBar();
			}
		}
	}

	private void setCurrentTimeText(final String time) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private static String getEventName() {
		final String activityName = "Audio";
		// Always yields "audio_event".
		final String eventName = activityName.toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Get the localized name for a sound type by its type code.
	 * @param soundType RingtoneManager type code
	 * @return Localized type name
	 */
	private String getSoundTypeName(final int soundType) {
		// Only the three RingtoneManager types used by the sound actions are accepted; any other
		// type throws.
		String name = "";
		switch(soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return name;
	}

	/**
	 * Set the title for the track being played
	 * @param title Track title
	 */
	private void setTrackTitleText(final String title) {
		// statusText is kept even when the view is missing. It is saved in the instance state and
		// compared against the "no track" message by the receivers.
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/*
	 * Ask the playlist manager to expand the playlist from the resources and save it.
	 */
	private void expandPlaylist() {
		// Sets a playlist carrying the name, source, modes and activity class as the manager's
		// current playlist, then passes the resource array IDs. The manager replies with
		// PLAYLIST_EXPANDED or ERROR, and the spinner started here is stopped there.
		final Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173931.PlaylistManager.action.EXPAND", null,
			getApplicationContext(),
			Audio173931_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio173931/playlist_647124_540217_173931";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadPlaylistMode();
		expander.repeatMode = loadRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio173931_PlaylistManager.setCurrentPlaylist(expander.toPlaylist());

		intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173931_track_files);
		intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173931_track_titles);
		intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173931_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173931_track_types);
		intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173931_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
	}

	/**
	 * The adapter is created once and later only given the new playlist. The scroll position saved
	 * by savePosition is then restored.
	 */
	private void refreshAdapter() {
		if(recyclerView != null) {
			if(recyclerView.getAdapter() == null) // we don't have an adapter yet
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
															R.layout.audio_list_row_audio173931));
			}
			else {
				final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the scroll position
			final SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if(sharedPreferences != null) {
				final int listIndex = sharedPreferences.getInt("listIndex", 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A waiting playback starts from track 0 only if the service is stopped, or paused on
			// another playlist. The request is cleared either way so it never repeats.
			if(pendingPlaylistSetup && (playlist != null) && (audioService != null)) {
				final boolean playingThisPlaylist = playlist.hasSameSource(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrackAt(0);
				}
				pendingPlaylistSetup = false;
			}
		}
	}

	/**
	 * Defaults to OFF when nothing is stored. The fallback to the playlist, then the service, then
	 * OFF is reached only if getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity",
																		 Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same scheme as loadRepeatMode, with SEQUENTIAL as the default and the last resort.
	 */
	private Playlist.ShuffleMode loadPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;

		final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity",
																		 Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if(playlistMode == null) {
			if(playlist != null) {
				playlistMode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				playlistMode = audioService.getShuffleMode();
			}
			else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Uses the first fully visible row, or 0 when none is fully visible. The values go into the
	 * activity's own preferences file, which is separate from the one holding the modes.
	 */
	private void savePosition() {
		if(layoutManager != null) {
			// Save scroll position and track position
			int myListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(myListIndex == RecyclerView.NO_POSITION) {
				myListIndex = 0;
			}
			final SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if(sharedPreferences != null) {
				final SharedPreferences.Editor editor = sharedPreferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", myListIndex);

					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service is bound, a playlist exists and the service's playlist has
		// the same source.
		return (audioService != null) && (playlist != null) && playlist.hasSameSource(audioService.getPlaylist());
	}

	/**
	 * Before API 23 the permission cannot be revoked at runtime, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if(Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Check the phone type of the device.
	 * @return True if the device has a phone type or there is no telephony manager.
	 */
	private boolean isWifiOnlyDevice() {
		// True when there is no telephony manager or the phone type is anything other than
		// PHONE_TYPE_NONE.
		final TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Start the refresh animation, or remember to start it once the menu item exists.
	 */
	private void showRefreshProgress() {
		// If the menu is not built yet, the start is deferred: onCreateOptionsMenu checks
		// startProgressWhenReady and calls this again.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stop the refresh animation.
	 */
	void hideRefreshProgress() {
		// Also clears the deferred flag, so a menu built later does not start the spinner.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Set up the seek bar and times from the audio service.
	 */
	private void syncSeekBar() {
		// The seek bar is looked up on every call because onStop drops the field. It is disabled
		// unless the service is bound and playing this playlist.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) {
			// Disable it if it's not for our playlist
			if((audioService == null) || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
			}
			else {
				seekBar.setEnabled(true);

				// Once prepared, the maximum is the track duration, the progress and both time
				// labels come from the service, and a -1 value is shown as 0:00. The updater is
				// posted only while playing.
				if(audioService.isPrepared()) {
					final int newBound = audioService.getDuration();
					seekBar.setMax(newBound);
					if(trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int newProgress = audioService.getPosition();
					if(newProgress != -1) {
						seekBar.setProgress(newProgress);
						setCurrentTimeText(TimeFormatter.formatTime(newProgress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					newProgress = audioService.getDuration();
					if(newProgress != -1) {
						setTotalTimeText(TimeFormatter.formatTime(newProgress));
					}
					else {
						setTotalTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on every sync. A user drag seeks the service
				// only when it is playing this playlist, but the time label follows the drag
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && (audioService != null)) {
							if(isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Start an intent that will save this playlist.
	 */
	private void savePlaylist() {
		// The playlist travels to the manager through its static current playlist, not through the
		// intent, so it is set before the service starts.
		final Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173931.PlaylistManager.action.SAVE", null,
			this,
			Audio173931_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173931_playlist.json");
		Audio173931_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Play the selected audio item when a list element is clicked.
	 */
	@Override
	public final void onItemClick(final int position) {
		// Negative positions are ignored.
		if(position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * @param contextMenu The Android context menu
	 * @param position Position in our list of the current element selected
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
		// Each menu item uses the action as its group ID and the track position as its item ID,
		// which is how onContextItemSelected decodes them. Track info is added only when the row
		// has an item.
		if((playlist != null) && playlist.isValidIndex(position)) {
			final AudioItem selectedItem = playlist.getItem(position);
			if(selectedItem != null) {
				contextMenu.setHeaderTitle(selectedItem.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneMenuEnabled && isWifiOnlyDevice()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if(notificationMenuEnabled) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if(alarmMenuEnabled) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio173931_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Return the classes of activities from which this one can come.
	 * @return The array of class names.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper with the fixed key "material".
		return themeHelper.canReachParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Result of the write settings request
		if(requestCode == 50) {
			// On refusal the pending action is dropped. On a grant the storage step runs with the
			// stored action, provided both pending values are set.
			final boolean hasPermission = canWriteSettings();
			if(!hasPermission) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			else {
				// Write settings granted, now request storage
				if((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					requestStorageForSetting(pendingRequestCode, pendingTrackIndex);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v) {
		if(v != null) {
			final int viewId = v.getId();
			// Play hands over the whole playlist and starts at its current index, or at 0 when
			// there is no playlist.
			if(viewId == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumeOffset = 0;
					final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					playIntent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(viewId == R.id.pause) {
				if(audioService != null) {
					final Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if(viewId == R.id.stop) {
				if(audioService != null) {
					final Intent serviceIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if(viewId == R.id.prev) {
				// Previous and next go through the service only while it plays this playlist.
				// Otherwise they just move the local current index and redraw the rows.
				if(isPlayingThisPlaylist()) {
					final Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				}
				else if(playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio173931.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(viewId == R.id.next) {
				if(isPlayingThisPlaylist()) {
					final Intent serviceIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				}
				else if(playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(Audio173931.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(viewId == R.id.indicator_shuffle) {
				// The toggle reads the stored mode rather than the playlist's, so it always flips
				// what the indicator shows.
				final Playlist.ShuffleMode playlistMode2 = loadPlaylistMode();
				if(playlistMode2 == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch(repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled;
		// The item ID is the track index; the group ID is the requested action.
		final int trackIndex = item.getItemId();
		if(trackIndex != -1) {
			switch(item.getGroupId()) {
				// Each sound action first needs the write-settings permission and then the storage
				// permission. The menu flag is checked again so a disabled action does nothing.
				case 1: // set as ringtone
					if(ringtoneMenuEnabled) {
						if(!canWriteSettings()) {
							requestWriteSettingsPermission(1, trackIndex);
						}
						else {
							requestStorageForSetting(1, trackIndex);
						}
					}
					break;
				case 2: // set as notification sound
					if(notificationMenuEnabled) {
						if(!canWriteSettings()) {
							requestWriteSettingsPermission(2, trackIndex);
						}
						else {
							requestStorageForSetting(2, trackIndex);
						}
					}
					break;
				case 3: // set as alarm sound
					if(alarmMenuEnabled) {
						if(!canWriteSettings()) {
							requestWriteSettingsPermission(3, trackIndex);
						}
						else {
							requestStorageForSetting(3, trackIndex);
						}
					}
					break;
				case 4: // share
					if(shareMenuEnabled) {
						Intent shareActionIntent = null;
						if(playlist != null) {
							final AudioItem item2 = playlist.getItem(trackIndex);
							if(item2 != null) {
								// Uses getListeningToText, and falls back to the "listening to"
								// message with the app's name when the item yields no text.
								String shareText = getListeningToText(item2);
								if(shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
														  AppColors.getAppName(this, defaultColor));
								}
								shareActionIntent = new Intent(Intent.ACTION_SEND);
								shareActionIntent.setType("text/plain");
								shareActionIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(Audio173931.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(Audio173931.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
						}

						if(shareActionIntent != null) {
							startActivity(shareActionIntent);
						}
					}
					break;
				case 6: // track info
					if(playlist != null) {
						final AudioItem item2 = playlist.getItem(trackIndex);
						if(item2 != null) {
							item2.type.isLiveStream();
							// The item is stored before showDialog(3) because onPrepareDialog for
							// that dialog reads pendingTrackItem to start loading.
							pendingTrackItem = item2;
							showDialog(3);
						}
					}
					break;
				case 11: // download and play
					if(playlist != null) {
						final AudioItem targetItem = playlist.getItem(trackIndex);
						if((targetItem != null) && targetItem.isDownloadable() &&
							 !targetItem.type.isLiveStream()) {
							// Downloads with autoplay through the bound cache service when there
							// is one, or else through a DOWNLOAD intent that starts the cache
							// service.
							if(audioCacheService != null) {
								audioCacheService.download(targetItem.uri, false, true);
							}
							else {
								final Intent downloadIntent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", targetItem.uri);
								downloadIntent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12: // download without playing
					if(playlist != null) {
						final AudioItem targetItem = playlist.getItem(trackIndex);
						if((targetItem != null) && targetItem.isDownloadable() &&
							 !targetItem.type.isLiveStream()) {
							if(audioCacheService != null) {
								audioCacheService.download(targetItem.uri, false, false);
							}
							else {
								final Intent downloadIntent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", targetItem.uri);
								downloadIntent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13: // cancel download
					if((playlist != null) && (audioCacheService != null)) {
						final AudioItem targetItem = playlist.getItem(trackIndex);
						if(targetItem != null) {
							audioCacheService.cancelDownload(targetItem.uri);
						}
					}
					break;
				case 14:
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16:
					if((audioService != null) && (playlist != null)
						&& playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						// Pause and stop act only when the row is the current track of a service
						// playlist with the same source. The resume offset is reset first.
						audioService.resumeOffset = 0;
						audioService.setResuming(false);
						final Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
						startService(serviceIntent);
					}
					break;

				case 17:
					if((audioService != null) && (playlist != null)
						&& playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.resumeOffset = 0;
						audioService.setResuming(false);
						final Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				case 18: // reset the playback position
					if((audioService != null) && (playlist != null)) {
						boolean changed;
						// The service also seeks to zero only when this row is the one playing.
						// Otherwise only the stored progress is reset, which needs the cache
						// service.
						if(playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
							audioService.resumeOffset = 0;
							audioService.setResuming(false);
							audioService.seekTo(0);
							if(audioCacheService != null) {
								// The saved position is reset under the track's URI even when the
								// track is not playing.
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							changed = true;
						}
						else if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							changed = true;
						}
						else {
							changed = false;
						}

						if(changed) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: // delete downloaded file
					if(playlist != null) {
						final AudioItem targetItem = playlist.getItem(trackIndex);
						if(targetItem != null) {
							if(audioCacheService != null) {
								audioCacheService.deleteCachedFile(targetItem.uri);
							}
							else {
								final Intent deleteIntent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DELETE", null,
									this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", targetItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				// Unknown groups go straight to the base class and skip the handled assignment
				// below.
				default:
					return super.onContextItemSelected(item);
			} // switch for context menu item
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Inflates the music control stub, hides it if that fails, wires the controls to onClick
		// and sets up the list with a linear layout manager.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio173931_activity_title);

		final ViewStub musicToolbar = (ViewStub) findViewById(R.id.music_controls);
		if(musicToolbar != null) {
			musicToolbar.setLayoutResource(R.layout.music_controls);
			musicToolbar.setInflatedId(-1);
			final View inflatedToolbar = musicToolbar.inflate();
			// If we can't inflate this toolbar, turn it off.
			if(inflatedToolbar == null) {
				musicToolbar.setVisibility(View.GONE);
			}
		}

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Used later by AppColors.getAppName for the share fallback text.
		if(defaultColor == -1) {
			defaultColor = AppColors.getAppNameId(this);
		}

		boolean restoringTrackInfo;
		// Restores the track info dialog state and the menu flags. restoringTrackInfo is true when
		// a lookup was pending or the dialog was showing.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = (pendingTrackItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		pendingPlaylistSetup = false;
		// When the manager is idle, an expandable playlist is loaded if the saved copy is older
		// than a day (86400000 ms = 24 * 60 * 60 * 1000), or with age 0 while track info is being
		// restored. Otherwise the playlist is built at once from the resource arrays.
		if(!Audio173931_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
													   R.array.Audio173931_track_types, R.array.Audio173931_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;

				// Reload the saved playlist if it's more than a day old, unless restoring track info
				loadPlaylistIfStale((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
			}
			else {
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio173931/playlist_647124_540217_173931";
				final Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio173931_track_files,
					R.array.Audio173931_track_titles,
					R.array.Audio173931_track_descriptions, R.array.Audio173931_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = loadPlaylistMode();
				trackExpander.repeatMode = loadRepeatMode();
				trackExpander.activityClassName = getClass().getName();
				playlist = trackExpander.toPlaylist();
				refreshAdapter();
			}
		}
		else {
			// While the manager is busy its result arrives through the receiver. On a fresh start
			// the flags are recomputed here, and the spinner is shown if an expansion is running.
			if(savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
																			   R.array.Audio173931_track_types, R.array.Audio173931_track_files);
			}
			if(Audio173931_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Specify that volume keys change media volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Volume keys control music volume, ads are set up in the content layout, and the display
		// rotation is recorded before the toolbar theme colors the controls.
		AdManager.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the rotation of the screen to compare later.
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch(id) {
			// Cancelling the progress dialog cancels any running lookup and removes the dialog.
			// With no lookup running, cancelling does nothing here.
			case 3: { // progress while getting track info
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if(trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;
			case 2: { // track info
				// The inflated view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position. Both close paths clear
				// showingTrackInfo.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}
			break;
			default: {
				dialog = super.onCreateDialog(id);
			}
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is kept as an always-shown action with an icon, or removed from the menu.
		if(shareActionShown) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is remembered so the spinner can be attached, and a start deferred by
		// showRefreshProgress happens now.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels an unfinished lookup and drops the service reference, so the receivers and
		// callbacks see no service after destruction.
		if(trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}

	/**
	 * Options menu handler
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case R.id.share:
				String shareText = "";
				// A prepared service's now-playing text is shared even if it plays another
				// playlist. Otherwise the playlist's current item is used, and an empty result
				// falls back below.
				if((audioService != null) && audioService.isPrepared()) {
					final String trackTitle = audioService.getNowPlayingText();
					if((trackTitle != null) && (trackTitle.length() > 0) &&
						 !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}

					final AudioItem audioItem = audioService.getCurrentItem();
					if((audioItem != null) && audioItem.hasWebLink()) {
						if(shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
				else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareText = getListeningToText(playlist.getCurrentItem());
				}

				// An empty text falls back to the listening_to message with the app's
				// name.
				if(shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppColors.getAppName(this, defaultColor));
				}
				final Intent shareActionIntent = new Intent(Intent.ACTION_SEND);
				shareActionIntent.setType("text/plain");
				shareActionIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareActionIntent);

				handled = true;
				break;

			case R.id.stop:
				if(audioService != null) {
					final Intent serviceIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;

			case R.id.refresh:
				// Update the playlist now, whether it's old or not.
				savePosition();
				// savePosition runs first so refreshAdapter restores the same scroll position when
				// the expanded playlist arrives.
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// The shuffle options leave handled false, so the base class also sees these items.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// The repeat options act only when a playlist exists; otherwise they fall through to
			// the base class.
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				// This item shows the "no current track" toast and does nothing else.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				break;
		}

		if(!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save scroll position and track position
		savePosition();
		paused = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the track info dialog from the trackInfo fields. Each section's heading, divider
		// and text are hidden when its text is null or empty, and the title falls back to the "no
		// title" message.
		if(id == 2) {
			if(showingTrackInfo && (trackInfoView != null)) {
				final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleView != null) {
					if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleView.setText(trackInfoTitle);
					}
					else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out.
							// Scrolling right away could be clamped to the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == 3) {
			// Live streams whose URL differs from lastBadHtml get a metadata fetch, while others
			// show only the stored item data. With no pending item an error toast is posted
			// instead.
			final AudioItem item = pendingTrackItem;
			if(item != null) {
				if(item.type.isLiveStream()) {
					if(isDifferentFromLastHtml(item.uri)) {
						pendingTrackItem = item;

						// Live streams use MetadataFetchTask, asset files use AssetTrackInfoTask,
						// and other URLs use FileTrackInfoTask. The stream status goes to
						// showTrackInfo, the tags to the dialog directly.
						final MetadataFetchTask task = new MetadataFetchTask(new Audio173931MetadataCallback(this, item));
						trackInfoLoader = task;
						task.execute(new String[] {item.uri});
					}
					else {
						showTrackInfo(item, TrackResult.empty());
					}
				}
				else {
					pendingTrackItem = item;
					final TrackInfoCallback getAudioTrackInfo = new Audio173931TrackInfoCallback(this, item);
					if(item.isAsset()) {
						final AssetTrackInfoTask loader = new AssetTrackInfoTask(getAudioTrackInfo);
						trackInfoLoader = loader;
						try {
							final String fileName = item.uri;
							final String folderName = (playlist != null) ? playlist.folder : null;
							// Example: folder "tracks" and file "a.mp3" give the asset path
							// "tracks/a.mp3", and an empty or missing folder leaves just the file
							// name. If the asset cannot be opened, the dialog is shown without
							// tags.
							final String assetPath = ((folderName != null) && !"".equals(folderName))
								? folderName + "/" + fileName : fileName;
							loader.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						}
						catch(final IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackItem = null;
							if(handler != null) {
								handler.post(new Audio173931ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else {
						// Items that are neither assets nor live streams are read by URI in a
						// FileTrackInfoTask.
						final FileTrackInfoTask remoteTask = new FileTrackInfoTask(getAudioTrackInfo);
						trackInfoLoader = remoteTask;
						remoteTask.execute(new String[] {item.uri});
					}
				}
			}
			else if(handler != null) {
				handler.post(new Audio173931ErrorToastRunnable(this));
			}
		}
	}

	/**
	 * Check the current shuffle and repeat modes in their submenus.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Checks the submenu entries that match the stored modes each time the menu is shown. An
		// unknown repeat mode checks "off".
		final MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleSubmenuItem != null) {
			final SubMenu shuffleSubmenu = shuffleSubmenuItem.getSubMenu();
			if(shuffleSubmenu != null) {
				MenuItem shuffleModeOptionItem;
				final Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				int shuffleModeOptionId; // menu option resource ID
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleModeOptionId = R.id.shuffle_mode_off;
				}
				else {
					shuffleModeOptionId = R.id.shuffle_mode_on;
				}
				shuffleModeOptionItem = shuffleSubmenu.findItem(shuffleModeOptionId);
				if(shuffleModeOptionItem != null) {
					shuffleModeOptionItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
		if(repeatSubmenuItem != null) {
			final SubMenu repeatSubmenu = repeatSubmenuItem.getSubMenu();
			if(repeatSubmenu != null) {
				MenuItem repeatModeOptionItem;
				final Playlist.RepeatMode repeatMode = loadRepeatMode();
				int repeatModeOptionId; // menu option resource ID
				switch(repeatMode) {
					case ALL_TRACKS:
						repeatModeOptionId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						repeatModeOptionId = R.id.repeat_mode_single;
						break;
					case OFF:
						repeatModeOptionId = R.id.repeat_mode_off;
						break;
					default:
						repeatModeOptionId = R.id.repeat_mode_off;
						break;

				}
				repeatModeOptionItem = repeatSubmenu.findItem(repeatModeOptionId);
				if(repeatModeOptionItem != null) {
					repeatModeOptionItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String permissions[],
										   final int[] grantResults) {
		// Request codes 1 to 3 match the pending sound actions, and the pending index is used
		// because the callback carries no track. The pending fields are cleared whatever the
		// outcome.
		switch(requestCode) {
			case 1:
				// If request is granted do the setting
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed. An EXPANDED status expands again, and a SAVED
		// status reloads when the saved copy is older than a day.
		if(playlistExpandable) {
			AdManager.onRestart();
			final PlaylistStatus saveStatus = Audio173931_PlaylistManager.readStatus(this);
			if(saveStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(saveStatus == PlaylistStatus.SAVED) {
				// Reload the saved playlist if it's more than a day old
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change.
		paused = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if(pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll position is captured only while it is showing. Otherwise the value
		// restored in onCreate defaults to 0.
		if(showingTrackInfo && (trackInfoView != null)) {
			// Saves the scroll position of the track info
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Bind to the audio service and register the receivers.
	 */
	@Override
	protected void onStart() {
		// Binds with the START action unless a bind is already pending or made, and registers each
		// receiver once. The null checks match onStop, which clears the fields when it
		// unregisters.
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent playIntent = new Intent("com.mivorio.dev540217.app647124.audio.action.START", null, this,
				AudioService.class);
			playIntent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null) {
			final IntentFilter showingFilter = new IntentFilter("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED");
			showingFilter.addAction("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED");
			showingFilter.addAction("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED");
			showingFilter.addAction("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED");
			showingFilter.addAction("com.mivorio.dev540217.app647124.broadcast.ERROR");
			showingFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, showingFilter);
			}
		}

		if(setRingtoneReceiver == null) {
			final IntentFilter ringtoneReceiverFilter = new IntentFilter("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET");
			ringtoneReceiverFilter.addAction("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR");
			ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtoneReceiverFilter);
			}
		}

		if(playlistManagerReceiver == null) {
			final IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev540217.app647124.Audio173931.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev540217.app647124.Audio173931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev540217.app647124.Audio173931.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev540217.app647124.Audio173931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev540217.app647124.Audio173931.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		syncSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if it's expandable and not being saved or expanded already.
		if(playlistExpandable && !Audio173931_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds whenever a bind was requested, even if the connection never completed, and
		// resets both flags so onStart binds again.
		if(serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Blinking restarts from onServiceConnected when the service is bound again in onStart.
		if(titleBlinker != null) {
			titleBlinker.stop();
		}
		if(currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Dropping the cached views makes syncSeekBar and setTrackTitleText look them up again and
		// refill the title after restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Color the music controls from the toolbar swatch.
	 * @param paletteColor Background color, or -1 for none.
	 * @param hiddenValue Color for the controls, or -1 for the theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(final int paletteColor, final int hiddenValue) {
		// A palette color of -1 leaves the control bar background unchanged. hiddenValue is passed
		// through, so -1 there selects the theme's color.
		if(paletteColor != -1) {
			toolbarColor = paletteColor;
			final LinearLayout mediaBar = (LinearLayout) findViewById(R.id.music_controls);
			if(mediaBar != null) {
				mediaBar.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(hiddenValue);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies this screen's layout, which holds the music control stub and the recycler view
		// that onCreate looks up.
		setContentView(R.layout.audio_main);
	}

}
