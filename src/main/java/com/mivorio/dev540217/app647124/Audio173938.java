/*
 * Screen that lists a playlist of audio tracks, drives a bound playback service and a cache
 * service, and mirrors the player's state in a control bar. On creation it either builds the
 * playlist at once from resource arrays or asks a playlist manager service to load or expand it.
 * That service answers with broadcasts handled by PlaylistManagerReceiver, which hands the
 * playlist to the player and refreshes the list. Player state reaches the screen through the bound
 * AudioService and the AudioServiceReceiver broadcasts, which update the seek bar, time labels,
 * play/pause buttons and a blinking time display while paused. Shuffle and repeat modes live in
 * SharedPreferences and are pushed to both the local and the player's playlist. The player binding
 * and all receivers are set up in onStart and torn down in onStop.
 */
package com.mivorio.dev540217.app647124;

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
 * The activity is its own click listener for the control-bar buttons and its own item-click and
 * context-menu listener for the playlist adapter, so onClick, onItemClick and
 * onCreateItemContextMenu all receive their events here.
 */
public class Audio173938 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Ids handed to showDialog; onCreateDialog and onPrepareDialog both switch on them, so each
	 * must stay distinct from the other.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAIT_TRACK_INFO = 3;

	/**
	 * Preference file shared by the shuffle and repeat getters and setters. Both keys hold an enum
	 * constant's name() and are read back with valueOf, so a stored name that no longer matches a
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static final String PREFERENCES_FILENAME = "com.mivorio.dev540217.app647124.AudioActivity";
	static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Only read by isToolbarEnabled; it is shared by every instance of this activity.
	 */
	private static boolean isEnabled = true;
	/**
	 * Static helper shared by all instances; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();

	/**
	 * -1 means not yet resolved; onCreate fills it from AppColors.getAppNameId, and the share
	 * actions pass it to AppColors.getAppName when there is no track text to share.
	 */
	int appColor = -1;
	private int toolbarColor;
	/**
	 * Ringtone action code (1 ringtone, 2 notification, 3 alarm) and playlist index kept across an
	 * asynchronous permission round trip. -1 in either means nothing is pending; every path that
	 * finishes or abandons the request resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Last text given to setTrackTitle. It is saved in instance state and compared against the
	 * no_track string when playback stops, so it must track what the title view shows.
	 */
	private String statusText;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once by showToast and reused, so a new message replaces the text of the same toast.
	 */
	private Toast toast = null;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the description, restored after the dialog is laid out and saved
	 * again on recreation.
	 */
	int trackInfoScrollY;

	// Dialogs variables
	// -----------------
	String trackInfoTitle;
	/**
	 * Texts for the sections of the track info dialog. onPrepareDialog hides a section's heading,
	 * divider line and text when its string is null or empty, and all of them are saved and
	 * restored across recreation.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; it is set before the wait dialog is shown and cleared when
	 * a result is shown or the fetch is cancelled. It is saved as a Parcelable so a pending fetch
	 * survives recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info task, if any; the wait dialog's cancel and onDestroy cancel it and clear the
	 * reference.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Read by differsFromLastBad: when a live stream's URI equals this value the metadata fetch is
	 * skipped and an empty result is shown instead. It is kept in instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Tints for control-bar icons and labels. applyToolbarColor recomputes both; the shuffle and
	 * repeat indicators use activeColor when their mode is on and inactiveColor when it is off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	// Player variables
	// ----------------
	private boolean serviceBound = false;
	/**
	 * bindPending is set as soon as bindService is called, so a second onStart before the
	 * connection arrives does not bind again. onStop unbinds when either flag is set and then
	 * clears both.
	 */
	private boolean bindPending = false;
	/**
	 * Set by cacheConnection; true only while the cache service is connected.
	 */
	private boolean cacheBound;
	/**
	 * The activity's own playlist. The player may hold this same object, a different object from
	 * the same source, or an unrelated playlist; isPlayingPlaylist compares by source.
	 */
	private Playlist playlist;
	private SeekBar seekBar;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoadTask cacheLoader;
	/**
	 * Each receiver is created and registered in onStart and unregistered and nulled in onStop;
	 * null means not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Flipped on every blinker tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during field initialisation, so posted runnables run on the thread that constructed
	 * the activity; track info callbacks post through it to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheCleanupTask cleanupTask;
	/**
	 * These flags gate both which context-menu entries are added and whether the matching action
	 * runs in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true the share action is pinned to the toolbar with an icon; otherwise
	 * onCreateOptionsMenu removes it.
	 */
	private boolean shareInMenu = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Request to start the first track once both the playlist and the service are ready;
	 * onServiceConnected and refreshList each consume it, and onCreate resets it.
	 */
	private boolean pendingStart;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainedForConfig;
	/**
	 * Whether the playlist is built by the playlist manager service instead of directly from
	 * resources; it decides whether onStop saves and onRestart reloads or re-expands. Kept in
	 * instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Null until the options menu is created, or when refresh is not offered; refresh animation
	 * requests made meanwhile are remembered in startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation was requested while refreshMenuItem was null;
	 * onCreateOptionsMenu starts the animation and clears it. Survives recreation through instance
	 * state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh entry; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be shown; its OK button and cancel reset it,
	 * and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Connection to the playback service. On connect it reconciles the activity's playlist with
	 * the one the service already holds before refreshing views and indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder whose service reference holds an AudioService;
			// any other type throws ClassCastException here.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;
			updatePlayerViews();
			// onStop stops the blinker, so if the player is still paused on our playlist when the
			// connection returns, blinking is resumed here.
			if (isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Send playlist to player if needed
			if ((playlist != null) && (audioService != null)) {
				// Our playlist is handed over only when the service has none or an empty one.
				// Resetting resumeOffset and resuming makes the handed-over playlist start without
				// a resume position.
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.getCount() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.resumeOffset = 0;
					audioService.setResuming(false);
				} else {
					// The player already has a playlist; adopt it if it is the same one
					if (playlist.hasSameSource(servicePlaylist)) {
						// Adopting the service's own instance makes both sides share one object,
						// so index and order changes made by either are seen by the other; the
						// adapter is switched to it as well.
						playlist = servicePlaylist;
						audioService.resumeOffset = 0;
						audioService.setResuming(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A start requested before the service was ready is carried out now, and the flag
				// is cleared so refreshList does not start it a second time.
				if (pendingStart) {
					playTrack(0);
					pendingStart = false;
				}
			}

			// Indicators are redrawn from the stored preferences once the service is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService still holds the last service reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Same ServiceBinder contract as the player connection. requestCache is given this
			// screen's cache file name right after binding.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;
			cacheService.requestCache("Audio173938_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The loader belongs to the lost connection, so it is dropped with it.
			cacheBound = false;
			cacheLoader = null;
		}
	};

	// Blinks the current time while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		// Each call shows or hides the current-time label according to blinkVisible and then flips
		// it, so successive calls alternate between the two.
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// getPosition returns -1 when no position is available; the label then shows
					// 0:00.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The runnable reschedules itself only while playing, so the loop ends by
					// itself on pause or stop; updatePlayerViews starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio173938.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Returns the "Listening to..." text describing the given track, or "" when there is nothing
	 * to describe.
	 * 
	 * @param audioItem
	 *            The AudioItem to be described, or null if no track is playing.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String title = audioItem.title;
			// Without a title the URI alone is used; with neither, the result stays empty and ""
			// is returned.
			if ((title == null) || (title.length() <= 0)) {
				String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0)) {
					nowPlaying = audioItem.uri;
				}
			} else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				nowPlaying = title;
				// Only non-empty parts are joined, separated by ", ", inside parentheses. Example:
				// title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; with
				// only the album "B" it gives "Song (B)".
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				// Items with a web link get the URI appended after a space, so a shared message
				// carries the link.
				if (audioItem.hasWebLink()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
			}
		}
		// A non-empty result is wrapped in the listening_to format string; callers test for "" to
		// pick a fallback.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Sets the chosen track as ringtone (code 1), notification sound (2) or alarm (3) once
	 * WRITE_EXTERNAL_STORAGE is held; any other code does nothing. The pending fields are stored
	 * first because the permission request answers later in onRequestPermissionsResult, which
	 * reads the track index from them.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user, then request the permission if they agree.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both the OK and the Cancel button reach this listener; only the positive
						// button requests the permission, with pendingRequestCode as request code
						// so onRequestPermissionsResult can map it back to a sound type.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio173938.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing the rationale without a choice abandons the pending action.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// We already have permission. Just call setRingtone().
			switch (requestCode) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Permission was already held, so the action ran at once and nothing is left pending.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
	 * an extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
	 * PlaylistManagerReceiver; the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173938.PlaylistManager.action.LOAD", null, this, Audio173938_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173938_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called by the track info callbacks with a fetched result. The task and item fields are
	 * cleared at once; the dialog work is posted to handler so it runs on the thread that created
	 * the activity, whichever thread calls this.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The wait dialog is removed before the info dialog is shown, so the two are
					// never visible together.
					removeDialog(DIALOG_WAIT_TRACK_INFO);
					// A null or empty result shows only the item's title, and the empty Shoutcast
					// text hides that section in onPrepareDialog.
					if ((trackResult == null) || (trackResult == TrackResult.empty())) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						String nl = System.getProperty("line.separator");
						// A non-empty song title is appended under the item title after one blank
						// line.
						if (trackResult.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + nl + nl + trackResult.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// Stream statistics become one text block of online status,
						// current/unique, peak and maximum listeners and bitrate, one per line.
						trackInfoShoutcast = (trackResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ nl
								+ getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners)
								+ nl
								+ getString(R.string.metadata_peak_listeners, trackResult.peakListeners)
								+ nl
								+ getString(R.string.metadata_max_listeners, trackResult.maxListeners)
								+ nl
								+ getString(R.string.metadata_bitrate, trackResult.bitrate);
					}
					// Artist, album and year are cleared on this path, so those sections stay
					// hidden in the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog runs onPrepareDialog, which copies the fields set above into the
					// dialog's views.
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBad(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Updates the shuffle indicator in the music controls.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode newShuffleMode) {
		// SHUFFLE only changes the tint and keeps whatever drawable is set; the other modes also
		// reset the drawable.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (newShuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Changes shuffle mode. Updates shuffle indicator, playlist, AudioService playlist, and saves
	 * changes to preferences. Shows toast message if not null or empty. Does not call playTrack().
	 * 
	 * @param newShuffleMode
	 *            The new shuffle mode
	 * @param toastMsg
	 *            The toast message to display, or null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMsg) {
		// The local playlist is reshuffled every time SHUFFLE is chosen, even if it was already in
		// shuffle mode.
		if (playlist != null) {
			playlist.shuffleMode = newShuffleMode;
			if ((newShuffleMode == Playlist.ShuffleMode.SHUFFLE)) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = newShuffleMode;
			// If the service's playlist already has the same order as the just-shuffled local one,
			// for example when both fields refer to the same object, it is left as is; otherwise
			// it gets its own shuffle.
			if ((newShuffleMode == Playlist.ShuffleMode.SHUFFLE)) {
				// Shuffle unless it holds the same tracks as our playlist
				boolean shuffle = false;
				if (playlist != null) {
					if (!audioServicePlaylist.hasSameOrder(playlist)) {
						shuffle = true;
					}
				} else {
					shuffle = true;
				}
				if (shuffle) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newShuffleMode);

		// Store new shuffle mode in SharedPreferences
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum's name so getShuffleMode can read it back with valueOf;
				// commit writes synchronously before returning.
				editor.putString(PREF_PLAYLIST_MODE, newShuffleMode.name());
				editor.commit();
			}
		}

		if ((toastMsg != null) && (toastMsg.length() > 0)) {
			showToast(toastMsg);
		}
	}

	/**
	 * Updates the repeat indicator in the music controls.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode) {
		// OFF uses the inactive tint, ONE_TRACK the repeat-one drawable and ALL_TRACKS the plain
		// repeat drawable, both with the active tint.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (newRepeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the local playlist, redraws the indicator and
	 * stores the mode name in preferences; a null or empty toastMsg shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		updateRepeatIndicator(newRepeatMode);

		// Store new repeat mode in SharedPreferences
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, newRepeatMode.name());
				editor.commit();
			}
		}

		if ((toastMsg != null) && (toastMsg.length() > 0)) {
			showToast(toastMsg);
		}
	}

	/**
	 * Both buttons share okClickListener, which must check the button id to tell OK from Cancel;
	 * cancelListener covers dismissal by back press or outside touch.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, okClickListener)
				.setNegativeButton(android.R.string.cancel, okClickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Title and type reported by the base class for analytics.
		return getString(R.string.Audio173938_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of parent activity classes, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The helper decides whether the parent can be reached for the "material" style.
		return activityHelper.canReachParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return Audio173938.isEnabled;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * dynamicToolbarColor -1 means no swatch color: activeColor then comes from the text color of
	 * the toolbar theme, and is left unchanged if that theme attribute does not resolve.
	 * inactiveColor starts equal to activeColor and becomes a secondary shade of it when the
	 * toolbar theme exists.
	 */
	private void applyToolbarColor(int dynamicToolbarColor) {
		if (dynamicToolbarColor == -1) {
			int toolbarContextId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarContextId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarContextId));
			}
		} else {
			activeColor = dynamicToolbarColor;
		}
		inactiveColor = activeColor;
		int toolbarContextId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarContextId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarContextId), activeColor);
		}
		// Buttons and labels get the active tint; shuffle and repeat get the inactive one here, so
		// an active mode shows again only after the indicator update methods run.
		ImageView playIndicator = (ImageView) findViewById(R.id.play);
		if (playIndicator != null) {
			playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
		if (pauseIndicator != null) {
			pauseIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
		// primaryColor -1 leaves the control bar background unchanged; titleColor is passed on,
		// where -1 falls back to the theme colors.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(titleColor);
	}

	/**
	 * Shows the pause button instead of the play button when requested and
	 * the player is playing our playlist.
	 * 
	 * @param forceShowPause true to show the pause button if our playlist is playing
	 */
	private void updatePlayPauseButtons(boolean forceShowPause) {
		// The pause button is shown only when asked and our playlist is the one loaded in the
		// player. Example: forceShowPause true while the service plays another screen's playlist
		// still shows the play button.
		boolean showPause = forceShowPause && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * @return True if statusHtml is not null and not the same as the last one that failed
	 */
	private boolean differsFromLastBad(String statusHtml) {
		// A null URI counts as not different, which callers treat like the last failure and skip
		// the fetch.
		return (statusHtml != null) && (!statusHtml.equals(lastBadHtml));
	}

	/**
	 * @return True if we are running API level 22 or lower, or if we have been granted
	 * Settings.System.canWrite()
	 */
	private boolean canWriteSettings() {
		// Before API 23 there is no runtime check, so true is returned.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Asks the user for WRITE_SETTINGS permission. The result arrives in onActivityResult().
	 *
	 * @param requestCode The ringtone action code
	 * @param trackIndex  Index into playlist of audio item to get ringtone from.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// The positive button opens the system write-settings screen for this package with request
		// code 50; onActivityResult checks that code and re-enters setSoundWithPermission with the
		// pending values.
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev540217.app647124"));
						Audio173938.this.startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the player while keeping the player on the
	 * track it is on. When the service's playlist differs from ours and comes from another source
	 * the method returns early, leaving the player alone. A missing service or a null argument
	 * does nothing.
	 */
	private void applyPlaylist(Playlist loadedPlaylist) {
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.hasSameSource(loadedPlaylist)) {
						// The player is playing some other playlist; leave it alone
						return;
					}
					// Keep the track the player is on current in the loaded playlist
					int trackId = servicePlaylist.getCurrentIndex();
					// When the service's current index is -1 or its item is not the one being
					// played, the playing item is looked up in the loaded playlist, first with
					// indexOf and then by URI; no playing item gives -1.
					if ((trackId == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(trackId), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackId = loadedPlaylist.indexOf(audioItem);
							if (trackId == -1) {
								trackId = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							trackId = -1;
						}
					}
					// An invalid index, including -1, leaves the loaded playlist's own current
					// index unchanged.
					if (loadedPlaylist.isValidIndex(trackId)) {
						loadedPlaylist.setCurrentIndex(trackId);
					}
				}
				// Also reached when the service playlist equals ours; the player state is copied
				// so saveListState stores it.
				loadedPlaylist.playerState = audioService.getState();
			}
			// Runs too when the service had no playlist, so the loaded playlist always replaces
			// the player's one, starting without a resume offset.
			audioService.setPlaylist(loadedPlaylist);
			audioService.resumeOffset = 0;
		}
	}

	private void showToast(String text) {
		// Null or empty text shows nothing; the toast is created on first use only.
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(Audio173938.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and for ringtones a phone-capable device. Each failure shows its own long toast; on success
	 * SetRingtoneService does the work and answers with RINGTONE_SET or ERROR broadcasts.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * The local current index moves before any check, so it changes even when no service is bound
	 * yet.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Playback is started only when the adapter has an item at that index and a service
		// reference exists; otherwise only the index change above takes effect.
		if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumeOffset = 0;
			audioService.setResuming(false);
			// The play command goes to the service class with TRACK_INDEX; the same intent is used
			// for binding when no binding exists yet.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing trackTitleView makes updatePlayerViews fetch the title view again and fill
			// in the service's now-playing text, which it only does while the field is null.
			trackTitleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerViews();
			}
		}
	}

	/**
	 * Builds an empty playlist that only carries name, source, stored modes and this activity's
	 * class name, stores it as the manager's current playlist, and sends the resource array ids so
	 * the service fills it in. The answer is a PLAYLIST_EXPANDED or ERROR broadcast, and the
	 * refresh animation runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173938.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio173938_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio173938/playlist_647124_540217_173938";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio173938_PlaylistManager.setCurrentPlaylist(builder.toPlaylist());
		intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173938_track_files);
		intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173938_track_titles);
		intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173938_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173938_track_types);
		intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173938_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * First call creates the adapter with this activity as click and context-menu listener; later
	 * calls swap in the current playlist.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio173938));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restores the list position that saveListState stored under "listIndex" in this
			// activity's own preferences; 0 when nothing was saved.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// && binds tighter than ||, so playback starts when the player is stopped, or when it
			// is paused on another source. Example: paused on our own playlist keeps the pause.
			// The request is consumed either way.
			if (pendingStart && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.hasSameSource(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				pendingStart = false;
			}
		}
	}

	/**
	 * The stored value, defaulting to OFF, wins whenever preferences are available; the playlist,
	 * then the service, is only consulted when prefs is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode: the stored name defaults to SEQUENTIAL, and an unknown stored
	 * name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Only a device whose telephony manager reports PHONE_TYPE_NONE counts as a non-phone; a
	 * missing manager is treated as a phone.
	 */
	private boolean isPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs a bound cache service to map the URI to a file path; null or empty URIs are never
	 * treated as cached.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * The seek bar is looked up on every call because onStop clears the field. It is enabled only
	 * while the service holds our playlist; prepared tracks get duration, position, labels and,
	 * while playing, the once-a-second progress loop.
	 */
	private void updatePlayerViews() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.formatTime(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on each call; a user drag seeks only if our playlist
				// is still the one loaded at that moment, while the label follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				// Pause is shown only while the service is playing.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service currently holds our playlist, so a
			// player driven from another screen does not change this control bar.
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED".equals(action)) {
					String newStateStr = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
					// The STATE extra must be the exact name of a PlaybackState constant; a
					// broadcast with any other value, or none, is ignored.
					if (newStateStr == null) {
						return;
					}
					AudioService.PlaybackState newState;
					try {
						newState = AudioService.PlaybackState.valueOf(newStateStr);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (newState) {
						// A new track is loading: title refreshed, pause shown, blinking stopped
						// with the time label left visible, and progress reset to zero.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if ((blinker != null) && (currentTimeView != null)) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							// The seek bar is re-fetched because onStop nulls the field and a
							// broadcast can arrive before updatePlayerViews runs again.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if ((blinker != null) && (currentTimeView != null)) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// Clear the track title unless it shows "no track"
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							// updatePlayerViews restarts the progress loop and reinstalls the seek
							// listener for the playing track.
							updatePlayerViews();
							updatePlayPauseButtons(true);
							if ((blinker != null) && (currentTimeView != null)) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						default:
							break;
					}

					// Rows are redrawn after any state change so per-track state in the list
					// matches the player.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra defaults to 0 when missing.
						int position = intent.getIntExtra("com.mivorio.dev540217.app647124.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatTime(position));
					}
				} else if ("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no_track string. While stopped, any other text is
					// blanked unless no_track is already shown.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(R.string.no_track);
					} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}

					setTrackTitle(nowPlayingText);
				} else if (!"com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev540217.app647124.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's answers to load, expand and save requests; each usable
	 * playlist is taken from the manager's static current playlist rather than from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app647124.Audio173938.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the player's playlist with
				// the old local one; true also when the player has no playlist yet.
				boolean restart = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameSource(playlist));
				// Modes come from preferences, because the loaded playlist may carry other modes.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio173938_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Set new playlist as current playlist, and transfer repeatMode and shuffleMode
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					// Order matters: the player gets the playlist first so the list, indicators
					// and saved copy all reflect the same object.
					applyPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (restart) {
						audioService.setPlaylist(playlist);
						audioService.resumeOffset = 0;
					}
					// Redraws controls for the new playlist and resumes blinking if the player is
					// paused on it.
					updatePlayerViews();
					if ((audioService != null) && isPlayingPlaylist()
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev540217.app647124.Audio173938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, so expand
				expandPlaylist();
			} else if ("com.mivorio.dev540217.app647124.Audio173938.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as the loaded branch, except savePlaylist is not called here; the
				// expand request itself asked for SAVE_AFTER_EXPANDING.
				boolean restart = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameSource(playlist));
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio173938_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					applyPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (restart) {
						audioService.setPlaylist(playlist);
						audioService.resumeOffset = 0;
					}
				}
				// The animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev540217.app647124.Audio173938.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev540217.app647124.Audio173938.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; a missing or unknown name
				// is ignored, and only ERROR_EXPANDING stops the refresh animation.
				String statusName = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status;
					try {
						status = PlaylistStatus.valueOf(statusName);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev540217.app647124.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the WRITE_SETTINGS request
		if (requestCode == 50) {
			// The user can return from the system settings screen without granting, so the
			// permission is checked again; without it the pending action is dropped.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					// Re-entering setSoundWithPermission may still ask for the storage permission
					// before the sound is set.
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						// Play hands the local playlist to the service and starts at its current
						// index, or 0 when there is no playlist; without a service the button does
						// nothing.
						audioService.setPlaylist(playlist);
						audioService.resumeOffset = 0;

						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case R.id.prev:
					// When our playlist is playing, the service moves the track; otherwise only
					// the local current index moves and the list is redrawn, and without a
					// playlist an error toast is shown.
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio173938.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio173938.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
					Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
					if (oldShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode newRepeatMode;
					Playlist.RepeatMode repeatMode = getRepeatMode();
					// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
					// toast.
					switch (repeatMode) {
						case OFF:
							newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
							setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
							setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							newRepeatMode = Playlist.RepeatMode.OFF;
							setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set title
		setToolbarTitle(R.string.Audio173938_activity_title);

		// Inflate sound control view
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// NO_ID leaves the inflated root with the id from its own layout; a null inflation
			// hides the stub.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are cached in fields because updatePlayPauseButtons toggles them; the
		// other buttons only need the listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain the recycler view; it is used without a null check here and in
		// several handlers.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appColor == -1) {
			appColor = AppColors.getAppNameId(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info is being restored when a fetch was in progress or the dialog was open.
			restoringTrackInfo = (trackInfoItem != null) ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The last status text is shown again, so an error or no_track message survives
			// recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		pendingStart = false;
		// When the manager service is neither loading nor expanding, the playlist is requested or
		// built now; otherwise its pending broadcast will deliver it and only the flags and
		// animation are restored.
		if (!Audio173938_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio173938_track_types, R.array.Audio173938_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Force a fresh load unless track info is being restored
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
			} else {
				// Create playlist from resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio173938/playlist_647124_540217_173938";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio173938_track_files, R.array.Audio173938_track_titles, R.array.Audio173938_track_descriptions, R.array.Audio173938_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				// Built synchronously from resource arrays with the stored modes and shown at once
				// without the manager service.
				playlist = resourceBuilder.toPlaylist();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// Restored state already carries these flags, so they are recomputed only on a
				// fresh start.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio173938_track_types, R.array.Audio173938_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio173938_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Make volume keys affect music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save screen rotation
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Rotation at creation time is recorded in lastRotation.
			lastRotation = display.getRotation();
		}

		// Theme-derived tints are applied until onToolbarSwatchReady supplies dynamic colors.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Both the OK button and cancel clear showingTrackInfo, so onSaveInstanceState
				// stops saving the scroll position and onPrepareDialog stops filling the dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int i) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_WAIT_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the wait dialog cancels the task and removes the dialog, so the next
				// showDialog builds it anew; with no task running, cancel leaves the dialog
				// registered.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_WAIT_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Every section follows one rule: heading, divider line and text are shown with
				// the text when the string is non-empty, and all three are hidden otherwise.
				if (showingTrackInfo && (trackInfoView != null)) {
					// Title
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							titleTextView.setText(trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Artist
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null) artistLineView.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
					}

					// Album
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null) albumLineView.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
					}

					// Year
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null) yearLineView.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}

					// Shoutcast
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
					}

					// Description
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog is laid out;
								// scrolling before layout would have no content to move.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_WAIT_TRACK_INFO: {
				// Read the field once, as it may be cleared meanwhile
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null) {
					// Live streams fetch server metadata from the stream URI unless that URI
					// matches the last failure, in which case an empty result is shown at once.
					if (audioItem.type.isLiveStream()) {
						if (differsFromLastBad(audioItem.uri)) {
							trackInfoItem = audioItem;
							MetadataFetchTask task = new MetadataFetchTask(new Audio173938MetadataCallback(this, audioItem));
							trackInfoTask = task;
							task.execute(new String[] { audioItem.uri });
						} else {
							showTrackInfo(audioItem, TrackResult.empty());
						}
					} else {
						trackInfoItem = audioItem;
						TrackInfoCallback listener = new Audio173938TrackInfoCallback(this, audioItem);
						// Asset items are opened from the app's assets under the playlist folder
						// when one is set; example: folder "music" and URI "a.mp3" give
						// "music/a.mp3". Other items are read through the URI by a file task.
						if (audioItem.isAsset()) {
							AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
							trackInfoTask = task;
							try {
								String uri = audioItem.uri;
								String playlistFolder = playlist != null ? playlist.folder : null;
								String path = (playlistFolder != null) && !"".equals(playlistFolder) ? playlistFolder + "/" + uri : uri;
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							} catch (IOException e) {
								// When the asset cannot be opened, the fetch is abandoned and a
								// runnable is posted with the item alone.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio173938ShowTrackInfoRunnable(this, audioItem));
								}
							}
						} else {
							FileTrackInfoTask task = new FileTrackInfoTask(listener);
							trackInfoTask = task;
							task.execute(new String[] { audioItem.uri });
						}
					}
				} else if (handler != null) {
					// No item to describe: an error toast runnable is posted instead.
					handler.post(new Audio173938ErrorToastRunnable(this));
				}
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running info task is cancelled so its callback does not act on a destroyed activity;
		// the service reference is dropped too.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh entry is kept only for expandable playlists; an animation requested before
		// the menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed;
		switch (item.getItemId()) {
			case R.id.share: {
				// Share the now playing text
				String nowPlaying = "";
				// Share text comes from the service while a track is prepared, skipping the
				// no_track text and adding a web link if any; otherwise from the local current
				// item; otherwise it falls back to the app's name.
				if ((audioService != null) && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.hasWebLink()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					String appColorName = AppColors.getAppName(this, appColor);
					nowPlaying = getString(R.string.listening_to, appColorName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				processed = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				processed = true;
				break;
			case R.id.refresh:
				// The list position is saved before expanding, so refreshList can scroll back to
				// it when the expanded playlist arrives.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// The shuffle entries report false, so the base class also receives the selection
				// after the mode is set.
				processed = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat changes are handled only when a playlist exists; otherwise the base class
				// gets the item.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				} else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				} else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				} else {
					processed = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			default:
				processed = false;
				break;
		}
		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed;
		// The item id carries the playlist position and the group id the action, matching how
		// onCreateItemContextMenu adds entries.
		int pressedItemIndex = item.getItemId();
		if (pressedItemIndex != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						// Without WRITE_SETTINGS the request goes to the system settings screen
						// first; either path ends in setSoundWithPermission with the same code and
						// index.
						if (canWriteSettings()) {
							setSoundWithPermission(1, pressedItemIndex);
						} else {
							requestWriteSettingsPermission(1, pressedItemIndex);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, pressedItemIndex);
						} else {
							requestWriteSettingsPermission(2, pressedItemIndex);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, pressedItemIndex);
						} else {
							requestWriteSettingsPermission(3, pressedItemIndex);
						}
					}
					break;
				case 4:
					// Share
					if (shareEnabled) {
						Intent intent;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(pressedItemIndex);
							if (audioItem != null) {
								// Sharing a row uses the same text rules as the toolbar share,
								// with the app name as fallback when the item has no describable
								// text.
								String nowPlaying = getNowPlayingText(audioItem);
								if (nowPlaying.length() == 0) {
									String appColorName = AppColors.getAppName(this, appColor);
									nowPlaying = getString(R.string.listening_to, appColorName);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(Audio173938.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(Audio173938.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					// Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pressedItemIndex);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// Setting trackInfoItem before showDialog lets onPrepareDialog start
							// the fetch for this item.
							trackInfoItem = audioItem;
							showDialog(DIALOG_WAIT_TRACK_INFO);
						}
					}
					break;
				case 11:
					// Download and play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pressedItemIndex);
						// Downloads apply only to downloadable, non-live items; with a bound cache
						// service it is called directly, otherwise a DOWNLOAD intent starts it
						// with AUTOPLAY true for this entry.
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					// Download only
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pressedItemIndex);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancel download
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.getItem(pressedItemIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(pressedItemIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause
					if ((audioService != null) && (playlist != null) && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(pressedItemIndex)) {
						audioService.resumeOffset = 0;
						audioService.setResuming(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					// Stop
					if ((audioService != null) && (playlist != null) && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(pressedItemIndex)) {
						audioService.resumeOffset = 0;
						audioService.setResuming(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					// Resume from start
					if ((audioService != null) && (playlist != null)) {
						boolean result;
						// For the playing row the player rewinds to 0 and the cached progress is
						// reset; for other rows only the cached progress is reset, which needs the
						// cache service. The list is redrawn when either happened.
						if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(pressedItemIndex)) {
							audioService.resumeOffset = 0;
							audioService.setResuming(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(pressedItemIndex), 0);
							}
							result = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(pressedItemIndex), 0);
							result = true;
						} else {
							result = false;
						}
						if (result) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete from cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pressedItemIndex);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups go straight to the base class and skip processed = true.
					return super.onContextItemSelected(item);
			}
			processed = true;
		} else {
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being retained across a configuration change; onPause resets
		// it.
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savState) {
		super.onSaveInstanceState(savState);

		// Save AudioItem that we are requesting track info from
		if (trackInfoItem != null) {
			savState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savState.putString("LastBad7Html", lastBadHtml);
		savState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save scroll pos
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Key names must match the reads in onCreate, including the "LastBad7Html" key above.
		savState.putString("TrackInfoTitle", trackInfoTitle);
		savState.putString("TrackInfoAlbum", trackInfoAlbum);
		savState.putString("TrackInfoArtist", trackInfoArtist);
		savState.putString("TrackInfoYear", trackInfoYear);
		savState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savState.putString("TrackInfoDescription", trackInfoDescription);
		savState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savState.putBoolean("NeedRefreshAction", needRefreshAction);
		savState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind player service
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent startIntent = new Intent("com.mivorio.dev540217.app647124.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when the field is null; onStop unregisters
		// and nulls them, so each start registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev540217.app647124.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioIntentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.mivorio.dev540217.app647124.Audio173938.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev540217.app647124.Audio173938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev540217.app647124.Audio173938.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev540217.app647124.Audio173938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.mivorio.dev540217.app647124.Audio173938.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}

		// Controls are redrawn with whatever service reference remains; the connection callback
		// redraws them again once bound.
		updatePlayerViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving in onPause keeps the list position and player state even if the activity is
		// killed before onStop.
		saveListState();
		retainedForConfig = false;
	}

	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is saved; NO_POSITION, as with an empty list, is stored
			// as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// playerState and current index are stored only when a playlist exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is written only when it comes from the manager service and that service is
		// not already saving or expanding.
		if (playlistExpandable && !Audio173938_PlaylistManager.isSavingOrExpanding(this)) {
			// Write playlist when we stop
			savePlaylist();
		}

		if (cleanupTask != null) {
			cleanupTask.cancel(true);
			cleanupTask = null;
		}

		// Unbinding when only bindPending is set also cancels a bind that has not connected yet.
		if (serviceBound || bindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Blinking restarts from onServiceConnected when the service is bound again in onStart.
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 come from setSoundWithPermission; the pending track index is used
		// when the first permission is granted. The pending fields are cleared in every case,
		// including codes passed to the base class.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
		// Only manager-built playlists are refreshed: an EXPANDED status re-expands, a SAVED
		// status reloads with a 24-hour limit, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus playlistStatus = Audio173938_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// Checks the submenu entries matching the stored shuffle and repeat modes each
				// time the menu is shown.
				MenuItem shuffleItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeId;
				switch (repeatMode) {
					case OFF:
						repeatModeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					default:
						repeatModeId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatItem = subMenu.findItem(repeatModeId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private void startRefreshAnimation() {
		// Without the menu item yet, the request is remembered and carried out by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	void stopRefreshAnimation() {
		// The remembered request is cleared even when the menu item is missing, so a later menu
		// creation does not start the animation.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private boolean isPlayingPlaylist() {
		// Compares by source, not identity, so a player holding another instance built from the
		// same source still counts as playing our playlist.
		return (audioService != null) && (playlist != null) && playlist.hasSameSource(audioService.getPlaylist());
	}

	private void setTrackTitle(String text) {
		// statusText is stored even when the view is missing, so the text is saved and shown again
		// after recreation.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173938.PlaylistManager.action.SAVE", null, this, Audio173938_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173938_playlist.json");
		// The playlist travels through the manager's static current playlist; the intent carries
		// only the file name. The PLAYLIST_SAVED answer is received but not acted on.
		Audio173938_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onItemClick(int pressedItemIndex) {
		// Negative positions are ignored; any other position plays that track.
		if (pressedItemIndex >= 0) {
			playTrack(pressedItemIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int pos) {
		// The position becomes the item id and the action the group id, which
		// onContextItemSelected reads back. Track info is offered only for a non-null item, and
		// the ringtone entry only on phone-capable devices.
		if ((playlist != null) && playlist.isValidIndex(pos)) {
			AudioItem audioItem = playlist.getItem(pos);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isPhone()) {
				menu.add(1, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, pos, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Brings the cache state of each playlist item in line with the player and the cached files.
	 */
	final class CacheCleanupTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and services
		 * from it without a null check.
		 */
		Audio173938 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both flags are read once per run and applied to every item.
				boolean storageAvailable = NetworkState.isAvailable();
				boolean canDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
					// When another source is playing, every item is compared with an empty item,
					// so none counts as current.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.getCount();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameTrack(currentItem);
							if (activity.cacheService.isCached(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A cached flag is cleared when storage is unavailable or the file
								// is gone.
								if (cacheItem.cached && !(storageAvailable && activity.cachedFileExists(uri))) {
									activity.cacheService.setCached(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded only when downloading is allowed;
								// stale PLAYING or STREAMING states on items the player is not on
								// are reset to STOPPED.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The player's current item gets STREAMING, PLAYING or PAUSED to match
							// the service.
							if (samePlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the player only the cached flags are checked against the files.
					int size = activity.playlist.getCount();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.isCached(uri) && activity.cacheService.getItem(uri).cached
									&& !(storageAvailable && activity.cachedFileExists(uri))) {
								activity.cacheService.setCached(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			// The result reports whether any cache entry changed, which decides if the list is
			// redrawn.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when the task finished uncancelled and something changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
