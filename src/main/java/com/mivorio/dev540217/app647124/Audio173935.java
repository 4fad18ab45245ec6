/*
 * Shows one fixed audio playlist with playback controls and leaves the actual playback to a bound
 * AudioService. The list is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio173935_PlaylistManager, whose
 * broadcasts deliver the result. mPlaylist and mPlaybackService are the shared state that most
 * methods reconcile. The service owns the position and state, and its broadcasts drive the seek
 * bar, the play and pause buttons, the blinking time label and the title. onStart binds the
 * service and registers the receivers, and onStop reverses both, so service-dependent code must
 * handle a null or unbound service. Shuffle and repeat modes persist in shared preferences, and
 * context-menu actions cover setting a track as a system sound, sharing, caching and showing track
 * info.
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

/**
 * Acts as the click listener for its own control buttons, and as the item-click and context-menu
 * listener of the PlaylistAdapter that refreshList() creates, so row taps and row menus come back
 * to onItemClick and onCreateItemContextMenu.
 */
public class Audio173935 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shows the rows of mPlaylist; refreshList() sets its adapter once and then only swaps the
     * list inside it, and several handlers call notifyDataSetChanged() on that adapter after a
     * state change.
     */
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * Holds a fixed starting value until applyThemeColors() replaces it; it then tints the play,
     * pause, prev and next buttons, the title and time texts, and an active shuffle or repeat
     * indicator.
     */
    private int mPrimaryColor = -536870913;
    /**
     * Tints inactive shuffle and repeat indicators; applyThemeColors() first copies mPrimaryColor
     * into it and then replaces it with a theme-derived value when the toolbar theme attribute
     * resolves.
     */
    private int mSecondaryColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAt() and
     * onStart() check it before binding again.
     */
    private boolean mBound = false;
    /**
     * Set as soon as bindService is issued and not cleared on connect, so onStart does not bind
     * twice while a connection is pending; onStop unbinds when either this or mBound is set, then
     * clears both.
     */
    private boolean mPendingBind = false;
    /**
     * Created lazily by showToast() and reused, so quick taps on shuffle or repeat replace the
     * text of one toast instead of queuing several.
     */
    private Toast mToast = null;
    /**
     * The list this screen shows; it may be replaced by the service's own Playlist object when
     * both share a source, or by the list the playlist manager loaded, so code must not hold an
     * older reference across those events.
     */
    private Playlist mPlaylist;
    private int mToolbarColor;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean mRetainingInstance;

    /**
     * Registered in onStart and set back to null in onStop after unregistering, so the null check
     * in onStart registers it only once per start.
     */
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    /**
     * These flags gate the ringtone, notification, alarm and share entries added in
     * onCreateItemContextMenu and are checked again in onContextItemSelected; mShareActionEnabled
     * instead decides whether the toolbar share action stays in the options menu.
     */
    private boolean mRingtoneEnabled = false;
    private boolean mNotificationEnabled = false;
    private boolean mAlarmEnabled = false;
    private boolean mShareEnabled = true;
    private boolean mShareActionEnabled = true;

    /**
     * Taken from the binder in mCacheConnection; context-menu download, delete and reset actions
     * fall back to starting AudioCacheService with an intent when this is null.
     */
    private AudioCacheService mCacheService;
    private boolean mCacheBound;
    /**
     * Cancelled and cleared in onStop; the task reads mPlaylist, mCacheService and
     * mPlaybackService through its owner field.
     */
    private CacheStateTask mCacheStateTask;

    private SetRingtoneReceiver mSetRingtoneReceiver;
    /**
     * Last text given to setTrackTitle(), kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String mStatusText;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View mTrackInfoView;
    private static boolean mFirstRun = true;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType mPlaybackMode = PlayerType.STREAM;
    /**
     * Toggled by the blinker runnable on each run; the next run shows the label when it is true
     * and hides it when it is false.
     */
    private boolean mBlink = false;
    private TextView mCurrentTimeView;
    /**
     * Created with the activity on the main thread; applyTrackInfo and onPrepareDialog post to it
     * so dialog work from task callbacks runs on the UI thread.
     */
    private final Handler mHandler = new Handler();
    private AudioServiceReceiver mAudioReceiver;
    private SeekBar mSeekBar;
    private TextView mTotalTimeView;
    private TextView mTitleView;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * -1 means not yet looked up; onCreate fills it once from AppColors, and the share fallbacks
     * pass it to AppColors.getAppName.
     */
    int mAccentColor = -1;
    /**
     * When set, onServiceConnected and refreshList start track 0; onCreate resets it to false and
     * both consumers clear it after acting.
     */
    private boolean mRefreshPending;
    /**
     * The toolbar refresh item, or null before the menu exists or when onCreateOptionsMenu removed
     * it; start/stopRefreshAnimation expand or collapse its action view.
     */
    private MenuItem mRefreshItem;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after a disconnect it can still
     * point at the old service object while mBound is false.
     */
    private AudioService mPlaybackService;
    private ServiceConnection mPlaybackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose service reference yields an AudioService;
            // any other binder makes this cast throw.
            mPlaybackService = (AudioService) ((ServiceBinder) service).service.get();
            mBound = true;
            // The seek bar is brought in line with the service first, so the reconciliation below
            // works against current position and button state.
            updateSeekBar();

            // A service already paused on this list at connect time makes the current-time label
            // blink, the same as a Paused broadcast would.
            if (isPlayingPlaylist() && mPlaybackService.getState() == AudioService.PlaybackState.Paused) {
                if (mBlinker != null) {
                    mBlinker.start();
                }
            }

            // Reconciles the two lists: an empty service gets this screen's list; a service
            // holding a list with the same source gives its own instance to this screen and the
            // adapter, so current index and state match; a service playing another source is left
            // alone.
            if (mPlaylist != null && mPlaybackService != null) {
                Playlist currentList = mPlaybackService.getPlaylist();
                if (currentList == null || currentList.getCount() == 0) {
                    mPlaybackService.setPlaylist(mPlaylist);
                    mPlaybackService.resumeOffset = 0;
                    mPlaybackService.setResuming(false);
                } else if (mPlaylist.hasSameSource(currentList)) {
                    mPlaylist = currentList;
                    mPlaybackService.resumeOffset = 0;
                    mPlaybackService.setResuming(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentList);
                    }
                }

                // A pending refresh starts playback at track 0 once the service is connected, and
                // only when a list is present.
                if (mRefreshPending) {
                    playTrackAt(0);
                    mRefreshPending = false;
                }
            }

            // Indicators are redrawn from the stored preferences, which may differ from what the
            // service reported.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; mPlaybackService keeps its old reference.
            mBound = false;
        }
    };

    /**
     * Runs the runnable below for blinking: each run flips the current-time label between visible
     * and hidden. Callers that stop the blinker set the label VISIBLE themselves, because the last
     * run may have left it hidden.
     */
    private Blinker mBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (mCurrentTimeView != null) {
                if (mBlink) {
                    mCurrentTimeView.setVisibility(View.VISIBLE);
                } else {
                    mCurrentTimeView.setVisibility(View.INVISIBLE);
                }
                mBlink = !mBlink;
            }
        }
    });

    /**
     * Receives state, position, now-playing text and error broadcasts from the playback service;
     * every one is ignored unless the service holds a list with the same source as this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This check also covers mPlaybackService being null, since isPlayingPlaylist()
            // returns false then.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry the exact name of a PlaybackState constant. A
                // broadcast with an unknown name or a missing (null) one is ignored.
                if (stateName == null) {
                    return;
                }
                AudioService.PlaybackState state;
                try {
                    state = AudioService.PlaybackState.valueOf(stateName);
                } catch (IllegalArgumentException e) {
                    return;
                }
                // Each state sets the buttons, blinker, seek bar and time label as a group, and
                // the list is redrawn after the switch, so rows show the new state too.
                switch (state) {
                    // A track being prepared shows its now-playing text, the pause button and a
                    // zeroed position, and the blinking stops with the label left visible.
                    case Preparing: {
                        if (mPlaybackService != null) {
                            setTrackTitle(mPlaybackService.getNowPlayingText());
                        }
                        // Passing true only shows the pause button if the service still holds this
                        // list, which the receiver already checked.
                        updatePlayPauseButtons(true);
                        if (mBlinker != null) {
                            if (mCurrentTimeView != null) {
                                mBlinker.stop();
                                mCurrentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Playing: {
                        // updateSeekBar() sets the maximum from the prepared track and starts
                        // progressUpdater, which keeps posting itself while the service plays.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (mBlinker != null) {
                            if (mCurrentTimeView != null) {
                                mBlinker.stop();
                                mCurrentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }

                    case Stopped: {
                        // After onStop cleared mSeekBar it is looked up again here, so a stop
                        // broadcast still resets the bar.
                        if (mSeekBar == null) {
                            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (mBlinker != null) {
                            if (mCurrentTimeView != null) {
                                mBlinker.stop();
                                mCurrentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked on stop unless it currently shows the no_track
                        // text; a title that is exactly that text is left as is.
                        if (mStatusText != null) {
                            if (!mStatusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }

                    // Pausing shows the play button and starts the blinking time label, which the
                    // Preparing, Playing and Stopped branches stop again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (mBlinker != null) {
                            mBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    // The position is used both as seek-bar progress and as formatted time, so it
                    // must be in the same units as getDuration(), which updateSeekBar() uses as
                    // the bar maximum.
                    int position = intent.getIntExtra("com.mivorio.dev540217.app647124.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                }
            } else if ("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (mPlaybackService != null) {
                        AudioService.PlaybackState state = mPlaybackService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (mStatusText != null) {
                                if (!mStatusText.equals(getString(R.string.no_track))) {
                                    nowPlaying = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev540217.app647124.broadcast.ERROR".equals(action)) {
                // Only a present message replaces the title; an error broadcast without one
                // changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set true for expandable lists
     * and restored from the saved state.
     */
    private boolean mNeedRefresh;
    /**
     * Set in onCreate from Playlist.isExpandable; it chooses between manager loading and building
     * from resources, and it gates the reload in onRestart and the save in onStop.
     */
    private boolean mPlaylistExpandable;

    /**
     * True while the track info dialog is shown; its OK button and cancel clear it, and it is
     * saved so a recreated activity can redraw the dialog.
     */
    boolean showingTrackInfo;
    /**
     * These texts back the track info dialog, and they are saved and restored so onPrepareDialog
     * can refill a recreated dialog without fetching again.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    int infoScrollY;

    /**
     * The track whose info is being fetched; saved as a parcelable so a fetch in progress counts
     * as gettingInfo in onCreate.
     */
    AudioItem pendingInfoTrack;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when results arrive.
     */
    TrackInfoTask infoTask;

    /**
     * Updates the seek bar and current-time label from the service and reposts itself every 1000
     * ms, but only while the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mPlaybackService == null) {
                return;
            }
            if (mSeekBar == null) {
                return;
            }

            int position = mPlaybackService.getPosition();
            // getPosition() returns -1 when no position is known; the label then shows 0:00
            // instead of a formatted negative time.
            if (position != -1) {
                mSeekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatTime(position));
            } else {
                mSeekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (mPlaybackService.isPlaying()) {
                mSeekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Shared by all instances; isParentReachable() asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.NavigationHelper sParentChecker = new MivorioActivity.NavigationHelper();

    /**
     * Handles the playlist manager's load, not-loaded, expanded and error broadcasts, taking each
     * loaded list from the manager's static holder and not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is decided before mPlaylist is replaced, so hasSameSource() compares
                // the service's list with the list this screen showed before loading. It can only
                // become true when mPlaybackService is non-null, which the setPlaylist call below
                // relies on.
                boolean autoPlay = false;
                if (mPlaybackService != null) {
                    Playlist currentPlaylist = mPlaybackService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.hasSameSource(mPlaylist)) {
                        autoPlay = true;
                    }
                }

                // Modes are read from preferences before the list is replaced, so the user's
                // stored choice overrides whatever modes the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio173935_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    mPlaylist = loaded;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    // applyPlaylistToService() runs before refreshList(), so any current index it
                    // recovers from the service shows in the first redraw.
                    applyPlaylistToService(mPlaylist);

                    refreshList();
                    Playlist.ShuffleMode shuffle = getShuffleMode();
                    updateShuffleIndicator(shuffle);
                    Playlist.RepeatMode repeat = getRepeatMode();
                    updateRepeatIndicator(repeat);

                    // The loaded list, now carrying the stored modes, is written back through the
                    // manager.
                    savePlaylist();
                    if (autoPlay) {
                        mPlaybackService.setPlaylist(mPlaylist);
                        mPlaybackService.resumeOffset = 0;
                    }

                    // Once the list is in place the seek bar can be enabled, because
                    // isPlayingPlaylist() compares against the new mPlaylist.
                    updateSeekBar();

                    // If the service is paused on this list, the time label blinks.
                    if (mPlaybackService != null &&
                            isPlayingPlaylist() &&
                            mPlaybackService.getState() == AudioService.PlaybackState.Paused) {
                        if (mBlinker != null) {
                            mBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list available, the list is rebuilt from the resource arrays
                // through the manager's expand action.
                requestPlaylistExpand();
            } else if ("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED but with no save here, since
                // requestPlaylistExpand() asked the manager to save after expanding.
                boolean autoPlay = false;
                if (mPlaybackService != null) {
                    Playlist currentPlaylist = mPlaybackService.getPlaylist();
                    if (currentPlaylist == null || currentPlaylist.hasSameSource(mPlaylist)) {
                        autoPlay = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio173935_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    mPlaylist = loaded;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    applyPlaylistToService(mPlaylist);

                    refreshList();
                    Playlist.ShuffleMode shuffle = getShuffleMode();
                    updateShuffleIndicator(shuffle);
                    Playlist.RepeatMode repeat = getRepeatMode();
                    updateRepeatIndicator(repeat);

                    if (autoPlay) {
                        mPlaybackService.setPlaylist(mPlaylist);
                        mPlaybackService.resumeOffset = 0;
                    }
                }

                // The spinner stops whether or not a list came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A STATUS extra that names no PlaylistStatus constant is ignored.
                    // Only ERROR_EXPANDING has an effect: it stops the refresh spinner.
                    PlaylistStatus playlistStatus;
                    try {
                        playlistStatus = PlaylistStatus.valueOf(status);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (playlistStatus) {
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

    // Hands the loaded playlist to the service, keeping the service's current track when it plays the same list.
    private void applyPlaylistToService(Playlist playlist) {
        // Nothing happens without a bound service or a list; with a service whose list is null,
        // the list is handed over unchanged.
        if (mPlaybackService != null && playlist != null) {
            Playlist currentPlaylist = mPlaybackService.getPlaylist();
            if (currentPlaylist != null) {
                // Playlist.sync() is called before any comparison between the service's list and
                // the new one.
                Playlist.sync();
                // isEqualTo() is checked against mPlaylist, the field, not against the playlist
                // argument. Index recovery runs only when the service's list differs from that
                // field and hasSameSource() matches the new list. A different list returns early
                // and is not handed over.
                if (!currentPlaylist.isEqualTo(mPlaylist)) {
                    if (!currentPlaylist.hasSameSource(playlist)) {
                        return;
                    }
                    // Recovery example: the service plays the track with uri X at index 3 of its
                    // list; if its own index no longer points at that track, the new list is
                    // searched by item and then by uri, and finding X at index 5 makes 5 the new
                    // current index.
                    int pos = currentPlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(pos), mPlaybackService.getCurrentItem())) {
                        AudioItem current = mPlaybackService.getCurrentItem();
                        if (current != null) {
                            pos = playlist.indexOf(current);
                            if (pos == -1) {
                                pos = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index as loaded.
                    if (playlist.isValidIndex(pos)) {
                        playlist.setCurrentIndex(pos);
                    }
                }
                // The service's playback state is copied into the list, so savePlaylistState() can
                // store it.
                playlist.playerState = mPlaybackService.getState();
            }
            // In this class, every setPlaylist() on the service is followed by resumeOffset = 0.
            // Keep that pairing when adding calls.
            mPlaybackService.setPlaylist(playlist);
            mPlaybackService.resumeOffset = 0;
        }
    }

    /**
     * Background pass that brings cache entries for this list in line with the files on disk and
     * with the playback service. doInBackground returns whether anything changed so the list needs
     * a redraw; owner must be set before execute() and is read from the worker thread.
     */
    final class CacheStateTask extends AsyncTask<Object, Object, Boolean> {
        Audio173935 owner;

        @Override
        protected Boolean doInBackground(Object... objects) {
            boolean refreshList = false;
            // Without a list or a cache service nothing is checked and the result is false.
            if (owner.mPlaylist != null && owner.mCacheService != null) {
                // Files are checked on disk only when keepCache is true; otherwise fileFound stays
                // false for every entry marked cached.
                boolean keepCache = NetworkState.isAvailable();
                // Entries in the QUEUED state start downloading only when this is true.
                boolean allowDownloadQueued = NetworkState.isDownloadAllowed();
                if (owner.mPlaybackService != null) {
                    // Only when the service holds this list are PLAYING or STREAMING marks kept
                    // for its current track; rows are compared with the service's current item.
                    boolean isPlaylist = owner.mPlaylist.hasSameSource(owner.mPlaybackService.getPlaylist());
                    AudioItem current;
                    if (isPlaylist) {
                        current = owner.mPlaybackService.getCurrentItem();
                    } else {
                        // A placeholder item from AudioItem.empty() stands in for the current item
                        // when the service plays another list.
                        current = AudioItem.empty();
                    }
                    int count = owner.mPlaylist.getCount();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per item, so onStop's cancel ends the pass
                        // after the current row.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.mPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean currentItem = item.isSameTrack(current);
                        // Tracks the cache service does not know skip the file and state checks
                        // but can still get a status below if they are the current track.
                        if (owner.mCacheService.contains(url)) {
                            CacheItem cacheItem = owner.mCacheService.getItem(url);
                            if (cacheItem.cached) {
                                boolean fileFound = false;
                                if (keepCache) {
                                    if (owner.mCacheService != null) {
                                        if (url != null && url.length() > 0) {
                                            String filePath = owner.mCacheService.getFilePath(url);
                                            File file = new File(filePath);
                                            fileFound = file.exists();
                                        }
                                    }
                                }
                                // An entry marked cached whose file was not confirmed is marked
                                // uncached, and the list is flagged for a redraw.
                                if (!fileFound) {
                                    owner.mCacheService.setCached(url, false);
                                    refreshList = true;
                                }
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued entry starts a download with the same flags as the
                            // download-for-cache menu action, but only for downloadable tracks
                            // that are not live streams.
                            if (allowDownloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.mCacheService.download(item.uri, false, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on any row that is not the service's
                                // current track of this list is reset to STOPPED.
                                if (!isPlaylist || !currentItem) {
                                    owner.mCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    refreshList = true;
                                }
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; in any other state its status is left as is.
                        if (isPlaylist) {
                            if (currentItem) {
                                if (owner.mPlaybackService.isPlaying()) {
                                    if (owner.mPlaybackService.isStreaming()) {
                                        owner.mCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        refreshList = true;
                                    } else {
                                        owner.mCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        refreshList = true;
                                    }
                                } else if (owner.mPlaybackService.isPaused()) {
                                    owner.mCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file check runs; playback states are not
                    // touched.
                    int count = owner.mPlaylist.getCount();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.mPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (owner.mCacheService.contains(url)) {
                            CacheItem cacheItem = owner.mCacheService.getItem(url);
                            if (cacheItem.cached) {
                                boolean fileFound = false;
                                if (keepCache) {
                                    if (owner.mCacheService != null) {
                                        if (url != null && url.length() > 0) {
                                            String filePath = owner.mCacheService.getFilePath(url);
                                            File file = new File(filePath);
                                            fileFound = file.exists();
                                        }
                                    }
                                }
                                if (!fileFound) {
                                    owner.mCacheService.setCached(url, false);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean is boxed explicitly; onPostExecute unboxes it in its if test.
            return new Boolean(refreshList);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean refreshList) {
            // A cancelled task does not redraw, even if it changed cache state before being
            // cancelled.
            if (!isCancelled()) {
                if (refreshList) {
                    if (owner.mRecyclerView != null) {
                        RecyclerView.Adapter adapter = owner.mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private ServiceConnection mCacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The service reference is taken from the binder's service. The cache request is
            // then made on every connect, including reconnects.
            mCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            mCacheBound = true;

            String filename = "Audio173935_cache.dat";
            // The cache state file name is fixed, so every instance of this screen asks for the
            // same cache file.
            mCacheService.requestCache(filename);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mCacheBound = false;
            // A pending cache load request is dropped with the connection.
            mPendingRequest = null;
        }
    };

    private CacheLoadTask mPendingRequest;

    /**
     * True when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts it and clears the flag, and it is saved across recreation.
     */
    private boolean mSpinnerPending;
    /**
     * mRequestCode and mTrackIndex remember which set-as action and which row wait for a
     * permission; -1 in both means nothing is pending, and every exit of the permission flow
     * resets them.
     */
    private int mRequestCode = -1;
    private int mTrackIndex = -1;
    /**
     * Compared by isNewBadHtml() with a track's uri; volatile because it is shared across threads,
     * and saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Registered in onStart and unregistered in onStop for the two SetRingtoneService actions it
     * tests.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid, the
     * track is not a live stream and, for ringtones, that the device has telephony; each failure
     * shows a long toast, and passing all starts SetRingtoneService with the item, the list's
     * folder and the type.
     */
    private void setTrackAs(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist playlist = mPlaylist;
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index, such as the -1 of a reset mTrackIndex, leaves item null and
                // ends at the could-not-get-item toast.
                if (mPlaylist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getTypeLabel() throws for any type other than the three RingtoneManager
                        // types, so callers must pass one of those.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // can still be set on a device without it.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent = new Intent(Audio173935.this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this list to the service and asks it to play the list's current index, or
            // index 0 when there is no list; the service then reports its state through the
            // broadcasts above.
            if (id == R.id.play) {
                if (mPlaybackService != null) {
                    mPlaybackService.setPlaylist(mPlaylist);
                    mPlaybackService.resumeOffset = 0;
                    Intent serviceIntent = new Intent(mPlaybackService.getPlayAction(), null, Audio173935.this, mPlaybackService.getClass());
                    int trackIndex = 0;
                    if (mPlaylist != null) {
                        trackIndex = mPlaylist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", trackIndex);
                    // Every play request in this class sends player type 0.
                    serviceIntent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (mPlaybackService != null) {
                    Intent serviceIntent = new Intent(mPlaybackService.getPauseAction(), null, Audio173935.this, mPlaybackService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (mPlaybackService != null) {
                    Intent serviceIntent = new Intent(mPlaybackService.getStopAction(), null, Audio173935.this, mPlaybackService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, previous and next are sent to it; otherwise
                // only this list's own current index moves and the rows are redrawn, so playback
                // is unaffected.
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(mPlaybackService.getPreviousAction(), null, Audio173935.this, mPlaybackService.getClass());
                    startService(serviceIntent);
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.previous();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio173935.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(mPlaybackService.getNextAction(), null, Audio173935.this, mPlaybackService.getClass());
                    startService(serviceIntent);
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio173935.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffled, so a tap switches between
                // SEQUENTIAL and SHUFFLE.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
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
                }
            }
        }
    }

    private static String getEventName() {
        // Lower-casing the literal gives "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio173935_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        // The "material" key is passed to the shared static checker, which decides whether the
        // parent screen is reachable.
        return sParentChecker.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Makes index i current in this list, gets that row's item from the adapter, and when both
     * item and service exist hands the list to the service and sends a play intent for index i;
     * without a bound service it binds with the same intent.
     */
    private void playTrackAt(int i) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(i);
        }
        if (item != null) {
            if (mPlaybackService != null) {
                // setResuming(false) comes before the play intent, so playback here starts only
                // from the explicit TRACK_INDEX request.
                mPlaybackService.setPlaylist(mPlaylist);
                mPlaybackService.resumeOffset = 0;
                mPlaybackService.setResuming(false);
                Intent serviceIntent = new Intent(mPlaybackService.getPlayAction(), null, Audio173935.this, mPlaybackService.getClass());
                serviceIntent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", i);
                startService(serviceIntent);
                // Clearing the cached title view makes the next updateSeekBar() load the
                // now-playing text from the service, since it sets the title only when this view
                // is null.
                mTitleView = null;
                if (!mBound) {
                    mPendingBind = true;
                    // mPendingBind is set first, so onStart does not bind a second time while this
                    // connection is pending.
                    bindService(serviceIntent, mPlaybackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Already bound: the seek bar refreshes at once; otherwise onServiceConnected
                    // does it.
                    updateSeekBar();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private boolean isPlayingPlaylist() {
        // True whenever the service holds a list with the same source as this screen's list,
        // whatever its playback state; most controls and broadcasts are gated on it.
        return mPlaybackService != null && mPlaylist != null && mPlaylist.hasSameSource(mPlaybackService.getPlaylist());
    }

    private String getTypeLabel(int ringtoneType) {
        String typeLabel;
        // Maps the three RingtoneManager types to their labels; example: TYPE_ALARM gives the
        // alarm_sound string, and any other value throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no toolbar swatch is available; the controls then keep their current background
        // and only the text colors are reapplied.
        if (toolbarColor != -1) {
            mToolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(mToolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor) {
        // -1 means the text color is taken from the toolbar theme attribute; if that attribute
        // does not resolve, mPrimaryColor keeps its previous value.
        if (textColor == -1) {
            int themeRef = ThemeUtils.resolveResourceId(Audio173935.this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                Context style = ThemeUtils.getThemedContext(Audio173935.this, themeRef);
                int color = ThemeUtils.getTextColor(style);
                mPrimaryColor = color;
            }
        } else {
            mPrimaryColor = textColor;
        }
        mSecondaryColor = mPrimaryColor;
        // The secondary color is derived from the toolbar theme and the primary color; without the
        // theme it stays equal to the primary color.
        int themeRef = ThemeUtils.resolveResourceId(Audio173935.this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            Context style = ThemeUtils.getThemedContext(Audio173935.this, themeRef);
            int color = ThemeUtils.getSecondaryColor(style, mPrimaryColor);
            mSecondaryColor = color;
        }

        // Each control is looked up and null-checked separately, so layouts without some of these
        // views still work.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTrack = (TextView) findViewById(R.id.track_title);
        if (currentTrack != null) {
            currentTrack.setTextColor(mPrimaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(mPrimaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(mPrimaryColor);
        }
    }

    // this is an independent function so we can use it two places
    private String buildNowPlayingText(AudioItem item) {
        // Builds the text from the title and whichever of artist, album and year are non-empty;
        // example: title Song, artist A, no album, year 1999 gives "Song (A, 1999)", then a space
        // and the uri if the item has a web link.
        String shareText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistDefined = (artist != null && artist.length() > 0);
                boolean albumDefined = (album != null && album.length() > 0);
                boolean yearDefined = (year != null && year.length() > 0);
                if (artistDefined || albumDefined || yearDefined) {
                    String info = title + " (";
                    if (artistDefined) {
                        info += artist;
                        if (albumDefined) {
                            info += ", " + album;
                        }
                        if (yearDefined) {
                            info += ", " + year;
                        }
                    } else if (albumDefined) {
                        info += album;
                        if (yearDefined) {
                            info += ", " + year;
                        }
                    } else if (yearDefined) {
                        info += year;
                    }
                    info += ")";
                    title = info;
                }
                // The uri is appended only for items reporting a web link, separated by one space
                // from the title.
                if (item.hasWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                shareText = title;
            } else {
                // Without a title, the url alone is used. With neither a title nor a url, the
                // result stays empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        // A non-empty result goes through listening_to. An empty one stays empty, so callers
        // fall back to the app name.
        shareText = shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";

        return shareText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The toolbar title is set right after super.onCreate, before the controls are inflated.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio173935_activity_title);

        // The controls stub is inflated with the music_controls layout; setInflatedId(-1) lets the
        // inflated view keep the id from its own layout, and the stub is hidden if inflation
        // returns nothing.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(-1);
            View controlsView = controls.inflate();
            if (controlsView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not cached and registered with this activity as their
        // click listener; missing buttons are skipped.
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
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

        // The recycler view has no null check, so the layout must contain it; it uses a vertical
        // LinearLayoutManager, which savePlaylistState() reads for the first visible row.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (mAccentColor == -1) {
            mAccentColor = AppColors.getAppNameId(Audio173935.this);
        }

        boolean gettingInfo;
        // Restores the track info dialog state; gettingInfo is true when a fetch was pending or
        // the dialog was showing, and it keeps the following load from being limited by age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfo = pendingInfoTrack != null || showingTrackInfo;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            // A saved status text is shown at once, before the service connects and reports its
            // own text.
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }
            mSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingInfo = false;
        }
        mRefreshPending = false;
        // When the manager is not already loading or expanding, the list is either loaded from its
        // saved file or built directly from the resource arrays.
        if (!Audio173935_PlaylistManager.isLoadingOrExpanding(Audio173935.this)) {
            mPlaylistExpandable = Playlist.isExpandable(Audio173935.this, R.array.Audio173935_track_types, R.array.Audio173935_track_files);
            if (mPlaylistExpandable) {
                mNeedRefresh = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; while restoring track info a max
                // age of 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !gettingInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the file, title, description
                // and type arrays, with the stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio173935.this);
                expander.name = "Audio173935/playlist_647124_540217_173935";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(Audio173935.this, R.array.Audio173935_track_files, R.array.Audio173935_track_titles, R.array.Audio173935_track_descriptions, R.array.Audio173935_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                mPlaylist = resourceExpander.toPlaylist();

                refreshList();
            }
        } else {
            // While the manager is busy its result arrives through PlaylistManagerReceiver,
            // registered in onStart; the flags are only computed on a fresh start, since a
            // restored state already set them.
            if (savedInstanceState == null) {
                mPlaylistExpandable = Playlist.isExpandable(Audio173935.this, R.array.Audio173935_track_types, R.array.Audio173935_track_files);
                mNeedRefresh = mPlaylistExpandable;
            }

            if (Audio173935_PlaylistManager.isExpanding(Audio173935.this)) {
                // Asks for the spinner now; if the menu does not exist yet, mSpinnerPending defers
                // it to onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            mDisplayRotation = display.getRotation();
        }
        // Colors are first applied from the theme; onToolbarSwatchReady may apply them again
        // later.
        applyThemeColors(-1);
    }

    /**
     * Applies the mode to this list and, separately, to the service's list, redraws the indicator,
     * stores the mode under PLAYLIST_MODE for getShuffleMode(), and shows the toast when one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reshuffles this list; switching to SEQUENTIAL only changes
                // the mode field.
                mPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (mPlaybackService != null) {
            servicePlaylist = mPlaybackService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when there is no list here or
                // hasSameOrder() reports it differs from ours. Otherwise the shuffle done on our
                // list above is the only one.
                if (mPlaylist == null || !servicePlaylist.hasSameOrder(mPlaylist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously, so getShuffleMode() reads the new value right
                // after.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setTotalTime(String timeText) {
        if (mTotalTimeView == null) {
            mTotalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (mTotalTimeView != null) {
            mTotalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (mCurrentTimeView == null) {
            mCurrentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the title view cannot be found, so it still gets saved in
        // the instance state.
        mStatusText = title;
        if (mTitleView == null) {
            mTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps the current drawable and gets the primary tint; SEQUENTIAL and any
            // other mode reset the shuffle drawable with the secondary tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted
            // with mPrimaryColor, while OFF and any other mode get mSecondaryColor.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then this list, the indicator and the REPEAT_MODE
     * preference that getRepeatMode() reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (mPlaybackService != null) {
            mPlaybackService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Null or empty messages show nothing; otherwise the one reused toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (mToast == null) {
                    mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (mToast != null) {
                    mToast.setText(message);
                    mToast.show();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With mShareActionEnabled the share item is always shown in the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (mShareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and cached only when mNeedRefresh; a spinner requested before
        // the menu existed starts now.
        if (mNeedRefresh) {
            mRefreshItem = menu.findItem(R.id.refresh);
            if (mSpinnerPending) {
                startRefreshAnimation();
            }
        } else {
            mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (mPlaybackService != null) {
                    Intent serviceIntent = new Intent(mPlaybackService.getStopAction(), null, Audio173935.this, mPlaybackService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // A prepared service supplies the share text: its now-playing text wrapped in
                // listening_to unless empty or equal to no_track, then the current item's uri when
                // it has a web link.
                if (mPlaybackService != null && mPlaybackService.isPrepared()) {
                    String title = mPlaybackService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem current = mPlaybackService.getCurrentItem();
                    if (current != null) {
                        if (current.hasWebLink()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += current.uri;
                        }
                    }
                } else {
                    // Without a prepared service the list's current item is used, or nothing when
                    // its index is -1.
                    if (mPlaylist != null) {
                        int pos = mPlaylist.getCurrentIndex();
                        if (pos != -1) {
                            AudioItem item2 = mPlaylist.getCurrentItem();
                            shareText = buildNowPlayingText(item2);
                        }
                    }
                }
                // An empty share text falls back to listening_to with the app name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppColors.getAppName(Audio173935.this, mAccentColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat menu entries take effect only when a list exists; otherwise the item goes
                // on to the superclass.
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position and playback state are saved before expanding, so
                // refreshList() can scroll back once the new list arrives.
                savePlaylistState();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu is prepared,
        // so menu and indicators read the same preferences.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int shuffleModeItemId = 0;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeItemId = R.id.shuffle_mode_on;
                }
                MenuItem selectedItem = subMenu.findItem(shuffleModeItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int repeatModeItemId = 0;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(repeatModeItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // Each entry uses its action as the group id and the row index as the item id;
        // onContextItemSelected reads the index back from getItemId(). An invalid index gives no
        // entries at all.
        if (mPlaylist != null && mPlaylist.isValidIndex(index)) {
            AudioItem item = mPlaylist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setTrackAs().
            if (mRingtoneEnabled && hasTelephony()) {
                contextMenu.add(MENU_GROUP_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (mNotificationEnabled) {
                contextMenu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmEnabled) {
                contextMenu.add(MENU_GROUP_SET_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (mShareEnabled) {
                contextMenu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing state is accepted only when the service holds this list; otherwise the play
        // button is shown, so another list's playback never shows pause here.
        if (playing) {
            playing = isPlayingPlaylist();
        }
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            // Exactly one of play and pause is visible at a time.
            if (playing) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (playing) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar() {
        // The bar is looked up on every call, as onStop clears the cached reference.
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            // The bar is enabled only when the service holds this list; otherwise it is disabled
            // with its values left unchanged.
            if (mPlaybackService != null && isPlayingPlaylist()) {
                mSeekBar.setEnabled(true);
                if (mPlaybackService.isPrepared()) {
                    // The maximum comes from getDuration(), so positions from the service and from
                    // broadcasts share its units; a duration of -1 shows 0:00 as total time.
                    mSeekBar.setMax(mPlaybackService.getDuration());
                    if (mTitleView == null) {
                        setTrackTitle(mPlaybackService.getNowPlayingText());
                    }
                    int position = mPlaybackService.getPosition();
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        mSeekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int max = mPlaybackService.getDuration();
                    if (max != -1) {
                        setTotalTime(TimeFormatter.formatTime(max));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts progressUpdater while playing; it keeps reposting itself only as long
                    // as the service plays.
                    if (mPlaybackService.isPlaying()) {
                        mSeekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and the service seeks only while it holds
                        // this list; the time label follows the drag in either case.
                        if (fromUser && mPlaybackService != null) {
                            if (isPlayingPlaylist()) {
                                mPlaybackService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // The buttons follow the service's playing state every time the bar is refreshed.
                boolean isPlaying = mPlaybackService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                mSeekBar.setEnabled(false);
            }
        }
    }

    // ***** SET RINGTONE *****

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code chooses the sound type and mTrackIndex, stored before the request,
        // chooses the row; a denied or empty result does nothing.
        switch (requestCode) {
            case REQUEST_READ_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(mTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_READ_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(mTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_READ_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(mTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Both pending values are reset whatever the outcome, including codes handled by the
        // superclass.
        mRequestCode = -1;
        mTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen returns, the permission flow goes on with the stored
        // action and row if the app may now write settings; otherwise the pending values are
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (mRequestCode != -1 && mTrackIndex != -1) {
                    setRingtoneWithPermission(mRequestCode, mTrackIndex);
                }
            } else {
                mRequestCode = -1;
                mTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only a device whose TelephonyManager reports PHONE_TYPE_NONE counts as lacking telephony; a
     * missing TelephonyManager counts as having it.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    private boolean canWriteSettings() {
        boolean canSet = true;
        // Below API 23 there is no runtime check, so writing settings is assumed allowed; from 23
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= 23) {
            canSet = Settings.System.canWrite(this);
        }
        return canSet;
    }

    /**
     * Stores the pending action and row, then asks for confirmation; OK opens the system
     * write-settings screen, whose result returns to onActivityResult, and any other button or
     * cancel drops the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        mRequestCode = requestCode;
        mTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the system screen open this app's entry directly.
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app647124"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        mRequestCode = -1;
                        mTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mRequestCode = -1;
                mTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener serves both buttons, which tell themselves apart by the BUTTON_POSITIVE or
     * BUTTON_NEGATIVE value they receive.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio173935.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // The preference written by setShuffleMode is the source; a stored name that matches
            // no constant makes valueOf throw IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.shuffleMode;
            } else if (mPlaybackService != null) {
                mode = mPlaybackService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Read the same way as the shuffle mode, with OFF as the default when REPEAT_MODE has
            // not been stored.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.repeatMode;
            } else if (mPlaybackService != null) {
                mode = mPlaybackService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void refreshList() {
        if (mRecyclerView != null) {
            // The adapter is created once with this activity as its listeners; later calls only
            // give it the new list.
            if (mRecyclerView.getAdapter() == null) {
                mRecyclerView.setAdapter(new PlaylistAdapter(Audio173935.this, Audio173935.this, Audio173935.this, mPlaylist, R.layout.audio_list_row_audio173935));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                }
            }

            // getPreferences() is this activity's own file, separate from the AudioActivity file
            // that holds the modes; it stores the scroll position written by savePlaylistState().
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (mLayoutManager != null) {
                    mLayoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 only if the service is stopped, or paused on
            // another list; it stays pending until both the list and the service exist.
            if (mRefreshPending) {
                if (mPlaylist != null && mPlaybackService != null) {
                    boolean isOurPlaylist = mPlaylist.hasSameSource(mPlaybackService.getPlaylist());
                    if (mPlaybackService.isStopped() || (mPlaybackService.isPaused() && !isOurPlaylist)) {
                        playTrackAt(0);
                    }
                    mRefreshPending = false;
                }
            }
        }
    }

    /**
     * Stores the pending action and row; without storage permission it asks for it, with an
     * explanation dialog first when the platform suggests one, and the answer arrives in
     * onRequestPermissionsResult. With the permission granted it acts at once and clears the
     * pending values.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        mRequestCode = requestCode;
        mTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested again if they accept.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // mRequestCode still holds the requestCode stored above, so the
                                // result is routed to the same sound type.
                                ActivityCompat.requestPermissions(Audio173935.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        mRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mRequestCode = -1;
                                mTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        mRequestCode = -1;
                        mTrackIndex = -1;
                    }
                });

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_READ_STORAGE_FOR_RINGTONE:
                    setTrackAs(mTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_READ_STORAGE_FOR_NOTIFICATION:
                    setTrackAs(mTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_READ_STORAGE_FOR_ALARM:
                    setTrackAs(mTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            mRequestCode = -1;
            mTrackIndex = -1;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the row index set in onCreateItemContextMenu; -1 and unknown groups go to
        // the superclass.
        int index = item.getItemId();
        if (index != -1) {
            handled = true;
            int group = item.getGroupId();
            switch (group) {
                // Setting a sound needs write-settings access first and storage permission second;
                // each step continues the flow when its permission is granted.
                case MENU_GROUP_SET_RINGTONE:
                    if (mRingtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_READ_STORAGE_FOR_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_READ_STORAGE_FOR_RINGTONE, index);
                        }
                    }
                    break;
                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (mNotificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_READ_STORAGE_FOR_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_READ_STORAGE_FOR_NOTIFICATION, index);
                        }
                    }
                    break;
                case MENU_GROUP_SET_ALARM_SOUND:
                    if (mAlarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_READ_STORAGE_FOR_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_READ_STORAGE_FOR_ALARM, index);
                        }
                    }
                    break;
                // Shares the tapped row's text, falling back to listening_to with the app name
                // when buildNowPlayingText returns empty; with no list or no item a toast is shown
                // and nothing is sent.
                case MENU_GROUP_SHARE:
                    if (mShareEnabled) {
                        Intent intent = null;
                        if (mPlaylist != null) {
                            AudioItem current = mPlaylist.getItem(index);
                            if (current != null) {
                                String shareText = buildNowPlayingText(current);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppColors.getAppName(Audio173935.this, mAccentColor));
                                }

                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Audio173935.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio173935.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            handled = true;
                        }
                    }
                    break;
                // Download-for-play goes through the bound cache service, or otherwise through a
                // DOWNLOAD intent with AUTOPLAY true; non-downloadable tracks and live streams are
                // skipped.
                case MENU_GROUP_DOWNLOAD_FOR_PLAY:
                    if (mPlaylist != null) {
                        AudioItem item2 = mPlaylist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (mCacheService != null) {
                                mCacheService.download(item2.uri, false, true);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", item2.uri);
                                intent2.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", true);
                                startService(intent2);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as download-for-play, but with the cache flags set so the file is only
                // stored, and AUTOPLAY false in the intent.
                case MENU_GROUP_DOWNLOAD_FOR_CACHE:
                    if (mPlaylist != null) {
                        AudioItem item2 = mPlaylist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (mCacheService != null) {
                                mCacheService.download(item2.uri, false, false);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", item2.uri);
                                intent2.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", false);
                                startService(intent2);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (mPlaylist != null && mCacheService != null) {
                        AudioItem item2 = mPlaylist.getItem(index);
                        if (item2 != null) {
                            mCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY_FROM_CACHE:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PLAY_FROM:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause and stop act only on the row that is current in a list the service
                    // holds; other rows are ignored.
                    if (mPlaybackService != null && mPlaylist != null) {
                        boolean isOurPlaylist = mPlaylist.hasSameSource(mPlaybackService.getPlaylist());
                        if (isOurPlaylist && mPlaylist.isCurrentIndex(index)) {
                            mPlaybackService.resumeOffset = 0;
                            mPlaybackService.setResuming(false);
                            Intent serviceIntent = new Intent(mPlaybackService.getPauseAction(), null, Audio173935.this, mPlaybackService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (mPlaybackService != null && mPlaylist != null) {
                        boolean isOurPlaylist = mPlaylist.hasSameSource(mPlaybackService.getPlaylist());
                        if (isOurPlaylist && mPlaylist.isCurrentIndex(index)) {
                            mPlaybackService.resumeOffset = 0;
                            mPlaybackService.setResuming(false);
                            Intent serviceIntent = new Intent(mPlaybackService.getStopAction(), null, Audio173935.this, mPlaybackService.getClass());
                            startService(serviceIntent);
                        }
                    }

                    break;
                case MENU_GROUP_STOP_AND_RESET:
                    if (mPlaybackService != null && mPlaylist != null) {
                        boolean isOurPlaylist = mPlaylist.hasSameSource(mPlaybackService.getPlaylist());
                        boolean isPlayedSomething = false;
                        // Resetting the current row seeks the service to 0 and zeroes its cached
                        // progress; any other row only has its cached progress zeroed, which needs
                        // the cache service, and the rows are redrawn when something was reset.
                        if (isOurPlaylist && mPlaylist.isCurrentIndex(index)) {
                            mPlaybackService.resumeOffset = 0;
                            mPlaybackService.setResuming(false);
                            mPlaybackService.seekTo(0);
                            if (mCacheService != null) {
                                mCacheService.setProgress(mPlaylist.getUri(index), 0);
                            }
                            isPlayedSomething = true;
                        } else if (mCacheService != null) {
                            mCacheService.setProgress(mPlaylist.getUri(index), 0);
                            isPlayedSomething = true;
                        }
                        if (isPlayedSomething) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DELETE_FILE:
                    if (mPlaylist != null) {
                        AudioItem item2 = mPlaylist.getItem(index);
                        if (item2 != null) {
                            if (mCacheService != null) {
                                mCacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", item2.uri);
                                startService(intent2);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (mPlaylist != null) {
                        AudioItem item2 = mPlaylist.getItem(index);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            // The track is stored first, because onPrepareDialog for
                            // DIALOG_FETCH_TRACK_INFO reads pendingInfoTrack to start the fetch.
                            pendingInfoTrack = item2;
                            showDialog(DIALOG_FETCH_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    handled = false;
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Called with the outcome of an info fetch; it clears the task and pending track at once, then
     * posts to the main handler to close the progress dialog, fill the info fields and show the
     * info dialog.
     */
    void applyTrackInfo(final AudioItem item, final TrackResult result) {
        infoTask = null;
        pendingInfoTrack = null;
        Handler handler = mHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_FETCH_TRACK_INFO);
                    String title = "";
                    String shoutcast = "";

                    // No metadata, or the shared TrackResult.empty() instance, shows only the
                    // item title. Live details are added only for real metadata.
                    if (result != null && result != TrackResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // Example: an item titled Radio with song title Tune gives Radio, a
                            // blank line, then Tune.
                            title = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // Any nonzero online value shows the online text, followed by lines for
                        // current and unique listeners, peak, maximum and bitrate.
                        shoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        shoutcast += lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast += lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        title = item.title;
                    }
                    // Artist, album and year are always empty on this path, so onPrepareDialog
                    // hides those rows.
                    String artist = "";
                    String album = "";
                    String year = "";
                    String description = item.description;
                    infoTitle = title;
                    infoArtist = artist;
                    infoAlbum = album;
                    infoYear = year;
                    infoShoutcast = shoutcast;
                    infoDescription = description;
                    // A freshly fetched result opens scrolled to the top; only a restored dialog
                    // uses a saved scroll position.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(String url) {
        boolean badOrEmptyUrl = (url == null);
        // True only for a non-null url that differs from lastBadHtml; example: with lastBadHtml
        // null any non-null url gives true, and a url equal to lastBadHtml gives false.
        boolean newBadHtml = !badOrEmptyUrl && !url.equals(lastBadHtml);
        return newBadHtml;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info dialog is filled only while showingTrackInfo is set and its view
                // exists; each section is shown with its heading and divider line when its text is
                // non-empty and hidden otherwise.
                if (showingTrackInfo && mTrackInfoView != null) {
                    TextView view;
                    View lineView;
                    View headerView;
                    view = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // An empty or missing title shows the track_has_no_title string instead of
                        // an empty line.
                        if (infoTitle != null && infoTitle.length() > 0) {
                            view.setText(infoTitle);
                        } else {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    headerView = mTrackInfoView.findViewById(R.id.artist_heading);
                    lineView = mTrackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(infoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headerView = mTrackInfoView.findViewById(R.id.album_heading);
                    lineView = mTrackInfoView.findViewById(R.id.album_line);
                    view = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(infoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headerView = mTrackInfoView.findViewById(R.id.year_heading);
                    lineView = mTrackInfoView.findViewById(R.id.year_line);
                    view = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(infoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headerView = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(infoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    headerView = mTrackInfoView.findViewById(R.id.description_heading);
                    lineView = mTrackInfoView.findViewById(R.id.description_line);
                    view = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(infoDescription);
                            view.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out the
                            // description text.
                            final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_FETCH_TRACK_INFO:
                if (pendingInfoTrack != null) {
                    final AudioItem item = pendingInfoTrack;
                    // Live streams fetch stream metadata unless their uri equals lastBadHtml, in
                    // which case the empty result is applied at once without a network fetch.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingInfoTrack = item;
                            MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchCallback(this, item));
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            TrackResult result = TrackResult.empty();
                            applyTrackInfo(item, result);
                        }
                    } else {
                        pendingInfoTrack = item;
                        TrackInfoCallback listener = new Audio173935TrackInfoCallback(this, item);
                        // Asset tracks read metadata from a file descriptor opened from the app's
                        // assets; other tracks are read by uri with FileTrackInfoTask.
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            infoTask = task;
                            try {
                                String url = item.uri;
                                String folder = mPlaylist != null ? mPlaylist.folder : null;
                                // Example: folder tracks and uri a.mp3 give tracks/a.mp3; a null
                                // or empty folder uses the uri alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // A missing asset still finishes through ShowTrackInfoRunnable,
                                // so the progress dialog closes and the title alone is shown.
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoTrack = null;
                                if (mHandler != null) {
                                    mHandler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileTrackInfoTask task = new FileTrackInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending track, as when the dialog is prepared again after the
                    // fetch finished, a failure runnable is posted instead.
                    if (mHandler != null) {
                        Handler handler = mHandler;
                        handler.post(new TrackInfoFailedRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(Audio173935.this);
                // The view is kept in mTrackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio173935.this)
                        .setCancelable(true)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not redraw the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_FETCH_TRACK_INFO: {
                ProgressDialog fetchDialog = new ProgressDialog(Audio173935.this);
                dialog = fetchDialog;
                fetchDialog.setMessage(getString(R.string.getting_track_info));
                fetchDialog.setIndeterminate(true);
                fetchDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running fetch and forgets the
                        // track; with no task set, cancelling does nothing here.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoTrack = null;
                            removeDialog(DIALOG_FETCH_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private void savePlaylist() {
        // The list is put in the manager's static holder before the service starts, since the
        // manager saves from that holder and not from the intent.
        Intent savePlaylistIntent = new Intent("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager.action.SAVE", null, Audio173935.this, Audio173935_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173935_playlist.json");
        Audio173935_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(savePlaylistIntent);
    }

    @Override
    protected void onDestroy() {
        // The info fetch is cancelled and the service reference dropped, so late callbacks do not
        // act on a destroyed activity's service.
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoTrack = null;
        mPlaybackService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void requestPlaylistExpand() {
        // Puts a named expander list with the stored modes into the manager's static holder, then
        // sends the resource array ids and file name; the manager expands the arrays, saves the
        // result to the same JSON file, and broadcasts PLAYLIST_EXPANDED or ERROR.
        Intent expandIntent = new Intent("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio173935_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio173935.this);
        expander.name = "Audio173935/playlist_647124_540217_173935";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio173935_PlaylistManager.setCurrentPlaylist(expander.toPlaylist());
        expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173935_track_files);
        expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173935_track_titles);
        expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173935_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173935_track_types);
        expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173935_playlist.json");
        expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The spinner starts now or, without a menu yet, when onCreateOptionsMenu runs.
        startRefreshAnimation();
    }

    @Override
    protected void onStart() {
        super.onStart();

        mPlaybackMode = PodcastPreferences.getPlayerType(Audio173935.this);
        // Binds only when neither bound nor already pending; onServiceConnected then reconciles
        // the lists and UI.
        if (!mBound && !mPendingBind) {
            mPendingBind = true;
            Intent serviceIntent = new Intent("com.mivorio.dev540217.app647124.audio.action.START", null, Audio173935.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, mPlaybackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when null, and onStop unregisters and nulls
        // them, so each start registers each one exactly once.
        if (mAudioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app647124.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioReceiver = new AudioServiceReceiver();
            if (mAudioReceiver != null) {
                registerReceiver(mAudioReceiver, filter);
            }
        }
        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                registerReceiver(mSetRingtoneReceiver, filter);
            }
        }

        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }

        // Refreshes the seek bar at once; it stays disabled until the service connects and holds
        // this list.
        updateSeekBar();
    }

    private void savePlaylistState() {
        if (mLayoutManager != null) {
            // -1 means no row is fully visible; 0 is stored then, so refreshList() scrolls to the
            // top.
            int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (mPlaylist != null) {
                        // The list's stored player state and current index are saved with the
                        // scroll position in the activity's own preferences.
                        AudioService.PlaybackState playbackState = mPlaylist.playerState;
                        editor.putString("playerState", playbackState.name());
                        int currentIndex = mPlaylist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists reload on restart: an EXPANDED status expands again and a SAVED
        // status loads the saved file.
        if (mPlaylistExpandable) {
            AdManager.onRestart();
            PlaylistStatus playlistStatus = Audio173935_PlaylistManager.getStatus(Audio173935.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Load the playlist saved on disk if it is at most one day old:
                loadPlaylist(86400000L);
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // maxAge is in milliseconds and is passed to the manager, which answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev540217.app647124.Audio173935.PlaylistManager.action.LOAD", null, Audio173935.this, Audio173935_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173935_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    void stopRefreshAnimation() {
        // Collapsing the action view stops the spinner; the pending flag is cleared even when no
        // menu item exists.
        if (mRefreshItem != null) {
            MenuItemCompat.collapseActionView(mRefreshItem);
        }
        mSpinnerPending = false;
    }

    // Starts the refresh spinner now, or remembers to start it once the menu item exists.
    private void startRefreshAnimation() {
        if (mRefreshItem != null) {
            MenuItemCompat.expandActionView(mRefreshItem);
            mSpinnerPending = false;
        } else {
            mSpinnerPending = true;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match those read in onCreate; the dialog's scroll is stored
        // only while it is shown, so otherwise onCreate reads the default 0.
        super.onSaveInstanceState(outState);

        if (pendingInfoTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (mTrackInfoView != null) {
                View view = mTrackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    infoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", mSpinnerPending);
        outState.putBoolean("NeedRefreshAction", mNeedRefresh);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
        outState.putString("StatusText", mStatusText);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices from the adapter are ignored; any other tap plays that row.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on each pause, so refreshList() can
        // restore them.
        savePlaylistState();
        mRetainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (mPlaylistExpandable && !Audio173935_PlaylistManager.isSavingOrExpanding(Audio173935.this)) {
            savePlaylist();
        }
        if (mCacheStateTask != null) {
            mCacheStateTask.cancel(true);
            mCacheStateTask = null;
        }
        // Unbinding also when only a bind is pending releases a connection that has not yet been
        // reported as connected.
        if (mBound || mPendingBind) {
            unbindService(mPlaybackConnection);
            mBound = false;
            mPendingBind = false;
        }
        if (mAudioReceiver != null) {
            unregisterReceiver(mAudioReceiver);
            mAudioReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // Blinking restarts from onServiceConnected when the service is bound again in onStart.
        if (mBlinker != null) {
            // Stopping the blinker leaves the label in whatever state the last run set, so it is
            // forced visible afterwards.
            mBlinker.stop();
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }

        // The cached views are dropped so the next start looks them up again, and updateSeekBar()
        // then reloads the title from the service.
        mTitleView = null;
        mSeekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int mDisplayRotation = -1;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; DIALOG_FETCH_TRACK_INFO is
     * the progress dialog and DIALOG_TRACK_INFO the result.
     */
    static final int DIALOG_FETCH_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Context-menu group ids; the group picks the action in onContextItemSelected while the item
     * id carries the row index, so these values need only be unique among themselves.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int MENU_GROUP_DOWNLOAD_FOR_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD_FOR_CACHE = 12;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_DELETE_FILE = 19;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_FROM_CACHE = 14;
    private static final int MENU_GROUP_PLAY_FROM = 15;
    private static final int MENU_GROUP_STOP_AND_RESET = 18;
    /**
     * Permission request codes that also name the sound type in mRequestCode;
     * onRequestPermissionsResult and setRingtoneWithPermission both map 1, 2 and 3 to ringtone,
     * notification and alarm.
     */
    private static final int REQUEST_READ_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_READ_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_READ_STORAGE_FOR_ALARM = 3;

}
