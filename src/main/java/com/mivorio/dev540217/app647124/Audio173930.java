/*
 * Runs an audio playlist screen: a list of tracks with play, pause, previous, next, shuffle,
 * repeat and a seek bar, backed by a bound AudioService that does the playing and an
 * AudioCacheService that tracks downloaded copies. The playlist is either built at once from
 * resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * Audio173930_PlaylistManager, which hands its result back through a static current playlist plus
 * broadcasts that PlaylistManagerReceiver turns into reconcilePlaylist and adapter updates.
 * onStart binds the player service and registers three receivers, and onStop undoes both, so the
 * playlist, playerService and the cached views are shared state that callbacks check for null
 * before use. Shuffle and repeat choices live in shared preferences and are reapplied to each new
 * list, while context-menu sound actions pass through write-settings and storage permission
 * prompts, tracked in pendingType and pendingIndex.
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

public class Audio173930 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    /**
     * Resource id of the app name, -1 until onCreate resolves it through AppColors.getAppNameId;
     * the share actions use it for their fallback text when a track yields no description.
     */
    int appTitleId = -1;
    
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    private int toolbarColor;
    private static boolean firstLaunch = true;
    
    /**
     * Pending sound action: 1 ringtone, 2 notification, 3 alarm, -1 none, with pendingIndex
     * holding the playlist position it applies to. Both fields outlive the permission dialogs and
     * the system settings screen so the action can resume in onActivityResult or
     * onRequestPermissionsResult, and each decline, cancel or completion path sets both back to
     * -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    
    /**
     * Reread from PodcastPreferences.getPlayerType in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    
    /**
     * Background pass that brings the cache service's per-track records in line with the files on
     * disk and with the player's live state, returning a Boolean that tells onPostExecute whether
     * the list must be redrawn. The loop checks isCancelled before each item, so cancel(true) from
     * onStop stops it between tracks rather than mid-item.
     */
    final class CacheSyncTask extends AsyncTask {
        
        /**
         * Must be assigned before execute; doInBackground dereferences it with no null check.
         */
        Audio173930 activity;
        
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean updated;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = NetworkState.isAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                
                if (activity.playerService != null) {
                    // currentTrack falls back to an empty item when the service plays some other
                    // list; currentTrackItem is only acted on together with playingThisPlaylist,
                    // so that fallback never marks a row as playing.
                    boolean playingThisPlaylist = activity.playlist.hasSameSource(activity.playerService.getPlaylist());
                    AudioItem currentTrack = playingThisPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    
                    int total = activity.playlist.getCount();
                    updated = false;
                    // Both count and each item are read per pass from the shared playlist; a null
                    // item is skipped rather than ending the loop.
                    for (int i = 0; i < total && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrackItem = item.isSameTrack(currentTrack);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record still flagged cached whose file is gone (or whose
                                // caching is off) is downgraded, and updated is set so the row
                                // icon changes.
                                if (cacheItem.cached && !(cacheEnabled && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setCached(uri, false);
                                    updated = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // A QUEUED record starts downloading only when auto-download is
                                // allowed, and only for downloadable, non-live items; live streams
                                // stay queued.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && !(playingThisPlaylist && currentTrackItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's status is rewritten from the service on every
                            // pass, whether or not the cache already had a record: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // whatever the earlier steps set, and updated is true on each write,
                            // so a playing list always triggers a redraw.
                            if (playingThisPlaylist && currentTrackItem) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no player bound only the cached flags are checked; play states are left
                    // as they are.
                    int count = activity.playlist.getCount();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).cached
                                    && !(cacheEnabled && activity.hasCachedFile(uri))) {
                                activity.cacheService.setCached(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
            else {
                updated = false;
            }
            
            // Every branch above has assigned updated, so the task never returns a null Boolean.
            return Boolean.valueOf(updated);
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // The redraw is skipped after cancellation and when the list view is gone;
            // notifyDataSetChanged redraws all rows since the pass does not track which ones
            // changed.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final void onCancelled() {
        }
    }
    
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Set by cacheConnection from the binder; the context menu falls back to starting
     * AudioCacheService with an intent whenever this is null.
     */
    private AudioCacheService cacheService;
    /**
     * Set on connect and cleared on disconnect; pendingRequest is dropped at the same time.
     */
    private boolean cacheBound;
    private CacheLoadTask pendingRequest;
    
    /**
     * On connect the service instance is taken from the binder's service reference, and the cache
     * file "Audio173930_cache.dat" is requested straight away so records are ready for
     * CacheSyncTask and the menu actions.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            
            // Start loading the cache data
            cacheService.requestCache("Audio173930_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flags are cleared; cacheService keeps its last reference.
            cacheBound = false;
            pendingRequest = null;
        }
    };
    
    /**
     * Inflated once in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The item whose details are being fetched. It is set before the wait dialog opens, saved as
     * the "GettingTrackInfo" parcel so a recreated activity knows a fetch was under way, and
     * cleared by showTrackInfo, by cancelling the wait dialog and in onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * Vertical scroll of the details dialog; saved across recreation and reapplied by a posted
     * scrollTo in onPrepareDialog, reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * These text fields are filled by fillTrackInfo, saved and restored through the bundle, and
     * read by onPrepareDialog, where a null or empty value hides that field's heading, divider and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * The running details task; the wait dialog's cancel listener and onDestroy cancel it with
     * interruption, and showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * URI compared by isNewBadHtml: a live stream whose URI equals this value skips the network
     * fetch and shows an empty result at once. Saved under the "LastBad7Html" key; volatile makes
     * a write from one thread visible to others.
     */
    volatile String lastBadHtml;
    
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True while the details dialog is on screen; its OK button and cancel clear it. In onCreate a
     * restored true value, or a pending trackInfoItem, makes the playlist load pass a maximum age
     * of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Feature switches for the context and options menus. With the values set here only share and
     * track info are offered; the ringtone, notification and alarm groups are never added and
     * their handlers do nothing.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean ringtoneEnabled = false;
    
    /**
     * The activity's own list. It is replaced by lists from the playlist manager, and in
     * onServiceConnected by the service's copy when both share a source, after which the activity
     * and service hold the same object.
     */
    private Playlist playlist;
    
    protected RecyclerView recyclerView;
    
    protected LinearLayoutManager layoutManager;
    
    /**
     * Both start as the same color; applyColors, called from onCreate and onToolbarSwatchReady,
     * replaces them. iconColor tints active controls and dimColor the inactive shuffle and repeat
     * states.
     */
    private int iconColor = 0xDFFFFFFF;
    private int dimColor = 0xDFFFFFFF;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was asked for before refreshItem existed, so
     * onCreateOptionsMenu can start it once the menu is built.
     */
    private boolean progressPending;
    /**
     * Last text passed to setTrackTitle, kept even when no title view is found. It is saved across
     * recreation and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;
    
    private TextView currentTimeView;
    private TextView totalTimeView;
    
    /**
     * serviceBound is set only by playerConnection, while serviceBindRequested is set as soon as
     * bindService is called. onStart uses both to avoid a second bind, and onStop unbinds when
     * either is set, so a bind whose connection has not yet arrived is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    
    private AudioService playerService;
    
    /**
     * Result of Playlist.isExpandable over the track type and file arrays; it decides between
     * building the list locally and going through the playlist manager, and gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    
    /**
     * When true, the next setupPlaylistAdapter or service connection with a playlist starts track
     * 0 and then clears it; onCreate resets it to false.
     */
    private boolean refreshPending;
    
    /**
     * Each tick applies blinkVisible and then flips it, so the elapsed time alternates between
     * shown and hidden while playback is paused. stopBlinking and onStop force the view visible
     * again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Handles player broadcasts, but only while the service holds this activity's playlist, so
     * another screen's playback never moves these controls. STATE_CHANGED updates buttons, seek
     * bar, title and blinking; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and
     * ERROR set the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and must name a PlaybackState constant; valueOf
                // throws on null or on an unknown name, so such a broadcast is ignored.
                if (stateString == null) {
                    return;
                }
                AudioService.PlaybackState state;
                try {
                    state = AudioService.PlaybackState.valueOf(stateString);
                } catch (IllegalArgumentException e) {
                    return;
                }
                switch (state) {
                // Preparing shows the pause button at once and zeroes the seek bar and elapsed
                // time, so the previous track's position never shows for the new one.
                case Preparing:
                    if (playerService != null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    updateTransportButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // On stop the seek bar resets and the play button returns. The title is blanked
                // unless it already shows the no_track text, so a track title or earlier error is
                // cleared while the placeholder stays.
                case Stopped:
                    resetSeekBar();
                    updateTransportButtons(false);
                    stopBlinking();
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))
                    ) {
                        setTrackTitle("");
                    }
                    break;
                // refreshPlaybackControls reads duration and position from the service and
                // schedules seekUpdater; buttons then switch to pause.
                case Playing:
                    refreshPlaybackControls();
                    updateTransportButtons(true);
                    stopBlinking();
                    break;
                // While paused, play is offered again and the elapsed time blinks until a later
                // state stops it.
                case Paused:
                    updateTransportButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Every recognised state redraws all rows so the per-track state icons follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED".equals(action)) {
                // Position arrives in the SEEK_POSITION extra, 0 when missing, and drives both the
                // bar and the elapsed-time label.
                if (seekBar != null) {
                    final int seekPosition =
                        intent.getIntExtra("com.mivorio.dev540217.app647124.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatTime(seekPosition));
                }
            }
            else if ("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track placeholder. Otherwise, when the
                // service is already stopped and the title is not that placeholder, the text is
                // replaced by "" so a late update after a stop cannot bring back a stale title.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (playerService != null &&
                         playerService.getState() == AudioService.PlaybackState.Stopped &&
                         statusText != null &&
                         !statusText.equals(getString(R.string.no_track))
                ) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev540217.app647124.broadcast.ERROR".equals(action)) {
                // Player errors replace the title line; a broadcast without a message leaves it as
                // it was.
                String error = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
    
    private AudioServiceReceiver audioReceiver;
    
    /**
     * Registered for the ringtone service's result and error actions in onStart and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    private SetRingtoneReceiver ringtoneReceiver;
    
    /**
     * Applies the playlist manager's results. A loaded or expanded list is taken from
     * Audio173930_PlaylistManager.getCurrentPlaylist, given the stored shuffle and repeat modes,
     * reconciled with the player's copy and bound to the list view; NOT_LOADED starts an expand,
     * and the expand outcomes or an ERROR_EXPANDING status close the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app647124.Audio173930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needStartPlayer;
                // Worked out before the playlist field is replaced, because afterwards hasSameSource
                // would compare the service's copy with the new list. A service that holds no
                // playlist yet also counts, so it is handed the new list.
                boolean isPlaying =
                    playerService != null &&
                    (playerService.getPlaylist() == null ||
                     playerService.getPlaylist().hasSameSource(playlist));
                needStartPlayer = isPlaying;
                // Modes come from preferences rather than the loaded data, so the user's latest
                // choice wins over whatever the saved file held.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // A null result leaves the current list untouched and nothing else in this branch
                // runs.
                Playlist loadedPlaylist = Audio173930_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // reconcilePlaylist copies the service's current track and state into the new
                    // list and already gives it to the service when one is bound.
                    reconcilePlaylist(playlist);
                    setupPlaylistAdapter();
                    refreshModeIndicators();
                    // Publishes the freshly loaded list back to the manager and asks it to save
                    // under the same file name.
                    savePlaylistState();
                    if (needStartPlayer) {
                        playerService.setPlaylist(playlist);
                        playerService.resumeOffset = 0;
                    }
                    refreshPlaybackControls();
                    // The seek bar and buttons are refreshed first, then blinking resumes if the
                    // service is paused on this list.
                    if (playerService != null &&
                        isPlayingThisPlaylist() &&
                        playerService.getState() == AudioService.PlaybackState.Paused
                    ) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev540217.app647124.Audio173930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist needs expanding
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev540217.app647124.Audio173930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that no save is requested here and the
                // controls are not refreshed; the spinner is hidden even when no list came back.
                boolean needStartPlayer;
                boolean isPlaying =
                    playerService != null &&
                    (playerService.getPlaylist() == null ||
                     playerService.getPlaylist().hasSameSource(playlist));
                needStartPlayer = isPlaying;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expandedPlaylist = Audio173930_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    reconcilePlaylist(playlist);
                    setupPlaylistAdapter();
                    refreshModeIndicators();
                    if (needStartPlayer) {
                        playerService.setPlaylist(playlist);
                        playerService.resumeOffset = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev540217.app647124.Audio173930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev540217.app647124.Audio173930.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; a missing extra is ignored.
                String statusString = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so such a broadcast is ignored. Only ERROR_EXPANDING
                    // needs handling here.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    /**
     * Created and registered in onStart, unregistered and set back to null in onStop, which lets
     * onStart tell whether registration is needed.
     */
    private PlaylistManagerReceiver playlistReceiver;
    
    private int displayRotation = -1;
    
    /**
     * One Toast reused by showToast, so quick taps on shuffle or repeat replace the message
     * instead of queueing several.
     */
    private Toast toast = null;
    
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted by
     * showTrackInfo and onPrepareDialog touch views there.
     */
    private final Handler handler = new Handler();

    /**
     * Builds the share text for one track. For example, title "Intro", artist "Band", album "Live"
     * and a shareable URI "u" give "Intro (Band, Live) u" inside the listening_to string. Without
     * a title the URI alone is used; a null item, or one with neither, gives an empty string.
     */
    private String describeItem(AudioItem item) {
        String result;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                StringBuilder builder = new StringBuilder(title);
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // At least one of artist, album and year is non-empty here, so the parentheses are
                // never left empty; a missing artist or album simply shifts the next value forward
                // without a stray comma.
                if (hasArtist || hasAlbum || hasYear) {
                    builder.append(" (");
                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum) {
                            builder.append(", ");
                            builder.append(album);
                        }
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    }
                    else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    }
                    else if (hasYear) {
                        builder.append(year);
                    }
                    builder.append(")");
                }
                if (item.hasWebLink()) {
                    if (builder.length() > 0) {
                        builder.append(" ");
                    }
                    builder.append(item.uri);
                }
                result = builder.toString();
            }
            else if (item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
            else {
                result = "";
            }
        }
        else {
            result = "";
        }
        // The empty string is kept as a signal: both share paths test for it and then substitute
        // the app name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }
    
    /**
     * Records the pending action, then goes one of three ways: without permission and with a
     * rationale due it asks first through showChoiceDialog; without permission otherwise it
     * requests straight away; with permission already granted it runs setAsSound now and clears
     * the pending state.
     */
    private void requestStoragePermission(int pendingType, int pendingIndex) {
        
        this.pendingType = pendingType;
        this.pendingIndex = pendingIndex;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The pending type doubles as the request code, so
                            // onRequestPermissionsResult receives 1, 2 or 3 and can map it back to
                            // a RingtoneManager type.
                            ActivityCompat.requestPermissions(Audio173930.this, new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, Audio173930.this.pendingType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio173930.this.pendingType = -1;
                            Audio173930.this.pendingIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio173930.this.pendingType = -1;
                        Audio173930.this.pendingIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
            }
        }
        else {
            // Type codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
            // other code does nothing.
            switch (pendingType) {
            case 1:
                setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }
    
    /**
     * pendingIndex is read before being cleared, so the granted action uses the position stored by
     * requestStoragePermission. A denial or an empty result array, which happens when the request
     * is interrupted, only clears the pending state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        
        // Carry out the pending action if permission was granted
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        // Runs after every result, including request codes handed to super, so any pending action
        // is dropped once a permission answer comes in.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Starts a LOAD on the playlist manager for "Audio173930_playlist.json" with the given maximum
     * age in milliseconds; onCreate passes 86400000 (24 × 60 × 60 × 1000, one day) or 0.
     * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts, and NOT_LOADED starts
     * an expand.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent;
        // Ask the playlist manager to load the playlist
        intent = new Intent("com.mivorio.dev540217.app647124.Audio173930.PlaylistManager.action.LOAD", null, this, Audio173930_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173930_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    private void fillTrackInfo(AudioItem trackInfoItem, TrackResult trackInfo) {
        // TrackResult.empty() is compared by reference, so only that shared instance or null takes
        // the plain branch that shows the item title without any listener statistics.
        if (trackInfo != null && trackInfo != TrackResult.empty()) {
            String newLine = System.getProperty("line.separator");
            // The fetched song title is appended after a blank line. Example: item title "Radio"
            // and song "Tune" give "Radio", an empty line, then "Tune".
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = trackInfoItem.title + newLine + newLine + trackInfo.getSongTitle();
            }
            else {
                trackInfoTitle = trackInfoItem.title;
            }
            
            String status;
            // online is an int flag; any non-zero value counts as online.
            if (trackInfo.online != 0) {
                status = getString(R.string.metadata_status_online);
            }
            else {
                status = getString(R.string.metadata_status_offline);
            }
            String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
            // Status and the four statistic lines are joined with the platform line separator into
            // one block shown under the shoutcast heading.
            trackInfoShoutcast = status + newLine + currentListeners + newLine + peakListeners + newLine + maxListeners + newLine + bitrate;
        } else {
            trackInfoTitle = trackInfoItem.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so their sections stay hidden in the
        // dialog; the description comes from the playlist item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackInfoItem.description;
    }
    
    /**
     * Ids for the managed dialogs; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_WAIT_FOR_TRACKINFO = 3;
    private static final int DIALOG_TRACKINFO = 2;
    
    /**
     * Called with a fetched result, possibly from another thread. The task and item fields are
     * cleared first so the wait dialog's cancel listener no longer cancels anything, and the
     * dialog work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final TrackResult trackInfo) {
        
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Inside the runnable the wait dialog is removed before the details dialog is shown,
            // so both are never on screen at once.
            handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_WAIT_FOR_TRACKINFO);
                            fillTrackInfo(item, trackInfo);
                            // Each new result opens the details at the top; a saved offset only
                            // applies when the activity is recreated.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACKINFO);
                            isNewBadHtml(item.uri);
                        }
                    });
        }
    }
    
    /**
     * The view is looked up on first use and then cached; onStop does not clear this reference,
     * unlike titleView and seekBar.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    
    /**
     * Shuffle on keeps whatever drawable the button has and tints it with the full icon color;
     * sequential and any other mode reset the drawable and use the dim color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * Applies the mode to both the activity's list and the service's list, updates the button,
     * persists the name under "PLAYLIST_MODE" and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to shuffle reorders this list at once; switching back only changes the
            // mode field, leaving the current order as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playerPlaylist;
        if (playerService != null) {
            playerPlaylist = playerService.getPlaylist();
        }
        else {
            playerPlaylist = null;
        }

        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when there is no activity list or hasSameOrder
            // reports a different order from it; when the two fields point at the same object, as
            // after onServiceConnected adopts the service copy, it was already shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playerPlaylist.hasSameOrder(playlist) : true)) {
                playerPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        
        // commit writes synchronously, so loadShuffleMode called right after, for instance from
        // onPrepareOptionsMenu, sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    
    /**
     * OFF uses the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in full color,
     * ALL_TRACKS the plain icon in full color; unknown modes look like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    /**
     * The service is told first, so a track ending right now follows the new mode; then the
     * activity list, the indicator and the "REPEAT_MODE" preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; dismissing by
     * back or outside touch goes to the cancel listener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Return from the system write-settings screen. resultCode is not consulted;
     * canWriteSystemSettings is checked again and, if granted while an action is still pending,
     * the flow moves on to the storage permission step. Otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Process Write Settings permission results
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSystemSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Dispatches the transport and mode buttons by view id; each service action is sent as a
     * started-service intent to the bound service's own class.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                if (playerService != null) {
                    // The service is handed this activity's playlist and its resume offset is reset
                    // before the play request, so play always starts this list. The index defaults
                    // to 0 when there is no playlist.
                    playerService.setPlaylist(playlist);
                    playerService.resumeOffset = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    intent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                // Pause and stop are sent whenever a service is bound, even if it is playing
                // another screen's list.
                if (playerService != null) {
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
                break;
            case R.id.stop:
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                break;
            // When the service plays this list the step is delegated to it; otherwise only the
            // local cursor moves and the list redraws, so the highlighted row changes without
            // starting playback.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // The toggle reads the stored preference rather than the playlist, so the button, the
            // options menu and the saved value always agree.
            case R.id.indicator_shuffle:
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
            // mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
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
                break;
            }
        }
    }
    /**
     * Visibility the blinker will apply on its next tick.
     */
    private boolean blinkVisible = false;

    /**
     * Play and pause are shown one at a time. Pause appears only when isPlaying is true and the
     * service holds this list; for example, while another screen's list plays, this screen still
     * offers play.
     */
    private void updateTransportButtons(boolean isPlaying) {
        
        // Are we playing a track from our playlist?
        boolean thisPlaylist = isPlaying && isPlayingThisPlaylist();

        // Button references are looked up lazily and kept for later calls.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private boolean isPlayingThisPlaylist() {
        // True when the service holds this activity's playlist
        return (playerService != null) &&
            (playlist != null) &&
            playlist.hasSameSource(playerService.getPlaylist());
    }
    
    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    /**
     * Before API 23 there is no per-app grant for writing system settings, so the method returns
     * true there.
     */
    private boolean canWriteSystemSettings() {
        boolean canWriteSettings = true;
        
        if (Build.VERSION.SDK_INT >= 23) {
            // Check if granted Write Settings permission
            canWriteSettings = Settings.System.canWrite(this);
        }
        
        return canWriteSettings;
    }
    
    /**
     * Only stops when the time view exists; it is then left visible so a pause that ended
     * mid-blink does not leave the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }
    
    /**
     * Empty or null text is ignored; the shared toast is created lazily with an empty message and
     * then has its text replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Checks run in order and each failure shows its own toast: external storage must be mounted,
     * a playlist must exist, the index must be valid, and the item must not be a live stream.
     * Ringtones also need telephony. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only ringtones need a phone radio; for example, a device reporting
                        // PHONE_TYPE_NONE can still set a notification or alarm sound.
                        if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(
                                this,
                                getString(
                                    R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)
                                ),
                                Toast.LENGTH_LONG
                            ).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(
                        R.string.unable_to_set_no_external_storage,
                        getSoundTypeName(soundType)
                    ),
                    Toast.LENGTH_LONG
                ).show();
        }
    }

    /**
     * Assumes telephony when the system service is missing; only an explicit PHONE_TYPE_NONE turns
     * it off.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        // Get the device Telephony services to determine phone type
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }
    
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Each entry uses the action as its group id and the row position as its item id;
     * onContextItemSelected decodes both. The header falls back to a generic title when the row
     * has no item, and track info is then not offered.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                   menu.setHeaderTitle(item.title);
                   menu.add(TRACK_INFO_SELECTED, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                   menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone also requires telephony here, matching the check in setAsSound.
                if (ringtoneEnabled) {
                   if (hasTelephony()) {
                       menu.add(RINGTONE_SELECTED, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                   }
                }
                if (notificationEnabled) {
                    menu.add(NOTIFICATION_SELECTED, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(ALARM_SELECTED, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(SHARE_SELECTED, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }
    
    /**
     * Context-menu group ids. onContextItemSelected switches on the group, so each action needs
     * its own value, while the item id carries the playlist position.
     */
    private static final int RINGTONE_SELECTED = 1;
    private static final int NOTIFICATION_SELECTED = 2;
    private static final int ALARM_SELECTED = 3;
    private static final int SHARE_SELECTED = 4;
    private static final int TRACK_INFO_SELECTED = 6;
    private static final int DOWNLOAD_FILE_SELECTED = 11;
    private static final int DOWNLOAD_FILE_ARHCIVE_SELECTED = 12;
    private static final int CANCEL_DOWNLOAD_SELECTED = 13;
    private static final int PLAY_FROM_LIST = 14;
    private static final int PLAY_FROM_CACHE = 15;
    private static final int CACHE_PAUSE = 16;
    private static final int CACHE_STOP = 17;
    private static final int CACHE_RESET = 18;
    private static final int DELETE_FROM_CACHE = 19;
    
    /**
     * Builds the event name "audio_event" from a fixed prefix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The cursor moves before the adapter lookup. The service then gets the list, a zero resume
     * offset and no resume before the play request. titleView is cleared so that
     * refreshPlaybackControls reads the title from the service again. When unbound, the bind
     * refreshes the controls on connect.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter at the same index; with no adapter or no item
        // nothing is sent to the service.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.resumeOffset = 0;
            playerService.setResuming(false);
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // If the service is not bound yet the play intent is also used for binding, and
            // onServiceConnected refreshes the controls when it arrives.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackControls();
            }
        }
    }
    
    /**
     * Sets up the controls, wires their click listeners, builds the list view, restores saved
     * state and then obtains the playlist, either from the manager or built locally. Volume keys,
     * ads, display rotation and control colors are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio173930_activity_title);

        // The music_controls stub is swapped for its layout; NO_ID lets the inflated root keep its
        // own id instead of taking the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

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
       
        // The list view is used without a null check here and in several later handlers, so the
        // layout must provide the recycler id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Only resolved while still -1.
        if (appTitleId == -1) {
            appTitleId = AppColors.getAppNameId(this);
        }
        
        boolean restoringTrackInfo;
        // Restores the track-info and title state written by onSaveInstanceState;
        // restoringTrackInfo is true when a fetch was pending or the details dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            // Refresh-related flags come back from the bundle, so a recreated activity does not
            // recompute them while the manager is still working.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        
        // A fresh instance never autostarts track 0 from an earlier refresh request.
        refreshPending = false;
        
        // Get playlist
        if (!Audio173930_PlaylistManager.isLoadingOrExpanding(this)) {
            // Only when the manager is idle. An expandable list is loaded through the manager;
            // otherwise the four resource arrays become the playlist immediately.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio173930_track_types,
                    R.array.Audio173930_track_files
                );
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day normally and 0 when track details are on screen or
                // being restored.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Local build: the expander is named, filled from the file, title, description and
                // type arrays, marked AUTOMATIC and given the stored modes, then turned into the
                // playlist and bound to the list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio173930/playlist_647124_540217_173930";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(
                        this,
                        R.array.Audio173930_track_files,
                        R.array.Audio173930_track_titles,
                        R.array.Audio173930_track_descriptions,
                        R.array.Audio173930_track_types
                    );
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.activityClassName = getClass().getName();
                playlist = trackExpander.toPlaylist();
                setupPlaylistAdapter();
            }
        }
        else {
            // The manager is busy. A fresh start recomputes the expandable and refresh flags,
            // while a recreated activity keeps the restored values; an expand in progress shows
            // the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio173930_track_types,
                        R.array.Audio173930_track_files
                    );
            }
            if (Audio173930_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        // The rotation is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means take the colors from the toolbar theme; onToolbarSwatchReady can later replace
        // them.
        applyColors(-1);
    }

    /**
     * Zeroes the bar and the elapsed-time label without touching the service.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Rebuilds the seek bar from the service. The bar is enabled only while the service holds this
     * list; when prepared it gets the duration as max, the current position and total time, a -1
     * position or duration showing "0:00". A playing service schedules seekUpdater after one
     * second.
     */
    private void refreshPlaybackControls() {
        // Looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.isPrepared()) {
                    seekBar.setMax(playerService.getDuration());
                    // The title is fetched from the service only when titleView was cleared, as
                    // onStop and playTrackAt do, so a title set by a broadcast is not overwritten.
                    if (titleView == null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    int currentPosition = playerService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int maxPosition = playerService.getDuration();
                    if (maxPosition != -1) {
                        setTotalTime(TimeFormatter.formatTime(maxPosition));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    
                    // Scheduling only while playing keeps a paused track from polling; seekUpdater
                    // then reschedules itself while playback lasts.
                    if (playerService.isPlaying()) {
                        // Kick off the seek bar updates
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each refresh. A drag seeks the service only while
                // it still holds this list, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && playerService != null) {
                                if (isPlayingThisPlaylist()) {
                                    playerService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.formatTime(progress));
                            }
                        }
                        
                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }
                        
                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                // Update play button states
                updateTransportButtons(playerService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * statusText is updated even when no title view exists yet, so the text survives into
     * onSaveInstanceState and later lookups.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    
    /**
     * On connect the controls are refreshed and blinking resumes for a paused track of this list.
     * The service's copy is adopted when it is non-empty and shares this list's source, so both
     * sides use one object and the adapter shows it; when the service holds no list or an empty
     * one it gets this one. A non-empty copy from another source leaves both lists as they are.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            playerService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            refreshPlaybackControls();
            if (isPlayingThisPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && playerService != null) {
                Playlist serviceCopy = playerService.getPlaylist();
                // An empty service list counts the same as none, so this activity's list is handed
                // over.
                if (serviceCopy != null && serviceCopy.getCount() != 0) {
                    if (playlist.hasSameSource(serviceCopy)) {
                        playlist = serviceCopy;
                        playerService.resumeOffset = 0;
                        playerService.setResuming(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceCopy);
                        }
                    }
                }
                else {
                    playerService.setPlaylist(playlist);
                    playerService.resumeOffset = 0;
                    playerService.setResuming(false);
                }
                // A refresh requested before the service was ready starts the first track now.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            refreshModeIndicators();
        }
        
        // Only the flag is cleared; playerService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    
    /**
     * Looked up lazily and cached like the other text views.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }
    
    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing, so it stops after a pause or stop. It also stops once seekBar is null, as
     * after onStop.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int currentPosition = playerService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.formatTime(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };
    
    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the
     * "listIndex" position stored by saveListState.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio173930));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            // Restore the scroll state
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int lastIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastIndex);
                }
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on
            // another list, so playback of this list is not interrupted.
            if (refreshPending && playlist != null && playerService != null) {
                boolean isPlaying = playlist.hasSameSource(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !isPlaying)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }
    
    /**
     * Share becomes an action-bar icon when share is enabled and is removed otherwise. The refresh
     * item is kept only when needRefreshAction is set, and a spinner requested earlier is started
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);        
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Null until the menu is built or when the refresh item was removed; showRefreshAction then
     * only records the request.
     */
    private MenuItem refreshItem;
    
    /**
     * Saves the first fully visible row, the player state name and the current track index into
     * this activity's own preferences. NO_POSITION, reported for example when no row is fully
     * visible, is stored as 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int visibleIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == RecyclerView.NO_POSITION) {
                visibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * The list is published through the manager's static setter before the SAVE intent is started,
     * so the manager works on this list.
     */
    private void savePlaylistState() {
        Intent intent;
        // Ask the playlist manager to save the playlist.
        intent = new Intent("com.mivorio.dev540217.app647124.Audio173930.PlaylistManager.action.SAVE", null, this, Audio173930_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173930_playlist.json");
        Audio173930_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * The stored name under "PLAYLIST_MODE" is turned back into the enum; with nothing stored the
     * SEQUENTIAL default applies. The fallbacks below, playlist then service then SEQUENTIAL, are
     * reached only when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode newShuffle = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            newShuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        if (newShuffle == null) {
            if (playlist != null) {
                newShuffle = playlist.shuffleMode;
            }
            else if (playerService != null) {
                newShuffle = playerService.getShuffleMode();
            }
            else {
                newShuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return newShuffle;
    }

    /**
     * Same scheme as loadShuffleMode, with "REPEAT_MODE" and OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode newRepeat = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", Context.MODE_PRIVATE);
        
        if (prefs != null) {
            newRepeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (newRepeat == null) {
            if (playlist != null) {
                newRepeat = playlist.repeatMode;
            }
            else if (playerService != null) {
                newRepeat = playerService.getRepeatMode();
            }
            else {
                newRepeat = Playlist.RepeatMode.OFF;
            }
        }

        return newRepeat;
    }

    /**
     * Both indicators follow the stored preferences rather than the current list.
     */
    private void refreshModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio173930_activity_title);
    }
    
    /**
     * Builds an empty playlist shell with the name, source and stored modes, publishes it through
     * the manager's static setter, and starts an EXPAND with the four resource array ids and the
     * file name. SAVE_AFTER_EXPANDING is set, and the spinner shows until an expanded or error
     * broadcast arrives.
     */
    private void startPlaylistExpand() {
        Intent intent;
        // Ask the playlist manager to expand the list.
        intent = new Intent("com.mivorio.dev540217.app647124.Audio173930.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio173930_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio173930/playlist_647124_540217_173930";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio173930_PlaylistManager.setCurrentPlaylist(expander.toPlaylist());
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173930_track_files);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173930_track_titles);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173930_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173930_track_types);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173930_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }
    
    /**
     * The item id is the playlist position and the group id is the action, as set in
     * onCreateItemContextMenu; an id of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        
        int index;
        index = item.getItemId();
        
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        // Sound actions first need the write-settings grant and then storage permission; the codes
        // 1, 2 and 3 passed here are the pendingType values decoded later.
        case RINGTONE_SELECTED:
            if (ringtoneEnabled) {
                if (canWriteSystemSettings()) {
                    requestStoragePermission(1, index);
                }
                else {
                    requestWriteSettingsPermission(1, index);
                }
            }
            break;
        case NOTIFICATION_SELECTED:
            if (notificationEnabled) {
                if (canWriteSystemSettings()) {
                    requestStoragePermission(2, index);
                }
                else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;
        case ALARM_SELECTED:
            if (alarmEnabled) {
                if (canWriteSystemSettings()) {
                    requestStoragePermission(3, index);
                }
                else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;
        case SHARE_SELECTED:
            if (shareEnabled) {
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem sharedItem = playlist.getItem(index);
                    if (sharedItem != null) {
                        String listeningToString = describeItem(sharedItem);
                        // An item that describes to "" falls back to a listening_to text naming
                        // the app.
                        if (listeningToString.length() == 0) {
                            listeningToString =
                                getString(
                                    R.string.listening_to,
                                    AppColors.getAppName(this, appTitleId)
                                );
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToString);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
            }
            break;
        // Only the item is recorded here; showing the wait dialog runs onPrepareDialog, which
        // starts the fetch.
        case TRACK_INFO_SELECTED:
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(index);
                if (item2 != null) {
                    item2.type.isLiveStream();
                    trackInfoItem = item2;
                    showDialog(DIALOG_WAIT_FOR_TRACKINFO);
                }
            }
            break;
        // With the cache service bound the download is requested directly; otherwise a DOWNLOAD
        // intent with AUTOPLAY true starts AudioCacheService.
        case DOWNLOAD_FILE_SELECTED:
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(index);
                if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(item2.uri, false, true);
                    }
                    else {
                        Intent requestIntent = new Intent(
                                "com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                        requestIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", item2.uri);
                        requestIntent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", true);
                        startService(requestIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        // Same as the previous download case, but with AUTOPLAY false on the intent path and a
        // different last flag on the direct call.
        case DOWNLOAD_FILE_ARHCIVE_SELECTED:
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(index);
                if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(item2.uri, false, false);
                    }
                    else {
                        Intent requestIntent = new Intent(
                                "com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                        requestIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", item2.uri);
                        requestIntent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", false);
                        startService(requestIntent);
                    }
                }
            }
            break;
        // Cancelling needs the bound cache service; without it nothing happens.
        case CANCEL_DOWNLOAD_SELECTED:
            if (playlist != null && cacheService != null) {
                AudioItem item2 = playlist.getItem(index);
                if (item2 != null) {
                    cacheService.cancelDownload(item2.uri);
                }
            }
            break;
        // Play from the list and play from the cache both go through playTrackAt.
        case PLAY_FROM_LIST:
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case PLAY_FROM_CACHE:
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop act only on the row that is the current track of the list the service
        // holds; other rows are ignored.
        case CACHE_PAUSE:
            if (playerService != null && playlist != null && playlist.hasSameSource(playerService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                playerService.resumeOffset = 0;
                playerService.setResuming(false);
                startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
            }
            break;
        case CACHE_STOP:
            if (playerService != null && playlist != null && playlist.hasSameSource(playerService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                playerService.resumeOffset = 0;
                playerService.setResuming(false);
                startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
            }
            break;
        // Resetting the current playing row also seeks the player to 0; any other row only has its
        // stored cache progress zeroed. The list redraws when something was reset.
        case CACHE_RESET:
            if (playerService != null && playlist != null) {
                boolean resetPlayer;
                if (playlist.hasSameSource(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    playerService.resumeOffset = 0;
                    playerService.setResuming(false);
                    playerService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                    }
                    resetPlayer = true;
                }
                else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(index), 0);
                    resetPlayer = true;
                }
                else {
                    resetPlayer = false;
                }
                if (resetPlayer) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes through the bound service or, when unbound, with a DELETE intent to
        // AudioCacheService.
        case DELETE_FROM_CACHE:
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(index);
                if (item2 != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(item2.uri);
                    }
                    else {
                        Intent requestIntent = new Intent(
                                "com.mivorio.dev540217.app647124.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                        requestIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", item2.uri);
                        startService(requestIntent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }
    
    /**
     * Actions returning false also reach super through the final expression; the shuffle entries
     * return false and the repeat entries do so when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        case R.id.share:
            {
                String listeningTo = "";
                // With a prepared player the share text is listening_to with the now-playing
                // title, plus a space and the URI when the item has a web link. Example: title
                // "Song" and a linked URI "u" give the listening_to text for "Song", then " u".
                if (playerService != null && playerService.isPrepared()) {
                    String title = playerService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = playerService.getCurrentItem();
                    if (item2 != null && item2.hasWebLink()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }
                // Falls back to naming the app when neither the player nor the list gave any text.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppColors.getAppName(this, appTitleId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
            }
            result = true;
            break;
        case R.id.stop:
            if (playerService != null) {
                startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
            }
            result = true;
            break;
        // The scroll position is saved first, then the list is expanded again from the resource
        // arrays.
        case R.id.refresh:
            saveListState();
            startPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            } else {
                result = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            } else {
                result = false;
            }
            break;
        // Always answers with the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        default:
            result = false;
            break;
        }
        return result || super.onOptionsItemSelected(item);
    }
    
    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; an unknown
     * repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem item2 = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            SubMenu subMenu = item3.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode curRepeat = loadRepeatMode();
                int resId;
                switch (curRepeat) {
                case OFF:
                    resId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                default:
                    resId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem item2 = subMenu.findItem(resId);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Saves scroll and current track on each pause, so a restart can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        
        saveListState();
        retainingInstance = false;
    }
    
    /**
     * Marks that a configuration change is retaining this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Keys written here must match those read in onCreate. The scroll offset is read from the live
     * view only while the details dialog is showing; otherwise the last known value is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        // Player type is refreshed here, before binding.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds with a START-action intent; BIND_AUTO_CREATE creates the service if needed, and
        // the requested flag prevents a second bind before the connection arrives.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev540217.app647124.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and
        // clears the field, so starts and stops stay paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app647124.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.Audio173930.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app647124.Audio173930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app647124.Audio173930.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app647124.Audio173930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app647124.Audio173930.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // playerService is kept across onStop, so on a restart this refresh can use the earlier
        // reference before the new connection arrives.
        refreshPlaybackControls();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache pass, unbinds, unregisters the receivers, stops blinking and drops cached
     * views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        if (playlistExpandable && !Audio173930_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind whose connection had not arrived yet.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        
        // These views are looked up again after a restart; a null titleView also makes
        // refreshPlaybackControls reload the title from the service.
        titleView = null;
        seekBar = null;
        
        // Any running refresh spinner is collapsed and the pending request dropped.
        hideRefreshAction();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // A running details fetch is cancelled with interruption; the service reference is
        // released here rather than on disconnect.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        playerService = null;
    }
    
    /**
     * Collapses the refresh action view when the menu has one and always clears the pending
     * request.
     */
    void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }
    
    /**
     * With no menu item yet, the request is remembered in progressPending and onCreateOptionsMenu
     * starts the spinner later.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Parent class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.canReachParent(this, "material");
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets iconColor from the argument, or from the toolbar theme's text color when it is -1.
     * dimColor starts equal to it and is replaced by the theme's secondary color when the theme
     * resolves. Active controls and text then use iconColor, and the shuffle and repeat indicators
     * dimColor.
     */
    private void applyColors(int color) {
        // -1 means: take the color from the toolbar theme
        if (color == -1) {
            // If the theme does not resolve, iconColor keeps its previous value.
            int desiredTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (desiredTheme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, desiredTheme));
            }
        }
        else {
            iconColor = color;
        }
        dimColor = iconColor;
        
        int desiredTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (desiredTheme != 0) {
            dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, desiredTheme), iconColor);
        }

        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        btn = (ImageView) findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int dominant, int popular) {
        // -1 means no dominant color was found, so the controls background is left unchanged.
        if (dominant != -1) {
            toolbarColor = dominant;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // A popular value of -1 also takes the theme path inside applyColors.
        applyColors(popular);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Only expandable lists react here: an EXPANDED status expands again, a SAVED status reloads
     * with a one-day maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status;
            
            status = Audio173930_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Brings a newly arrived list in line with the service's copy and then hands it to the service
     * with a zero resume offset. When the service holds a list, its player state is copied into
     * the new list; when the lists differ but share a source, the current index is carried over as
     * well.
     */
    private void reconcilePlaylist(Playlist playlist) {
        if (playerService != null && playlist != null) {
            Playlist serviceCopy = playerService.getPlaylist();
            if (serviceCopy != null) {
                // Bring the new playlist's current track and state in line with the service's copy
                Playlist.sync();
                // Callers have already stored the argument in this.playlist, so the field and the
                // parameter are the same list here.
                if (!serviceCopy.isEqualTo(this.playlist)) {
                    // A list from another source is left untouched: no index or state is copied
                    // and the service keeps its own list.
                    if (!serviceCopy.hasSameSource(playlist)) {
                        return;
                    }

                    // The service's own index is trusted only when it still points at the item the
                    // service is playing; otherwise the new list is searched for that item, first
                    // by item and then by URI.
                    int id = serviceCopy.getCurrentIndex();
                    if (id == -1 || !AudioItem.isSameTrack(serviceCopy.getItem(id), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                           // Example: the service plays the item with URI "b", which sits at index
                           // 3 of the new list; indexOf or indexOfUri returns 3 and that becomes
                           // the current index.
                           id = playlist.indexOf(currentItem);
                           if (id == -1) {
                               id = playlist.indexOfUri(currentItem.uri);
                           }
                        }
                        else {
                           id = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new list's own current index
                    // unchanged.
                    if (playlist.isValidIndex(id)) {
                        playlist.setCurrentIndex(id);
                    }
                }
                // The play state is copied even when the lists were already equal.
                playlist.playerState = playerService.getState();
            }
            // Runs whether or not the service held a list, so a bound service always ends up with
            // the newly arrived one.
            playerService.setPlaylist(playlist);
            playerService.resumeOffset = 0;
        }
    }
    
    /**
     * True only with a bound cache service and a non-empty URI, when a file exists at the path the
     * service maps that URI to.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }
    
    /**
     * A null URI counts as not new, and any other value differs unless it equals lastBadHtml.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Records the pending action and asks before leaving the app. OK opens the system
     * write-settings screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult
     * continues; cancel or back clears the pending state. It is only reached when
     * canWriteSystemSettings is false, which happens only on API 23 and later, where this settings
     * action exists.
     */
    private void requestWriteSettingsPermission(int pendingType, int pendingIndex) {

        this.pendingType = pendingType;
        this.pendingIndex = pendingIndex;
        
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Send the user to the Write Settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app647124"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    Audio173930.this.pendingType = -1;
                    Audio173930.this.pendingIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio173930.this.pendingType = -1;
                Audio173930.this.pendingIndex = -1;
            }
        });
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; setAsSound is only called
     * with these three types.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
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
     * Managed dialogs are created once per id until removeDialog; onPrepareDialog runs before each
     * showing and fills in the content.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_WAIT_FOR_TRACKINFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the wait dialog stops the running fetch and forgets the item; when no
            // task is running the listener does nothing.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_WAIT_FOR_TRACKINFO);
                    }
                }
            });
            break;
        case DIALOG_TRACKINFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView =
                inflater.inflate(
                    R.layout.audio_track_info,
                    null
                );

            // Both OK and cancel clear showingTrackInfo, so a later save does not try to reopen
            // the dialog.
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
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    /**
     * Fills the details dialog from the track-info fields, or starts the fetch behind the wait
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACKINFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section below follows the same rule: heading, divider and text
                // become visible only when the field has text, and are removed from layout
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View view3 = trackInfoView.findViewById(R.id.album_heading);
                View view4 = trackInfoView.findViewById(R.id.album_line);
                TextView textView2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view3 != null) {
                        view3.setVisibility(View.VISIBLE);
                    }
                    if (view4 != null) {
                        view4.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(trackInfoAlbum);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view3 != null) {
                        view3.setVisibility(View.GONE);
                    }
                    if (view4 != null) {
                        view4.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View view5 = trackInfoView.findViewById(R.id.description_heading);
                View view6 = trackInfoView.findViewById(R.id.description_line);
                TextView textView3 = (TextView) trackInfoView.findViewById(R.id.description_text);
                // The saved scroll offset is reapplied only when a description is shown, after
                // layout through a posted scrollTo, since scrolling before layout has no effect.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view5 != null) {
                        view5.setVisibility(View.VISIBLE);
                    }
                    if (view6 != null) {
                        view6.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(trackInfoDescription);
                        textView3.setVisibility(View.VISIBLE);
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
                    if (view5 != null) {
                        view5.setVisibility(View.GONE);
                    }
                    if (view6 != null) {
                        view6.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_WAIT_FOR_TRACKINFO) {
            // trackInfoItem is read into a local because showTrackInfo and the failure path clear
            // the field while this code still uses the item.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are queried by MetadataFetchTask unless their URI is the one in
                // lastBadHtml, in which case an empty result shows at once. Other items use
                // AssetTrackInfoTask for assets and FileTrackInfoTask otherwise.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio173930MetadataCallback(this, item));
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[] {item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                }
                else {
                    trackInfoItem = item;
                    TrackInfoCallback listener = new Audio173930TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset name. Example:
                            // folder "audio" and URI "a.mp3" open "audio/a.mp3"; a null or empty
                            // folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        } catch (IOException err) {
                            // When the asset cannot be opened, the item is dropped and a runnable
                            // is posted to the handler to show details for the item.
                            err.printStackTrace();
                            // The task was not started.
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio173930ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        FileTrackInfoTask requestTask = new FileTrackInfoTask(listener);
                        metadataTask = requestTask;
                        requestTask.execute(new String[] {item.uri});
                    }
                }
            }
            else if (handler != null) {
                // With no item to look up, an error toast runnable is posted instead of a fetch.
                handler.post(new Audio173930ErrorToastRunnable(this));
            }
        }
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

}
