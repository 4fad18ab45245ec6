/*
 * Shows an audio playlist in a RecyclerView with transport, shuffle and repeat controls, and
 * drives playback through a bound AudioService. The list comes straight from resource arrays or,
 * when it needs expanding, from Audio173917_PlaylistManager, whose broadcasts hand it back to
 * PlaylistManagerReceiver. Each time a list arrives or the service connects, the two lists are
 * reconciled by source so both share tracks and position. Shuffle and repeat modes live in shared
 * preferences and are reapplied to every new list. The track-info flow runs from a progress
 * dialog, through a background task and its callback, to an info dialog.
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
 * Registers itself as the click listener of the control buttons and as the row click and row
 * context-menu listener of PlaylistAdapter, so one instance handles all user input for the list.
 */
public class Audio173917 extends MivorioActivity 
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	private static final String ACTIVITY_TITLE = "Audio";
	
	/**
	 * Both file names are handed to other components: the playlist file to
	 * Audio173917_PlaylistManager for loading, saving and expanding, and the cache index to
	 * AudioCacheService when it connects.
	 */
	private static final String PLAYLIST_FILENAME = "Audio173917_playlist.json";
	private static final String CACHE_INDEX_FILENAME = "Audio173917_cache.dat";
	
	/**
	 * Shuffle and repeat modes are stored in this file as enum constant names. The list scroll
	 * position goes to the activity's own getPreferences store instead.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev540217.app647124.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Ids of the two managed dialogs: the progress dialog shown while info is fetched, and the
	 * info dialog that replaces it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Codes 1 to 3 serve both as runtime permission request codes and, through pendingRequestCode,
	 * as the selector for which sound type to set. Code 50 is only the activity-result code of the
	 * system write-settings screen.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.NavigationHelper navHelper = new MivorioActivity.NavigationHelper();

	private int toolbarColor;
	
	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is missing, so
	 * onSaveInstanceState can restore it and the receivers can compare it with the no_track
	 * string.
	 */
	private String statusText;
	
	// Service for playing audio
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * bindingStarted is set as soon as bindService is called, before the connection reports back.
	 * This lets onStop unbind a binding that has not connected yet and stops onStart from binding
	 * twice.
	 */
	private boolean serviceBound = false;
	private boolean bindingStarted = false;
	
	// Service for caching
	private AudioCacheService cacheService;
	/**
	 * cacheSyncTask is cancelled and dropped in onStop; pendingCacheTask is cleared when the cache
	 * service disconnects.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	private CacheLoadTask pendingCacheTask;
	
	// Set ringtone, notification, or alarm sound
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * The three sound-setting flags start false, so onCreateItemContextMenu adds none of those
	 * rows and onContextItemSelected ignores their groups until a flag is set. Only sharing is on
	 * by default.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareVisible = true;
	/**
	 * A value of -1 in either field means no sound request is waiting. The two fields carry one
	 * request across the rationale dialog, the system settings screen and the permission result
	 * callback.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	
	// Playlist saving and loading
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;
	/**
	 * playlistExpandable is true when the list must come from Audio173917_PlaylistManager rather
	 * than straight from resources. When refreshPending is true, track 0 starts as soon as both a
	 * list and a service are present, and the flag is then cleared.
	 */
	private boolean playlistExpandable;
	private boolean refreshPending;
	
	// Track info dialog
	private View trackInfoView;
	/**
	 * State of the track-info dialog, saved and restored across recreation. trackInfoLoaded stays
	 * true from the moment the dialog content is ready until the user closes it with OK or cancel.
	 */
	int trackInfoScrollY;
	String trackName;
	String album;
	String artist;
	String composer;
	String comment;
	String filePath;
	/**
	 * gettingTrackInfo and trackInfoTask are non-null only while a fetch is in flight. The
	 * progress dialog's cancel handler and onDestroy cancel the task through trackInfoTask.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * isNewBadHtml compares this value with a live stream's uri to decide whether metadata is
	 * fetched again. It is saved and restored with the instance state.
	 */
	volatile String errorMessage;
	boolean trackInfoLoaded;
	
	private boolean retainingInstance;
	
	// RecyclerView
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * refreshItem is null until onCreateOptionsMenu keeps the refresh item, and stays null when
	 * the menu drops it. spinnerPending records a spinner request made while refreshItem was null,
	 * to be applied once the menu exists. needRefresh decides whether the refresh item stays in
	 * the menu.
	 */
	private MenuItem refreshItem;
	private boolean spinnerPending;
	private boolean needRefresh;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * -1 until onCreate resolves the app name id. The fallback share text uses it.
	 */
	int sourceId = -1;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing another.
	 */
	private Toast toast = null;
	
	// Primary color for the foreground color on all colored backgrounds
	private int primaryColor = 0xDFFFFFFF;
	// For Shuffle and Repeat indicators
	private int secondaryColor = 0xDFFFFFFF;
	
	// Whether the current time is shown on the next blink
	private boolean blinkVisible = false;
	
	/**
	 * Activities are constructed on the main thread, so runnables posted here run there.
	 * finishedDownload and onPrepareDialog post their UI work through it.
	 */
	private final Handler mainHandler = new Handler();
	
	/**
	 * Rotation of the default display at creation; -1 until onCreate reads it.
	 */
	private int displayRotation = -1;
	
	/**
	 * On connect, takes the service instance from the binder, refreshes the seek bar and
	 * reconciles the lists. If the service already holds a non-empty list from the same source,
	 * the activity adopts that object, so both share one position and state. If the service has no
	 * list or an empty one, it is given the activity's list. A non-empty list from another source
	 * is left in the service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Bound to the audio service; get the service instance from the binder
	        audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;

            updateSeekBar();

            // A track that was paused before the activity came back is flagged by the blinking
            // time right away, rather than waiting for the next state broadcast.
            if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                   blinker.start();  // Start blinking immediately
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.getCount() != 0)
                {
                    if (playlist.hasSameSource(serviceList))
                    {
                    	// Replace our list with the service's list
                    	playlist = serviceList;
                    	// Both branches clear the service's resume offset and resuming flag once
                    	// the lists are matched.
                    	audioService.resumeOffset = 0;
                    	audioService.setResuming(false);
                    	// The adapter must show the adopted list as well, or the rows would follow
                    	// the replaced list.
                    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    	if (adapter != null)
                    		adapter.setPlaylist(serviceList);
                    }
                }
                else
                {
                	// If the service has no playlist or an empty playlist, give the service the current one.
                	audioService.setPlaylist(playlist);
                	audioService.resumeOffset = 0;
                	audioService.setResuming(false);
                }
                // An autoplay requested before the service was bound happens here, once the
                // service holds the list.
                if (refreshPending)
                {
                	playTrackAt(0);
                	refreshPending = false;
                }
            }

            // The indicators follow the stored preferences, not the fields of whichever list was
            // just adopted.
            updateShuffleIndicator(loadPlaylistMode());
            updateRepeatIndicator(loadRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps pointing at the last instance until
			// onDestroy.
			serviceBound = false;
		}};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Bound to the cache service; get the service instance from the binder
	    	cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheBound = true;
            // Asks the service to load the cache index file as soon as it is bound.
            cacheService.requestCache(CACHE_INDEX_FILENAME);
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// A task queued for the cache service is dropped together with the connection.
			pendingCacheTask = null;
		}};

	// Toggles the current time while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the current-time view between hidden and shown. blinkVisible holds
			// the state to apply on the next tick; starting from false, the first tick hides the
			// time and the next shows it.
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Mirrors the service position into the seek bar and time text. It reschedules itself every
	 * 1000 ms only while the service reports playing, so the chain ends on pause or stop, and
	 * updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 from the service shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}};
	
	private static String getEventName()
	{
		// Gives "audio_event".
		return ACTIVITY_TITLE.toLowerCase() + "_event";
	}
	
	/**
	 * Example: title "Intro", artist "Band" and album "Live" give "Intro (Band, Live)", followed
	 * by the uri when the item has a web link. An empty title falls back to the uri alone, with no
	 * details and no link appended. The text is wrapped in the listening_to string; with neither
	 * title nor uri it is empty, so callers fall back to the app name.
	 */
	private String describeTrack(AudioItem item)
	{
		String desc = "";
		if (item != null) {
			desc = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			if (desc == null || desc.length() == 0)
				desc = item.uri != null && item.uri.length() > 0 ? item.uri : "";
			else
			{
				boolean needArtist = artist != null && artist.length() > 0;
				boolean needAlbum = album != null && album.length() > 0;
				boolean needYear = year != null && year.length() > 0;

				// Details are joined by ", " in the order artist, album, year, skipping empty
				// ones. For example, album "Live" and year "1999" with no artist give " (Live,
				// 1999)", and a year alone gives " (1999)".
				if (needArtist || needAlbum || needYear)
				{
					desc += " (";

					if (needArtist)
					{
						desc += artist;
						if (needAlbum)
							desc += ", " + album;
						if (needYear)
							desc += ", " + year;
					}
					else if (needAlbum)
					{
						desc += album;
						if (needYear)
							desc += ", " + year;
					}
					else if (needYear)
					{
						desc += year;
					}

					desc += ")";
				}
				if (item.hasWebLink()) {
					if (desc.length() > 0)
						desc += " ";
					desc += item.uri;
				}
			}
		}
		return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
	}
	
	/**
	 * Fills the fields that onPrepareDialog reads for the info dialog. A non-empty stream result
	 * adds its song title under the item title and builds a multi-line comment from the online
	 * flag, listener counts and bitrate. Otherwise only the item title is kept and the comment is
	 * empty.
	 */
	private void fillTrackInfo(AudioItem item, TrackResult result)
	{
		// TrackResult.empty() is compared by identity, so only that exact instance, or null, takes
		// the plain branch.
		if (result != null && result != TrackResult.empty())
		{
			String nl = System.getProperty("line.separator");
			// Example: item title "Radio One" and song title "News" give "Radio One", two line
			// separators, then "News".
			if (result.getSongTitle().length() > 0)
				trackName = item.title + nl + nl + result.getSongTitle();
			else
				trackName = item.title;
			comment = (result.online != 0 ?
					getString(R.string.metadata_status_online) :
						getString(R.string.metadata_status_offline)) +
					nl +
					getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners),
							Integer.valueOf(result.uniqueListeners)) + nl +
					getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + nl +
					getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + nl +
					getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		}
		else
		{
			trackName = item.title;
			comment = "";
		}

		// filePath receives the item description, which onPrepareDialog shows in the description
		// section.
		artist = "";
		album = "";
		composer = "";
		filePath = item.description;
	}
	
	/**
	 * Returns false when no cache service is bound or the uri is null or empty. Otherwise it
	 * checks the file at the path the cache service maps the uri to.
	 */
	private boolean cachedFileExists(String uri)
	{
		return cacheService != null && uri != null && uri.length() > 0 &&
				new File(cacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Hands newList to the service, carrying over the service's position and player state when the
	 * service already holds a list from the same source. If the service list differs from the
	 * activity's list and comes from another source, the method returns without touching the
	 * service.
	 */
	private void syncServicePlaylist(Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			Playlist svcList = audioService.getPlaylist();
			if (svcList != null)
			{
				Playlist.sync();
				// This compares the activity's playlist field, not newList. The
				// PlaylistManagerReceiver callers assign newList to playlist first, so there the
				// two are the same object.
				if (!svcList.isEqualTo(playlist))
				{
					if (!svcList.hasSameSource(newList))
						return;
					// The service's current index is reused as is while it still points at the
					// track the service is playing. Example: with svcList item 4 being the playing
					// track, newList gets index 4 directly. If item 4 no longer matches, indexOf,
					// or failing that indexOfUri, finds the track's index in newList.
					int index = svcList.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(svcList.getItem(index), audioService.getCurrentItem()))
					{
						// Try to find the current track in the new list
						AudioItem oldTrack = audioService.getCurrentItem();
						if (oldTrack != null) {
							index = newList.indexOf(oldTrack);
							if (index == -1)
							{
								// Try by file name
								index = newList.indexOfUri(oldTrack.uri);
							}
						}
						else
							index = -1;
					}
					// An index of -1 or one out of range leaves newList's own current index
					// unchanged.
					if (newList.isValidIndex(index))
						newList.setCurrentIndex(index);
				}
				// Runs whenever the service had a list, including when the two lists were equal.
				newList.playerState = audioService.getState();
			}
			// Update the service
			audioService.setPlaylist(newList);
			// The service's list is replaced even when it had none, and its resume offset is
			// cleared.
			audioService.resumeOffset = 0;
		}
	}
	
	/**
	 * Reconciles each playlist item's cache entry with the network and playback state on a
	 * background thread, and reports whether any entry changed. The activity field must be set
	 * before execute, because doInBackground reads the activity's playlist and services through
	 * it.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio173917 activity;

		@Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // canCache decides whether cached flags survive; allowQueued decides whether
                // queued downloads are restarted.
                boolean canCache = NetworkState.isAvailable();
                boolean allowQueued = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used as the current
                    // track, and the status-forcing block further down is skipped because
                    // playlistPlaying is false.
                    AudioItem currentTrack = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem item;
                    int count = activity.playlist.getCount();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);

                            // Make sure the status in the cache is correct. If we
                            // know the currently playing track, we have better
                            // information than the cache does so if the status
                            // is wrong, make the cache status match.
                            if (activity.cacheService.contains(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filePath);
                                // The cached flag is cleared when the file is missing, and also
                                // whenever the network is unavailable, because the test is
                                // !(canCache && exists). Being offline with the file present still
                                // clears it.
                                if (cacheItem.cached && !(canCache && activity.cachedFileExists(filePath))) {
                                    activity.cacheService.setCached(filePath, false);
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // A queued entry is re-issued as a download without autoplay, and
                                // only for downloadable items that are not live streams.
                                if (allowQueued && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playlistPlaying || !isCurrentTrack) {
                                        activity.cacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // For the current track the service's own state wins. Streaming,
                            // playing or paused is written even if the cache already held that
                            // state, and each write counts as a change.
                            if (playlistPlaying && isCurrentTrack) {
                                // Make sure the state matches what's playing
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.getCount();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            if (activity.cacheService.contains(filePath)
                                    && activity.cacheService.getItem(filePath).cached
                                    && !(canCache && activity.cachedFileExists(filePath))) {
                                activity.cacheService.setCached(filePath, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

		@Override
        protected final void onPostExecute(Object b)
		{
			Boolean result = (Boolean)b;
			// Nothing is redrawn after cancellation or when no entry changed. Unboxing is sound
			// because doInBackground returns a Boolean on every path.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		@Override
        protected final void onCancelled()
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{	
		@Override
        public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies playlist manager results. A loaded or expanded list replaces the activity's list,
	 * takes the stored modes and is synced into the service. A failed load falls back to
	 * expanding, and an expanding error collapses the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{	
		@Override
        public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// hadPlaylist is computed before playlist is replaced, so it compares the service's
			// list with the previous one. It is true when the service has no list or was holding
			// the old list.
			if ("com.mivorio.dev540217.app647124.Audio173917.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Playlist is now loaded from file; give the service the complete playlist.
				boolean hadPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().hasSameSource(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				Playlist newList = Audio173917_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The list must be in place before the view refresh and the save, since both
					// read the playlist field.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());
					// Only the loaded branch saves here; an expansion request already asks the
					// manager to save afterwards.
					savePlaylist();

					if (hadPlaylist)
					{
						// Repeats the hand-off already done by syncServicePlaylist when the
						// service held no list or the old list.
						audioService.setPlaylist(playlist);
						audioService.resumeOffset = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null) {
							blinker.start();  // Start blinking immediately
						}
					}
				}
			}
			else if ("com.mivorio.dev540217.app647124.Audio173917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored list could be loaded, so the list is rebuilt from resources through
				// the manager.
				expandPlaylist();
			}
			else if ("com.mivorio.dev540217.app647124.Audio173917.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Expanded from remote playlist; give the service the complete playlist.
				boolean hadPlaylist = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().hasSameSource(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
				Playlist newList = Audio173917_PlaylistManager.getCurrentPlaylist();
				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadPlaylistMode());
					updateRepeatIndicator(loadRepeatMode());

					if (hadPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumeOffset = 0;
					}
				}
				// The spinner is collapsed whether or not a list came back.
				clearFilePlayerAndListener();
			}
			else if ("com.mivorio.dev540217.app647124.Audio173917.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev540217.app647124.Audio173917.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String o = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS");
				if (o != null)
				{ 
					// A status extra that names no PlaylistStatus constant is ignored.
					PlaylistStatus status;
					try {
						status = PlaylistStatus.valueOf(o);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (status)
					{
					case ERROR_EXPANDING:
						clearFilePlayerAndListener();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Below API 23 (Marshmallow) the write-settings permission is not checked at runtime, so the
	 * result is true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	/**
	 * Returns false only when a TelephonyManager exists and reports no phone radio. A missing
	 * service counts as capable.
	 */
	private boolean isPhoneCapable()
	{
		boolean capable = true;
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			capable = false;
		return capable;
	}
	
	/**
	 * True when the service holds a list from the same source as the activity's list, whether or
	 * not audio is actually running. The receivers and button handlers use it to decide whether
	 * the service is playing this list.
	 */
	private boolean isPlaylistPlaying()
	{
		return audioService != null && playlist != null &&
				playlist.hasSameSource(audioService.getPlaylist());
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{	
		@Override
        public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Reacts to playback broadcasts only while the service holds this activity's list, so events
	 * for other lists leave the controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{	
		@Override
        public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isPlaylistPlaying())
			{
				if ("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
					// The state extra must name an AudioService.State constant. valueOf throws on
					// null or on an unknown name, so such a broadcast is ignored.
					if (state == null)
						return;
					AudioService.PlaybackState playbackState;
					try {
						playbackState = AudioService.PlaybackState.valueOf(state);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (playbackState)
					{
					// Preparing shows the pause button and the new title, and resets the time to
					// zero with the blink stopped.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again here.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						// updateSeekBar re-reads duration and position and restarts the progress
						// updater.
						updateSeekBar();
						updatePlayPauseButtons(true);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();  // Start blinking immediately
						}
						break;
					default:
						break;
					}
					// The rows are redrawn after every state change so each row's state matches
					// the service. recyclerView is expected to have been set in onCreate.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.mivorio.dev540217.app647124.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
				}
				else if ("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.NOW_PLAYING_TEXT");

					// Example: an empty or null text shows no_track. A non-empty text becomes ""
					// when the service is stopped and the current title is set but is not
					// no_track.
					if (text == null || text.length() == 0)
					{
						text = getString(R.string.no_track);
					}
					else
					{
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
							text = "";
					}

					setTrackTitle(text);

				}
				else if ("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED".equals(action))
				{

				}
				else if ("com.mivorio.dev540217.app647124.broadcast.ERROR".equals(action))
				{
					String error = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.ERROR_MESSAGE");
					if (error != null)
					{
						// An error message replaces the title text; a null message is ignored.
						setTrackTitle(error);
					}
				}
			}
	   	}
	}

	/**
	 * Both buttons share clickListener, which tells them apart by the which argument. Back or a
	 * touch outside the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
	    .setMessage(message)
	    .setPositiveButton(android.R.string.ok, clickListener)
	    .setNegativeButton(android.R.string.cancel, clickListener)
	    .setOnCancelListener(cancelListener)
	    .create()
	    .show();
	}
	
	/**
	 * Stores the request first, because the permission callbacks carry no item and must find it
	 * later. Without the storage permission, the method either shows the rationale dialog before
	 * requesting or requests directly. With the permission, the sound is set at once and the
	 * pending values are cleared.
	 */
	private void requestStorageAndSetSound(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
        	if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        		Manifest.permission.WRITE_EXTERNAL_STORAGE))
        	{
        		// confirm permission request with dialog
        		showConfirmDialog(getString(R.string.file_save_permission_request),
        				new DialogInterface.OnClickListener() {

        			@Override
							public final void onClick(DialogInterface dialog, int which) {
        				switch(which) {
                    		case DialogInterface.BUTTON_POSITIVE:
    							ActivityCompat.requestPermissions(Audio173917.this,
    									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        	        			pendingRequestCode);
                    			break;
                    		default:
                    			// Declining clears the pending request so no later result acts on
                    			// it.
                    			pendingRequestCode = -1;
                    			pendingItemIndex = -1;
                    			break;
        				}
        			}
        		},
        		new DialogInterface.OnCancelListener() {
					@Override
        			public final void onCancel(DialogInterface dialog)
        			{
        				pendingRequestCode = -1;
        				pendingItemIndex = -1;
        			}
        		});

        	}
        	else
        	{
        		ActivityCompat.requestPermissions(this,
        			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        			requestCode);
        	}
        }
        else
        {
        	int type;
        	// The request code selects the sound type. For example, code 2 with the permission
        	// already granted sets the item as the notification sound. Other codes do nothing.
        	switch (requestCode)
        	{
        	case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
        		type = RingtoneManager.TYPE_RINGTONE;
        		setAsSound(itemIndex, type);
        		break;
        	case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
        		type = RingtoneManager.TYPE_NOTIFICATION;
        		setAsSound(itemIndex, type);
        		break;
        	case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
        		type = RingtoneManager.TYPE_ALARM;
        		setAsSound(itemIndex, type);
        		break;
        	default:
        		break;
        	}
        	pendingRequestCode = -1;
			pendingItemIndex = -1;
        }
	}
	
	/**
	 * Asks for confirmation, then opens the system write-settings screen for this package. When
	 * that screen returns with code 50, onActivityResult picks up the stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
            		case DialogInterface.BUTTON_POSITIVE:
        				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        				intent.setData(Uri.parse("package:com.mivorio.dev540217.app647124"));
        		        startActivityForResult(intent, PERMISSIONS_REQUEST_WRITE_SETTINGS);
            			break;
            		default:
            			pendingRequestCode = -1;
            			pendingItemIndex = -1;
            			break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}
	
	/**
	 * Throws for any type other than ringtone, notification or alarm; the callers here pass only
	 * those three.
	 */
	private String getSoundTypeLabel(int type)
	{
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
	
	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(Audio173917.this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
		private void setTotalTimeText(String text)
		{
			if (totalTimeView == null)
				totalTimeView = (TextView)findViewById(R.id.time_total);
			if (totalTimeView != null)
				totalTimeView.setText(text);
		}

		/**
		 * Saves the first fully visible row, or 0 when no row is fully visible, together with the
		 * list's player state and current index. Nothing is saved before the layout manager
		 * exists.
		 */
		private void savePlaybackState()
		{
			// Save list position and playback state
			if (layoutManager != null)
			{
				int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
				if (firstVisibleItem == -1)
					firstVisibleItem = 0;

				SharedPreferences settings = getPreferences(MODE_PRIVATE);
				if (settings != null)
				{
					SharedPreferences.Editor editor = settings.edit();
					if (editor != null)
					{
						// refreshPlaylistView reads listIndex back to restore the scroll position.
						editor.putInt("listIndex", firstVisibleItem);
						if (playlist != null)
						{
							editor.putString("playerState", playlist.playerState.name());
							editor.putInt("currentTrack", playlist.getCurrentIndex());
						}
						// commit writes synchronously, so the values are stored before the call
						// returns.
						editor.commit();
					}
				}
			}
		}
		
		/**
		 * Selects index in the activity's list. Then, when the adapter has an item at that index
		 * and the service exists, it gives the service the list and starts playback of that index
		 * through a play intent. The adapter is expected to index rows the same way as the list,
		 * and recyclerView must be set.
		 */
		private void playTrackAt(int index)
		{
			AudioItem item = null;
			if (playlist != null)
				playlist.setCurrentIndex(index);
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				item = (AudioItem)adapter.getItem(index);
			if (item != null && audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumeOffset = 0;
				audioService.setResuming(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", index);
				// The service receives the play action and the track index as a start command, so
				// playback does not depend on the binding.
				startService(serviceIntent);

				// Nulling titleView makes the next updateSeekBar set the title from the service's
				// now-playing text.
				titleView = null;

				// If the service is not yet bound, the same intent is used to bind, and
				// onServiceConnected refreshes the seek bar once connected.
				if (!serviceBound)
				{
					bindingStarted = true;
					bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	
	/**
	 * Clears the fetch state on the calling thread and posts the dialog swap to the main thread.
	 * The runnable removes the progress dialog, fills the fields and shows the info dialog
	 * scrolled to the top.
	 */
	final void finishedDownload(final AudioItem item, final TrackResult result)
	{
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (mainHandler != null)
			mainHandler.post(new Runnable() {
				@Override
        public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					trackInfoLoaded = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
	}
	
	/**
	 * SHUFFLE only changes the tint to primaryColor and keeps whatever drawable the button has.
	 * SEQUENTIAL and any other mode restore the shuffle drawable, tinted with secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies the mode to both the activity's list and the service's list, updates the indicator
	 * and stores the mode name. A non-empty message is shown as a toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		else
			serviceList = null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;
			// The service list is reshuffled only when its order differs from the freshly shuffled
			// activity list, or when there is no activity list. A service list already in the same
			// order is not shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
				serviceList.shuffle();
		}
		updateShuffleIndicator(mode);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with
	 * primaryColor, while OFF and any other mode use secondaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
		if (img != null)
		{
			switch (mode)
			{
			case OFF:
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Sets the mode on the service first, then on the activity's list, refreshes the indicator and
	 * stores the mode name, so the next loadRepeatMode returns it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes are ignored.
		if (index >= 0)
		{
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio173917_activity_title);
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
		return navHelper.canReachParent(this, "material");
	}
	
	@Override
    protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Each row action is added with the row's playlist index as its item id and a group id naming
	 * the action. onContextItemSelected switches on the group and reads the index back from the
	 * item id.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				// Track info is offered only when the row has an item.
				menu.setHeaderTitle(item.title);
				// "Track Info"
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also requires a phone radio.
			if (ringtoneMenuEnabled && isPhoneCapable())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the write-settings screen, the stored request continues to the storage
		// permission step if the permission is now granted; otherwise it is dropped.
		if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS)
		{
	    	if (canWriteSettings())
	    	{
	    		if (pendingRequestCode != -1 && pendingItemIndex != -1)
	    		{
	    			requestStorageAndSetSound(pendingRequestCode, pendingItemIndex);
	    		}
	    	}
	    	else
	    	{
	    		pendingRequestCode = -1;
				pendingItemIndex = -1;
	    	}
		}
        // The superclass sees every result, including the write-settings one handled above.
        super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}
	
	private void updatePlayPauseButtons(boolean show)
	{
		// Pause is shown only when requested and the service holds this list. When both buttons
		// are found, exactly one of the two is visible afterwards.
		show = show && isPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (show)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Dispatches the control buttons to service intents or to mode changes. Each service action
	 * needs audioService to be set, and a click made before the first connection does nothing.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null) {
					// Play hands the service the activity's list and starts from its current
					// index, or from 0 when there is no list.
					audioService.setPlaylist(playlist);
					audioService.resumeOffset = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", index);
					serviceIntent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// The toggle reads the stored mode rather than the list's field, so it stays in
				// step with the indicator and the preferences.
				Playlist.ShuffleMode mode = loadPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = loadRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
				switch (mode)
				{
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
			else if (viewId == R.id.prev)
			{
				// Previous and next go to the service only when it holds this list. Otherwise they
				// just move the selection in the activity's list and redraw the rows.
				if (isPlaylistPlaying())
				{
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Handles row context actions by group id, with the playlist index carried in the item id; an
	 * id of -1 is not a row action. Known groups report handled even when their action is disabled
	 * or does nothing, so the superclass sees only unknown groups.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		int index = item.getItemId();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
			case 1:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStorageAndSetSound(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
					}
				}
				handled = true;
				break;
			case 2:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStorageAndSetSound(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
					}
				}
				handled = true;
				break;
			case 3:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStorageAndSetSound(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, index);
					}
				}
				handled = true;
				break;
			case 4:
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem o = playlist.getItem(index);
						if (o != null)
						{
							String message = describeTrack(o);
							// A track with neither title nor uri is shared with the app name
							// instead.
							if (message.length() == 0)
								message = getString(R.string.listening_to, AppColors.getAppName(this, sourceId));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				handled = true;
				break;
			case 6:
				// Track info
				if (playlist != null)
				{
					// Show track info dialog
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null)
					{
						item2.type.isLiveStream();
						// Showing the progress dialog triggers onPrepareDialog, which starts the
						// fetch for gettingTrackInfo.
						gettingTrackInfo = item2;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				handled = true;
				break;
			case 11:
				// Download and play
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null &&
							item2.isDownloadable() && !item2.type.isLiveStream())
					{
						// With a bound cache service the download is requested directly. Otherwise
						// the same request goes to the service as a start intent carrying the uri
						// and the autoplay flag, which is true here and false for group 12.
						if (cacheService != null)
						{
							cacheService.download(item2.uri, false, true);
						}
						else
						{
							Intent serviceIntent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", item2.uri);
							serviceIntent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", true);
							startService(serviceIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				handled = true;
				break;
			case 12:
				// Download
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null &&
							item2.isDownloadable() && !item2.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(item2.uri, false, false);
						}
						else
						{
							Intent serviceIntent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", item2.uri);
							serviceIntent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				handled = true;
				break;
			// Cancelling needs a bound cache service; without one, nothing is sent.
			case 13:
				// Cancel download
				if (playlist != null && cacheService != null)
				{
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null)
					{
						cacheService.cancelDownload(item2.uri);
					}
				}
				handled = true;
				break;
			case 14:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case 15:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Pause here, and stop in the next group, act only on the row that is current in the
			// service's list.
			case 16:
				// Pause
				if (audioService != null && playlist != null &&
						playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.resumeOffset = 0;
					audioService.setResuming(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			case 17:
				// Stop
				if (audioService != null && playlist != null &&
						playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.resumeOffset = 0;
					audioService.setResuming(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			case 18:
				// Rewind
				if (audioService != null && playlist != null)
				{
					boolean updateList;
					// The current track is sought back to 0 and also has its saved progress reset.
					// Any other row only has its saved progress reset, which needs the cache
					// service; without it, nothing is redrawn.
					if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.resumeOffset = 0;
						audioService.setResuming(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						updateList = true;
					}
					else if (cacheService != null)
					{
						// Not current track, just reset the saved position
						cacheService.setProgress(playlist.getUri(index), 0);
						updateList = true;
					}
					else
					{
						updateList = false;
					}
					if (updateList)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				handled = true;
				break;
			case 19:
				// Delete
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null)
					{
						// Delete goes straight to the bound cache service, or as a start intent
						// when none is bound.
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(item2.uri);
						}
						else
						{
							Intent serviceIntent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", item2.uri);
							startService(serviceIntent);
						}
					}
				}
				handled = true;
				break;
			default:
				break;
			}
		}
		return handled || super.onContextItemSelected(item);
	}
	
	/**
	 * True when html is non-null and differs from errorMessage. A null errorMessage makes any
	 * non-null value count.
	 */
	private boolean isNewBadHtml(String html)
	{
		boolean changed = html != null && !html.equals(errorMessage);
		return changed;
	}
	
	/**
	 * Inflates the control bar, wires the buttons and the list, and restores saved state. It then
	 * chooses where the playlist comes from: a manager request when the list is expandable, a list
	 * built from resources otherwise, or nothing yet when the manager is still busy.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio173917_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
	        stub.setLayoutResource(R.layout.music_controls);
	        // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
	        // taking one from the stub.
	        stub.setInflatedId(-1);
	        View inflated = stub.inflate();
	        if (inflated == null)
	        	stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null)
			btn.setOnClickListener(this);
		
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null)
			btn.setOnClickListener(this);
		
		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null)
			btn.setOnClickListener(this);
		
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null)
			btn.setOnClickListener(this);
		
				recyclerView = (RecyclerView) findViewById(R.id.recycler);
				recyclerView.setHasFixedSize(true);

				layoutManager = new LinearLayoutManager(this);
				recyclerView.setLayoutManager(layoutManager);

		if (sourceId == -1)
			sourceId = AppColors.getAppNameId(this);
		
		// True if the track info dialog is shown or being fetched
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			trackInfoLoaded = savedInstanceState.getBoolean("ShowingTrackInfo");
			errorMessage = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a fetch was in progress or the info dialog had loaded content.
			restoringTrackInfo = gettingTrackInfo != null ? true : trackInfoLoaded;
			trackName = savedInstanceState.getString("TrackInfoTitle");
			album = savedInstanceState.getString("TrackInfoAlbum");
			artist = savedInstanceState.getString("TrackInfoArtist");
			composer = savedInstanceState.getString("TrackInfoComposer");
			comment = savedInstanceState.getString("TrackInfoComment");
			filePath = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			spinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}
		refreshPending = false;

		if (!Audio173917_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio173917_track_types,
					R.array.Audio173917_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;
				// The manager gets a maximum age of 86400000 ms, which is 24 hours, in the normal
				// case, and 0 when track info is being restored or shown.
				loadPlaylist(!trackInfoLoaded && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// All assets are local. Create a playlist from the setup lists in resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio173917/playlist_647124_540217_173917";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio173917_track_files,
						R.array.Audio173917_track_titles, R.array.Audio173917_track_descriptions,
						R.array.Audio173917_track_types);
				// The built list takes the stored modes and this activity's class name before it
				// is converted.
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = loadPlaylistMode();
				tracks.repeatMode = loadRepeatMode();
				tracks.activityClassName = getClass().getName();
				playlist = tracks.toPlaylist();
				
				refreshPlaylistView();
			}
		}
		else
		{
			// Waiting for the playlist from the PlaylistManager
			if (savedInstanceState == null)
			{
				// A fresh start recomputes expandability; a recreated activity keeps the restored
				// values.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio173917_track_types,
						R.array.Audio173917_track_files);
			}

			if (Audio173917_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}

		// Hardware volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setup(this, (LinearLayout)findViewById(R.id.contentAdLayout));

			Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (disp != null)
				displayRotation = disp.getRotation();

		// -1 asks applyThemeColors to take its colours from the toolbar theme.
		applyThemeColors(-1);
	}
	
	/**
	 * Picks a foreground colour and a secondary colour derived from it, then tints the controls:
	 * primary for buttons and texts, secondary for the shuffle and repeat indicators. The argument
	 * -1 means resolve from the toolbar theme, and primaryColor keeps its default when the theme
	 * gives no resource. An opaque white argument, 0xFFFFFFFF, equals -1 and is treated the same
	 * way.
	 */
	private void applyThemeColors(int userPrimaryColor)
	{
		if (userPrimaryColor == -1)
		{
			int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resid != 0)
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
		}
		else
			primaryColor = userPrimaryColor;

		secondaryColor = primaryColor;
		
		int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resid != 0)
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resid), primaryColor);
		
		ImageView img = (ImageView)findViewById(R.id.play);
		if (img != null)
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		img = (ImageView)findViewById(R.id.pause);
		if (img != null)
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		TextView txt = (TextView)findViewById(R.id.track_title);
		if (txt != null)
			txt.setTextColor(primaryColor);
		
		txt = (TextView)findViewById(R.id.time_current);
		if (txt != null)
			txt.setTextColor(primaryColor);
		
		img = (ImageView)findViewById(R.id.prev);
		if (img != null)
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		img = (ImageView)findViewById(R.id.next);
		if (img != null)
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		img = (ImageView)findViewById(R.id.indicator_shuffle);
		if (img != null)
			img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		
		img = (ImageView)findViewById(R.id.indicator_repeat);
		if (img != null)
			img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		
		txt = (TextView)findViewById(R.id.time_total);
		if (txt != null)
			txt.setTextColor(primaryColor);
	}
	
	/**
	 * Builds each dialog the first time its id is shown; later showDialog calls reuse it until
	 * removeDialog discards it. The info dialog's view is kept in trackInfoView for
	 * onPrepareDialog to fill.
	 */
	@Override
    protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;
			
		case DIALOG_TRACK_INFO:
	        LayoutInflater inflater = LayoutInflater.from(this);
	        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	        dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	// Closing the dialog clears the flag so the dialog is not restored after
			    	// recreation.
			    	trackInfoLoaded = false;
			    }
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
			    public void onCancel(DialogInterface dialog) {
			    	trackInfoLoaded = false;
			    }
			})
			.create();
			break;
			
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
		        public void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch and removes the dialog so the next request builds
					// a new one. With no task running, nothing is cleared.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		}
		return dialog;
	}

	/**
	 * Share is promoted to an always-visible action. The refresh item is kept only when
	 * needRefresh is set, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);
		
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (spinnerPending)
				showRefreshSpinner();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A fetch still running is cancelled so its callback does not act on a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}
	
	/**
	 * Seeds the manager with a named list from an expander to which no tracks are added. It then
	 * asks the manager to expand the resource arrays into that list and save the result to the
	 * playlist file. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * collapses it.
	 */
	private void expandPlaylist()
	{
    	Intent expandServiceIntent = new Intent("com.mivorio.dev540217.app647124.Audio173917.PlaylistManager.action.EXPAND", null,
    			getApplicationContext(), Audio173917_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio173917/playlist_647124_540217_173917";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadPlaylistMode();
		expander.repeatMode = loadRepeatMode();
		expander.activityClassName = getClass().getName();
		
		Audio173917_PlaylistManager.setCurrentPlaylist(expander.toPlaylist());
		
		expandServiceIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173917_track_files);
		expandServiceIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173917_track_titles);
		expandServiceIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173917_track_descriptions);
		expandServiceIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173917_track_types);
		expandServiceIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandServiceIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandServiceIntent);

		showRefreshSpinner();
	}
	
	/**
	 * Share tries, in order, the service's now-playing text with the playing item's web link, then
	 * a description of the list's current item, then the app name.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		default:
			handled = false;
			break;

		case R.id.share:
		{
			String message = "";
			// Describe the track the service is playing
			if (audioService != null && audioService.isPrepared())
			{
				// The service's text is used only once the service is prepared and when the text
				// is not the no_track string. The web link comes from the service's current item
				// even when the text was skipped.
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					message = getString(R.string.listening_to, title);
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.hasWebLink())
				{
					if (message.length() > 0)
						message += " ";
					message += item2.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Describe the selected track
				message = describeTrack(playlist.getCurrentItem());
			}
			
			if (message.length() == 0)
				message = getString(R.string.listening_to, AppColors.getAppName(this, sourceId));
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			
			startActivity(shareIntent);
			handled = true;
			break;
		}

		case R.id.stop:
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
			case R.id.refresh:
			{
				// Refresh saves the scroll position before re-expanding the list.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
		// The shuffle items return false after applying the mode, so the superclass also receives
		// them.
		case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
		case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

		case R.id.repeat_mode_off:
			// The repeat items count as handled only when there is a list; without one, the mode
			// is not changed.
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;
					
		case R.id.goto_current_track:
			// Always answers with the no_current_track message.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
    protected void onPause() {
		super.onPause();
		// Saves the scroll position and player state each time the activity leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}
	
	/**
	 * Runs each time a managed dialog is shown. It fills the info dialog from the fields, or
	 * starts the fetch behind the progress dialog.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO)
		{
			// Each optional section hides its heading, separator and text together when its value
			// is empty. fillTrackInfo always blanks artist, album and composer, so those three show
			// only for file tags and restored values.
			if (trackInfoLoaded && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if (trackName != null && trackName.length() > 0)
						textView.setText(trackName);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				View line = trackInfoView.findViewById(R.id.artist_heading);
				View separator = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				boolean haveInfo = artist != null && artist.length() > 0;
				if (haveInfo)
				{
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (separator != null)
						separator.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(artist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (line != null)
						line.setVisibility(View.GONE);
					if (separator != null)
						separator.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				line = trackInfoView.findViewById(R.id.album_heading);
				separator = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);

				haveInfo = album != null && album.length() > 0;
				if (haveInfo)
				{
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (separator != null)
						separator.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(album);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (line != null)
						line.setVisibility(View.GONE);
					if (separator != null)
						separator.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				line = trackInfoView.findViewById(R.id.composer_heading);
				separator = trackInfoView.findViewById(R.id.composer_line);
				textView = (TextView)trackInfoView.findViewById(R.id.composer_text);

				haveInfo = composer != null && composer.length() > 0;
				if (haveInfo)
				{
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (separator != null)
						separator.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(composer);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (line != null)
						line.setVisibility(View.GONE);
					if (separator != null)
						separator.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				line = trackInfoView.findViewById(R.id.shoutcast_heading);
				separator = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				haveInfo = comment != null && comment.length() > 0;
				if (haveInfo)
				{
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (separator != null)
						separator.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(comment);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (line != null)
						line.setVisibility(View.GONE);
					if (separator != null)
						separator.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				line = trackInfoView.findViewById(R.id.description_heading);
				separator = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);

				haveInfo = filePath != null && filePath.length() > 0;
				if (haveInfo)
				{
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (separator != null)
						separator.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(filePath);
						textView.setVisibility(View.VISIBLE);


						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the text has been laid out.
							// trackInfoScrollY comes from saved state, or is 0 for fresh content.
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
								
							});
						}
					}
				}
				else
				{
					if (line != null)
						line.setVisibility(View.GONE);
					if (separator != null)
						separator.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = gettingTrackInfo;
			if (item != null)
			{
				// Live streams fetch server metadata only when isNewBadHtml reports the uri as
				// new. Otherwise the info dialog is shown at once with an empty result.
				if (item.type.isLiveStream())
				{
					// Live streams get their metadata from the server
					if (isNewBadHtml(item.uri))
					{
						gettingTrackInfo = item;
						MetadataFetchTask task = new MetadataFetchTask(new Audio173917MetadataCallback(this, item));
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						finishedDownload(item, TrackResult.empty());
					}
				}
				else
				{
					// Local track; may be in our assets, so treat differently
					gettingTrackInfo = item;
					TrackInfoCallback callback = new Audio173917TrackInfoCallback(this, item);
					
					// Assets are opened by file descriptor, with the list's folder as a prefix.
					// Folder "audio" and uri "a.mp3" give "audio/a.mp3", while an empty or missing
					// folder leaves the uri alone.
					if (item.isAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try {
							String file = item.uri;
				    		String dir = playlist != null ? playlist.folder : null;
				    		String path = dir != null && !"".equals(dir) ? dir + "/" + file : file;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							// If the asset cannot be opened, the fetch state is cleared and a
							// runnable for this item is posted to the main thread instead.
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (mainHandler != null)
								mainHandler.post(new Audio173917ShowTrackInfoRunnable(this, item));
						}
					}
					else
					{
						FileTrackInfoTask task = new FileTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// With no item to fetch, an error-toast runnable is posted.
				if (mainHandler != null)
					mainHandler.post(new Audio173917ErrorToastRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes. An unknown repeat
	 * mode checks the off entry.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu smenu = item.getSubMenu();
			if (smenu != null)
			{
				Playlist.ShuffleMode mode = loadPlaylistMode();
				MenuItem item2 = smenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item2 != null)
				{
					item2.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu smenu = item.getSubMenu();
			if (smenu != null)
			{
				Playlist.RepeatMode mode = loadRepeatMode();
				int id;
				switch (mode)
				{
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
				MenuItem item2 = smenu.findItem(id);
				if (item2 != null)
				{
					item2.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The granted sound type is applied to pendingItemIndex, because the callback carries no item.
	 * The pending values are cleared after every result, including codes passed to the superclass.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode,
    		String[] permissions, int[] grantResults)
    {
		int type;
		switch (requestCode)
		{
		case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				type = RingtoneManager.TYPE_RINGTONE;	
				setAsSound(this.pendingItemIndex, type);
			}
			break;
		case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				type = RingtoneManager.TYPE_NOTIFICATION;
				setAsSound(this.pendingItemIndex, type);
			}
			break;

		case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				type = RingtoneManager.TYPE_ALARM;
				setAsSound(this.pendingItemIndex, type);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Only managed lists are refreshed on restart. An EXPANDED status triggers a new expansion,
	 * and a SAVED status a load with a 24-hour maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.onRestart();

			PlaylistStatus status = Audio173917_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override	
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining the instance; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The keys mirror those read in onCreate. The info dialog's scroll offset is read from its
	 * live view only while the dialog is loaded; otherwise no offset is saved and onCreate
	 * restores 0.
	 */
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html", errorMessage);
		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoLoaded);
		if (trackInfoLoaded && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackName);
		savedInstanceState.putString("TrackInfoAlbum", album);
		savedInstanceState.putString("TrackInfoArtist", artist);
		savedInstanceState.putString("TrackInfoComposer", composer);
		savedInstanceState.putString("TrackInfoComment", comment);
		savedInstanceState.putString("TrackInfoDescription", filePath);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", spinnerPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds to the service and registers the three receivers. Each receiver is created only when
	 * null, pairing with onStop, which unregisters and nulls them.
	 */
	@Override
    protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

 		// BIND_AUTO_CREATE creates the service if it is not running, and bindingStarted blocks a
 		// second bind until onStop resets it.
 		if (!serviceBound && !bindingStarted)
 		{
			// Start the service if it's not running and bind to it
 			bindingStarted = true;
			Intent serviceIntent = new Intent("com.mivorio.dev540217.app647124.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev540217.app647124.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				this.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.Audio173917.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app647124.Audio173917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app647124.Audio173917.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app647124.Audio173917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app647124.Audio173917.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				this.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls in case the service connection is already up.
		updateSeekBar();
	}

	/**
	 * Saves a managed list unless the manager is busy saving or expanding, cancels the cache sync,
	 * unbinds and unregisters. View references are nulled so they are looked up again after a
	 * restart.
	 */
	@Override
    protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio173917_PlaylistManager.isSavingOrExpanding(this))
		{
			// Handing the list to the manager while it is saving or expanding could overwrite the
			// list it is working on, so the save waits.
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindingStarted)
		{
			// Unbinding also covers a bind still in progress, then both flags reset so onStart
			// binds afresh.
			unbindService(playbackConnection);
			serviceBound = false;
			bindingStarted = false;
		}
		if (audioServiceReceiver != null)
		{
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			this.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Blinking restarts from onServiceConnected when the service is bound again in onStart.
		if (blinker != null)
			blinker.stop();
		if (currentTimeView != null)
			currentTimeView.setVisibility(View.VISIBLE);

		titleView = null;
		seekBar = null; 

		clearFilePlayerAndListener();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatch, int swatchTitle)
	{
		// -1 means no swatch, so the control bar keeps its background; the title colour is still
		// applied.
		if (swatch != -1)
		{
			toolbarColor = swatch;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(swatchTitle);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally does not call super
	}

	/**
	 * Collapses the refresh spinner.
	 */
	void clearFilePlayerAndListener()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		// Clearing spinnerPending stops a later onCreateOptionsMenu from expanding the spinner
		// again.
		spinnerPending = false;
	}

	/**
	 * Drops the finished track-info fetch before its dialog is shown.
	 */
	void setTrackArtworkImage()
	{
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	/**
	 * A newly filled track-info dialog opens scrolled to the top.
	 */
	void startTrack()
	{
		trackInfoScrollY = 0;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Checks, in order, that external storage is mounted, that there is a list, that an item
	 * exists at a valid index, that it is not a live stream, and, for ringtones, that there is a
	 * phone radio. Each failure shows its own toast; on success, the item, folder and type go to
	 * SetRingtoneService.
	 */
	private void setAsSound(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
							Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	/**
	 * statusText is updated even when the view cannot be found, so the text survives to
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String track)
	{
		statusText = track;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(track);
	}
	
	/**
	 * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
	 * starts the spinner.
	 */
	private void showRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			spinnerPending = false;
		}
		else
			spinnerPending = true;
	}
	
	/**
	 * Looks up the seek bar on each call, because onStop drops it. The bar is enabled only while
	 * the service holds this list. Once the service is prepared, max, position, total time and
	 * title are read from it, and the progress updater starts if audio is playing. A user drag
	 * seeks the service and updates the time text.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlaylistPlaying()) 
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is refreshed from the service only when titleView was dropped, as
					// playTrackAt and onStop do.
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.formatTime(duration));
					else
						setTotalTimeText("0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
		            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null)
						{
							if (isPlaylistPlaying())
							{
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
					}});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException. The list, service and SEQUENTIAL fallbacks
	 * apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode loadPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			String modeName = settings.getString(PREF_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null)
		{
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
	 * Same lookup as loadPlaylistMode, with OFF as the default and the last fallback.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			String modeName = settings.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null)
		{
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
	 * Creates the adapter once and afterwards only swaps its list, then restores the saved scroll
	 * row. It starts track 0 when autoplay is pending and the service is idle.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio173917));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			
			// Start playing the first track if requested and the service is idle
			if (refreshPending && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.hasSameSource(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service is stopped, or
				// when it is paused on a different list. A service paused on this list is left
				// paused.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}
	
	/**
	 * The list goes to the manager through setCurrentPlaylist before the save intent starts, so
	 * the manager saves this list.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.mivorio.dev540217.app647124.Audio173917.PlaylistManager.action.SAVE", null,
				this, Audio173917_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio173917_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}
	
	/**
	 * maxAge is in milliseconds, as the extra's name states. PlaylistManagerReceiver is registered
	 * for the loaded and not-loaded broadcasts.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent serviceIntent = new Intent("com.mivorio.dev540217.app647124.Audio173917.PlaylistManager.action.LOAD", null,
				this, Audio173917_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}
}
