/*
 * Shows a playlist built from resource arrays and plays it through a bound AudioService. The
 * activity offers transport, shuffle and repeat controls, a seek bar, and per-track menus for
 * info, sharing, sound settings and caching. It binds in onStart and unbinds in onStop. Service
 * broadcasts reach AudioServiceReceiver, which changes the controls only while the service holds a
 * playlist with the same source. Expandable playlists are loaded or expanded by
 * Audio173943_PlaylistManager, and the result comes back as a broadcast that swaps in the new
 * playlist. Shuffle and repeat modes persist in shared preferences, and track-info dialog state
 * persists in the saved-instance bundle.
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
 * Acts as the click listener for the transport buttons and as both the row-click and context-menu
 * listener that PlaylistAdapter calls back. The track index the adapter reports is the same index
 * later used for context-menu item ids and for TRACK_INDEX extras.
 */
public class Audio173943 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent can be reached for the "material" key.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    private static boolean enabledByDefault = true;

    /**
     * Holds the primary swatch colour from onToolbarSwatchReady and paints the music-controls bar;
     * it stays 0 until a swatch with a colour other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * Text for the track-info dialog (id 2). showTrackInfo fills these fields, onPrepareDialog
     * copies them into the views, and they travel through the saved-instance bundle so a recreated
     * activity can redraw the open dialog.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * isNewHtml compares stream urls against this value, and a match makes onPrepareDialog skip
     * the network fetch for a live stream. It is saved and restored under the key "LastBad7Html",
     * and that key must match in both places.
     */
    volatile String lastBadHtml;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) so that onPrepareDialog
     * knows what to fetch. It is saved as a parcelable, so a recreated activity still holds it and
     * onCreate reloads the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Vertical scroll of the description in the info dialog. onSaveInstanceState reads it from the
     * live view, and onPrepareDialog posts a scroll back to it.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it,
     * and onCreate uses it to decide how old a playlist file may be.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Mirrors the title text so it survives recreation. The Stopped and NOW_PLAYING_TEXT_CHANGED
     * handlers compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * serviceBinding is set when bindService is called and serviceBound is set when the connection
     * arrives. onStart checks both so it never binds twice, and onStop unbinds if either is set
     * and then clears both.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Taken from the binder in onServiceConnected. It stays null until then and is dropped in
     * onDestroy, so every use here is guarded by a null check or by isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection. The download, cancel, delete and progress menu actions
     * use the bound service when present; otherwise they send started-service intents, except
     * cancel and reset, which need the binding.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * cacheStateTask is cancelled and cleared in onStop so a background pass does not outlive the
     * visible activity.
     */
    private CacheLoadTask cacheLoadTask;
    private CacheStateTask cacheStateTask;

    /**
     * Looked up again on each updateSeekBar call and set to null in onStop. positionUpdater stops
     * rescheduling once it finds the field null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton, pauseButton;

    /**
     * Decided in onCreate from the track type and file arrays. When true, the playlist comes from
     * Audio173943_PlaylistManager (load, expand, save), onStop saves it, and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item as the home of the progress spinner;
     * when false, it removes the item.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu replays
     * it, and hide or show clears it.
     */
    private boolean startProgressWhenReady;

    /**
     * When true, the first of refreshAdapter or onServiceConnected to run with both a playlist and
     * a service starts track 0 and clears the flag. onCreate always resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * The menu group (1 ringtone, 2 notification, 3 alarm) and the track index waiting on
     * permission prompts; -1 in both means nothing is pending. Every prompt path clears them on
     * refusal or completion.
     */
    private int pendingGroup = -1;
    private int pendingItemId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * Gate the matching context-menu entries both when the menu is built and when an entry is
     * chosen; shareMenuShown decides whether the share action is shown in the toolbar.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuShown = true;

    /**
     * Flipped by the blinker on each tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Bound to the looper of the thread that constructs the activity. Dialog work from fetch
     * callbacks is posted here so it runs later rather than inside the caller.
     */
    private final Handler handler = new Handler();

    /**
     * Computed once in onCreate, if still -1, and passed to AppColors.getAppName when share text
     * falls back to the app name.
     */
    int accentIndex = -1;
    /**
     * tintColor paints active controls and inactiveTint paints shuffle and repeat when they are
     * off. Both keep their starting value until applyToolbarColor overwrites them.
     */
    private int tintColor = -536870913;
    private int inactiveTint = -536870913;

    /**
     * Rotation of the default display captured in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    // Called when the activity is first created.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio173943_activity_title);

        // The music controls live in a ViewStub. Inflating it with View.NO_ID keeps the inflated
        // layout's own id, which onToolbarSwatchReady looks up later as R.id.music_controls. A
        // null inflate result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is optional in the layout, so a listener is attached only when findViewById
        // returns a view. The play and pause references are cached for updatePlayPauseVisibility.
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

        ImageButton b = (ImageButton) findViewById(R.id.prev);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.next);
        if (b != null) {
            b.setOnClickListener(this);
        }

        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null) {
            b.setOnClickListener(this);
        }
        b = (ImageButton) findViewById(R.id.indicator_repeat);
        if (b != null) {
            b.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because it is dereferenced at once and
        // playTrackAt, refreshAdapter and the receivers rely on it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentIndex == -1) {
            accentIndex = AppColors.getAppNameId(this);
        }

        // On recreation the track-info and menu state comes back from the bundle.
        // shouldLoadFromFile becomes true when the info dialog was showing or a fetch was pending,
        // and it later changes the file max age from 86400000 ms (24 hours) to 0.
        boolean shouldLoadFromFile = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            shouldLoadFromFile = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingTrackItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                shouldLoadFromFile = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Restores the title text into the view straight away, so a rotation does not
                // flash an empty title before the service reports.
                setTrackTitle(this.statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // If the manager is idle, the playlist is set up now. An expandable list is requested from
        // file and arrives later through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A plain list is
        // built synchronously from the four arrays and shown at once.
        if (!Audio173943_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio173943_track_types, R.array.Audio173943_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                int maxAge = 86400000; // Maximum age of file to load
                if (shouldLoadFromFile) {
                    maxAge = 0;
                }
                loadPlaylistFromFile(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio173943/playlist_647124_540217_173943";
                // The builder takes its tracks from the files, titles, descriptions and types
                // arrays, and then the stored shuffle and repeat modes and this class name are
                // stamped on it before toPlaylist.
                Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Audio173943_track_files, R.array.Audio173943_track_titles, R.array.Audio173943_track_descriptions, R.array.Audio173943_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = this.getClass().getName();
                playlist = builder.toPlaylist();
                refreshAdapter();
            }
        } else {
            // The manager is already busy, for example after rotation during an expand. On a fresh
            // start the expandable flag is recomputed, while on recreation the restored value is
            // kept; the result will arrive as a broadcast. The spinner is requested only while
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio173943_track_types, R.array.Audio173943_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio173943_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Route the volume keys to the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColor take the text colour from the toolbar theme until a
        // swatch supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible, for example an empty list)
     * under listIndex, which refreshAdapter scrolls back to. It also records the playlist's player
     * state name and current index. commit writes synchronously before onPause returns.
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }
        final int firstVisibleItemPosition =
                layoutManager.findFirstCompletelyVisibleItemPosition();
        int scrollTo =
                (firstVisibleItemPosition == RecyclerView.NO_POSITION) ? 0
                        : firstVisibleItemPosition;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", scrollTo);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The pause button shows only when isPlaying is true and the service holds this playlist;
     * otherwise play shows. Exactly one of the two is visible whenever both exist.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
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
     * Checks only that the service's playlist has the same source as this one, using
     * hasSameSource. Whether audio is actually playing is not considered, so a paused or stopped
     * service holding this list also gives true.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            if (playlist.hasSameSource(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates statusText even when the view is absent, so the text is still saved. playTrackAt and
     * onStop reset titleView to null so that the next call looks the view up again.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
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

    /**
     * The seek bar is disabled unless the service holds this playlist. When the player is
     * prepared, max becomes the duration and progress becomes the position, with -1 shown as 0 and
     * "0:00". A playing service schedules positionUpdater one second later.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null titleView means the title has not been written since playTrackAt or
                    // onStop cleared the cache, so the service's now-playing text is shown.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar
                                .setProgress(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    String currentPositionText;
                    if (currentPosition != -1) {
                        currentPositionText =
                                TimeFormatter
                                        .formatTime(currentPosition);
                    } else {
                        currentPositionText = "0:00";
                    }
                    setCurrentTime(currentPositionText);

                    String durationText;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        durationText =
                                TimeFormatter
                                        .formatTime(duration);
                    } else {
                        durationText = "0:00";
                    }
                    setTotalTime(durationText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Only user drags seek, and only while the
                // service holds this playlist; the time label follows the thumb whenever a service
                // exists.
                seekBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingThisPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.formatTime(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                        });
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * Refreshes the seek bar and time once per second. It reschedules itself only while the
     * service reports isPlaying, so pause or stop ends the loop, and it returns quietly once
     * onStop has cleared seekBar. A position of -1 is labelled "0:00".
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                String currentText = null;
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentText =
                            TimeFormatter.formatTime(position);
                } else {
                    seekBar.setProgress(position);
                    currentText = "0:00";
                }
                setCurrentTime(currentText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    /**
     * Marks index as current, reads the row from the adapter, and asks the service to play it by
     * passing TRACK_INDEX on a started-service intent. It does nothing without an item or a
     * service. The playlist is handed over first and the resume offset is zeroed, so playback
     * starts at the beginning.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumeOffset = 0;
                audioService.setResuming(false);
                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra(
                        "com.mivorio.dev540217.app647124.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                titleView = null;
                // Reached when the service reference is still held but the connection has reported
                // a disconnect. It binds again with the same intent, and onServiceConnected then
                // refreshes the seek bar. Otherwise the seek bar is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as its three listeners; later calls
     * just swap in the playlist. It then scrolls to the row stored by savePosition, which defaults
     * to 0.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio173943));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int scrollTo = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollTo);
                }
            }
            // A pending autoplay starts track 0 when the service is stopped, or paused on a
            // different playlist. For example, a service paused on this same list is left alone
            // and only the flag is cleared.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean needToPlay = false;
                boolean samePlaylist =
                        playlist.hasSameSource(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    needToPlay = true;
                }
                if (needToPlay) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The service reference comes from the binder's service field.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder exposes the service through its service field; the result is cast to
            // AudioService and relies on every bound binder being a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service)
                    .service.get();
            serviceBound = true;

            // The seek bar refresh runs first so that controls reflect the service before the
            // playlists are reconciled below.
            updateSeekBar();

            // Paused playback of this list starts the blinking of the time view.
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists. A service with no tracks receives this list. A service
            // on the same source keeps its own instance, and the activity and adapter switch to
            // it, so both sides share one object with one current index and order.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumeOffset = 0;
                    audioService.setResuming(false);
                } else {
                    if (playlist.hasSameSource(servicePlaylist)) {
                        // Points to the same playlist, so use the service's tracks
                        playlist =
                                servicePlaylist;
                        audioService.resumeOffset = 0;
                        audioService.setResuming(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, which lets
            // playTrackAt notice the lost binding and bind again.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // On connect, the service is asked to load the cache file "Audio173943_cache.dat".
            // Disconnect clears the flag and drops cacheLoadTask.
            cacheService = (AudioCacheService) ((ServiceBinder) service)
                    .service.get();
            cacheBound = true;
            String filename =
                    "Audio173943_cache.dat";
            cacheService.requestCache(filename);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoadTask = null;
        }

    };

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid and yields an item, that the item is not a live stream, and that a ringtone request
     * has telephony. It then starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type. Each failed check shows a long toast instead.
     */
    private void setAsSound(int index, int type) {
        String sdCardState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean canSet = true;
                        if (!hasTelephony()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                canSet = false;
                            }
                        }
                        if (!canSet) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent =
                                    new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            serviceIntent.putExtra(
                                    "com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used in this class to display names; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    // Points the audio service at the given playlist, keeping the service's
    // current track selected when both hold the same tracks.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Playlist.sync runs before the comparison. Note that the service list is compared with
        // the playlist field, and every caller here has already assigned that field to
        // newPlaylist. A service playing a list from another source is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameSource(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index when it still points at the service's
                    // current item. Otherwise the item is searched in the new list, first by item
                    // and then by uri, with -1 if nothing matches. For example, if the item moved
                    // from row 4 to row 2, indexOf returns 2 and that row becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, and then it replaces the
                // service's list with the resume offset reset. With no service list at all, the
                // list is handed over directly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumeOffset = 0;
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540217.app647124.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Receives the results of manager LOAD, EXPAND and SAVE requests. LOADED and EXPANDED swap in
     * the manager's current playlist, NOT_LOADED starts an expand, and ERROR may hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app647124.Audio173943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. It is true when the
                // service has no list or a list from the same source, and in that case the service
                // is given the new list after the swap.
                boolean sameAsService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist))) {
                    sameAsService = true;
                }
                // The stored modes override whatever the received playlist carries, so a reload
                // never changes the user's shuffle or repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist receivedPlaylist =
                        Audio173943_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is saved straight back through the manager. The seek
                    // bar and the paused blink are then refreshed, because the playlist identity
                    // changed.
                    savePlaylist();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumeOffset = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state =
                                audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app647124.Audio173943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file means the list is rebuilt from the resource arrays; the result
                // returns here as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app647124.Audio173943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsService = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist))) {
                    sameAsService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist receivedPlaylist =
                        Audio173943_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumeOffset = 0;
                    }
                }

                // The spinner is hidden even when no playlist came back, so a failed expand does
                // not leave it spinning.
                hideRefreshSpinner();
            } else if (!"com.mivorio.dev540217.app647124.Audio173943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540217.app647124.Audio173943.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be a PlaylistStatus constant name. Unknown text is dropped, and
                // only ERROR_EXPANDING has an effect, which is hiding the spinner.
                String status = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps;
                    try {
                        ps = PlaylistStatus.valueOf(status);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (ps) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Registered in onStart for the service's state, position, now-playing text, track and error
     * broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist; that
            // also covers a null service reference.
            if (!isPlayingThisPlaylist()) {
                // Don't change anything if it isn't our playlist.
                return;
            }
            if ("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED".equals(action)) {
                String s =
                        intent.getStringExtra("com.mivorio.dev540217.app647124.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
                // STATE must be the name of an AudioService.PlaybackState constant. A broadcast
                // with null or unknown text is ignored.
                if (s == null) {
                    return;
                }
                AudioService.PlaybackState state;
                try {
                    state = AudioService.PlaybackState.valueOf(s);
                } catch (IllegalArgumentException e) {
                    return;
                }
                // Preparing and Playing show pause, stop the blink and make the time view visible.
                // Stopped resets progress to 0 and shows play. Paused shows play and starts the
                // time view blinking. Playing also calls updateSeekBar, which restarts the
                // once-a-second updater.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked, unless it already reads the no_track
                        // text, in which case that text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // After any recognised state, the list is redrawn so rows can show which track is
                // playing or paused.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar is cached, which means between
                // updateSeekBar and onStop.
                if (seekBar != null) {
                    int seek_progress = intent.getIntExtra("com.mivorio.dev540217.app647124.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek_progress);

                    String timeString = TimeFormatter.formatTime(seek_progress);
                    setCurrentTime(timeString);
                }
            } else if ("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text from a stopped service is
                // blanked unless the title shows no_track. For example, with status "Song A" and
                // state Stopped, new text "Song B" becomes "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev540217.app647124.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one used by requestWriteSettingsPermission. If the settings
        // permission is now granted, the pending action continues to the storage check; otherwise
        // the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingGroup != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingGroup, pendingItemId);
                }
            } else {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M) the permission to write system settings is granted at install, so no
     * runtime check is needed.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Without a TelephonyManager the device is assumed to have telephony; only PHONE_TYPE_NONE
     * reports false, and that disables ringtone actions.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = true;
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Stores the pending action and asks for confirmation. OK opens the system page for changing
     * settings for this package, and the answer returns to onActivityResult with code 50.
     * Negative, any other button, or a cancel clears the pending action.
     */
    private void requestWriteSettingsPermission(final int group, final int itemId) {
        this.pendingGroup = group;
        this.pendingItemId = itemId;
        String wssMsg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                wssMsg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app647124"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingItemId = -1;
                    }

                }
        );
    }

    /**
     * If storage writing is already granted, the group is mapped to a sound type and acted on at
     * once, and then the pending action is cleared. Otherwise the request is made, after a
     * rationale dialog when the platform wants one, using the group as the request code so that
     * onRequestPermissionsResult can map it back.
     */
    private void requestStoragePermission(final int group, final int itemId) {
        this.pendingGroup = group;
        this.pendingItemId = itemId;
        boolean canWrite = false;
        int hasWritePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (hasWritePermission == PackageManager.PERMISSION_GRANTED) {
            canWrite = true;
        } else {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (showRationale) {
                String confirmMsg = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        confirmMsg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingGroup still equals group here, because both were
                                        // set on entry and only a decline or cancel resets them.
                                        ActivityCompat.requestPermissions(Audio173943.this, new String[] {
                                            "android.permission.WRITE_EXTERNAL_STORAGE"
                                        }, pendingGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGroup = -1;
                                        pendingItemId = -1;
                                        break;
                                    default:
                                        pendingGroup = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGroup = -1;
                                pendingItemId = -1;
                            }

                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, group);
            }
        }
        if (canWrite) {
            switch (group) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingGroup = -1;
            pendingItemId = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group (1, 2 or 3). An empty result array means the request
        // was cancelled. The pending action is cleared afterwards in every case, including codes
        // passed on to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingGroup = -1;
        pendingItemId = -1;
    }

    /**
     * Lower-cases "Audio" and returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio173943_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The names of possible parent activities come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A primary of -1 means the swatch has no colour, so the controls background is left as it is.
     * The text colour is always forwarded, and -1 there means the theme colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int textColor) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * The tint comes from the argument, or with -1 from the toolbar theme's text colour; if the
     * theme attribute resolves to 0, the previous tint is kept. inactiveTint is the theme's
     * secondary colour derived from that tint, and it falls back to the tint itself.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                Context themeContext = ThemeUtils.getThemedContext(this, themeRes);
                int c = ThemeUtils.getTextColor(themeContext);
                tintColor = c;
            }
        } else {
            tintColor = textColor;
        }
        inactiveTint = tintColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, themeRes);
            int c = ThemeUtils.getSecondaryColor(themeContext, tintColor);
            inactiveTint = c;
        }

        // Transport buttons and time labels use the full tint, while shuffle and repeat start with
        // the inactive tint; updateShuffleIcon and updateRepeatIcon raise them to full tint when
        // their mode is on.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(tintColor);
        }
    }

    /**
     * Builds the share text. With no title it is the url alone. With a title, any of artist, album
     * and year are added in parentheses. For example, title "Intro", artist "Band", no album and
     * year "1999" give "Intro (Band, 1999)". Remote items then get a space and the url appended.
     * The result is wrapped in the listening_to string; an empty text gives an empty result, so
     * callers fall back to the app name.
     */
    private String formatTrackLabel(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            // An untitled item falls back to its uri and receives no artist details and no second
            // copy of the url.
            if (text == null || text.length() == 0) {
                text = item.uri;
                if (text == null || text.length() == 0) {
                    text = "";
                } else {
                    text = item.uri;
                }
            } else {
                String extra = "";
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Punctuation follows which fields exist. Title "T" with only album "X" and year
                // "2001" gives "T (X, 2001)", and title "T" with only an artist gives "T (Band)".
                if (hasArtist || hasAlbum || hasYear) {
                    extra += text + " ";
                    extra += "(";
                    if (hasArtist) {
                        extra += artist;
                        if (hasAlbum) {
                            extra += ", " + album;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasAlbum) {
                        extra += album;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasYear) {
                        extra += year;
                    }
                    extra += ")";
                    text = extra;
                }
                if (item.hasWebLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
        }
        // The text is wrapped in the listening_to string only when it is non-empty.
        text = text.length() > 0 ?
                getString(R.string.listening_to, text) : "";
        return text;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the activity's playlist to the service on every press and starts the
        // playlist's current index, or 0 when there is no playlist. Without a connected service
        // the press does nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumeOffset = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int index =
                        (playlist != null) ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", index);
                serviceIntent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // While the service holds this playlist, it steps the track itself. Otherwise only the
            // list's own current index moves and the rows are redrawn; nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio173943.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio173943.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF, each with a toast naming the new mode.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The mode lives in the "…AudioActivity" preferences file shared with the setters, and
     * defaults to SEQUENTIAL when the key is absent. A stored name that is not a ShuffleMode
     * constant makes valueOf throw IllegalArgumentException. The fallbacks to the playlist or the
     * service apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev540217.app647124."
                        + "AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName =
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getShuffleMode, using the REPEAT_MODE key and a default of OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName =
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service, then to the activity's playlist, then to the icon, and
     * finally persists it. A null or empty message, as the options menu passes, skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String changeMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (changeMessage != null && changeMessage.length() > 0) {
            showToast(changeMessage);
        }
    }

    /**
     * Turning shuffle on shuffles the activity's list. The service's list is shuffled only when
     * hasSameOrder reports a different order, or when the activity has no list, so a list already
     * matching the activity's order is not reshuffled. Turning shuffle off only changes the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String changeMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needToShuffle = false;
                if (playlist != null) {
                    boolean sameTracks =
                            servicePlaylist.hasSameOrder(playlist);
                    needToShuffle = !sameTracks;
                } else {
                    needToShuffle = true;
                }
                if (needToShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (changeMessage != null && changeMessage.length() > 0) {
            showToast(changeMessage);
        }
    }

    /**
     * SHUFFLE only raises the tint and keeps the current drawable; every other mode restores the
     * plain shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat
     * drawable and differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (newMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast, so repeated taps on shuffle or repeat update a single toast rather than
     * creating a new one each time.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private Toast toast = null;

    /**
     * Dialog 2 shows the track info, and dismissing it by OK or cancel clears showingTrackInfo so
     * it is not restored. Dialog 3 is the indeterminate progress shown while fetching; cancelling
     * it cancels the task and removes the dialog so the next showDialog(3) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView =
                        factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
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
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on each show of dialog 2. The title falls back to track_has_no_title, and each of
        // the artist, album, year, shoutcast and description sections shows its heading, rule and
        // text only when its value is non-empty.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv =
                            (TextView) trackInfoView
                                    .findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View tv_heading = null;
                    View v_line = null;

                    tv_heading =
                            trackInfoView
                                    .findViewById(R.id.artist_heading);
                    v_line =
                            trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (tv_heading != null) {
                            tv_heading.setVisibility(View.VISIBLE);
                        }
                        if (v_line != null) {
                            v_line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tv_heading != null) {
                            tv_heading.setVisibility(View.GONE);
                        }
                        if (v_line != null) {
                            v_line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    tv_heading =
                            trackInfoView
                                    .findViewById(R.id.album_heading);
                    v_line =
                            trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (tv_heading != null) {
                            tv_heading.setVisibility(View.VISIBLE);
                        }
                        if (v_line != null) {
                            v_line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tv_heading != null) {
                            tv_heading.setVisibility(View.GONE);
                        }
                        if (v_line != null) {
                            v_line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    tv_heading =
                            trackInfoView
                                    .findViewById(R.id.year_heading);
                    v_line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (tv_heading != null) {
                            tv_heading.setVisibility(View.VISIBLE);
                        }
                        if (v_line != null) {
                            v_line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tv_heading != null) {
                            tv_heading.setVisibility(View.GONE);
                        }
                        if (v_line != null) {
                            v_line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    tv_heading =
                            trackInfoView
                                    .findViewById(R.id.shoutcast_heading);
                    v_line =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (tv_heading != null) {
                            tv_heading.setVisibility(View.VISIBLE);
                        }
                        if (v_line != null) {
                            v_line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tv_heading != null) {
                            tv_heading.setVisibility(View.GONE);
                        }
                        if (v_line != null) {
                            v_line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    tv_heading =
                            trackInfoView
                                    .findViewById(R.id.description_heading);
                    v_line =
                            trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (tv_heading != null) {
                            tv_heading.setVisibility(View.VISIBLE);
                        }
                        if (v_line != null) {
                            v_line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            ScrollView scrollView =
                                    (ScrollView) trackInfoView
                                            .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView sv = scrollView;
                                // The scroll is posted so it runs after the description has been
                                // laid out; scrolling earlier would be clamped to the old content
                                // height.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (tv_heading != null) {
                            tv_heading.setVisibility(View.GONE);
                        }
                        if (v_line != null) {
                            v_line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Each time dialog 3 is shown, a fetch starts that matches the item kind. The fetch
            // task reports back through a callback built with this activity and the item, which
            // ends in showTrackInfo.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live-stream url that isNewHtml accepts is fetched over the network. One
                    // equal to lastBadHtml goes straight to showTrackInfo with the empty result.
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        TrackInfoTask.Callback listener = new Audio173943MetadataCallback(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new Audio173943TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "music" and url "a.mp3" open "music/a.mp3". This
                            // reads playlist.folder only when a playlist is loaded.
                            String asset = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                asset = folder + "/" + asset;
                            }
                            // openFd works only on assets stored uncompressed. On an IOException,
                            // the pending state is cleared and the dialog is shown later through
                            // the handler with whatever the item itself holds.
                            AssetFileDescriptor afd = getAssets().openFd(asset);
                            assetTask.execute(afd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio173943ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-asset, non-stream items are read by path or uri in a file task.
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch (for example after a cancel), the progress dialog is
                // removed on a later pass rather than during its own prepare, and a toast says
                // that no track info could be had.
                if (handler != null) {
                    handler.post(new Audio173943ErrorToastRunnable(this));
                }
            }
        }

    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler so it runs after
     * the calling callback returns. The progress dialog is removed before dialog 2 opens.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);

                    // The empty result, or null, gives just the item title and a blank shoutcast
                    // section.
                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String crlf =
                                System.getProperty("line.separator");

                        // The song title is appended after two line separators. For example, item
                        // "Radio" and song "Tune" give "Radio", a blank line, then "Tune". The
                        // shoutcast text lists online state, current and unique listeners, peak,
                        // maximum and bitrate on separate lines.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder text = new StringBuilder();
                        text.append(
                                result.online != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                .append(crlf);
                        text.append(
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners)).append(crlf);
                        text.append(
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners)).append(crlf);
                        text.append(
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners)).append(crlf);
                        text.append(
                                getString(R.string.metadata_bitrate,
                                        result.bitrate));
                        trackInfoShoutcast = text.toString();
                    }
                    // Artist, album and year are blanked so values from an earlier track never
                    // appear; the description comes from the item and the scroll restarts at the
                    // top.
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

    private boolean isNewHtml(String url) {
        boolean isNew = false;
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The visible row is saved on every pause, so returning to the activity restores it
        // through refreshAdapter.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart. If the manager had expanded the list, it
        // is expanded again; if it had saved the list, it is reloaded from a file up to 86400000
        // ms (24 hours) old. Any other status does nothing.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus playlistStatus =
                    Audio173943_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                int maxAge = 86400000; // Maximum age of file to load
                loadPlaylistFromFile(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each key here must match its read in onCreate.
        super.onSaveInstanceState(outState);

        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // the key is left out and onCreate restores 0.
        if (this.showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView =
                        trackInfoView
                                .findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and PLAYER_TYPE 0, and BIND_AUTO_CREATE creates the service
        // if needed. The flags prevent a second bind while the first is still outstanding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent(
                    "com.mivorio.dev540217.app647124.audio.action.START",
                    null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null, and onStop unregisters it and
        // nulls the field, so start and stop stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =
                    new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET");
            intentFilter
                    .addAction("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR");
            intentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.mivorio.dev540217.app647124.Audio173943.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                    .addAction("com.mivorio.dev540217.app647124.Audio173943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
                    .addAction("com.mivorio.dev540217.app647124.Audio173943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                    .addAction("com.mivorio.dev540217.app647124.Audio173943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter
                    .addAction("com.mivorio.dev540217.app647124.Audio173943.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver =
                    new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // The service is usually not connected yet, so this leaves the seek bar disabled;
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding, which
        // avoids overlapping requests.
        if (playlistExpandable && !Audio173943_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinds while the binding is still pending too, because bindService has already
        // registered the connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        // Cached views are dropped so that later lookups find the current views; positionUpdater
        // stops once it sees the null seek bar.
        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A still-running info task is cancelled, and the service reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions are ignored; RecyclerView.NO_POSITION is -1.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entry that matches the stored mode. Shuffle shows "on" for every mode
        // except SEQUENTIAL.
        MenuItem shuffleModeItem =
                menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = R.id.shuffle_mode_on;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        itemId = R.id.shuffle_mode_off;
                        break;
                }
                MenuItem shuffleItem = submenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem =
                menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = submenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The item id of every entry is the track index, and the group id selects the action;
        // onContextItemSelected reads both back. The info entry appears only for a non-null item,
        // and the ringtone entry also needs telephony.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, index, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, index, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, index, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        int id = aItem.getItemId();
        boolean handled = false;
        // Item id -1 is skipped, and unknown groups go to the superclass.
        if (id != -1) {
            int groupId = aItem.getGroupId();
            switch (groupId) {
                // Setting pendingTrackItem before showDialog(3) is required, because
                // onPrepareDialog starts the fetch from that field.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem selectedItem =
                                playlist
                                        .getItem(id);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingTrackItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Sound actions first need permission to write system settings (API 23+), then
                // storage permission; either prompt can finish the action later through its result
                // callback.
                case 1: // Ringtone
                    if (ringtoneMenuEnabled) {
                        if (!canWriteSystemSettings()) {
                            requestWriteSettingsPermission(1, id);
                        } else {
                            requestStoragePermission(1, id);
                        }
                    }
                    handled = true;
                    break;
                case 2: // Notification
                    if (notificationMenuEnabled) {
                        if (!canWriteSystemSettings()) {
                            requestWriteSettingsPermission(2, id);
                        } else {
                            requestStoragePermission(2, id);
                        }
                    }
                    handled = true;
                    break;
                case 3: // Alarm
                    if (alarmMenuEnabled) {
                        if (!canWriteSystemSettings()) {
                            requestWriteSettingsPermission(3, id);
                        } else {
                            requestStoragePermission(3, id);
                        }
                    }
                    handled = true;
                    break;
                case 4: // Share
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                // Share text comes from formatTrackLabel, with the app name as the
                                // fallback when that text is empty.
                                String text = formatTrackLabel(item);
                                if (text == null || text.length() == 0) {
                                    text =
                                            getString(
                                                    R.string.listening_to,
                                                    AppColors.getAppName(this, accentIndex));
                                }
                                shareIntent =
                                        new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(
                                        Audio173943.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                // Live streams cannot be downloaded. The bound cache service is used directly;
                // otherwise a DOWNLOAD intent with FROM_URI and AUTOPLAY starts the service. The
                // third download argument and AUTOPLAY are true here and false for group 12.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isDownloadable()) {
                            if (!item.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(
                                            item.uri,
                                            false,
                                            true);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra(
                                            "com.mivorio.dev540217.app647124.extra.FROM_URI",
                                            item.uri);
                                    serviceIntent.putExtra(
                                            "com.mivorio.dev540217.app647124.extra.AUTOPLAY",
                                            true);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12: // Download without playing
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isDownloadable()) {
                            if (!item.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(
                                            item.uri,
                                            false,
                                            false);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra(
                                            "com.mivorio.dev540217.app647124.extra.FROM_URI",
                                            item.uri);
                                    serviceIntent.putExtra(
                                            "com.mivorio.dev540217.app647124.extra.AUTOPLAY",
                                            false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs a bound cache service; without one the choice does nothing.
                case 13: // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14: // Play
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15: // Play
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause and stop act only when the row is the current track of a service playlist
                // with the same source; for any other row the choice is ignored.
                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        boolean needToPause =
                                (playlist.hasSameSource(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(id));
                        if (needToPause) {
                            audioService.resumeOffset = 0;
                            audioService.setResuming(false);
                            Intent serviceIntent =
                                    new Intent(audioService.getPauseAction(),
                                            null, this,
                                            audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean needToStop =
                                (playlist.hasSameSource(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(id));
                        if (needToStop) {
                            audioService.resumeOffset = 0;
                            audioService.setResuming(false);
                            Intent serviceIntent =
                                    new Intent(audioService.getStopAction(),
                                            null, this,
                                            audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    handled = true;
                    break;
                // The row that is currently playing is rewound with seekTo(0). Stored progress is
                // reset in the cache service for any row, and the list redraws only if something
                // changed.
                case 18: // Reset playback position
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = false;
                        boolean needToServiceSeek =
                                (playlist.hasSameSource(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(id));
                        if (needToServiceSeek) {
                            audioService.resumeOffset = 0;
                            audioService.setResuming(false);
                            audioService.seekTo(0);
                            needUpdate = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                                needUpdate = true;
                            }
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletion goes through the bound cache service, or through a DELETE intent when
                // it is not bound.
                case 19: // Delete from cache
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService
                                        .deleteCachedFile(item.uri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev540217.app647124.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev540217.app647124.extra.FROM_URI",
                                        item.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        return handled || super.onContextItemSelected(aItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater factory = getMenuInflater();
        factory.inflate(R.menu.audio_list_options_menu, menu);
        // A shown share item is forced into the action bar with its icon; otherwise the item is
        // removed.
        boolean shownShare =
                shareMenuShown;
        if (shownShare) {
            MenuItem shareMenuItem =
                    menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept, and a spinner request made earlier is replayed, only when
        // needRefreshAction is set; otherwise the item is removed and the reference cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(factory, menu, false);
    }

    /**
     * Before the menu exists, the request is stored in startProgressWhenReady and
     * onCreateOptionsMenu replays it; expanding the action view shows the spinner.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Package-private so the error-toast runnable can hide the spinner; collapsing also cancels
     * any request still waiting for the menu.
     */
    void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        boolean handled = false;
        switch (aItem.getItemId()) {
            case R.id.share:
                String shareText = "";
                // Sharing prefers the service's current track, appending the url for remote items.
                // It falls back to the list's current track, and then to the app name.
                if (audioService != null &&
                        audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null &&
                            item.hasWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatTrackLabel(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText =
                            getString(
                                    R.string.listening_to,
                                    AppColors.getAppName(this, accentIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also receives them; the
            // repeat entries need a playlist.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The scroll position is saved before expanding, so refreshAdapter returns to the same
            // row when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (handled == false) {
            handled = super.onOptionsItemSelected(aItem);
        }
        return handled;
    }

    /**
     * Seeds the manager with an empty playlist carrying the name, source, modes and class name,
     * then asks it to fill that list from the four resource arrays and save it as
     * "Audio173943_playlist.json". The answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev540217.app647124.Audio173943.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio173943_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio173943/playlist_647124_540217_173943";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio173943_PlaylistManager.setCurrentPlaylist(builder.toPlaylist());

        serviceIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173943_track_files);
        serviceIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173943_track_titles);
        serviceIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173943_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173943_track_types);
        serviceIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173943_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshSpinner();
    }

    /**
     * Asks the manager to read "Audio173943_playlist.json" if it is no older than maxAgeMillis.
     * The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver
     * expand.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent serviceIntent =
                new Intent(
                        "com.mivorio.dev540217.app647124.Audio173943.PlaylistManager.action.LOAD", null,
                        this, Audio173943_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME",
                "Audio173943_playlist.json");
        serviceIntent.putExtra(
                "com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * The playlist is handed over through the manager's static current-playlist slot before the
     * SAVE intent starts, so the service finds it when it runs.
     */
    private void savePlaylist() {
        Intent serviceIntent =
                new Intent(
                        "com.mivorio.dev540217.app647124.Audio173943.PlaylistManager.action.SAVE", null,
                        this, Audio173943_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME",
                "Audio173943_playlist.json");
        Audio173943_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    // Brings the cache state of each track in line with the player state.
    final class CacheStateTask extends AsyncTask {

        Audio173943 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate = false;
            // Nothing is done without both a playlist and a cache service. The result reports
            // whether any cache entry changed, and onPostExecute uses it.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean allowDeletion = NetworkState.isAvailable();
                boolean allowQueueing = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.hasSameSource(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // The current item is taken from the service only when it plays this list;
                    // otherwise the empty item stands in so that no row matches.
                    if (samePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = this.activity.playlist.getCount();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        boolean sameAsCurrent = item.isSameTrack(currentItem);
                        if (this.activity.cacheService.contains(key)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(key);
                            // The cached flag is cleared whenever the network is unavailable. With
                            // a network, it is cleared only when the key is empty or the cached
                            // file no longer exists.
                            if (cacheItem.cached) {
                                boolean needToDelete = !allowDeletion;
                                if (!needToDelete) {
                                    if (this.activity.cacheService == null ||
                                            key == null ||
                                            key.length() == 0) {
                                        needToDelete = true;
                                    } else {
                                        File file = new File(this.activity.cacheService.getFilePath(key));
                                        if (!file.exists()) {
                                            needToDelete = true;
                                        }
                                    }
                                }
                                if (needToDelete) {
                                    this.activity.cacheService.setCached(key, false);
                                    needUpdate = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are sent to download, without autoplay, once
                            // downloads are allowed. A PLAYING or STREAMING entry that is not the
                            // service's current track is set to STOPPED.
                            if (allowQueueing && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    this.activity.cacheService.download(item.uri, false, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !sameAsCurrent) {
                                    this.activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                        }
                        // The current track's entry follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while it is paused, and no change when it is
                        // stopped.
                        if (samePlaylist && sameAsCurrent) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    needUpdate = true;
                                } else {
                                    this.activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    needUpdate = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // With no service bound, only the cached-file check runs; status values are
                    // left as they are.
                    int size = this.activity.playlist.getCount();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;
                        if (this.activity.cacheService.contains(key)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(key);
                            if (cacheItem.cached) {
                                boolean needToDelete = !allowDeletion;
                                if (!needToDelete) {
                                    if (this.activity.cacheService == null ||
                                            key == null ||
                                            key.length() == 0) {
                                        needToDelete = true;
                                    } else {
                                        File file = new File(this.activity.cacheService.getFilePath(key));
                                        if (!file.exists()) {
                                            needToDelete = true;
                                        }
                                    }
                                }
                                if (needToDelete) {
                                    this.activity.cacheService.setCached(key, false);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }
            }
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled run never touches the views; a run that changed entries redraws the list.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            Boolean hasChanged = (Boolean) result;
            if (isCancelled()) {
            } else if (hasChanged) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    // Toggles the current time view on each tick.
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            // blinkOn starts false, so the first tick hides the time view and the next shows it.
            // Callers that stop the blinker set the view back to VISIBLE, since it may have
            // stopped while hidden.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }

    });

}
