/*
 * Drives a screen that plays one audio playlist. It builds or loads a Playlist, shows it in a
 * RecyclerView, and sends play, pause, skip, shuffle and repeat commands to a bound AudioService,
 * mostly through start-service intents. Playback state comes back through broadcast receivers
 * registered in onStart and unregistered in onStop. They update the seek bar, time labels, title
 * and play/pause buttons, and a current-time label that blinks while paused. When the track list
 * is expandable, Audio173941_PlaylistManager loads, expands and saves it, and its broadcasts swap
 * in the new playlist and sync it with the service's playlist. Context-menu actions on each row
 * cover track info dialogs, sharing, cache downloads, and setting a track as ringtone,
 * notification or alarm sound after write-settings and storage permission steps.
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
 * Activity for one audio playlist screen. It is the click listener for the control buttons and the
 * row-click and row-context-menu listener for PlaylistAdapter, so all user input on the list and
 * the controls arrives in this class.
 */
public class Audio173941 extends MivorioActivity
                                            implements View.OnClickListener,
                                                        PlaylistAdapter.ItemClickListener,
                                                        PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable passes it this
     * activity and the key "material".
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();

    /**
     * -1 until onCreate resolves it through AppColors.getAppNameId; afterwards it selects the app
     * name used as share text when no track text is available.
     */
    int themeIndex = -1;

    /**
     * Set only by onToolbarSwatchReady when a swatch colour other than -1 arrives, and painted
     * behind the playback controls.
     */
    private int toolbarColor;

    /**
     * pendingType and pendingTrack hold one sound request (1 ringtone, 2 notification, 3 alarm,
     * plus the playlist row) while the write-settings screen or the storage permission prompt is
     * open. Both are set together and reset together to -1, which means no request is waiting;
     * onActivityResult resumes the request only when neither is -1.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast instance is reused by showToast, so a quick second message replaces the text of
     * the toast already on screen instead of queuing another one.
     */
    private Toast toast = null;

    /**
     * Tint for enabled controls and text; applyColors replaces it with the toolbar theme's text
     * colour or a swatch colour.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyColors derives it from
     * activeColor, and it equals activeColor when the toolbar theme attribute cannot be resolved.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested marks a bindService call that has not been undone yet, so onStart does not
     * bind twice while the connection is pending and onStop unbinds even if onServiceConnected
     * never ran.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags gate the context-menu rows and the toolbar share action. The sound and share
     * flags are checked again in onContextItemSelected, so a row added while a flag was true does
     * nothing once it turns false.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Flipped by each blinker tick: when true the next tick shows the current-time label, when
     * false it hides it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it is bound to the looper of the constructing thread; the
     * track info paths post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Set in onServiceConnected and cleared in onDestroy. While it is null, play, pause and stop
     * are skipped, as are the service-side parts of the shuffle, repeat and rewind commands.
     */
    private AudioService audioService;

    /**
     * Connection for the playback service. On connect it reconciles the screen's playlist with the
     * one the service holds, refreshes the seek bar and mode icons, and restarts the paused-state
     * blinking.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; any other binder type fails this cast with a
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // Set up seekbar and time displays
            updateSeekBar();

            // onStop stops the blinker, so reconnecting to a service that is paused on this
            // playlist starts it again here.
            if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Set up playlist
            if (playlist != null && audioService != null) {
                // A service with no playlist, or an empty one, takes over this screen's playlist
                // and starts with no resume offset.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumeOffset = 0;
                    audioService.setResuming(false);
                }
                else {
                    // When the service already plays the same source, the screen adopts the
                    // service's instance, so the current index and player state shown match what
                    // is playing; the adapter is pointed at that same object. A playlist from
                    // another source is left alone in the service, and this screen keeps its own.
                    if (playlist.hasSameSource(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumeOffset = 0;
                        audioService.setResuming(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // A pending refresh starts the first track once a service is available; the flag
                // is cleared so it fires once.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            // The icons follow the modes stored in shared preferences, not the service's own
            // values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same ServiceBinder cast as the playback connection; once bound, the cache service is
            // asked for this screen's cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;

            audioCacheService.requestCache("Audio173941_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost cache connection also drops the cache load task reference.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible, so repeated runs make
     * it blink. It starts when playback pauses on this playlist. It stops, with the label forced
     * visible, on Preparing, Playing, Stopped and onStop.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Before the label is first looked up, a tick does nothing and blinkOn is not toggled.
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

    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private private_CacheSyncTask cacheSyncTask;

    /**
     * True when the track resources describe a playlist that Audio173941_PlaylistManager has to
     * load, expand and save; false means onCreate builds the playlist straight from the resource
     * arrays.
     */
    private boolean playlistExpandable;
    private boolean needsRefresh;
    private CacheLoadTask cacheLoader;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    //region View

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu has not been created yet or the item was
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh that started before refreshItem existed, so onCreateOptionsMenu can show
     * the progress once the item is there; it survives recreation through the saved state.
     */
    private boolean startProgressOnReady;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;

    //endregion

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    //region Track info

    private View trackInfoView;

    /**
     * Contents and scroll position of the track info dialog. They are kept in fields so
     * onPrepareDialog can fill the view and onSaveInstanceState can carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * trackInfoItem is the row whose info is being fetched, non-null while a fetch or its progress
     * dialog is pending; a saved non-null value makes onCreate treat track info as being restored.
     * trackInfoTask is the running fetch, and showingTrackInfo is true while the result dialog is
     * open.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Compared with a live stream's URI in isNewHtml; when they are equal, the metadata fetch is
     * skipped and empty results are shown. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    //endregion

    //region Playlist

    private Playlist playlist;

    //endregion

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The static helper decides whether the parent screen can be reached, keyed by "material".
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio173941_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50: returning from the "modify system settings" screen
        if (requestCode == 50) {
            // Returning from the system write-settings screen. With the permission now granted,
            // the pending sound request moves on to the storage permission step; without it, the
            // request is dropped.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    requestStoragePermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio173941_activity_title);

        // Handle adding controls placeholder

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is swapped for the music_controls layout. NO_ID leaves the inflated root with
        // the id from its own layout instead of overriding it, and a null inflation hides the
        // stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are kept in fields because updatePlayPauseButtons toggles their
        // visibility; it looks them up again if they are still null.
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
        // Previous, next, shuffle and repeat all route to onClick, which switches on the view id.
        ImageButton previous = (ImageButton) findViewById(R.id.prev);
        if (previous != null) {
            previous.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo = false;

        if (themeIndex == -1) {
            // Resolved only once per instance; -1 marks it as not yet set.
            themeIndex = AppColors.getAppNameId(this);
        }

        // The keys read here match those written in onSaveInstanceState, so a key change must be
        // made in both places.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved trackInfoItem means a track info fetch was in progress when the state was
            // saved.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title shown is put back into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // needsRefresh starts false on every creation, including restored ones.
        needsRefresh = false;

        // When the playlist manager is not already loading, the screen chooses between the two
        // playlist paths. Expandable tracks go through a load from the saved JSON file, and plain
        // tracks are built here from four parallel resource arrays.
        if (!Audio173941_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio173941_track_types, R.array.Audio173941_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The load gets 24 hours as its maximum age, or 0 while track info is shown or
                // being restored.
                long maxAge = 86400000L; // 24 hours
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                // The builder reads files, titles, descriptions and types from resource arrays.
                // The stored shuffle and repeat modes and this class name are stamped on the
                // result before the adapter is set up.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio173941/playlist_647124_540217_173941";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio173941_track_files, R.array.Audio173941_track_titles,
                                R.array.Audio173941_track_descriptions, R.array.Audio173941_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.toPlaylist();

                setupRecycler();
            }
        } else {
            // A load is already running, for example after recreation mid-load. The flags are
            // computed only on a fresh start, because saved state already restored them, and an
            // expansion in progress shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio173941_track_types, R.array.Audio173941_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio173941_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Set up volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad layout
        AdManager.setup(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Record the current rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // When no display is returned, lastRotation keeps -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyColors to take the text colour from the toolbar theme.
        applyColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When the share action is on, it is pinned to the toolbar with the share icon; otherwise
        // the menu entry is removed.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here so startRefresh and stopRefresh can expand and collapse it;
        // a refresh requested before the menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // true means the item was consumed here; false passes it to super. The shuffle cases
        // change the mode and still pass the item on.
        boolean handledAudioCommand = true;

        switch (item.getItemId()) {

            // Share text comes from the service when it has a prepared track: its now-playing
            // text, unless that is the no_track text, plus the item's URI for web-link items.
            // Otherwise it is the local playlist's current item through getListeningText. An empty
            // result falls back to the app name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    boolean hasTitle = (title != null && title.length() > 0) && !title.equals(getString(R.string.no_track));
                    if (hasTitle) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasWebLink()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + item1.uri;
                    }

                } else {
                    // getCurrentIndex returns -1 when the playlist has no current track.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        message = getListeningText(item1);
                    }
                }

                if (message.length() == 0) {
                    // No current track, so use the app name
                    message = getString(R.string.listening_to, AppColors.getAppName(this, themeIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    // The stop request is sent as a start-service intent carrying the service's
                    // stop action, addressed to the service's own class.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so setupRecycler
                // can scroll back to it when the expanded playlist arrives.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handledAudioCommand = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handledAudioCommand = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a local playlist; without one, the item goes to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handledAudioCommand = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handledAudioCommand = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handledAudioCommand = false;
                }
                break;

            case R.id.goto_current_track:
                // This entry only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handledAudioCommand = false;
                break;
        }

        return handledAudioCommand || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no swatch colour: the stored toolbarColor and the controls background stay as
        // they were. textColor still goes to applyColors, where -1 selects the theme colour.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a player type changed elsewhere is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            // bindRequested is set before binding, so another onStart before the connection
            // arrives does not bind again. BIND_AUTO_CREATE creates the service if it is not
            // running; the intent carries the START action and player type 0.
            if (!bindRequested) {
                // Start the service, and bind the activity to it
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev540217.app647124.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);

                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The receiver listens for state, now-playing text, position, track change and error
        // broadcasts from the playback service; it is registered only when not already registered.
        if (audioServiceReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Results of setting a ringtone arrive here as RINGTONE_SET or ERROR broadcasts.
        if (setRingtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Outcomes of the playlist load, expand and save requests sent to
        // Audio173941_PlaylistManager.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app647124.Audio173941.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.Audio173941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.Audio173941.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.Audio173941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.Audio173941.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Set up seekbar and time displays
        updateSeekBar();
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // The list position and the playlist's player state and index are stored whenever the
        // screen leaves the foreground.
        saveListIndex();

        // Reset here because onRetainCustomNonConfigurationInstance sets it during a configuration
        // change.
        retainingInstance = false;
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
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio173941_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when connected or when a bind is still pending, then clears both flags so the
        // next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Receivers are unregistered while stopped, so broadcasts sent in that time are not
        // delivered; onStart registers new ones.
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

        // Clearing titleView makes updateSeekBar reload the title from the service on the next
        // start; the seek bar is looked up again there too.
        titleView = null;
        seekBar = null;

        // The refresh progress is collapsed and any deferred start is forgotten.
        stopRefresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The running fetch is cancelled and the item cleared, so no part of a pending track info
        // request outlives the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is written only while a fetch is pending; onCreate uses its presence to detect
        // a restore.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is shown; otherwise the
        // key is not written and onCreate reads the default 0.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from stopped, the manager's status decides what to redo for an expandable
        // playlist. EXPANDED rebuilds the playlist again, SAVED reloads the saved file with the
        // 24-hour limit, and any other status needs nothing here.
        if (playlistExpandable) {
            AdManager.onRestart();

            PlaylistStatus status = Audio173941_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 RecyclerView uses for no position, are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each added entry uses the row position as its item id and the action as its group id, so
     * onContextItemSelected can recover both from the selected MenuItem.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                // Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
                if (item != null) {
                    // The track info entry is offered only when the row's item exists; otherwise
                    // the header falls back to a generic title.
                    menu.setHeaderTitle(item.title);

                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtoneOption) {
                    // The ringtone entry is offered only on devices with a telephony radio, or
                    // where no TelephonyManager is returned.
                    if (isPhone()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (showNotificationOption) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmOption) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareOption) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;

        AudioItem audioItem;
        int position = item.getItemId();
        // The item id carries the row position set in onCreateItemContextMenu. -1 means no row.
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // ringtone
                    // Each sound action needs the write-settings permission and then the storage
                    // permission before setAsSound runs. For example, choosing ringtone on row 4
                    // without write-settings calls requestWriteSettings(1, 4). The user returns
                    // through onActivityResult with code 50, and requestStoragePermission(1, 4)
                    // continues from there.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                case 4: // share
                    if (showShareOption) {
                        // The shared text comes from getListeningText for the chosen row, with the
                        // app name as the fallback when it is empty.
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = getListeningText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppColors.getAppName(this, themeIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: // track info
                    // showDialog(3) opens the progress dialog, and onPrepareDialog for id 3 starts
                    // the fetch for trackInfoItem.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 11 to 19 are handled here too; onCreateItemContextMenu above adds only 1
                // to 4 and 6.
                case 11: // download and play
                    // Downloads go straight to the bound cache service when there is one,
                    // otherwise through a DOWNLOAD start-service intent; the AUTOPLAY flag makes
                    // this case download-and-play. Live streams and items that are not
                    // downloadable are skipped.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true);
                            } else {
                                Intent audioCacheIntent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", selected.uri);
                                audioCacheIntent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", true);
                                startService(audioCacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: // download
                    // Same path as download and play, with autoplay off.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, false);
                            } else {
                                Intent audioCacheIntent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", selected.uri);
                                audioCacheIntent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", false);
                                startService(audioCacheIntent);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling needs a bound cache service; without one, nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;

                case 14:
                case 15: // play this track
                    // Both groups play the chosen row.
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // pause
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current track; the resume offset is cleared first.
                    if (audioService != null && playlist != null) {
                        boolean playingThis = playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playingThis) {
                            audioService.resumeOffset = 0;
                            audioService.setResuming(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        boolean playingThis = playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (playingThis) {
                            audioService.resumeOffset = 0;
                            audioService.setResuming(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 18: // rewind
                    // For the track being played, the service seeks to 0 and the cached progress
                    // is reset too. For any other row only the cached progress is reset, which
                    // needs a bound cache service. The list redraws when either happened.
                    if (audioService != null && playlist != null) {
                        boolean playingThis = playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        boolean doChange = false;
                        if (playingThis) {
                            audioService.resumeOffset = 0;
                            audioService.setResuming(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            doChange = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            doChange = true;
                        }

                        if (doChange) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // delete
                    // Deletes the cached file through the bound service or, without one, through a
                    // DELETE start-service intent.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selected.uri);
                            } else {
                                Intent audioCacheIntent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", selected.uri);
                                startService(audioCacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
                    break;
            }
        }
        else {
            handled = false;
        }

        // Anything not handled, including a -1 item id, goes to the superclass.
        return handled || super.onContextItemSelected(item);
    }

    /**
     * Resolves the two tints and paints every control. A swatchRgb of -1 takes the active colour
     * from the toolbar theme's text colour; any other value is used as given. The inactive colour
     * is the theme's secondary colour derived from the active one. Shuffle and repeat start in the
     * inactive tint, and updateShuffleIcon and updateRepeatIcon switch them to active when a mode
     * is on.
     */
    private void applyColors(int swatchRgb) {
        if (swatchRgb == -1) {
            int idx = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // 0 means the toolbar_theme attribute did not resolve, so activeColor keeps its
            // previous value.
            if (idx != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, idx));
            }
        }
        else {
            activeColor = swatchRgb;
        }

        inactiveColor = activeColor;
        int idx = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (idx != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, idx), activeColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {

            switch (view.getId()) {

                case R.id.play:
                    if (audioService != null) {
                        // Play hands the local playlist to the service and asks it to play the
                        // current index, or 0 without a playlist.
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
                    // When the service plays this playlist, it moves to the previous track itself.
                    // Otherwise only the local current index moves and the list redraws, without
                    // starting playback. isPlayingPlaylist returns true only with a non-null
                    // audioService, so the service calls here cannot see null.
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = (RecyclerView.Adapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    // Same split as previous; the local step is marked as a manual advance.
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = (RecyclerView.Adapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Toggles between sequential and shuffle, with a toast naming the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
                    // each.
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
     * Runs before each showing of a managed dialog. For id 2 it copies the stored track info
     * fields into the dialog view. For id 3 it starts the fetch for trackInfoItem, so every
     * showDialog(3) starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // 2: track info result dialog, 3: progress dialog while fetching track info
        if (id == 2) {

            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    String val;

                    // A missing title shows the track_has_no_title text instead.
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        val = trackInfoTitle;
                        if (val != null && val.length() > 0) {
                            titleTextView.setText(val);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream status and description follow one rule. A
                    // non-empty value shows its heading, divider and text; null or empty hides all
                    // three with GONE, so an empty section leaves no gap.
                    val = trackInfoArtist;
                    if (val != null && val.length() > 0) {
                        if (artistHead != null) artistHead.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(val);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHead != null) artistHead.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    View albumHead = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    val = trackInfoAlbum;
                    if (val != null && val.length() > 0) {
                        if (albumHead != null) albumHead.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(val);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHead != null) albumHead.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    View yearHead = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    val = trackInfoYear;
                    if (val != null && val.length() > 0) {
                        if (yearHead != null) yearHead.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(val);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHead != null) yearHead.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    val = trackInfoShoutcast;
                    if (val != null && val.length() > 0) {
                        if (shoutcastHead != null) shoutcastHead.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(val);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHead != null) shoutcastHead.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    val = trackInfoDescription;
                    if (val != null && val.length() > 0) {
                        if (descriptionHead != null) descriptionHead.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(val);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The saved scroll position is restored only when a description is
                            // shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until after the view has been laid out
                                // with the new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHead != null) descriptionHead.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {

            // Copied to a final local so the IOException path can still post it after
            // trackInfoItem is cleared.
            final AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                // Live streams get server metadata, unless their URI equals lastBadHtml; in that
                // case an empty result is shown at once.
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;

                        // The task is stored in trackInfoTask so cancelling the progress dialog
                        // can cancel it.
                        TrackInfoTask.Callback callback = new Audio173941MetadataCallback(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                    else {
                        showTrackInfo(audioItem, TrackResult.empty());
                    }
                }
                else {
                    trackInfoItem = audioItem;

                    TrackInfoCallback callback = new Audio173941TrackInfoCallback(this, trackInfoItem);
                    // Asset tracks are opened from the app's assets; other tracks are read from
                    // their URI.
                    if (trackInfoItem.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = trackInfoItem.uri;
                            String dirName = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder, a slash and the file name, or
                            // the file name alone when the folder is null or empty. For example,
                            // folder music and file a.mp3 give music/a.mp3.
                            String fullName = dirName == null || "".equals(dirName) ? fileName : dirName + "/" + fileName;
                            AssetFileDescriptor descriptor = getAssets().openFd(fullName);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // If the asset cannot be opened, the task is never executed: the
                            // pending state is cleared and a runnable for this item is posted
                            // instead.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio173941ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        FileTrackInfoTask task = new FileTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(trackInfoItem.uri);
                    }
                }
            } else {
                // A null item means there is nothing to fetch, so an error toast runnable is
                // posted.
                if (handler != null) {
                    handler.post(new Audio173941ErrorToastRunnable(this));
                }
            }
        }
    }

    /**
     * Returns true only for a non-null URI that differs from lastBadHtml. For example, with
     * lastBadHtml equal to the URI the result is false; with lastBadHtml null, any non-null URI
     * gives true.
     */
    private boolean isNewHtml(String uri) {
        boolean newHtml = false;
        if (uri != null) {
            newHtml = !uri.equals(lastBadHtml);
        }
        return newHtml;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or cancel clears showingTrackInfo, so
                                // the dialog is not reopened after recreation.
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

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) creates a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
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
        }

        return dialog;
    }

    /**
     * Called with a fetched or empty result. The pending fetch state is cleared at once, and the
     * dialog work is posted to the handler's thread. There the progress dialog is removed, the
     * fields are filled, scrolling starts at the top and the result dialog opens.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, trackResult);

                    trackInfoScrollY = 0; // top
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Builds the share text for one item: the title, then the non-empty ones of artist, album and
     * year in parentheses joined by commas, then the URI for web-link items. For example, title
     * Song, artist A and year 1999 give Song (A, 1999). The result is wrapped in the listening_to
     * string.
     */
    private String getListeningText(AudioItem item) {
        String title = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                title = name;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only if at least one of the three parts is non-empty, so
                // a bare title stays without them.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // Without a title the URI is used. If that is empty too, the result is "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        // Wrapped in listening_to only when not empty, so callers can fall back to the app name.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Fills the dialog fields from the item and an optional fetched result. A null result, or one
     * identical by reference to TrackResult.empty(), keeps the plain title and an empty stream
     * status. Otherwise the song title is appended after a blank line. The status then holds five
     * lines: online or offline, current and unique listeners, peak, maximum and bitrate. Artist,
     * album and year are set empty, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackResult trackResult) {

        if (trackResult == null || trackResult == TrackResult.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            if (trackResult.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackResult.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            trackInfoShoutcast = (trackResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
                    getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, trackResult.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, trackResult.bitrate);
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Reconciles a new playlist with the one the service holds before handing it over. If the
     * service's playlist differs and has another source, the method returns without changing the
     * service. For the same source it finds the service's current track in the new list. The
     * service's index is trusted when it still points at the service's current item; otherwise the
     * item is searched by equality, then by URI.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // The comparison is against the screen's playlist field; the callers assign the
                // new playlist to that field first.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameSource(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service plays index 3 and the new list gains a track
                    // before it, the index no longer matches and the search finds 4.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, and it is handed to the
                // service even when the service had no playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumeOffset = 0;
        }
    }

    /**
     * Marks the row as current, then asks the service to play it. Nothing is sent when the adapter
     * has no item at that index or the service is not connected; the local index still changes.
     */
    private void playTrack(final int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.resumeOffset = 0;
            audioService.setResuming(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces updateSeekBar to reload the title from the service.
            titleView = null;

            // The play intent doubles as the bind intent when the connection was lost; otherwise
            // the seek bar is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * True only when both the service and the local playlist exist and the service's playlist has
     * the same source.
     */
    private boolean isPlayingPlaylist() {
        boolean isPlaylist = false;
        if (audioService != null && playlist != null) {
            isPlaylist = playlist.hasSameSource(audioService.getPlaylist());
        }
        return isPlaylist;
    }

    /**
     * Applies a shuffle mode to the local and service playlists, updates the icon, stores the mode
     * and shows the message if one is given. Switching on shuffles the local list. The service's
     * list is shuffled too only when it does not equal the local one, so an equal playlist is not
     * shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistsDiffer = playlist == null || !servicePlaylist.isEqualTo(playlist);
                if (playlistsDiffer) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        // Save the mode so it can be restored later
        SharedPreferences myPreferences = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", 0);
        if (myPreferences != null) {
            SharedPreferences.Editor myPreferencesEditor = myPreferences.edit();
            if (myPreferencesEditor != null) {
                // Stored by enum name under PLAYLIST_MODE and read back with valueOf, so renaming
                // a ShuffleMode constant makes an old stored value fail to parse. commit writes
                // synchronously.
                myPreferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                myPreferencesEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active tint. SEQUENTIAL and any other mode
     * reset the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL. valueOf either returns a constant or throws
     * IllegalArgumentException for an unknown name, so the fallback chain below runs only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences myPreferences = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", 0);
        if (myPreferences != null) {
            String stringValue = myPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(stringValue);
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
     * Same pattern as setShuffleMode, for repeat: service first, then the local playlist, the
     * icon, the stored REPEAT_MODE value and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save the mode so it can be restored later
        SharedPreferences myPreferences = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", 0);
        if (myPreferences != null) {
            SharedPreferences.Editor myPreferencesEditor = myPreferences.edit();
            if (myPreferencesEditor != null) {
                myPreferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                myPreferencesEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK is the only mode with the repeat-one drawable.
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Only the last setColorFilter call stays in effect, so ALL_TRACKS shows the
                    // active tint like ONE_TRACK; the two differ only by drawable.
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Mirror of getShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences myPreferences = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", 0);
        if (myPreferences != null) {
            String stringValue = myPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(stringValue);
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
     * The playlist reaches the manager through its static holder, not the intent; only the file
     * name is an extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173941.PlaylistManager.action.SAVE", null, this, Audio173941_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173941_playlist.json");
        Audio173941_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. The template set as
     * the manager's current playlist carries the name, source, stored modes and this class name.
     * The result comes back as a PLAYLIST_EXPANDED broadcast and is saved to the JSON file because
     * SAVE_AFTER_EXPANDING is set. The refresh progress shows until then.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173941.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio173941_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio173941/playlist_647124_540217_173941";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio173941_PlaylistManager.setCurrentPlaylist(builder.toPlaylist());

        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173941_track_files);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173941_track_titles);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173941_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173941_track_types);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173941_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefresh();
    }

    /**
     * Stores the first fully visible row under listIndex, with -1 (no fully visible row) stored as
     * 0. The playlist's player state and current index are added when a playlist exists. These
     * values live in the activity's own preferences, separate from the shared file that holds the
     * modes.
     */
    private void saveListIndex() {

        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }

            SharedPreferences myPreferences = getPreferences(MODE_PRIVATE);
            if (myPreferences != null) {
                SharedPreferences.Editor myPreferencesEditor = myPreferences.edit();
                if (myPreferencesEditor != null) {
                    myPreferencesEditor.putInt("listIndex", topIndex);
                    if (playlist != null) {
                        myPreferencesEditor.putString("playerState", playlist.playerState.name());
                        myPreferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    myPreferencesEditor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the stored listIndex. With needsRefresh set, it starts the first track when the service
     * is stopped, or when it is paused on a playlist from another source. Because && binds tighter
     * than ||, a stopped service starts it regardless of source.
     */
    private void setupRecycler() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(Audio173941.this, this, this, playlist, R.layout.audio_list_row_audio173941);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            int topIndex = 0;

            SharedPreferences myPreferences = getPreferences(MODE_PRIVATE);
            if (myPreferences != null) {
                int index = myPreferences.getInt("listIndex", 0);
                topIndex = index;
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(topIndex);
                }
            }

            if (needsRefresh) {
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.hasSameSource(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    // The flag is cleared only once both playlist and service exist, so a later
                    // call can still act on it.
                    needsRefresh = false;
                }
            }
        }
    }

    /**
     * Requests a load of the saved JSON playlist, passing maxAge as the maximum age in
     * milliseconds. The answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * an expansion.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173941.PlaylistManager.action.LOAD", null, this, Audio173941_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173941_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view to show progress; before the menu exists, the request
     * is remembered in startProgressOnReady.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    /**
     * Collapses the progress view if the item exists and forgets any deferred start.
     */
    void stopRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressOnReady = false;
    }

    /**
     * Refreshes the seek bar, times, title and play/pause buttons from the service. The bar is
     * enabled only while the service plays this playlist. For a prepared track the maximum is the
     * duration and the progress is the position, with 0:00 shown when either reads -1. A playing
     * track starts progressUpdater one second later.
     */
    private void updateSeekBar() {

        // Looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {

                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    boolean valid = position != -1;
                    if (valid) {

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    valid = duration != -1;
                    if (valid) {
                        setTotalTime(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic progress changes arrive with fromUser
                        // false and are ignored. The source check is repeated at drag time because
                        // the service may have switched playlists since the listener was set.
                        if (fromUser) {
                            if (audioService != null) {

                                if (isPlayingPlaylist()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the bar and current time once a second while the service plays, rescheduling itself
     * after each run. When playback stops it stops rescheduling, and updateSeekBar starts it again
     * on the next Playing broadcast.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int position = audioService.getPosition();
                    boolean valid = position != -1;
                    if (valid) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        // With position -1 the label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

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
     * The last title set, whether or not a title view existed. It is saved with the instance state
     * and compared with the no_track text by the service receiver.
     */
    private String statusText;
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
     * The pause button shows only when the service is playing this playlist; in every other case
     * the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a cache service or with a null or empty URI; otherwise the file at the cache
     * service's path for the URI must exist.
     */
    private boolean cachedFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    //region Set ringtone

    private boolean canWriteSettings() {
        // Before API 23, write-settings access needs no runtime grant, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean isPhone() {
        boolean isPhone;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null manager counts as a phone; otherwise any phone type other than PHONE_TYPE_NONE
        // does.
        isPhone = manager == null || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return isPhone;
    }

    // Request types: 1 ringtone, 2 notification sound, 3 alarm sound
    private void requestStoragePermission(final int requestType, final int trackIndex) {

        // Second step of a sound request. Without the storage permission it records the request
        // and asks for it, after a rationale dialog when Android suggests one. The request code is
        // the request type, so onRequestPermissionsResult can tell ringtone, notification and
        // alarm apart. With the permission already granted, it sets the sound at once and clears
        // the pending request.
        pendingType = requestType;
        pendingTrack = trackIndex;

        String writeStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int permissionCheck = ContextCompat.checkSelfPermission(this, writeStorage);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeStorage)) {

                // Explain first, then request the permission
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // pendingType is read when OK is tapped, and at that point it
                                // still holds this request's type.
                                ActivityCompat.requestPermissions(Audio173941.this, permissions, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Don't request again
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Don't request again
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };
                showPermissionDialog(message, handler, cancelHandler);
            } else {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, requestType);
            }
        }
        else {
            switch (requestType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * The request code is the sound type. On a grant, the pending row is set as that sound; other
     * codes go to the superclass. The pending request is cleared after any result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * First step of a sound request on API 23 and later, the only case where canWriteSettings is
     * false. OK opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues from there. Cancel, any other button or dismissing the dialog
     * drops the request.
     */
    private void requestWriteSettings(int requestType, final int trackIndex) {

        pendingType = requestType;
        pendingTrack = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app647124"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Don't request again
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Don't request again
                pendingType = -1;
                pendingTrack = -1;
            }
        };
        showPermissionDialog(message, handler, cancelHandler);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener handler,
                                      DialogInterface.OnCancelListener cancelHandler) {
        // One click listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelHandler).create().show();
    }

    /**
     * Sends one playlist row to SetRingtoneService as the given sound type. It stops with a toast
     * when external storage is not mounted, there is no playlist or item, the item is a live
     * stream, or a ringtone is requested on a device without telephony. The service reports back
     * through RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(final int index, final int type) {

        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (isMounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundLabel(int type) {
        String soundType = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundType;
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    //endregion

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
     * Applies results from the playlist manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED both
     * replace the screen's playlist with the manager's current one, overwrite its modes with the
     * stored ones, sync it with the service and rebind the list. PLAYLIST_NOT_LOADED starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app647124.Audio173941.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the swap: the service either has no playlist or plays the old
                // local playlist's source, so the new list can be handed to it.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio173941_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;

                    syncPlaylist(playlist);
                    setupRecycler();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist, now carrying the stored modes, is written back through
                    // the manager.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.resumeOffset = 0;
                    }

                    updateSeekBar();

                    // Blinking resumes if the service sits paused on this playlist.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev540217.app647124.Audio173941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved playlist, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app647124.Audio173941.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameSource(playlist));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist expandedPlaylist = Audio173941_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;

                    syncPlaylist(playlist);
                    setupRecycler();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.resumeOffset = 0;
                    }
                }

                // The refresh progress ends whether or not a playlist came back.
                stopRefresh();

            } else if (!"com.mivorio.dev540217.app647124.Audio173941.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540217.app647124.Audio173941.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Reached only for ERROR broadcasts; PLAYLIST_SAVED needs no reaction. A missing
                // status extra is ignored.
                String arg = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS");
                if (arg != null) {
                    // A status string that names no PlaylistStatus constant is ignored. Only
                    // ERROR_EXPANDING has a reaction.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(arg);
                    } catch (IllegalArgumentException e) {
                        return;
                    }

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefresh();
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
     * Reacts to playback-service broadcasts only while the service plays this playlist; all are
     * ignored when it plays another one or is not connected.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED".equals(action)) {
                    String arg = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);

                    // The STATE extra must be present and equal to a PlaybackState name. A
                    // broadcast with null or an unknown name is ignored.
                    if (arg == null) {
                        return;
                    }
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(arg);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (state) {
                        // Preparing shows the pause button and resets the progress before any
                        // position is known.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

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
                            // The bar may have been cleared by onStop, so it is looked up again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A real title is cleared on stop; the no_track text is left in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            // updateSeekBar also schedules progressUpdater, which restarts the
                            // once-a-second updates.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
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

                    // Each state change redraws the list, so rows can show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position defaults to 0 when the extra is missing.
                        int position = intent.getIntExtra("com.mivorio.dev540217.app647124.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                } else if ("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String playerTitle = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. While the service is stopped, a non-empty
                    // text blanks the title, unless the title currently shows no_track.
                    if (playerTitle == null || playerTitle.length() == 0) {
                        playerTitle = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                playerTitle = "";
                            }
                        }
                    }

                    setTrackTitle(playerTitle);
                } else if (!"com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app647124.broadcast.ERROR".equals(action)) {

                    // An ERROR broadcast shows its message in the title view; TRACK_CHANGED has no
                    // reaction.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache service records with the playlist, network state,
     * files on disk and the service's playback. The activity field must be set before execute,
     * since doInBackground reads it. It returns whether any record changed, and onPostExecute
     * redraws the list only then, and only if not cancelled.
     */
    final class private_CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio173941 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean changed;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheAllowed = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    // When the service plays another playlist, a placeholder item stands in for
                    // the current track.
                    AudioItem current = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.getCount();
                    changed = false;
                    // The loop checks isCancelled on every row, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(current);

                            if (activity.audioCacheService.contains(uri)) {
                                // A cached flag is dropped when caching is unavailable or the file
                                // is gone.
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Drop the cached flag when the cached file can't be kept
                                if (cacheItem.cached && !(cacheAllowed && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading when downloads are allowed,
                                // except live streams and items that are not downloadable. A
                                // PLAYING or STREAMING record on any row other than the one being
                                // played is reset to STOPPED, for example a row left STREAMING
                                // after the service moved on.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The row being played gets STREAMING or PLAYING while playing and
                            // PAUSED while paused.
                            if (isPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service, only the cached-flag check runs.
                    int count = activity.playlist.getCount();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).cached
                                    && !(cacheAllowed && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                changed = false;
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
