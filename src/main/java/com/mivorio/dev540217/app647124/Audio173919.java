/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives playback by sending action intents to AudioService, while staying
 * bound to that service to query position, duration and state. When Playlist.isExpandable says so,
 * playlists come from Audio173919_PlaylistManager: it is started with LOAD, EXPAND or SAVE
 * intents, answers with broadcasts, and hands playlists over through its static current playlist.
 * Otherwise the playlist is built straight from the track resource arrays. AudioServiceReceiver
 * keeps the seek bar, title, play/pause buttons and the paused-time blink in step with the
 * service, but only while the service plays this activity's playlist. Context menu actions pass
 * through write-settings and storage permission steps before SetRingtoneService starts, and the
 * track info flow runs a background task behind progress dialog 3 before showing dialog 2.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity sets up its wiring at fixed lifecycle points. onCreate inflates the controls and
 * chooses how the playlist is obtained. onStart binds AudioService and registers the three
 * receivers, and onStop saves the playlist, unbinds and unregisters. Click, row click and row
 * context-menu callbacks from PlaylistAdapter all come back to this one object.
 */
public class Audio173919 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	// ********** Preference keys **********
	private static final String SHUFFLE_PREFERENCE_KEY = "PLAYLIST_MODE";
	/**
	 * Stores RepeatMode.name(). getRepeatMode parses it back with valueOf, so the stored text must
	 * stay a current constant name.
	 */
	private static final String REPEAT_PREFERENCE_KEY = "REPEAT_MODE";
	/**
	 * Names the shared preferences file that holds both mode keys. The list scroll position and
	 * the saved player state go to getPreferences instead, which is the activity's own default
	 * file.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev540217.app647124.AudioActivity";
	private static boolean defaultFlag = true;
	/**
	 * Static, so one helper serves every instance. isParentReachable passes it this activity and
	 * the string "material".
	 */
	private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();
	// ********** Private members **********
	private int toolbarColor;
	/**
	 * Last text passed to setTitleText. It survives recreation under "StatusText", and the service
	 * receiver compares it with the no_track string to decide whether a stop should blank the
	 * title.
	 */
	private String statusText;
	/**
	 * Set only in onServiceConnected and cleared in onDestroy. Broadcasts, clicks and menu actions
	 * can arrive before the bind completes, so each use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver serviceReceiver;
	private boolean cacheBound;
	/**
	 * Stays null until cacheConnection connects. While it is null, download and delete actions
	 * fall back to starting AudioCacheService with an intent, and isCached reports false.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop, so no background cache pass outlives the visible activity.
	 */
	private CacheSyncTask cacheTask;
	
	// Track information dialog properties
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
	 * dialog's ScrollView, onCreate restores it, and onPrepareDialog scrolls back to it.
	 * showTrackInfo resets it to 0 for each new track.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by fillTrackInfo, saved and restored with the instance
	 * state, and rendered by onPrepareDialog. Any section whose string is null or empty has its
	 * heading, line view and text hidden.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose information is being fetched. It is parcelled as "GettingTrackInfo" so a
	 * recreated activity can tell a fetch was running. It is cleared when results arrive, when the
	 * progress dialog is cancelled, and in onDestroy.
	 */
	AudioItem pendingItem;
	/**
	 * Task behind progress dialog 3. Cancelling that dialog or destroying the activity cancels it
	 * with interruption allowed and drops the reference.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Declared volatile, so writes from any thread are visible to the main thread. A live stream
	 * whose uri equals this value skips the network fetch in onPrepareDialog and gets an empty
	 * result.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the track arrays call for expansion by the playlist manager. It decides whether
	 * onStop saves the playlist and whether onRestart reloads or re-expands it, and it is carried
	 * across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next setupAdapter call or audio service connection starts track 0 and then
	 * clears the flag. onCreate sets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;
	
	// ********** Playlist View properties **********
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item. startRefreshAnimation expands its
	 * action view when the item exists; otherwise it sets startProgressWhenReady so the menu
	 * starts the animation once built.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh action. It follows playlistExpandable and
	 * survives recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True from showTrackInfo until the track info dialog is dismissed with OK or cancelled. It is
	 * saved so a recreated activity can restore the dialog contents.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own playlist. Once onServiceConnected adopts a service playlist from the same
	 * source, this field and the service refer to the same object, so changes made by either side
	 * show in both.
	 */
	private Playlist playlist;
	private CacheLoadTask cacheLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved. onCreate fills it from AppColors.getAppNameId, and the share
	 * fallbacks pass it to AppColors.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Together with pendingTrackIndex, this carries a context menu choice through the
	 * write-settings dialog, the system settings screen, the storage permission dialog and
	 * onRequestPermissionsResult. -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use and then reused, so each new message replaces the shown text instead of
	 * queuing another toast.
	 */
	private Toast statusToast = null;
	/**
	 * Both colors start from the same fixed default, and applyThemeColors replaces them in
	 * onCreate before the indicators use them.
	 */
	private int primaryColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * serviceBound is true only while connected. bindRequested is true from each bindService call
	 * until onStop unbinds, so a bind still in progress is neither repeated in onStart nor skipped
	 * when unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate both building and handling the context menu. Only share starts enabled, so
	 * ringtone, notification and alarm items are not offered while their flags stay false.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;
	/**
	 * Next visibility for the blinking time label. It starts false, so the first tick hides the
	 * label.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on its main thread, so runnables posted to it run on the UI thread
	 * whichever thread posts them.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; it stays -1 until then.
	 */
	private int rotation = -1;
	
	/**
	 * Connection to AudioService. On connect it reconciles the activity's playlist with the
	 * service's, resyncs the controls and honours a pending refresh.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is a ServiceBinder whose service reference yields the AudioService
			// instance. A binder of any other type would throw ClassCastException here.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;
			
			// Sync the UI with the service.
			syncSeekBar();
			
			// isPlayingThisPlaylist is checked first because a pause on another playlist must not
			// make this screen's time blink.
			if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();
			
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// There are three outcomes. A non-empty service playlist from the same source is
				// adopted below. A non-empty one from another source is left untouched, so its
				// playback goes on. A missing or empty one is replaced by this activity's
				// playlist.
				if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
					if (playlist.hasSameSource(servicePlaylist)) {
						// Use the service's playlist.
						playlist = servicePlaylist;
						
						// Each handover resets the resume offset and turns resuming off, so binding
						// alone never starts playback.
						audioService.resumeOffset = 0;
						audioService.setResuming(false);
						
						// Sync the view with the adapter.
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						
						// The adapter is null when setupAdapter has not run yet, for example while
						// the playlist manager is still loading.
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.resumeOffset = 0;
					audioService.setResuming(false);
				}
				
				// Starting track 0 here covers the case where the playlist was ready before the
				// service connected, which setupAdapter alone would miss.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			
			// The indicators come from the stored preferences, not from the service, so they show
			// what this screen last chose.
			updateModeIndicators();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag changes. audioService keeps its last reference and bindRequested stays
			// true, so onStop still unbinds.
			serviceBound = false;
		}
	};
	
	/// Audio Cache Service connection
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Right after binding, the cache is opened with its file name, before any download or
			// state query.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;
			
			// Initialize the cache.
			cacheService.requestCache("Audio173919_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// cacheLoader is dropped together with the flag, so no loader stays tied to the lost
			// service.
			cacheLoader = null;
		}
	};
	
	// Toggles the current time text while playback is paused.
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the time label's visibility; Blinker decides how often the runs
			// happen. stopBlinking and onStop force the label visible again, since a stop can land
			// on a hidden phase.
			if (currentTimeView != null) {
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				
				blinkOn = !blinkOn;
			}
		}
	});
	
	/**
	 * Refreshes the seek bar and time label from the service, then reposts itself one second later
	 * while the service is playing. Once playback stops or pauses the chain ends, until
	 * syncSeekBar posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 marks an unknown position, and the label then reads 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return ("Audio".toLowerCase() + "_event");
	}
	
	/**
	 * Example: title "Song", artist "A", year "1999", no album gives "Song (A, 1999)". A remote
	 * item also gets " " plus its uri. An empty title falls back to the uri, and a null item to
	 * "". A non-empty result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title;
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the parts that are present are joined with ", " inside the brackets. For
				// example, no artist, album "B" and year "2001" give "Song (B, 2001)". With none
				// present, "Song" stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
						title += year;
					
					title += ")";
				}
				
				// Only titled items get the uri appended here; an untitled item already shows its
				// uri alone.
				if (item.hasWebLink()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					title = item.uri;
				else
					title = "";
			}
		}
		else
			title = "";
		
		// An empty result stays empty instead of becoming a bare listening_to sentence, and
		// callers then substitute the app name.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}
	
	/**
	 * Storage step of the sound-setting chain. It records the request first so the dialog and the
	 * permission callback can finish it later. Request codes 1, 2 and 3 become sound types 1, 2
	 * and 4, which getSoundTypeName names ringtone, notification and alarm. Any other code only
	 * clears the pending values.
	 */
	private void handleStoragePermission(int requestCode,
	                                     int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
				                  new DialogInterface.OnClickListener() {
					                  @Override
					                  public final void onClick(DialogInterface dialog, int which) {
						                  switch (which) {
						                  case DialogInterface.BUTTON_NEGATIVE:
							                  pendingRequestCode = -1;
							                  pendingTrackIndex = -1;
							                  break;
						                  
						                  case DialogInterface.BUTTON_POSITIVE:
							                  ActivityCompat.requestPermissions(Audio173919.this,
							                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							                                                    pendingRequestCode);
							                  break;
						                  
						                  default:
							                  pendingRequestCode = -1;
							                  pendingTrackIndex = -1;
							                  break;
						                  }
					                  }
				                  },
				                  new DialogInterface.OnCancelListener() {
					                  @Override
					                  public final void onCancel(DialogInterface dialog) {
						                  pendingRequestCode = -1;
						                  pendingTrackIndex = -1;
					                  }
				                  });
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
				                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                                  requestCode);
			}
		}
		else {
			// Permission has already been granted.
			switch (requestCode) {
			case 1:
				setAsSound(trackIndex, 1);
				break;
			
			case 2:
				setAsSound(trackIndex, 2);
				break;
			
			case 3:
				setAsSound(trackIndex, 4);
				break;
			
			default:
				break;
			}
			
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds.
	 * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver. onCreate passes one day, or 0 when track info is being restored.
	 */
	private void loadPlaylistService(long maxAge) {
		final Intent loadIntent = new Intent("com.mivorio.dev540217.app647124.Audio173919.PlaylistManager.action.LOAD",
		                                     null,
		                                     this,
		                                     Audio173919_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME",
		                    "Audio173919_playlist.json");
		loadIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS",
		                    maxAge);
		
		startService(loadIntent);
	}
	
	/**
	 * Prepares the dialog fields. The != test against TrackResult.empty() compares references, so
	 * only that exact empty instance, or null, takes the title-only path.
	 */
	private void fillTrackInfo(AudioItem item, TrackResult result) {
		if (result != null && result != TrackResult.empty()) {
			String separator = System.getProperty("line.separator");
			
			// When the stream reports a song title, the dialog title becomes the item title, a
			// blank line, then the song. For example, "Radio" and "Tune" give "Radio", two
			// separators, "Tune".
			if (result.getSongTitle().length() > 0)
				trackInfoTitle = item.title + separator + separator + result.getSongTitle();
			else
				trackInfoTitle = item.title;
			
			// Builds the listener block one line per figure: online or offline from a nonzero
			// online flag, then current and unique listeners in one string, then peak, maximum and
			// bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(result.online != 0
					        ? getString(R.string.metadata_status_online)
					        : getString(R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
					                  Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
					                  Integer.valueOf(result.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners,
					                  Integer.valueOf(result.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate,
					                  Integer.valueOf(result.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		
		// Artist, album and year are cleared for every item, so onPrepareDialog hides those
		// sections after any call here. The description comes from the item, not from the result.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/**
	 * Clears the fetch state at once, then posts the dialog change to the handler so it runs on
	 * the UI thread. Inside, progress dialog 3 is removed before dialog 2 is shown, and the scroll
	 * offset is reset so a new track opens at the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		metadataTask = null;
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * SEQUENTIAL and unknown modes reset the shuffle drawable with the muted icon color. SHUFFLE
	 * only retints to the primary color and keeps the current drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (imageButton != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			
			case SHUFFLE:
				imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to both the local and the service playlist, redraws the indicator, persists
	 * the mode and shows an optional toast. The options menu passes null to skip the toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode,
	                             String message) {
		// Update the playlist parameters.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			
			// When both fields hold the same object, as after onServiceConnected adopts the
			// service playlist, the shuffle above has already made the orders match, so no second
			// reshuffle happens. With no local playlist, the service playlist is always
			// reshuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Don't shuffle again when the order already matches.
				boolean differentPlaylist = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (differentPlaylist)
					servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator(mode);
		
		// Save the setting.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null) {
				prefsEditor.putString(SHUFFLE_PREFERENCE_KEY, mode.name());
				prefsEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * OFF and unknown modes show the plain repeat icon, muted. ONE_TRACK switches to the
	 * repeat-one drawable, and ALL_TRACKS uses the plain icon; both are tinted with the primary
	 * color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Unlike shuffle, the service gets the repeat mode through its own setter rather than through
	 * a field on its playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
	                           String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		if (playlist != null)
			playlist.repeatMode = mode;
		
		updateRepeatIndicator(mode);
		
		// Save the setting.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null) {
				prefsEditor.putString(REPEAT_PREFERENCE_KEY, mode.name());
				prefsEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Dismissing
	 * without pressing a button goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * The pause button shows only while the service plays this playlist, so playback of another
	 * playlist leaves the play button visible. Both buttons are looked up once and cached.
	 */
	private void updateControlVisibility(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * A track counts as cached only when the cache service is bound and the file at its cache path
	 * exists on disk.
	 */
	private boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * True for any non-null uri other than lastBadHtml, so when lastBadHtml is null every non-null
	 * uri counts as new.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}
	
	/**
	 * Write-settings step, taken before the storage step when canWriteSettings is false.
	 * Confirming opens the system screen for this package with request code 50, and
	 * onActivityResult continues from there.
	 */
	private void requestWriteSettingsPermission(int requestCode,
	                                            int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		                  new DialogInterface.OnClickListener() {
			                  @Override
			                  public final void onClick(DialogInterface dialog, int which) {
				                  switch (which) {
				                  case DialogInterface.BUTTON_NEGATIVE:
					                  pendingRequestCode = -1;
					                  pendingTrackIndex = -1;
					                  break;
				                  
				                  case DialogInterface.BUTTON_POSITIVE:
					                  final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					                  intent.setData(Uri.parse("package:com.mivorio.dev540217.app647124"));
					                  startActivityForResult(intent, 50);
					                  break;
				                  
				                  default:
					                  pendingRequestCode = -1;
					                  pendingTrackIndex = -1;
					                  break;
				                  }
			                  }
		                  },
		                  new DialogInterface.OnCancelListener() {
			                  @Override
			                  public final void onCancel(DialogInterface dialog) {
				                  pendingRequestCode = -1;
				                  pendingTrackIndex = -1;
			                  }
		                  });
	}
	
	// Hands the given playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				Playlist.sync();
				
				// The comparison uses the activity's playlist field. PlaylistManagerReceiver
				// assigns that field before calling, so there it is the same object as
				// newPlaylist. A differing playlist from another source returns early and leaves
				// the service untouched.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.hasSameSource(newPlaylist))
						return;
					
					// Finds the track to keep selected. It uses the service's current index if
					// that item is still the service's current item, otherwise it searches
					// newPlaylist by item, then by uri. For example, index 4 no longer matching,
					// with the current item found at 7 by uri, selects 7. Not found leaves -1,
					// which isValidIndex rejects.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				
				// The service's state is copied even when the two playlists were equal.
				newPlaylist.playerState = audioService.getState();
			}
			
			// Also reached when the service has no playlist; the service then gets newPlaylist
			// with no index or state changes.
			audioService.setPlaylist(newPlaylist);
			audioService.resumeOffset = 0;
		}
	}
	
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}
	
	/**
	 * Resolves primaryColor from the argument, or from the toolbar theme's text color when the
	 * argument is -1. It then derives iconColor as a secondary shade when the theme exists, and
	 * tints the controls. onCreate passes -1, and onToolbarSwatchReady passes the swatch
	 * foreground.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// If the toolbar_theme attribute is missing, primaryColor keeps its previous value.
			if (themeId != 0)
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
		}
		else
			primaryColor = color;
		
		iconColor = primaryColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(primaryColor);
		
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(primaryColor);
		
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(primaryColor);
	}
	
	/**
	 * Final step of the chain. It refuses with a toast when external storage is not mounted, there
	 * is no playlist, the index is invalid, the item is a live stream, or a ringtone (type 1) is
	 * requested on a device without phone support. Otherwise SetRingtoneService receives the item,
	 * the playlist folder and the type.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
						               getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
						               Toast.LENGTH_LONG).show();
					}
					else if (!isCellularCapable() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_TYPE", type);
						
						startService(intent);
					}
				}
				else
					Toast.makeText(this,
					               R.string.error_could_not_get_selected_item,
					               Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this,
				               R.string.error_no_playlist,
				               Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this,
			               getString(R.string.unable_to_set_no_external_storage,
			                         getSoundTypeName(type)),
			               Toast.LENGTH_LONG).show();
	}
	
	private void setTotalTimeText(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}
	
	/**
	 * Moves the selection, hands the whole playlist to the service and starts it with TRACK_INDEX.
	 * Without a connected service or an adapter item, only the selection moves. titleView is
	 * nulled so the next syncSeekBar fetches the now-playing text again, and an unbound service is
	 * bound with the same intent.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
		if (audioItem != null && audioService != null) {
			// Reset the playlist for the service.
			audioService.setPlaylist(playlist);
			audioService.resumeOffset = 0;
			audioService.setResuming(false);
			
			// Start the player service.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Reset for most current information.
			titleView = null;
			
			// If the service is not already bound, then bind it.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
			else
				syncSeekBar();
		}
	}
	
	private void setCurrentTimeText(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	/**
	 * Maps sound types to display names: 1 is ringtone, 2 is notification and 4 is alarm. Any
	 * other type throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
		
		switch (type) {
		case 1:
			name = getString(R.string.ringtone);
			break;
		
		case 2:
			name = getString(R.string.notification_sound);
			break;
		
		case 4:
			name = getString(R.string.alarm_sound);
			break;
		
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return name;
	}
	
	/**
	 * Records the text in statusText even when the view is missing, so it can still be saved and
	 * restored.
	 */
	private void setTitleText(String title) {
		statusText = title;
		
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		
		if (titleView != null)
			titleView.setText(title);
	}
	
	/**
	 * Builds an empty playlist that carries the current modes and this class name, and stores it
	 * as the manager's current playlist. It then asks the manager to expand it from the track
	 * resource arrays and save the result. The answer is a PLAYLIST_EXPANDED broadcast, or ERROR
	 * with ERROR_EXPANDING; both stop the refresh animation started here.
	 */
	private void refreshPlaylist() {
		final Intent expandIntent = new Intent("com.mivorio.dev540217.app647124.Audio173919.PlaylistManager.action.EXPAND",
		                                       null,
		                                       getApplicationContext(),
		                                       Audio173919_PlaylistManager.class);
		
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio173919/playlist_647124_540217_173919";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		
		Audio173919_PlaylistManager.setCurrentPlaylist(expander.toPlaylist());
		
		expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID",
		                      R.array.Audio173919_track_files);
		expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID",
		                      R.array.Audio173919_track_titles);
		expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		                      R.array.Audio173919_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		                      R.array.Audio173919_track_types);
		expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME",
		                      "Audio173919_playlist.json");
		expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		                      true);
		
		startService(expandIntent);
		
		startRefreshAnimation();
	}
	
	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It then restores the scroll
	 * position saved by savePosition, or 0 when none was saved.
	 */
	private void setupAdapter() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(new PlaylistAdapter(this,
				                                            this,
				                                            this,
				                                            playlist,
				                                            R.layout.audio_list_row_audio173919));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			
			// Restore scroll position.
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				int listIndex = sp.getInt("listIndex", 0);
				
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			
			// The condition reads as "stopped, or paused on another playlist". A stopped service
			// plays track 0; a paused one does so only when its playlist belongs elsewhere, so a
			// paused track from this playlist stays paused. pendingRefresh is cleared either way.
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.hasSameSource(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
				
				pendingRefresh = false;
			}
		}
	}
	
	/**
	 * Reads the stored mode, defaulting to OFF. valueOf either returns a constant or throws, so
	 * the fallback chain runs only when getSharedPreferences returns null; it then prefers the
	 * local playlist, then the service.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_PREFERENCE_KEY, Playlist.RepeatMode.OFF.name()));
		
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		
		return mode;
	}
	
	/**
	 * Same lookup as getRepeatMode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_PREFERENCE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}
	
	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * player state and current index, into the activity's private preferences. Nothing is saved
	 * before the layout manager exists.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (index == -1)
				index = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					
					// Save the player state.
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					prefsEditor.commit();
				}
			}
		}
	}
	
	/**
	 * Gate for most UI updates. It is true only when the service is known and holds a playlist
	 * from the same source as this screen's.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
		       playlist != null &&
		       playlist.hasSameSource(audioService.getPlaylist());
	}
	
	/**
	 * Before API 23 no runtime grant is needed, so the write-settings step is skipped.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE disables ringtone
	 * setting.
	 */
	private boolean isCellularCapable() {
		TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Expands the refresh item's action view as the progress indicator. Before the menu exists,
	 * the request is remembered in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}
	
	/**
	 * Also cancels a deferred start, so a menu created later does not show progress.
	 */
	void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		
		startProgressWhenReady = false;
	}
	
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
			seekBar.setProgress(0);
		
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Looks the seek bar up again on every call, because onStop drops the cached one. The bar is
	 * enabled only while the service plays this playlist. When the service is prepared, the bar
	 * takes the duration as its max, the current position, both labels and, while playing, the
	 * one-second updater.
	 */
	private void syncSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		// Sync the seek bar to the service.
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					
					// The title is fetched only when titleView is null; playTrack and onStop null
					// it to force a refresh.
					if (titleView == null)
						setTitleText(audioService.getNowPlayingText());
					
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.formatTime(duration));
					else
						setTotalTimeText("0:00");
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else {
					seekBar.setProgress(0);
				}
				
				// The listener is replaced on each sync. The fromUser check keeps programmatic
				// updates from the updater and from broadcasts from seeking the service. A user
				// drag seeks only when this playlist is playing, but the label follows the thumb
				// either way.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(SeekBar seekBar,
							                                    int progress,
							                                    boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isPlayingThisPlaylist())
										audioService.seekTo(progress);
									
									setCurrentTimeText(TimeFormatter.formatTime(progress));
								}
							}
							
							@Override
							public final void onStartTrackingTouch(SeekBar seekBar) {
							}
							
							@Override
							public final void onStopTrackingTouch(SeekBar seekBar) {
							}
						}
				);
				
				updateControlVisibility(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * The save intent carries only the file name. The playlist itself goes through the manager's
	 * static current playlist, so that is set before startService.
	 */
	private void savePlaylist() {
		// Save the current playlist.
		final Intent saveIntent = new Intent("com.mivorio.dev540217.app647124.Audio173919.PlaylistManager.action.SAVE",
		                                     null,
		                                     this,
		                                     Audio173919_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME",
		                    "Audio173919_playlist.json");
		
		Audio173919_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(saveIntent);
	}
	
	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}
	
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * Negative positions, such as a row that is no longer bound, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Each item's group id names the action, and its item id carries the track position, which
	 * onContextItemSelected decodes. Track info needs a non-null item, ringtone also needs phone
	 * support, and the other entries follow their enabled flags.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu,
	                                          int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			// Set the dialog title.
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (ringtoneMenuEnabled && isCellularCapable())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			
			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			
			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio173919_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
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
		return themeHelper.canReachParent(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Request code 50 comes from the write-settings screen opened by
	 * requestWriteSettingsPermission. If writing is now allowed, the saved request continues to
	 * the storage step; otherwise the pending values are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					handleStoragePermission(pendingRequestCode, pendingTrackIndex);
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Play hands the whole playlist to the service and starts it at the playlist's current index,
	 * or 0 without a playlist. Pause and stop just send the matching action.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			
			if (id == R.id.play) {
				if (audioService != null) {
					// Reset the playlist for the service.
					audioService.setPlaylist(playlist);
					audioService.resumeOffset = 0;
					
					// Start the player service.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev) {
				// While the service plays this playlist, previous and next go to the service.
				// Otherwise only the local selection moves and the list is redrawn.
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					// Just move the selection.
					playlist.previous();
					
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					// Just move the selection.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle) {
				// The toggle is based on the stored mode, not on the playlist field.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				Playlist.RepeatMode mode = getRepeatMode();
				
				switch (mode) {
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
	
	/**
	 * The item id is the track position and the group id is the action. Every known group counts
	 * as handled even when its flag or a null check blocks it. Unknown groups and id -1 go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		
		int selectedIndex = item.getItemId();
		if (selectedIndex != -1) {
			switch (item.getGroupId()) {
			// Groups 1 to 3 pass through the write-settings step first when that permission is
			// missing, then through the storage step.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings())
						handleStoragePermission(1, selectedIndex);
					else
						requestWriteSettingsPermission(1, selectedIndex);
				}
				break;
			
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings())
						handleStoragePermission(2, selectedIndex);
					else
						requestWriteSettingsPermission(2, selectedIndex);
				}
				break;
			
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings())
						handleStoragePermission(3, selectedIndex);
					else
						requestWriteSettingsPermission(3, selectedIndex);
				}
				break;
			
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent;
					
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedIndex);
						if (audioItem != null) {
							// A missing playlist or item gives a toast. An item that yields no
							// text falls back to listening_to with the app name.
							String shareMessage = buildNowPlayingText(audioItem);
							
							if (shareMessage.length() == 0)
								shareMessage = getString(R.string.listening_to,
								                         AppColors.getAppName(this, accentColor));
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						}
						else {
							Toast.makeText(this,
							               R.string.error_could_not_get_selected_item,
							               Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedIndex);
					
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// onPrepareDialog for id 3 reads pendingItem to start the fetch, so it is
						// set before showDialog.
						pendingItem = audioItem;
						
						showDialog(3);
					}
				}
				break;
			
			// Groups 11 and 12 differ only in the last download argument and the AUTOPLAY extra:
			// 11 passes true, 12 passes false. Live streams and items that are not downloadable
			// are skipped. Without a bound cache service, the request is sent as a DOWNLOAD
			// intent.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedIndex);
					
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true);
						}
						else {
							final Intent intent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD",
							                                 null,
							                                 getApplicationContext(),
							                                 AudioCacheService.class);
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
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedIndex);
					
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, false);
						}
						else {
							final Intent intent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD",
							                                 null,
							                                 getApplicationContext(),
							                                 AudioCacheService.class);
							intent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", false);
							
							startService(intent);
						}
					}
				}
				break;
			
			// Cancelling needs the bound cache service; there is no intent fallback.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(selectedIndex);
					
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				break;
			
			// Groups 14 and 15 both play the chosen track.
			case 14:
				playTrack(selectedIndex);
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
			
			case 15:
				playTrack(selectedIndex);
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
			
			// Pause (16) and stop (17) act only when the chosen row is the service's current track
			// on this playlist, and they turn resuming off first.
			case 16:
				if (audioService != null && playlist != null
				    && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
					audioService.resumeOffset = 0;
					audioService.setResuming(false);
					
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			
			case 17:
				if (audioService != null && playlist != null
				    && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
					audioService.resumeOffset = 0;
					audioService.setResuming(false);
					
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			
			// Resets the saved position. A current track is also seeked to 0, and the cache's
			// stored progress is zeroed when the cache service is bound. The list is redrawn only
			// if something was reset.
			case 18:
				if (audioService != null && playlist != null) {
					boolean positionReset;
					
					if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
						audioService.resumeOffset = 0;
						audioService.setResuming(false);
						audioService.seekTo(0);
						
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(selectedIndex), 0);
						
						positionReset = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(selectedIndex), 0);
						positionReset = true;
					}
					else
						positionReset = false;
					
					if (positionReset) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			
			// Deletes the cached file directly through the bound service, or with a DELETE intent
			// otherwise.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedIndex);
					
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							final Intent intent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DELETE",
							                                 null,
							                                 getApplicationContext(),
							                                 AudioCacheService.class);
							intent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", audioItem.uri);
							
							startService(intent);
						}
					}
				}
				break;
			
			default:
				return super.onContextItemSelected(item);
			}
			
			handled = true;
		}
		else
			handled = super.onContextItemSelected(item);
		
		return handled;
	}
	
	/**
	 * Sets things up in order: controls, list, restored state, then the playlist. If the manager
	 * is busy, this screen waits for its broadcast. Otherwise an expandable playlist is loaded
	 * through the manager, and a fixed one is built directly from the track arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio173919_activity_title);
		
		// ********* Media playback button setup **********
		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated view keep the id from its layout instead of taking a new
			// one.
			musicControlsStub.setInflatedId(View.NO_ID);
			
			if (musicControlsStub.inflate() == null)
				musicControlsStub.setVisibility(View.GONE);
		}
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		
		if (accentColor == -1)
			accentColor = AppColors.getAppNameId(this);
		
		boolean trackInfoPending;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			// Check if we were getting track information.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item or an open dialog both count as track info in progress.
			trackInfoPending = pendingItem != null ? true : showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;
		
		pendingRefresh = false;
		
		// A load or expansion already running is left to finish, and its broadcast delivers the
		// playlist.
		if (!Audio173919_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
			                                           R.array.Audio173919_track_types,
			                                           R.array.Audio173919_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// 24 * 3600000 is 86,400,000, well inside int range before it widens to long.
				long staleTime = 24 * 3600000; // 1 day in milliseconds
				
				// Don't let a restored track info view wait for a stale playlist check.
				if (showingTrackInfo || trackInfoPending)
					staleTime = 0;
				
				loadPlaylistService(staleTime);
			}
			else {
				// Fixed playlists are built in place and shown at once, with modes taken from
				// preferences.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio173919/playlist_647124_540217_173919";
				expander = expander.addTracks(this,
				                               R.array.Audio173919_track_files,
				                               R.array.Audio173919_track_titles,
				                               R.array.Audio173919_track_descriptions,
				                               R.array.Audio173919_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				
				playlist = expander.toPlaylist();
				
				setupAdapter();
			}
		}
		else {
			// After recreation the flags come from the bundle, so they are recomputed only on a
			// fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
				                                           R.array.Audio173919_track_types,
				                                           R.array.Audio173919_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audio173919_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		
		setVolumeControlStream(3);
		
		AdManager.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display displayInfo = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (displayInfo != null)
			rotation = displayInfo.getRotation();
		
		// Theme-derived colors apply until onToolbarSwatchReady supplies the swatch colors.
		applyThemeColors(-1);
	}
	
	/**
	 * Dialog 2 shows track info and keeps its view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; both OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate
	 * progress dialog. When a task is running, cancelling it stops the fetch and removes the
	 * dialog, so the next showDialog(3) builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						
						pendingItem = null;
						
						removeDialog(3);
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
	
	/**
	 * Share is forced into the action bar when enabled, and removed otherwise. The refresh item is
	 * kept only when needRefreshAction is set, and a progress start deferred by
	 * startRefreshAnimation runs now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Clearing audioService makes the null checks in any later posted work skip their service
	 * calls.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		pendingItem = null;
		
		audioService = null;
	}
	
	/**
	 * Returns true when handled, and otherwise the superclass result. Shuffle items report false,
	 * so the superclass sees them too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		switch (item.getItemId()) {
		case R.id.share:
			String shareText = "";
			
			// Sharing prefers the service's now-playing text, ignoring it when it equals the
			// no_track string, and appends the current item's uri for items with a web link.
			// Without a prepared service it uses the playlist's current item. Empty text becomes
			// listening_to with the app name.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					shareText = getString(R.string.listening_to, title);
				
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasWebLink()) {
					if (shareText.length() > 0)
						shareText += " ";
					shareText += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildNowPlayingText(playlist.getCurrentItem());
			}
			
			if (shareText.length() == 0)
				shareText = getString(R.string.listening_to,
				                      AppColors.getAppName(this, accentColor));
			
			// Create the text message with a string
			final Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_TEXT, shareText);
			
			startActivity(send);
			
			handled = true;
			break;
		
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			
			handled = true;
			break;
		
		case R.id.refresh:
			savePosition();
			
			refreshPlaylist();
			
			getEventName();
			getActivityTitleForAnalytics();
			
			handled = true;
			break;
		
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		
		// Repeat choices need a playlist; without one, the item goes to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else
				handled = false;
			break;
		
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else
				handled = false;
			break;
		
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else
				handled = false;
			break;
		
		// Always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			
			handled = true;
			break;
		
		default:
			handled = false;
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		savePosition();
		
		configChanging = false;
	}
	
	/**
	 * Runs on every showDialog. Dialog 2 is refilled from the trackInfo fields each time, and
	 * dialog 3 starts a new fetch each time it is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleTextView.setText(trackInfoTitle);
					else
						titleTextView.setText(getString(R.string.track_has_no_title));
				}
				
				// Artist
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}
				
				// Album
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}
				
				// Year
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}
				
				// Shoutcast
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}
				
				// Description
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						
						// The scroll is posted so it runs after the dialog's text has been laid
						// out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// A live stream with a new uri gets a MetadataFetchTask, while a stream whose uri
			// equals lastBadHtml gets an empty result at once. Other items use AssetTrackInfoTask
			// for assets and FileTrackInfoTask otherwise. Each callback receives this activity and
			// the item.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						
						// Fetch the stream metadata.
						MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio173919MetadataCallback(this, item));
						metadataTask = fetchTask;
						
						fetchTask.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, TrackResult.empty());
					}
				}
				else {
					pendingItem = item;
					
					TrackInfoCallback resultHandler = new Audio173919TrackInfoCallback(this, item);
					
					if (item.isAsset()) {
						AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(resultHandler);
						metadataTask = assetTrackInfoTask;
						
						try {
							String filename = item.uri;
							String folderPath = playlist != null ? playlist.folder : null;
							// The asset path joins a non-empty folder and the uri with a slash;
							// for example, "music" and "a.mp3" give "music/a.mp3". A null or empty
							// folder uses the uri alone.
							String searchPath = folderPath != null && !"".equals(folderPath) ?
							                    (folderPath + "/" + filename) : filename;
							
							assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(searchPath)});
						}
						catch (IOException e) {
							// If the asset cannot be opened, the dialog still opens with the
							// item's title and description only.
							e.printStackTrace();
							
							metadataTask = null;
							pendingItem = null;
							
							if (handler != null) {
								handler.post(new Audio173919ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else {
						FileTrackInfoTask trackInfoTask = new FileTrackInfoTask(resultHandler);
						metadataTask = trackInfoTask;
						
						trackInfoTask.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null) {
				// With no pending item, for example after a restore with nothing left to fetch,
				// the progress dialog is removed and the failure shown instead of waiting forever.
				handler.post(new Audio173919ErrorToastRunnable(this));
			}
		}
	}
	
	/**
	 * Checks the submenu entries that match the stored modes; an unknown repeat mode shows as off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
				                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			
			if (subMenu != null) {
				int id;
				Playlist.RepeatMode mode = getRepeatMode();
				
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				
				MenuItem checkedItem = subMenu.findItem(id);
				
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The track comes from pendingTrackIndex, because the callback carries only the request code.
	 * Both pending values are cleared afterwards for every code, whether granted or denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, 1);
			break;
		
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, 2);
			break;
		
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsSound(pendingTrackIndex, 4);
			break;
		
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Only expandable playlists react. An EXPANDED manager status triggers a fresh expansion, and
	 * SAVED reloads with a one-day (86,400,000 ms) max age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.onRestart();
			
			PlaylistStatus status = Audio173919_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				refreshPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistService(86400000L);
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
		// Marks a configuration change; onPause resets the flag.
		configChanging = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The keys mirror the restore code in onCreate. pendingItem is written only when present, and
	 * the scroll offset is read from the dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// playerType is refreshed on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binds once per start with the START action. bindRequested blocks a second bind until
		// onStop unbinds.
		if (!serviceBound && !bindRequested) {
			// Bind the audio service the first time this activity is started.
			bindRequested = true;
			
			Intent intent = new Intent("com.mivorio.dev540217.app647124.audio.action.START",
			                           null,
			                           this,
			                           AudioService.class);
			intent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
			
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// sets the field back to null, so each start holds exactly one registration.
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540217.app647124.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
				registerReceiver(serviceReceiver, filter);
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.Audio173919.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app647124.Audio173919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app647124.Audio173919.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app647124.Audio173919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app647124.Audio173919.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
		
		// On a first start this runs before the bind completes, so with no service yet it disables
		// the seek bar; onServiceConnected syncs again.
		syncSeekBar();
	}
	
	@Override
	protected void onStop() {
		// Teardown mirrors onStart. The playlist is saved unless the manager is already saving or
		// expanding, the cache pass is cancelled, the audio service is unbound, and all three
		// receivers are unregistered.
		super.onStop();
		
		// Save the playlist.
		if (playlistExpandable && !Audio173919_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Any requested bind is released here, including one still in progress or one whose
		// service disconnected, so the next onStart binds again.
		if (bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Blinking restarts from onServiceConnected when the service is bound again in onStart.
		if (blinker != null)
			blinker.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);
		
		// The cached views are dropped so the next start looks them up again and fetches the title
		// again.
		titleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// A background of -1 leaves the controls' background unchanged, but the foreground color
		// is applied either way.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		
		applyThemeColors(foregroundColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/*
        BroadcastReceiver for SetRingtoneService broadcasts.
    */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Both ringtone broadcasts are received without any visible effect.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do once the sound is set.
			}
			else if ("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported here.
			}
		}
	}
	
	/*
        BroadcastReceiver for PlaylistManager broadcasts.
    */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev540217.app647124.Audio173919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before playlist is replaced, so it compares against the old playlist.
				// It is true when the service has no playlist, or one from the same source as the
				// screen's previous playlist.
				final boolean updateService = !(audioService == null
				                                || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameSource(playlist));
				
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio173919_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					setupAdapter();
					updateModeIndicators();
					// Only a load saves here; an expansion saves itself through
					// SAVE_AFTER_EXPANDING.
					savePlaylist();
					
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumeOffset = 0;
					}
					
					syncSeekBar();
					
					// Update the blinker if necessary.
					if (audioService != null && isPlayingThisPlaylist()
					    && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("com.mivorio.dev540217.app647124.Audio173919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, so expand a new one.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev540217.app647124.Audio173919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean updateService = !(audioService == null
				                                || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameSource(playlist));
				
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist expandedPlaylist = Audio173919_PlaylistManager.getCurrentPlaylist();
				
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					setupAdapter();
					updateModeIndicators();
					
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.resumeOffset = 0;
					}
				}
				
				// Stops the animation even when no playlist came back.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev540217.app647124.Audio173919.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusType = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS");
				
				if (statusType != null) {
					// valueOf needs a PlaylistStatus constant name, so a broadcast with any other
					// status is ignored. Only ERROR_EXPANDING changes anything here.
					PlaylistStatus status;
					try {
						status = PlaylistStatus.valueOf(statusType);
					}
					catch (IllegalArgumentException e) {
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
	
	/**
	 * Ignores every broadcast it receives.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/*
        BroadcastReceiver for AudioService broadcasts.
    */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service plays this playlist, so broadcasts about
		 * another playlist leave this screen alone.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
					
					// valueOf needs a PlaybackState constant name. A missing or unknown STATE
					// extra would throw, so such a broadcast is ignored.
					if (state == null)
						return;
					AudioService.PlaybackState playbackState;
					try {
						playbackState = AudioService.PlaybackState.valueOf(state);
					}
					catch (IllegalArgumentException e) {
						return;
					}
					// Preparing shows pause and resets the bar to 0:00. Stopped resets, shows
					// play, and blanks the title unless it reads no_track. Playing resyncs fully,
					// and Paused shows play and blinks. The rows are redrawn after any valid
					// state.
					switch (playbackState) {
					case Preparing:
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());
						
						updateControlVisibility(true);
						stopBlinking();
						
						if (seekBar != null)
							seekBar.setProgress(0);
						
						setCurrentTimeText("0:00");
						break;
					
					case Stopped:
						resetSeekBar();
						updateControlVisibility(false);
						stopBlinking();
						
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTitleText("");
						break;
					
					case Playing:
						syncSeekBar();
						updateControlVisibility(true);
						stopBlinking();
						break;
					
					case Paused:
						updateControlVisibility(false);
						startBlinking();
						break;
					
					default:
						break;
					}
					
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev540217.app647124.extra.SEEK_POSITION", 0);
						
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
				}
				else if ("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. While the service is stopped, other text is
					// blanked unless the title already reads no_track.
					if (text == null || text.length() == 0)
						text = getString(R.string.no_track);
					else if (audioService != null
					         && audioService.getState() == AudioService.PlaybackState.Stopped
					         && statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
					
					setTitleText(text);
				}
				else if ("com.mivorio.dev540217.app647124.broadcast.ERROR".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.ERROR_MESSAGE");
					if (text != null)
						setTitleText(text);
				}
			}
		}
	}
	
	// Brings the cache states of the playlist's tracks in line with the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be assigned before execute, since doInBackground reads the activity's playlist,
		 * services and isCached without a null check.
		 */
		Audio173919 activity;
		
		@Override
		protected final Object doInBackground(Object[] items) {
			boolean changed;
			
			if (activity.playlist != null && activity.cacheService != null) {
				boolean onlineCapable = NetworkState.isAvailable();
				boolean onWifi = NetworkState.isDownloadAllowed();
				
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
					// With a playlist from another source, AudioItem.empty() is used as the
					// current item for the isSameTrack test.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.getCount();
					changed = false;
					
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean itemIsCurrentItem = audioItem.isSameTrack(currentItem);
							
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								
								// A cached flag is cleared when NetworkState.isAvailable is false
								// or when the file is missing on disk.
								if (cacheItem.cached && !(onlineCapable && activity.isCached(uri))) {
									activity.cacheService.setCached(uri, false);
									changed = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED entries are requested again only when
								// NetworkState.isDownloadAllowed is true. Otherwise, PLAYING or
								// STREAMING entries that are not the service's current track on
								// this playlist are set to STOPPED.
								if (onWifi && state == CacheItem.CacheState.QUEUED) {
									// Relaunch the request.
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										activity.cacheService.download(audioItem.uri, false, false);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								         && (!samePlaylist || !itemIsCurrentItem)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// Correct the state of the current active track if necessary.
							if (samePlaylist && itemIsCurrentItem) {
								// The current track is set to STREAMING, PLAYING or PAUSED from
								// the service, and a stopped service leaves it as is. Each of
								// these writes counts as a change.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service, only the cached flags are corrected.
					int count = activity.playlist.getCount();
					changed = false;
					
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).cached
							    && !(onlineCapable && activity.isCached(uri))) {
								activity.cacheService.setCached(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
				
				changed = false;
			}
			
			return (new Boolean(changed));
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object object) {
			// Redraws the list only for a pass that finished uncancelled and changed something. A
			// cancelled pass ends in the empty onCancelled.
			final Boolean changed = (Boolean) object;
			
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
