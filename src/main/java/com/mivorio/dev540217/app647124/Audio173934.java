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
 * The one instance serves as three listeners: onClick handles the control bar buttons, onItemClick
 * handles a tap on a row, and onCreateItemContextMenu builds the long-press menu whose choices
 * come back through onContextItemSelected.
 */
public class Audio173934 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();

    /**
     * Last text passed to setTrackTitle, kept even when the title view has not been found. It is
     * saved and restored across recreation, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers
     * compare it with the no_track string to decide whether the title should be blanked.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy. Almost every control
     * path checks it for null before reading state or building an intent from its action names.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheServiceConnection connects and cleared when it disconnects.
     */
    private boolean cacheServiceBound;
    /**
     * While null, the download and delete entries in onContextItemSelected fall back to intents
     * sent to AudioCacheService, and cancel and start over do nothing with the cache.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop so no result reaches views of a stopped screen.
     */
    private UpdateCacheStateTask updateCacheTask;

    /**
     * -1 means no colour has been chosen; onCreate replaces it with AppColors.getAppNameId.
     */
    int themeColor = -1;

    /**
     * Root of the track info dialog, inflated once in onCreateDialog and filled again in
     * onPrepareDialog each time the dialog is shown; onSaveInstanceState reads the scroll position
     * of its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved across recreation and applied again after
     * the description is laid out, so the dialog reopens where the user left it.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog; for each of artist, album, year, shoutcast and
     * description a null or empty value hides its heading, divider line and text view.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose information is being fetched; non-null means a fetch was asked for. It is saved
     * as a parcelable, and finding it in the saved state makes onCreate load the playlist with a
     * max age of zero.
     */
    AudioItem trackInfoItem;
    /**
     * Background fetch started by onPrepareDialog for dialog 3; cancelled when the progress dialog
     * is cancelled or the activity is destroyed, and cleared by showTrackInfo when a result
     * arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live stream uri against this value; a uri equal to it skips a new
     * metadata fetch and shows the item's own text at once. Saved and restored with the instance
     * state.
     */
    volatile String lastHtml;

    /**
     * True when the resource tracks are expanded by the playlist manager rather than built
     * directly; it decides whether onCreate loads, whether onStop saves and whether onRestart
     * reloads or expands.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList with a playlist and a service, or the next service
     * connection, starts track 0 and clears the flag.
     */
    private boolean reloadPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh entry of the options menu; null until onCreateOptionsMenu finds it, and null again
     * when refresh is not offered.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for while the menu item did not exist yet, so
     * onCreateOptionsMenu can start it later. Saved across recreation so a running expansion still
     * shows its spinner.
     */
    private boolean progressAnimating;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; true whenever the playlist is
     * expandable.
     */
    private boolean refreshAvailable;

    /**
     * The list this screen shows. It can be replaced by the service's own Playlist object when
     * both have the same source, so the service's current track and order carry over.
     */
    private Playlist playlist;
    private CacheLoadTask trackInfoLoader;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Request code of a tone setting in progress: 1 ringtone, 2 notification, 3 alarm, and -1 for
     * none. It outlives the permission dialogs and the settings screen and is reset to -1 once the
     * request ends, is declined or is cancelled.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position for the pending tone request, -1 when none; onActivityResult goes on with
     * the request only when both this and pendingRequestCode are set.
     */
    private int pendingItemPosition = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a quick series of shuffle or repeat taps updates the text already on
     * screen.
     */
    private Toast toast = null;
    /**
     * ARGB tint for active controls and indicators; applyThemeColor replaces it from the toolbar
     * theme or the swatch text colour.
     */
    private int activeTint = 0xDFFFFFFF;
    /**
     * Tint for indicators in their off state; applyThemeColor derives it from activeTint when a
     * toolbar theme is found, otherwise it equals activeTint.
     */
    private int inactiveTint = 0xDFFFFFFF;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called so onStart does not bind a second time before the connection
     * arrives; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBinding = false;
    /**
     * While false, onCreateItemContextMenu leaves out the ringtone, notification and alarm entries
     * and onContextItemSelected ignores them.
     */
    private boolean ringtoneAllowed = false;
    /**
     * Same gate as ringtoneAllowed for the notification sound entry, group 2.
     */
    private boolean notificationAllowed = false;
    /**
     * Same gate for the alarm sound entry, group 3.
     */
    private boolean alarmAllowed = false;
    /**
     * Gates the share entry (group 4) of the row context menu and its handling.
     */
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareVisible = true;
    /**
     * True while the track info dialog is meant to be showing; OK and cancel clear it. It is saved
     * so onCreate can see a dialog was up and reload the playlist at once.
     */
    boolean showingTrackInfo;

    /**
     * Phase of the blink; each run of the blink runnable shows or hides the current time and flips
     * this.
     */
    private boolean blinkOn = false;

    /**
     * Background colour from the toolbar swatch, applied to the music controls layout.
     */
    private int toolbarColor;

    /**
     * Created with the activity, so posted runnables run on the thread that built the activity;
     * showTrackInfo and the asset failure path use it to reach the UI from fetch callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives results from Audio173934_PlaylistManager: a loaded or expanded playlist replaces
     * this screen's list and is passed on to the service when the service had none or was playing
     * this list, a load that failed starts an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if("com.mivorio.dev540217.app647124.Audio173934.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided against the current playlist before it is replaced below: the service
                // gets the new list only when it had none or was playing this screen's list, so a
                // list started from elsewhere keeps playing.
                boolean replaceServicePlaylist = false;
                if(audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // sync service playlist with activity's
                    if(servicePlaylist == null || servicePlaylist.hasSameSource(playlist))
                    {
                        replaceServicePlaylist = true;
                    }
                }

                // Make sure playlist's repeat and shuffle are the same as before
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is read from the manager's static getPlaylist rather than
                // from the intent; null means there is nothing to apply and the broadcast changes
                // nothing.
                final Playlist pl = Audio173934_PlaylistManager.getPlaylist();
                if(pl != null)
                {
                    playlist = pl;

                    // The modes read from preferences just before are written over the loaded
                    // list, so the user's saved choices win over whatever the loaded list holds.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copies the service's current track into the new list when their sources
                    // match, then hands the list to the service; it does nothing when no service
                    // is bound.
                    syncServicePlaylist(playlist);

                    // Swaps the adapter's list and scrolls to the saved row; this can also start
                    // track 0 when a reload is pending.
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the list back through the manager so the next load finds it.
                    savePlaylist();

                    // replaceServicePlaylist can be true only inside the audioService null check
                    // above, so audioService is set here.
                    if(replaceServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        // Every hand-over of a playlist to the service in this class resets
                        // resumeOffset to 0.
                        audioService.resumeOffset = 0;
                    }

                    updateSeekBar();

                    // A paused service keeps its paused look after the list is swapped: the
                    // current time starts blinking again.
                    if(audioService != null && isPlaylistPlaying())
                    {
                        if(audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if(blinkHelper != null)
                            {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if("com.mivorio.dev540217.app647124.Audio173934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // reload it
                expandPlaylist();
            }
            else if("com.mivorio.dev540217.app647124.Audio173934.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED except that no save is sent here; expandPlaylist
                // already asks the manager to save after expanding.
                boolean replaceServicePlaylist = false;
                if(audioService != null)
                {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    // sync service playlist with activity's
                    if(servicePlaylist == null || servicePlaylist.hasSameSource(playlist))
                    {
                        replaceServicePlaylist = true;
                    }
                }

                // Make sure playlist's repeat and shuffle are the same as before
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist pl = Audio173934_PlaylistManager.getPlaylist();
                if(pl != null)
                {
                    playlist = pl;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(replaceServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumeOffset = 0;
                    }
                }
                // Runs even when no playlist came back, so the spinner started by expandPlaylist
                // always stops once the expansion reports.
                stopRefreshAnimation();
            }
            else if("com.mivorio.dev540217.app647124.Audio173934.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if("com.mivorio.dev540217.app647124.Audio173934.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusCode = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS");
                if(statusCode != null)
                {
                    // A status name that is not a PlaylistStatus constant is ignored. Only
                    // ERROR_EXPANDING is acted on: it ends the animation started by
                    // expandPlaylist.
                    PlaylistStatus playlistStatus;
                    try
                    {
                        playlistStatus = PlaylistStatus.valueOf(statusCode);
                    }
                    catch(IllegalArgumentException e)
                    {
                        return;
                    }
                    switch(playlistStatus)
                    {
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
     * Turns service broadcasts into control bar updates. Every broadcast is dropped unless
     * isPlaylistPlaying is true, so a service playing another screen's list leaves this screen
     * unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if(isPlaylistPlaying())
            {
                if("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to name a PlaybackState constant; a broadcast
                    // with a missing extra or an unknown name is ignored.
                    if(stateString == null)
                    {
                        return;
                    }
                    AudioService.PlaybackState state;
                    try
                    {
                        state = AudioService.PlaybackState.valueOf(stateString);
                    }
                    catch(IllegalArgumentException e)
                    {
                        return;
                    }
                    switch(state)
                    {
                        // Stopped resets the seek bar and elapsed time, shows the play button and
                        // stops the blink with the time left visible, since stopping mid-blink
                        // could leave it hidden.
                        case Stopped:
                            if(seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if(seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if(blinkHelper != null && currentTimeText != null)
                            {
                                blinkHelper.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }

                            // A title that already reads no_track is kept so that message stays on
                            // screen; any other title is blanked.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;
                        // Playing restarts the seek bar refresh through updateSeekBar and shows
                        // the pause button.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if(blinkHelper != null && currentTimeText != null)
                            {
                                blinkHelper.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and makes the elapsed time blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if(blinkHelper != null)
                            {
                                blinkHelper.start();
                            }
                            break;
                        // Preparing already shows the pause button and resets progress to 0:00,
                        // with the title taken from the service.
                        case Preparing:
                            if(audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if(blinkHelper != null && currentTimeText != null)
                            {
                                blinkHelper.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if(seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // Every state broadcast that gets this far redraws the whole list, unhandled
                    // states included.
                    RecyclerView recyclerView = Audio173934.this.recyclerView;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The position extra goes straight to the seek bar and, formatted by
                    // TimeFormatter, to the elapsed time; a missing extra reads as 0.
                    if(seekBar != null)
                    {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app647124.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                }
                else if("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // A missing or empty text becomes no_track. A non-empty text is blanked when
                    // the service is Stopped and the title is not already no_track, so a stopped
                    // player does not show a stale title.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.NOW_PLAYING_TEXT");
                    if(nowPlayingText != null && nowPlayingText.length() != 0)
                    {
                        AudioService audioService = Audio173934.this.audioService;
                        if(audioService != null)
                        {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                    else // assign a string for no track
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED".equals(action))
                {

                }
                else if("com.mivorio.dev540217.app647124.broadcast.ERROR".equals(action))
                {
                    // A message replaces the title; a broadcast without one changes nothing.
                    String message = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.ERROR_MESSAGE");
                    if(message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Brings the cache service's records in line with the playlist in the background and returns
     * whether anything changed; onPostExecute then redraws the list. The activity field must be
     * set before execute, because doInBackground reads the playlist and services through it.
     */
    final class UpdateCacheStateTask extends AsyncTask
    {
        /**
         * Screen whose playlist, audio service and cache service are read and updated.
         */
        Audio173934 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if(activity.playlist != null && activity.cacheService != null)
            {
                // Both network flags are read once per run and used for every item.
                boolean cacheEnabled = NetworkState.isAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // True when the service plays this list; otherwise the current item is
                    // AudioItem.empty(), which the isSameTrack check below compares against.
                    boolean playlistPlaying = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int nItems = activity.playlist.getCount();
                    for (int i = 0; i < nItems; i++)
                    {
                        // Stop any caches not for the current item
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            // Only items the cache service already tracks have their cached flag
                            // and state checked.
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked cached is kept only when caching is available
                                // and the file exists; when NetworkState.isAvailable is false,
                                // every cached flag is cleared without looking at disk.
                                if (cacheItem.cached)
                                {
                                    boolean fileExists = cacheEnabled ? activity.isCached(uri) : false;
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED item is downloaded when automatic downloads are
                                // allowed, unless it is not downloadable or is a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playlistPlaying || !isCurrentItem)
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's state follows the service: playing and streaming
                            // gives STREAMING, playing from a file gives PLAYING, and paused gives
                            // PAUSED; any other service state leaves the record alone. This runs
                            // whether or not the item was tracked before.
                            if (playlistPlaying && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the cached-file check is made; no state
                    // changes or downloads.
                    int nItems = activity.playlist.getCount();
                    for (int i = 0; i < nItems; i++)
                    {
                        // Stop any caches not for the current item
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean fileExists = cacheEnabled ? activity.isCached(uri) : false;
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if(activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // AsyncTask is used without type parameters, so the result travels as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean changed = (Boolean)result;
            // After cancellation, for example from onStop, the list is not touched.
            if(!isCancelled())
            {
                if(changed)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each run shows or hides the elapsed time and flips blinkOn; code that stops the blink sets
     * the view visible itself, since a stop can happen while it is hidden.
     */
    private Blinker blinkHelper = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeText != null)
            {
                if(blinkOn)
                {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * On connection it takes the service from the binder, refreshes the seek bar and blink, and
     * settles which playlist is used: an empty service gets this screen's list, and a service with
     * a same-source list keeps it and this screen adopts it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder whose service holds the AudioService;
            // any other binder fails the cast.
            audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service at connection time starts the blink, which is how it comes back
            // after onStop stopped it.
            if(isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if(blinkHelper != null)
                {
                    blinkHelper.start();
                }
            }
            // If we have a playlist then compare with that of the service. It should be the same unless
            // the service has been started from elsewhere with a different playlist.
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // sync service playlist with activity's
                if(servicePlaylist == null || servicePlaylist.getCount() == 0)
                {
                    // A service with no list or an empty one takes this screen's list from the
                    // start, with no resume offset and no resume.
                    audioService.setPlaylist(playlist);
                    audioService.resumeOffset = 0;
                    audioService.setResuming(false);
                }
                else
                {
                    if(playlist.hasSameSource(servicePlaylist))
                    {
                        // use service's playlist so as to preserve current track
                        playlist = servicePlaylist;
                        audioService.resumeOffset = 0;
                        audioService.setResuming(false);

                        // The adapter is switched too, so the rows show the service's order and
                        // current track.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A reload that was waiting for the service starts track 0 now that the service
                // exists.
                if(reloadPending)
                {
                    playTrackAt(0);
                    reloadPending = false;
                }
            }
            // Indicators are drawn from the saved modes whether or not a playlist exists yet.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Keeps cacheService while the cache service is bound and asks it to read the cache named
     * Audio173934_cache.dat on connection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheServiceBound = true;
            String requestToken = "Audio173934_cache.dat";
            cacheService.requestCache(requestToken);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            // The track info loader is dropped along with the service it used.
            trackInfoLoader = null;
        }
    };

    /**
     * True when html is non-null and differs from lastHtml; null gives false. It does not update
     * lastHtml. Example: lastHtml null and a stream uri give true, so a metadata fetch starts.
     */
    private boolean isNewHtml(String html)
    {
        boolean isNew = (html != null && !html.equals(lastHtml));
        return isNew;
    }

    /**
     * False without a cache service or with a null or empty uri, without touching disk; otherwise
     * it checks the file at the path the cache service gives for the uri.
     */
    private boolean isCached(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Gives "audio_event": "Audio" in lower case followed by "_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Passes newPlaylist to the service while keeping the service's current track. When the
     * service holds a different list from another source it returns before setPlaylist, leaving
     * the service's list alone. When the service holds no list, the index and state copy is
     * skipped and the list is handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.sync();
                // Compared with the playlist field, not with newPlaylist; when they are equal the
                // index lookup is skipped, but the player state is still copied.
                if(!servicePlaylist.isEqualTo(playlist))
                {
                    if(!servicePlaylist.hasSameSource(newPlaylist))
                    {
                        return;
                    }
                    // preserve current track
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when its item is the track the
                    // service reports; otherwise the service's current item is searched in the new
                    // list, first as an item and then by uri.
                    if(currentTrack == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if(serviceItem != null)
                        {
                            currentTrack = newPlaylist.indexOf(serviceItem);
                            if(currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }
                    // isValidIndex rejects -1, so a track that cannot be found leaves the new
                    // list's index as it was.
                    if(newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The service's state is copied into the list so saveListPosition stores what the
                // service is doing.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumeOffset = 0;
        }
    }

    /**
     * May be called from a fetch callback: the fetch fields are cleared at once, and all view work
     * is posted to the handler. The runnable closes the progress dialog (id 3), builds the texts
     * from the item and the result, and opens the info dialog (id 2), whose content
     * onPrepareDialog fills.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    // The empty result is compared by reference with TrackResult.empty(); with it,
                    // or with null, only the item's title and description are shown.
                    if(result != null && result != TrackResult.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        // A song title from the stream goes under the item title after a blank
                        // line; without one, the item title stands alone.
                        if(result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        String onlineString = getString(R.string.metadata_status_offline);
                        // Any non-zero online value counts as online.
                        if(result.online != 0)
                        {
                            onlineString = getString(R.string.metadata_status_online);
                        }
                        String metadataCurrentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
                        // Five lines joined with the system line separator: online status, current
                        // and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = onlineString + newLine + metadataCurrentListeners + newLine + peakListeners + newLine + maxListeners + newLine + bitrate;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so their sections are hidden
                    // in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Moves the seek bar and elapsed time to the service's position and, while the service is
     * playing, posts itself again after 1000 ms on the seek bar; once playback stops the loop ends
     * until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known; the time then reads 0:00.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the title, then artist, album and year in parentheses, then the uri when hasWebLink is
     * true. Example: title "Song", artist "Band", year "2001" give "Song (Band, 2001)". Without a
     * title, the uri alone is used and the metadata is skipped. A non-empty result is passed
     * through the listening_to string; an empty one is returned as is.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if(item != null)
        {
            nowPlayingText = item.title;
            // Without a title, the uri is used on its own and no metadata or link is added.
            if(nowPlayingText == null || nowPlayingText.length() == 0)
            {
                if(item.uri != null && item.uri.length() > 0)
                {
                    nowPlayingText = item.uri;
                }
                else
                {
                    nowPlayingText = "";
                }
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one of artist, album and year is set.
                // Example: title "Song" with album "Live" and year "1999" but no artist gives
                // "Song (Live, 1999)".
                if(hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";
                    if(hasArtist)
                    {
                        nowPlayingText += artist;
                        if(hasAlbum)
                        {
                            nowPlayingText += ", " + album;
                        }
                        if(hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if(hasAlbum)
                    {
                        nowPlayingText += album;
                        if(hasYear)
                        {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if(hasYear)
                    {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                // A web link is appended after a space, so "Song (Band)" with uri U becomes "Song
                // (Band) U".
                if(item.hasWebLink())
                {
                    if(nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Looks up the seek bar again each call, since onStop forgets it. It is enabled only while
     * this screen's list is playing; then its maximum, position, both time texts and the drag
     * listener are set, and the progress loop starts when the service is playing.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if(audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched from the service only when no title view is known,
                    // which is the case after onStop or playTrackAt set the field to null.
                    if(trackTitleText == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 resets the bar and elapsed time to zero; a duration of -1
                    // shows 0:00 as total time.
                    if(position != -1)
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
                    if(duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. Only drags by the user seek, and only when
                // this list is playing; the elapsed time follows the drag whenever a service
                // exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if(fromUser)
                        {
                            if(audioService != null)
                            {
                                if(isPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.formatTime(progress));
                            }
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // With no service or another list playing, the bar is disabled but its progress
                // and times are left as they were.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. The playing argument counts only when this
     * screen's list is the one playing; otherwise the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = (playing && isPlaylistPlaying());

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Collapses the refresh action view when the item exists; the pending flag is cleared either
     * way, so a later onCreateOptionsMenu does not start it again.
     */
    void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressAnimating = false;
    }

    /**
     * With the menu item present the action view expands now and nothing is left pending; without
     * it the request is kept in progressAnimating, and onCreateOptionsMenu starts it once the item
     * exists.
     */
    private void startRefreshAnimation()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressAnimating = false;
        }
        else
        {
            progressAnimating = true;
        }
    }

    /**
     * The playlist goes to the manager through its static setter, and the intent carries only the
     * file name, so the setter must run before startService.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev540217.app647124.Audio173934.PlaylistManager.action.SAVE", null, this, Audio173934_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173934_playlist.json");
        Audio173934_PlaylistManager.setPlaylist(this.playlist);
        startService(saveIntent);
    }

    /**
     * maxAge is in milliseconds: onCreate passes 86400000 (24 hours) or 0 while track info is
     * showing, and onRestart passes 86400000. The receiver registered in onStart handles the
     * LOADED and NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.mivorio.dev540217.app647124.Audio173934.PlaylistManager.action.LOAD", null, this, Audio173934_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173934_playlist.json");
        loadIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Builds an empty playlist with this screen's name, source, saved modes and class name,
     * publishes it through the manager's static setter, and sends the ids of the four track
     * resource arrays to be expanded into it and saved afterwards. The spinner it starts is
     * stopped by the EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev540217.app647124.Audio173934.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio173934_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio173934/playlist_647124_540217_173934";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Playlist pl = builder.toPlaylist();

        Audio173934_PlaylistManager.setPlaylist(pl);
        expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173934_track_files);
        expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173934_track_titles);
        expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173934_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173934_track_types);
        expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173934_playlist.json");

        expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * True only when the service exists and holds a playlist with the same source as this one.
     * Nearly every UI update driven by the service is gated on it.
     */
    private boolean isPlaylistPlaying()
    {
        if(audioService != null)
        {
            if(playlist != null)
            {
                return playlist.hasSameSource(audioService.getPlaylist());
            }
        }
        return false;
    }

    /**
     * A missing telephony manager counts as able to make calls; PHONE_TYPE_NONE does not. When
     * false, the ringtone entry is hidden and setting a ringtone shows a toast instead.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the first fully visible row (0 when none is, since -1 means none) and, with a
     * playlist, the player state name and current index in the activity's private preferences;
     * commit writes them before returning. refreshList scrolls back to listIndex.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleItem == -1)
            {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
     * saved by saveListPosition (0 when none was saved).
     */
    private void refreshList()
    {
        if(recyclerView != null)
        {
            if(recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio173934));
            }
            else
            {
                PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                if(pa != null)
                {
                    pa.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);

                if(layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending reload starts track 0 when the service is stopped, or paused on a
            // different list, and is cleared only once both playlist and service exist, so a later
            // call can still start it.
            if(reloadPending)
            {
                if(playlist != null && audioService != null)
                {
                    boolean playlistPlaying = playlist.hasSameSource(audioService.getPlaylist());

                    if(audioService.isStopped() || (audioService.isPaused() && !playlistPlaying))
                    {
                        playTrackAt(0);
                    }
                    reloadPending = false;
                }
            }
        }
    }

    /**
     * Records the request, then either asks for storage permission, with a rationale dialog first
     * when the system says to show one, or, when permission is already granted, sets the tone at
     * once. Codes 1, 2 and 3 select ringtone, notification and alarm; onRequestPermissionsResult
     * gets the same code back.
     */
    private void requestStorageAndSetTone(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingItemPosition = position;
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field, which still holds requestCode unless another
                                // request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio173934.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            switch(requestCode)
            {
                case 1:
                    setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for a ringtone only, that the device can make calls; the
     * first failed check shows a long toast. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setRingtoneForItem(int position, int ringtoneType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem audioItem = null;
                if(playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }
                if(audioItem != null)
                {
                    if(audioItem.type.isLiveStream())
                    {
                        // getRingtoneTypeName throws on any other type, so only the three
                        // RingtoneManager types may reach here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if(!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * From Android 6.0 writing system settings needs the user to allow it in a system screen;
     * before that no runtime check exists, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // check for permission
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * First step of the permission chain for tones: after the confirm dialog, OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * to the storage step. Cancel or back clears the pending request.
     */
    private void requestWriteSettingsAndSetTone(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingItemPosition = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permIntent.setData(Uri.parse("package:com.mivorio.dev540217.app647124"));
                        startActivityForResult(permIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            // Returning from the write-settings screen: if the user allowed it and a request is
            // still pending, the storage step runs with the same code and position; otherwise the
            // pending request is dropped. super is called for every code.
            case 50: // write settings permission
                if(canWriteSettings())
                {
                    if(pendingRequestCode != -1 && pendingItemPosition != -1)
                    {
                        requestStorageAndSetTone(pendingRequestCode, pendingItemPosition);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 set the pending tone when the first result is granted; an empty result array,
     * as when the request is interrupted, counts as refused. The pending values are reset for
     * every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                if(grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneForItem(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneForItem(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneForItem(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * OK and Cancel share one listener that tells them apart by the which argument; back or a
     * touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(confirmMessage)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * The view is looked up on first use and kept; onStop does not clear this one.
     */
    private void setTotalTimeText(String text)
    {
        if(totalTimeText == null)
        {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeText != null)
        {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeText == null)
        {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeText != null)
        {
            currentTimeText.setText(text);
        }
    }

    /**
     * statusText is stored even when no title view exists, so the text survives for saving and
     * restoring.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(trackTitleText == null)
        {
            trackTitleText = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleText != null)
        {
            trackTitleText.setText(title);
        }
    }

    /**
     * Marks the position current, then takes the item from the adapter; nothing is sent when the
     * adapter has no item there or no service is bound. Otherwise the service gets the list, the
     * resume state is cleared and a play intent carries the index.
     */
    private void playTrackAt(int position)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if(item != null)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.resumeOffset = 0;
                audioService.setResuming(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Forgetting the title view makes the next updateSeekBar fetch the title again
                // from the service.
                trackTitleText = null;

                // When not yet bound the play intent is also used to bind; updateSeekBar then runs
                // from onServiceConnected instead of here.
                if(!serviceBound)
                {
                    serviceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Sets the mode on this screen's list and shuffles it when shuffle is chosen. The service's
     * list is shuffled only when its order differs from this list's, so a shared or same-order
     * list is not shuffled twice. The mode is saved under PLAYLIST_MODE and a non-empty text is
     * toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String toastText)
    {
        if(toastText != null && toastText.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Shuffle on keeps the current drawable with the active tint; any other mode restores the
     * shuffle drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
        {
            switch(shuffleMode)
            {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The saved mode wins, with SEQUENTIAL when none is saved; the playlist, the service and the
     * SEQUENTIAL default are consulted only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
        if(preferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service, to this list and to the indicator, saves it under
     * REPEAT_MODE and toasts a non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable; ALL_TRACKS and OFF share the repeat drawable and
     * differ by tint, active or inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
        {
            switch(repeatMode)
            {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup order as getShuffleMode, with OFF when nothing is saved.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
        if(preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null)
        {
            if(playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Name used in toasts for the three tone types; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * -1 means no text colour was given: activeTint is then taken from the toolbar theme's text
     * colour when that theme resolves, and otherwise kept. inactiveTint is a secondary colour
     * derived from activeTint, or equals it without a toolbar theme. The shuffle and repeat
     * indicators get the inactive tint here until their update methods set them again.
     */
    private void applyThemeColor(int text)
    {
        if(text == -1)
        {
            int pluginTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(pluginTheme != 0)
            {
                activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, pluginTheme));
            }
        }
        else
        {
            activeTint = text;
        }
        inactiveTint = activeTint;
        int pluginTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(pluginTheme != 0)
        {
            inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, pluginTheme), activeTint);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null)
        {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null)
        {
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null)
        {
            trackTitle.setTextColor(activeTint);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if(timeCurrent != null)
        {
            timeCurrent.setTextColor(activeTint);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null)
        {
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null)
        {
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
        {
            shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if(timeTotal != null)
        {
            timeTotal.setTextColor(activeTint);
        }
    }

    /**
     * Negative positions, such as the -1 RecyclerView uses for no position, are ignored.
     */
    @Override
    public final void onItemClick(final int position)
    {
        if(position >= 0)
        {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id selects the action and its item id carries the row position;
     * onContextItemSelected reads both back. The track info entry (group 6) needs a real item; the
     * tone and share entries follow their allow flags, with the ringtone also needing a device
     * that can make calls.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            final AudioItem audioItem = playlist.getItem(position);
            if(audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneAllowed && isPhoneCapable())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio173934_activity_title);
    }

    /**
     * A colour of -1 leaves the controls background unchanged; the text colour is applied either
     * way, and -1 there makes applyThemeColor derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if(color != -1)
        {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Inflates the control bar, wires its buttons, sets up the list and restores the dialog and
     * menu state. It then picks the playlist: while the manager is busy it only mirrors that
     * state; an expandable list is loaded from file; otherwise the list is built here from
     * resources and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio173934_activity_title);

        // The stub is replaced by the controls layout; with NO_ID the inflated root keeps the id
        // from its own layout.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if(vs != null)
        {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            if(v == null)
            {
                vs.setVisibility(View.GONE);
            }
        }

        if(playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton buttonPrevious = (ImageButton)findViewById(R.id.prev);
        if(buttonPrevious != null)
        {
            buttonPrevious.setOnClickListener(this);
        }
        ImageButton buttonNext = (ImageButton)findViewById(R.id.next);
        if(buttonNext != null)
        {
            buttonNext.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if(indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is replaced by the value from AppColors.getAppNameId; the share texts later ask
        // AppColors for the app name with it.
        if(themeColor == -1)
        {
            themeColor = AppColors.getAppNameId(this);
        }

        // Determine if we need to load a fresh playlist or view one for a showingTrackInfo dialog
        boolean needsReload = false;
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A pending fetch, or a dialog that was showing, forces a fresh load below by setting
            // the max age to 0.
            needsReload = trackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshAvailable = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // A reload never starts from onCreate itself.
        reloadPending = false;

        // When a load or expansion is already running, no new request is sent; its broadcast will
        // deliver the list to the receiver registered in onStart.
        if(!Audio173934_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio173934_track_types, R.array.Audio173934_track_files);
            if(playlistExpandable)
            {
                refreshAvailable = true;
                // 24 hours, or already expired when track info is being shown
                long maxAge = 86400000L;
                if(showingTrackInfo || needsReload)
                {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // Non-expandable tracks are turned into a list here from the four resource arrays,
                // with the same name, source, modes and class name as expandPlaylist uses, and
                // without a trip through the manager or a save.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio173934/playlist_647124_540217_173934";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio173934_track_files,
                    R.array.Audio173934_track_titles,
                    R.array.Audio173934_track_descriptions,
                    R.array.Audio173934_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();

                playlist = resourceBuilder.toPlaylist();

                refreshList();
            }
        }
        else
        {
            // With saved state these flags were restored above; otherwise they are computed here.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio173934_track_types, R.array.Audio173934_track_files);
                refreshAvailable = playlistExpandable;
            }
            // A running expansion shows the spinner, or records the request until the menu exists.
            if(Audio173934_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The volume keys then control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setup(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager mWinMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = mWinMgr.getDefaultDisplay();
        if(display != null)
        {
            displayRotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    /**
     * Dialogs are created once per id and reused by showDialog until removeDialog; their content
     * is set in onPrepareDialog. Id 2 is the track info dialog and id 3 the progress dialog shown
     * while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface di, int which)
                        {
                            // OK and cancel both clear showingTrackInfo, so the dialog is not
                            // reopened after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface di)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3: // getting info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface di)
                    {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Binds the audio service unless a binding is already made or under way, registers the
     * service, tone and playlist manager receivers once each, and refreshes the seek bar; onStop
     * undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev540217.app647124.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent on both the bind and the play intents.
            bindIntent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null)
        {
            final String[] ACTION_STRINGS = {
                "com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED",
                "com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED",
                "com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED",
                "com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED",
                "com.mivorio.dev540217.app647124.broadcast.ERROR"
            };
            // Intents with no categories still match this filter, since matching only requires
            // each category of the intent to be in the filter.
            final String[] CATEGORY_STRINGS = {
                Intent.CATEGORY_DEFAULT
            };

            IntentFilter filter = new IntentFilter(ACTION_STRINGS[0]);
            for(int i = 1; i < ACTION_STRINGS.length; i++)
            {
                filter.addAction(ACTION_STRINGS[i]);
            }
            for(int i = 0; i < CATEGORY_STRINGS.length; i++)
            {
                filter.addCategory(CATEGORY_STRINGS[i]);
            }
            audioServiceReceiver = new AudioServiceReceiver();
            // Each receiver field is null after onStop, so registration happens again on the next
            // onStart, and never twice.
            if(audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null)
        {
            final String[] ACTION_STRINGS = {
                "com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET",
                "com.mivorio.dev540217.app647124.SetRingtoneService.ERROR"
            };
            final String[] CATEGORY_STRINGS = {
                Intent.CATEGORY_DEFAULT
            };

            IntentFilter filter = new IntentFilter(ACTION_STRINGS[0]);
            for(int i = 1; i < ACTION_STRINGS.length; i++)
            {
                filter.addAction(ACTION_STRINGS[i]);
            }
            for(int i = 0; i < CATEGORY_STRINGS.length; i++)
            {
                filter.addCategory(CATEGORY_STRINGS[i]);
            }
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null)
        {
            final String[] ACTION_STRINGS = {
                "com.mivorio.dev540217.app647124.Audio173934.PlaylistManager.broadcast.PLAYLIST_LOADED",
                "com.mivorio.dev540217.app647124.Audio173934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                "com.mivorio.dev540217.app647124.Audio173934.PlaylistManager.broadcast.PLAYLIST_SAVED",
                "com.mivorio.dev540217.app647124.Audio173934.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                "com.mivorio.dev540217.app647124.Audio173934.PlaylistManager.broadcast.ERROR"
            };
            final String[] CATEGORY_STRINGS = {
                Intent.CATEGORY_DEFAULT
            };

            IntentFilter filter = new IntentFilter(ACTION_STRINGS[0]);
            for(int i = 1; i < ACTION_STRINGS.length; i++)
            {
                filter.addAction(ACTION_STRINGS[i]);
            }
            for(int i = 0; i < CATEGORY_STRINGS.length; i++)
            {
                filter.addCategory(CATEGORY_STRINGS[i]);
            }
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the connection arrives on the first start, and then disables the bar since
        // no service is known yet.
        updateSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The list position is saved whenever the screen leaves the foreground, so refreshList can
     * scroll back later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable list unless the manager is saving or expanding, cancels the cache task,
     * unbinds the service and unregisters all three receivers. The blink is stopped with the time
     * left visible, and the cached title view and seek bar are forgotten so they are looked up
     * again after a restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(playlistExpandable)
        {
            if(!Audio173934_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if(updateCacheTask != null)
        {
            updateCacheTask.cancel(true);
            updateCacheTask = null;
        }

        if(serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Blinking restarts from onServiceConnected when the service is bound again in onStart.
        if(blinkHelper != null)
        {
            blinkHelper.stop();
        }
        if(currentTimeText != null)
        {
            currentTimeText.setVisibility(View.VISIBLE);
        }
        // Nulling the title view makes updateSeekBar set the title from the service again.
        trackTitleText = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A running fetch is cancelled and the service reference dropped; the binding itself was
     * already undone in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Keys of the saved instance state bundle written by onSaveInstanceState and read back in
     * onCreate.
     */
    static private final String STATUS_TEXT = "StatusText";
    static private final String LAST_BAD7_HTML = "LastBad7Html";
    static private final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static private final String GETTING_TRACK_INFO = "GettingTrackInfo";
    static private final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static private final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    static private final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static private final String TRACK_INFO_YEAR = "TrackInfoYear";
    static private final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static private final String TRACK_INFO_TITLE = "TrackInfoTitle";
    static private final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static private final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    static private final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    static private final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The scroll position is read only while the info dialog is showing and its scroll view
     * exists; otherwise no value is stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(trackInfoItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshAvailable);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Only expandable lists are refreshed here: EXPANDED status expands again, SAVED status loads
     * with a 24 hour limit (24 × 60 × 60 × 1000 = 86400000 ms), and any other status leaves the
     * list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdManager.onRestart();
            PlaylistStatus status = Audio173934_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Group ids pick the action: 1 to 3 set a tone, 4 shares, 6 shows track info, 11 and 12
     * download, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 starts over and 19
     * deletes the cached file. Any other group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        // The item id is the playlist position set in onCreateItemContextMenu, not a resource id;
        // -1 means there is no position, and the item goes to the superclass.
        int position = item.getItemId();
        if(position != -1)
        {
            handled = true;
            switch(item.getGroupId())
            {
                case 1:
                    // Each tone entry is ignored when its allow flag is off. The write-settings
                    // permission is settled first and storage permission second, with the same
                    // code and position carried through both.
                    if(ringtoneAllowed)
                    {
                        if(canWriteSettings())
                        {
                            requestStorageAndSetTone(1, position);
                        }
                        else
                        {
                            requestWriteSettingsAndSetTone(1, position);
                        }
                    }
                    break;
                case 2:
                    if(notificationAllowed)
                    {
                        if(canWriteSettings())
                        {
                            requestStorageAndSetTone(2, position);
                        }
                        else
                        {
                            requestWriteSettingsAndSetTone(2, position);
                        }
                    }
                    break;
                case 3:
                    if(alarmAllowed)
                    {
                        if(canWriteSettings())
                        {
                            requestStorageAndSetTone(3, position);
                        }
                        else
                        {
                            requestWriteSettingsAndSetTone(3, position);
                        }
                    }
                    break;
                case 4:
                    if(shareAllowed)
                    {
                        Intent shareIntent = null;
                        if(playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if(audioItem != null)
                            {
                                String nowPlaying = getNowPlayingText(audioItem);
                                // Without any title or uri the shared text names the app instead.
                                if(nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                        if(shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // show track info
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            // Showing dialog 3 triggers onPrepareDialog, which starts the fetch
                            // for trackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        // Live streams and items that cannot be downloaded are skipped. Without a
                        // bound cache service an intent asks AudioCacheService for the download
                        // with AUTOPLAY true; group 12 sends AUTOPLAY false.
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if(cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if(cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs a bound cache service; without one nothing
                    // happens.
                    if(playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    if(audioService != null && playlist != null)
                    {
                        boolean playlistPlaying = playlist.hasSameSource(audioService.getPlaylist());
                        // Pause acts only when this list is the one playing and the row is its
                        // current track; otherwise the entry does nothing.
                        if(playlistPlaying && playlist.isCurrentIndex(position))
                        {
                            audioService.resumeOffset = 0;
                            audioService.setResuming(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17: // stop
                    if(audioService != null && playlist != null)
                    {
                        boolean playlistPlaying = playlist.hasSameSource(audioService.getPlaylist());
                        // Stop follows the same rule as pause: this list playing and the row being
                        // its current track.
                        if(playlistPlaying && playlist.isCurrentIndex(position))
                        {
                            audioService.resumeOffset = 0;
                            audioService.setResuming(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18: // start over
                    if(audioService != null && playlist != null)
                    {
                        boolean updateUI = false;
                        boolean playlistPlaying = playlist.hasSameSource(audioService.getPlaylist());
                        // For the current track the service seeks to 0 and the cache progress is
                        // reset; for any other row only the cache progress is reset, which needs a
                        // bound cache service. The list is redrawn when either happened.
                        if(playlistPlaying && playlist.isCurrentIndex(position))
                        {
                            audioService.resumeOffset = 0;
                            audioService.setResuming(false);
                            audioService.seekTo(0);
                            if(cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            updateUI = true;
                        }
                        else if(cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            updateUI = true;
                        }
                        if(updateUI)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete cache file
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent carries the uri.
                            if(cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Dialog 2 shows each section only when its text is non-empty. Dialog 3 starts the fetch for
     * trackInfoItem: a metadata fetch for a live stream with a new uri, an immediate item-only
     * result for a repeated stream uri, an asset read for packaged files and a file read for
     * everything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id)
        {
            case 2: // track info
                if(this.showingTrackInfo && this.trackInfoView != null)
                {
                    TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if(titleText != null)
                    {
                        // A null or empty title shows the track_has_no_title text.
                        if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        {
                            titleText.setText(this.trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        if(artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(artistTextView != null)
                        {
                            artistTextView.setText(Audio173934.this.trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);

                        }
                    }
                    else
                    {
                        if(artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        if(albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(albumTextView != null)
                        {
                            albumTextView.setText(Audio173934.this.trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if(this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        if(yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(yearTextView != null)
                        {
                            yearTextView.setText(Audio173934.this.trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if(yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        if(shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(Audio173934.this.trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        if(descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(descriptionTextView != null)
                        {
                            descriptionTextView.setText(Audio173934.this.trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description is laid
                            // out; the saved position is applied only when there is a description
                            // to scroll.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if(descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if(descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // getting info
            {
                final AudioItem audioItem = trackInfoItem;
                if(audioItem != null)
                {
                    if(audioItem.type.isLiveStream())
                    {
                        // A stream uri equal to lastHtml shows the item's own text at once instead
                        // of fetching again.
                        if(isNewHtml(audioItem.uri))
                        {
                            this.trackInfoItem = audioItem;
                            MetadataFetchTask task = new MetadataFetchTask(new Audio173934MetadataCallback(this, audioItem));
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo(audioItem, TrackResult.empty());
                        }
                    }
                    else // get cached/file track info
                    {
                        this.trackInfoItem = audioItem;
                        TrackInfoCallback taskCallback = new Audio173934TrackInfoCallback(this, audioItem);
                        if(audioItem.isAsset())
                        {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(taskCallback);
                            trackInfoTask = task;
                            try
                            {
                                String path = audioItem.uri;
                                final String directory = playlist != null ? playlist.folder : null;
                                // Assets sit under the playlist folder when one is set: folder
                                // "audio" and uri "a.mp3" give "audio/a.mp3".
                                if(directory != null && !"".equals(directory))
                                {
                                    path = directory + "/" + path;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch(IOException e)
                            {
                                // If the asset cannot be opened, the fetch ends, the progress
                                // dialog is removed and the info shows only the item's own text.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if(handler != null)
                                {
                                    handler.post(new Audio173934ShowTrackInfoRunnable(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            FileTrackInfoTask task = new FileTrackInfoTask(taskCallback);
                            trackInfoTask = task;
                            String uri = audioItem.uri;
                            task.execute(new String[]{uri});
                        }
                    }
                }
                else
                {
                    // Without an item to look up, an error toast is posted and no fetch starts.
                    if(handler != null)
                    {
                        handler.post(new Audio173934ErrorToastRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the shuffle and repeat entries that match the saved modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu submenu = null;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null)
        {
            submenu = item.getSubMenu();
            if(submenu != null)
            {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int shuffleItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                item = submenu.findItem(shuffleItemId);
                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null)
        {
            submenu = item.getSubMenu();
            if(submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItemId;
                switch(repeatMode)
                {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    // An unknown mode checks repeat off.
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(repeatItemId);
                if(item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the share item pinned in the action bar when shareVisible is set. The refresh item is
     * kept only when refreshAvailable is set, and a spinner requested before the menu existed is
     * started now that the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if(refreshAvailable)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Without refresh, the field is nulled so start and stop requests only touch the
            // pending flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share, stop, refresh, repeat and current-track entries are marked handled; the shuffle
     * entries change the mode but leave handled false, so the item is also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
            case R.id.share:
                String nowPlaying = "";
                // A prepared service supplies the text: its now-playing title wrapped in
                // listening_to unless it is the no_track text, followed by a web link of the
                // current item when it has one.
                if(audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0)
                    {
                        if(!(trackTitle.equals(getString(R.string.no_track))))
                        {
                            nowPlaying = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if(item1 != null && item1.hasWebLink())
                    {
                        if(nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += item1.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Otherwise the current playlist item is used, built by getNowPlayingText.
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                // When nothing else produced text, listening_to is filled with AppColors.getAppName
                // for themeColor.
                if(nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if(audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The row position is saved before expanding so refreshList can scroll back to it when
            // the expanded list arrives.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Play sends the current index, or 0 without a playlist, to the service after handing it this
     * list. Previous and next go to the service while this list is playing, otherwise they move
     * the list's own index and redraw the rows. The shuffle indicator toggles the mode and the
     * repeat indicator cycles it, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            Intent intent;
            int id = v.getId();
            if(id == R.id.play)
            {
                // Nothing happens before the service is bound.
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumeOffset = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if(id == R.id.prev)
            {
                // isPlaylistPlaying is true only with a bound service, so audioService is set in
                // this branch.
                if(isPlaylistPlaying())
                {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next)
            {
                if(isPlaylistPlaying())
                {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for
                // example a tap while ALL_TRACKS is saved turns repeat off and toasts
                // repeat_is_off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode)
                {
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
