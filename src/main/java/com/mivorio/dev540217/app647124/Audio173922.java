/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * and drives playback through a bound AudioService. The playlist is either built at once from
 * resource arrays or, when expandable, loaded and expanded by Audio173922_PlaylistManager. The
 * manager's results arrive as broadcasts in PlaylistManagerReceiver and are merged with the
 * service's playlist by syncServicePlaylist. onStart binds the service and registers the
 * receivers; onStop saves, unbinds and unregisters them, so the two must stay balanced. Service
 * broadcasts keep the title, seek bar and play/pause buttons current. Each track's context menu
 * reaches track info dialogs, sharing, cache actions and ringtone setting behind a write-settings
 * then storage permission chain.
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
import android.graphics.drawable.Drawable;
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

public class Audio173922 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Sent as the FILENAME extra with every save, load and expand request, so all three requests
     * address the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio173922_playlist.json";
    /**
     * Returned as the analytics activity type and lowercased by getEventName, so "Audio" becomes
     * "audio_event".
     */
    private static final String ACTIVITY_MOD = "Audio";
    /**
     * 24 × 60 × 60 × 1000 = 86400000. It is passed as the maximum age to loadPlaylist, so a
     * playlist saved less than a day ago can be reused rather than refreshed.
     */
    private static final long DAY_IN_MILLISECONDS = 86400000;

    /**
     * Looked up once in onCreate and used without a null check in several places, so the layout
     * must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when both have the same source, and from then on both sides change one shared
     * object.
     */
    private Playlist playlist;
    private int toolbarColor;
    /**
     * -1 means not resolved yet. onCreate fills it once from AppColors, and it is later handed to
     * AppColors.getAppName to build the fallback share text.
     */
    int defaultColor = -1;
    /**
     * Holds a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * replays it once the item is found. It is saved and restored with the instance state, so a
     * rotation during expansion keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Overwritten from PodcastPreferences at every onStart, so the initial STREAM value only lasts
     * until the first start.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this activity. isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static MivorioActivity.NavigationHelper navigationHelper =
            new MivorioActivity.NavigationHelper();

    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Read by onServiceConnected and refreshTrackList. Whichever of the two sees it true first
     * starts track 0 and clears it, so playback starts once even though both paths check it.
     * onCreate always resets it to false.
     */
    private boolean refreshPending;

    /**
     * True when the track resource arrays need expansion by the playlist manager. It gates saving
     * in onStop and the reload or re-expand in onRestart, and it is kept across recreation in the
     * saved state.
     */
    private boolean playlistExpandable;

    /**
     * Cancelled and dropped in onStop, so its background loop stops at the next isCancelled check.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask pendingCacheRequest;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread. onTrackInfoLoaded relies on this to touch dialogs from a background
     * callback.
     */
    private final Handler handler = new Handler();

    public Audio173922() {
        super();
    }

    private static String getEventName() {
        return ACTIVITY_MOD.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getResources().getString(R.string.Audio173922_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_MOD;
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatchRgb of -1 means no swatch colour. toolbarColor then keeps its previous value and the
     * control strip background is left alone, but the theme text colour is still applied. A
     * themeColor of -1 makes applyColorTheme resolve the colour from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int themeColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(themeColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the fixed key "material" to the shared navigation helper.
        return navigationHelper.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The super call must come first because it sets the content view and toolbar that every
        // findViewById below depends on.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio173922_activity_title);

        // Swaps the stub for the music controls layout. With NO_ID the inflated root keeps the id
        // from its own layout instead of taking one from the stub. If inflation returns nothing
        // the stub is hidden, so the control strip takes no space.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (null == inflated) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when the field is still null, and a layout without it
        // leaves the field null. Later code checks for null before touching these buttons.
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

        // One local variable is reused for the four buttons that are not kept in fields. All of
        // them, like play and pause, route their clicks to onClick.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size never depends on its contents, which lets RecyclerView skip
        // re-measuring itself when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The colour is resolved only once per instance. Later onCreate passes on the same object
        // keep it.
        if (defaultColor == -1) {
            defaultColor = AppColors.getAppNameId(this);
        }

        // Becomes true when the restored state still held a track whose info was being fetched. It
        // makes the playlist load below use a maximum age of 0 instead of a day.
        boolean waitingForTrackInfo = false;

        // The keys read here are the ones written in onSaveInstanceState. A fresh launch skips
        // this block and keeps the field defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            waitingForTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title view, because the new view starts
            // empty after recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        boolean doneExpanding = false;

        // When the manager is idle, this branch decides the source. An expandable playlist is
        // requested from the manager; its result comes back later through PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED. Example: info dialog showing after rotation → maxAge 0; otherwise →
        // maxAge 86400000.
        if (!Audio173922_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio173922_track_types,
                    R.array.Audio173922_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;  // Make OptionsMenu do refresh bitmap
                loadPlaylist(showingTrackInfo ||
                        waitingForTrackInfo ? 0 : DAY_IN_MILLISECONDS);
            } else {
                // A playlist that does not need expansion is built here from the four resource
                // arrays, with no manager round trip. doneExpanding therefore lets the list be
                // filled before onCreate returns.
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio173922/playlist_647124_540217_173922";
                Playlist.PlaylistExpander trackExpander =
                        playlistExpander.addTracks(this, R.array.Audio173922_track_files,
                                R.array.Audio173922_track_titles, R.array.Audio173922_track_descriptions,
                                R.array.Audio173922_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The saved shuffle and repeat preferences are copied in before toPlaylist, so the
                // built playlist starts in the user's last modes.
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.activityClassName = getClass().getName();
                playlist = trackExpander.toPlaylist();
                doneExpanding = true;
            }
        } else {
            // The manager is already busy, so playlist stays null here and the list is filled by
            // the receiver. Only a fresh launch recomputes expandability; after recreation the
            // saved value is trusted.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio173922_track_types,
                        R.array.Audio173922_track_files);
                needRefreshAction = playlistExpandable;  // Make OptionsMenu do refresh bitmap
            }
            // A running expansion shows the spinner now. If the menu is not built yet,
            // startRefreshSpinner only records the request for onCreateOptionsMenu.
            if (Audio173922_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Only the direct-build branch has a playlist at this point. The other paths fill the list
        // when a manager broadcast arrives.
        if (doneExpanding) {
            refreshTrackList();
        }

        // While this activity is in front, the hardware volume keys change the music stream
        // instead of the ringer.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show banner ad
        LinearLayout bannerNativeAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setup(this, bannerNativeAdLayout);

        // Stores the current rotation in the rotation field.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();  // Save current rotation
        }

        // Passing -1 makes applyColorTheme resolve the colours from the toolbar theme attribute,
        // so controls are tinted before any swatch arrives.
        applyColorTheme(-1);
    }

    /**
     * Stays -1 when no default display is found in onCreate.
     */
    private int rotation = -1;

    /**
     * Receives the AudioService instance when binding completes and reconciles this screen's
     * playlist with the service's.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be the ServiceBinder type, whose service field yields the
            // running AudioService.
            ServiceBinder sBinder = (ServiceBinder)binder;
            audioService = (AudioService) sBinder.service.get();

            // Set before the UI updates below, which read serviceBound to decide what to do.
            serviceBound = true;

            // Now that the service is known, the seek bar is refreshed. It stays disabled unless
            // the service is playing this screen's playlist.
            updateSeekBar();

            // A service that is already paused on this playlist when the activity binds makes the
            // time text blink at once.
            if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service has no playlist yet hand it ours, if it has the same one share it.

            if (playlist != null && audioService != null) {
                // Three cases. If the service holds no tracks, this screen's playlist is handed
                // over. If it holds one from the same source, the service's instance is adopted,
                // so the current index and order are shared, and the adapter is pointed at it. Any
                // other service playlist is left in place and playlist is kept.
                Playlist playlistServiceIsUsing = audioService.getPlaylist();
                if (playlistServiceIsUsing == null || playlistServiceIsUsing.getCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumeOffset = 0;
                    audioService.setResuming(false);
                } else if (playlist.hasSameSource(playlistServiceIsUsing)) {
                    playlist = playlistServiceIsUsing;
                    audioService.resumeOffset = 0;
                    audioService.setResuming(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlistServiceIsUsing);
                    }
                }

                // A refresh that asked for playback before the service was connected starts the
                // first track now, and the flag is cleared so refreshTrackList does not start it
                // again.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The icons reflect the stored preferences, not the service playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared. audioService keeps its reference until onDestroy, so
        // code that checks audioService for null can still reach the old instance.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service is connected, it immediately asks for the cache named
     * "Audio173922_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder binder2 = (ServiceBinder) binder;
            cacheService = (AudioCacheService) binder2.service.get();
            cacheBound = true;
            cacheService.requestCache("Audio173922_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // A cache request queued for this connection is dropped when the service goes away.
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };

    /**
     * Each run applies the current blinkVisible state and then flips it. Starting from false, the
     * first tick hides the time text, the second shows it, and so on. blinker.stop() alone can
     * leave the text hidden, so every caller also sets it VISIBLE.
     */
    private Blinker blinker = new Blinker(new Runnable() {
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

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read at every start, so a preference change made on another screen applies on return.
        streamMode = PodcastPreferences.getPlayerType(this);

        // bindingRequested covers the gap between bindService and onServiceConnected, so a second
        // onStart in that gap does not bind twice. onStop clears both flags.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev540217.app647124.audio.action.START", null, this,
                    AudioService.class);
            // The PLAYER_TYPE extra is always 0 from this screen.
            startIntent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so each start registers it again exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new
                    IntentFilter("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED");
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

        // Listens for the results of ringtone-setting requests sent by setAsRingtoneOrSound.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new
                    IntentFilter("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Listens for all five results of the manager's load, save and expand requests.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new
                    IntentFilter("com.mivorio.dev540217.app647124.Audio173922.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.Audio173922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.Audio173922.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.Audio173922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.Audio173922.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The seek bar is refreshed on every start, since onStop dropped the cached reference.
        updateSeekBar();
    }

    /**
     * The text is also kept in statusText, which is saved with the instance state and compared
     * against the no_track text when playback stops.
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
     * The view is looked up once and cached. Later calls reuse the cached field.
     */
    private void setCurrentTimeText(String title) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

    /**
     * The view is looked up once and cached. Later calls reuse the cached field.
     */
    private void setTotalTimeText(String title) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(title);
        }
    }

    /**
     * The index is set on the playlist first, then the adapter supplies the item; without both an
     * item and a service nothing plays. The playlist is handed to the service with the resume
     * state cleared, and TRACK_INDEX tells it which track to start.
     */
    private void playTrackAt(int item) {
        if (playlist != null) {
            playlist.setCurrentIndex(item);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(item) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumeOffset = 0;
            audioService.setResuming(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", item);
            startService(playIntent);  // Start selected index

            // Nulling the cached title view makes updateSeekBar rewrite the title from the
            // service, because it only sets the title when this field is null.
            titleView = null;  // Make sure it is not cached

            // With no live binding, the play intent itself is used to bind. The seek bar is then
            // refreshed from onServiceConnected instead of here.
            if (serviceBound == false) {
                bindingRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. The list then
     * scrolls back to the position savePlaylistState stored under "listIndex" (0 when nothing was
     * saved).
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio173922));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                int listIndex = sp.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Java's && binds tighter than ||, so playback starts when the service is stopped, or
            // when it is paused on a playlist from a different source. A service paused on this
            // playlist is left paused, and the flag is cleared in every case.
            if (refreshPending && playlist != null && audioService != null) {
                boolean currentPlaylist = playlist.hasSameSource(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Both colours start at the same fixed value until applyColorTheme computes them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * A textColor of -1 means the active colour is taken from the toolbar theme, and stays
     * unchanged if that attribute does not resolve; any other value is used directly. The inactive
     * colour starts equal to the active one and is replaced by the theme's secondary colour when
     * available.
     */
    private void applyColorTheme(int textColor) {
        // Use primary or accent color
        if (textColor == -1) {
            // Color may change so calculate color dynamically
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                        toolbarTheme));
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        // Selected button icons are always filtered using normal or disabled color.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this,
                    toolbarTheme), activeColor);
        }

        // Transport buttons, title and time texts get the active colour. Shuffle and repeat get
        // the inactive colour as a baseline, which updateShuffleIcon and updateRepeatIcon later
        // change to match the current modes.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving or expanding. An
        // expansion started by expandPlaylist saves its own result, because it sends
        // SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio173922_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache scan is cancelled so it stops looping.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinding also when a bind is still pending, so a stop before the connection arrives
        // does not leak it. bindingRequested is reset too, so the next onStart can bind again.
        if (serviceBound || bindingRequested) {
            // Unbinding only happens here, and serviceBound is cleared as well.
            // onServiceDisconnected does not fire for a voluntary unbind, so the flag would
            // otherwise stay true.
            unbindService(playbackConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        // Every receiver registered in onStart is released here, and its field is nulled so the
        // next onStart registers it again.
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
            // Stopping the blinker does not say which visibility the text was left in, so the next
            // step forces it visible.
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cached views are dropped, so setTrackTitle and the broadcast handlers look them up again
        // after a restart.
        titleView = null;
        seekBar = null;

        // The spinner is collapsed, and any request for it recorded before the menu existed is
        // discarded.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A track info fetch still running is cancelled, and its pending item is dropped so it is
        // not reused.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // The service reference is dropped only here, not on unbind.
        audioService = null;
    }

    /**
     * If the menu item exists, its action view is expanded at once. Otherwise the request is
     * recorded, and onCreateOptionsMenu replays it once the item is found.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The recorded request is cleared either way, so a spinner asked for before the menu existed
     * never appears after this call.
     */
    void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        // Save the tracks in the playlist including the current index.
        Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173922.PlaylistManager.action.SAVE", null,
                this, Audio173922_PlaylistManager.class);
        // The playlist travels through the manager's static setter, not through the intent. The
        // setter call must come before startService so the service finds it when it runs.
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio173922_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Records the list position and the playback state so they can be restored later.
    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and is stored as 0 so refreshTrackList scrolls to the top.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (playlist != null) {
                        // The player state and current index are stored beside the list position.
                        // commit writes them synchronously before onPause returns.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist() {
        // The application context is used because the expansion can outlive this activity.
        Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173922.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio173922_PlaylistManager.class);
        // The manager is seeded with an empty playlist that already carries the name, source,
        // modes and activity class. The resource ids tell it which arrays to expand.
        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio173922/playlist_647124_540217_173922";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        Audio173922_PlaylistManager.setCurrentPlaylist(playlistExpander.toPlaylist());
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio173922_track_files);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio173922_track_titles);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio173922_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio173922_track_types);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to save the result after expanding, which is why onStop skips its own
        // save while an expansion is running.
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Update spinning bitmap
        startRefreshSpinner();
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAge is passed through
     * unchanged: onCreate and onRestart send a day, and onCreate sends 0 while track info is
     * showing or pending.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173922.PlaylistManager.action.LOAD", null,
                this, Audio173922_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * On API 23 and later the write-settings permission is checked directly. On older versions
     * this always returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        } else {
            return true;  // Not needed prior to API 23
        }
    }

    /**
     * A missing telephony service counts as having phone service; only PHONE_TYPE_NONE reports
     * none. This keeps the ringtone option on devices where the manager cannot be obtained.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephone == null || telephone.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only the three RingtoneManager types have labels. Any other value throws, so callers must
     * pass one of them.
     */
    private String getTypeLabel(int type) {
        switch (type) {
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
     * Checks, in order: external storage mounted, a playlist present, a valid position, not a live
     * stream, and for ringtones a phone radio. The first failure shows a toast and returns. Only
     * then is SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setAsRingtoneOrSound(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range position yields null instead of throwing, so it reaches the same toast
        // as a missing item.
        AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams can't be used

        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Trap WiFi only device

        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // The work runs in SetRingtoneService. Its result comes back as a broadcast to
        // SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Hold the type code (1 ringtone, 2 notification, 3 alarm) and track position across the
     * permission dialogs and the settings screen. -1 in either field means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * The same listener serves both buttons, so it uses which to tell OK from Cancel. The cancel
     * listener covers dismissal by back or by tapping outside.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request, then asks the user whether to open the system write-settings screen.
     * Cancel, dismissal or an unexpected button clears the pending values.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingIndex = position;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names this app's package, so the settings screen
                                // opens on this app's entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app647124"));
                                // The request code 50 is matched in onActivityResult.
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored and the permission is checked again directly. If it was
        // granted, the chain continues to the storage permission with the saved type and position;
        // otherwise the pending values are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        // The super call runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * These equal the type codes 1, 2 and 3 used by the context menu, so the type doubles as the
     * permission request code and onRequestPermissionsResult can tell the type apart from the code
     * alone.
     */
    private static final int STORAGE_PERMISSION_REQUEST_RINGTONE = 1;
    private static final int STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int STORAGE_PERMISSION_REQUEST_ALARM = 3;

    /**
     * Stores the type and position first, because the permission result arrives later and carries
     * only the request code. If permission is already granted, the action runs at once and the
     * pending values are cleared.
     */
    private void requestStoragePermission(int type, int position) {
        pendingType = type;
        pendingIndex = position;

        // When permission is missing, the user sees an explanation first if Android recommends
        // one; otherwise the system dialog is requested directly.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType was set at the start of this method, so the request
                                // code here equals the type argument.
                                ActivityCompat.requestPermissions(Audio173922.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No explanation needed, the request code is the pending type.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps type codes to RingtoneManager types: 1 → TYPE_RINGTONE, 2 → TYPE_NOTIFICATION,
            // 3 → TYPE_ALARM. Any other code does nothing.
            switch (type) {
                case 1:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code picks the sound type and pendingIndex supplies the track. An empty or
        // denied result does nothing.
        switch (requestCode) {
            case STORAGE_PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case STORAGE_PERMISSION_REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case STORAGE_PERMISSION_REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared after every result, whether granted, denied or for
        // another request code.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart. An EXPANDED status starts a fresh
        // expansion, a SAVED status loads with a one-day maximum age, and any other status does
        // nothing.
        if (playlistExpandable) {
            // AdManager.onRestart is called only when the playlist is expandable.
            AdManager.onRestart();

            PlaylistStatus status = Audio173922_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DAY_IN_MILLISECONDS);  // Refresh but only if saved more than a day ago
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set before delegating, so it holds while the instance is being retained.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved at every pause, so refreshTrackList can
        // restore them even if the process is killed later.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending track is stored only when present. onCreate treats its presence as an info
        // fetch still waiting.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll position is read only while that dialog is showing, and is also
        // kept in trackInfoScrollY for onPrepareDialog.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With share enabled the item is always shown in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set. Its reference is stored so
        // the spinner can expand it, and a spinner requested before the menu existed is started
        // now. Without the action the reference is cleared, so spinner calls do nothing.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked sub-item follows the stored preference. SEQUENTIAL checks "off", and every
        // other mode checks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                int subItemId;
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItemId = R.id.shuffle_mode_off;
                } else {
                    subItemId = R.id.shuffle_mode_on;
                }
                MenuItem subItem = subMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // The repeat sub-item follows the stored preference. An unexpected mode checks "off".
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int subItemId;
                switch (repeat) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads the mode name stored under "PLAYLIST_MODE" in the shared preferences file, defaulting
     * to SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences =
                getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null){
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Reads the mode name stored under "REPEAT_MODE", defaulting to OFF. valueOf throws if the
     * stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences =
                getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null){
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // A prepared service supplies the text: its now-playing text, unless empty or the
            // no_track text, then a space and the current item's uri when it has a web link.
            // Without a prepared service the playlist's current item goes through getShareText. An
            // empty result falls back to "listening to" plus the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppColors.getAppName(this, defaultColor)) : text;
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.goto_current_track:
                // This item always shows the no_current_track toast, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                // The stop action goes to the service as a started-service intent, not through the
                // binding.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position is stored first, so refreshTrackList can scroll back to it
                // once the expanded playlist arrives.
                savePlaylistState();  // Save position in list
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // handled stays false for the two shuffle items, so super.onOptionsItemSelected also
            // receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Each repeat item changes the mode only when a playlist exists. Without one, the item
            // goes on to the super call.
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

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The local playlist gets the new mode and is shuffled when the mode is SHUFFLE. The service's
     * playlist is shuffled only if its order differs from the local one. When both fields hold the
     * same object, the shuffle above already reordered it and a second shuffle is skipped.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The icon is updated even when neither playlist exists, so the control always shows the
        // chosen mode.
        updateShuffleIcon(shuffleMode);

        // The mode is saved under the key getShuffleMode reads. commit writes it synchronously.
        SharedPreferences preferences =
                getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // A null or empty message gives no toast; the menu items pass null, the shuffle button
        // passes text.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // SEQUENTIAL and any unexpected mode reload the shuffle drawable and pale it with the
            // inactive colour. SHUFFLE keeps the current drawable and only switches to the active
            // colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    // Use the normal icon and pale it
                    Drawable icon;
                    icon =
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffle.setImageDrawable(icon);
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Use the active color
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Use the normal icon and pale it
                    icon = getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp);
                    shuffle.setImageDrawable(icon);
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            // OFF shows the plain repeat icon pale, ONE_TRACK the repeat-one icon active, and
            // ALL_TRACKS the plain icon active. Any other mode is treated like OFF.
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // The colour filter set on this line replaces the one set just before it.
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is created once and reused, so quick repeated taps replace its text
            // instead of queuing several toasts.
            if (toast == null) {
                toast = Toast.makeText(Audio173922.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service and the local playlist are both updated when present, then the icon and the
        // stored preference follow, so all three agree.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences =
                getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Builds "listening to" text from the title, the optional details in parentheses and,
    // for remote items, the address.
    private String getShareText(AudioItem item) {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A
        // remote item adds a space and its uri. With no title, the text is the uri or empty. A
        // non-empty result is wrapped in the listening_to string.
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.hasWebLink()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // An empty text stays empty, so the callers fall back to the app label.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can outlive the binding.
     */
    private AudioService audioService;

    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. bindingRequested
     * marks a bind still waiting for its connection. onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;

    /**
     * These flags gate the ringtone, notification, alarm and share entries both when the context
     * menu is built and when an entry is chosen. With these initial values, only share is offered
     * besides track info.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the toolbar or is removed.
     */
    private boolean showShareOption = true;

    /**
     * The visibility the blinker applies on its next tick.
     */
    private boolean blinkVisible = false;

    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * The last title text shown, kept so it survives recreation and so the stopped handling can
     * compare it with the no_track text.
     */
    private String statusText;

    private Toast toast = null;

    /**
     * The inflated view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;
    /**
     * The track info fields are filled by onTrackInfoLoaded, shown by onPrepareDialog for dialog
     * 2, and saved and restored with the instance state.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The track whose info is being loaded. Non-null means a fetch is waiting, and onCreate uses
     * this to shorten the playlist's maximum age.
     */
    AudioItem pendingTrackItem;
    /**
     * isNewBadHtml compares a track uri against this value.
     */
    volatile String lastBadHtml;
    TrackInfoTask trackInfoTask;

    void onTrackInfoLoaded(final AudioItem item, final TrackResult result) {
        // Task fields are cleared at once on the calling thread. The dialog work is posted to the
        // handler so it runs on the UI thread.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);

                    // A null or empty result shows only the item title and clears the stream
                    // stats.
                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");

                        // A song title from the stream goes under the item title after a blank
                        // line. Example: item "Radio One" with song "Tune" gives "Radio One", two
                        // line separators, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator +
                                    result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder html = new StringBuilder();
                        // A non-zero online value selects the online status text. The status,
                        // listener counts, peak, maximum and bitrate then follow on separate
                        // lines.
                        html.append(result.online != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline));
                        html.append(separator);
                        html.append(getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners));
                        html.append(separator);
                        html.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        html.append(separator);
                        html.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        html.append(separator);
                        html.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = html.toString();
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides their sections.
                    // The scroll resets to the top for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which copies these fields into the
                    // dialog's views.
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // Entries are added only for a valid position. The position becomes each entry's item id
        // and the action becomes its group id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // A track info entry is added only when the track item exists. Otherwise just a
                // generic header is set.
                contextMenu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires phone service, unlike the notification and alarm
            // entries.
            if (ringtoneAllowed && hasPhoneService()) {
                contextMenu.add(MENU_GROUP_RINGTONE, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                contextMenu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                contextMenu.add(MENU_GROUP_ALARM, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(MENU_GROUP_SHARE, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Group ids tell onContextItemSelected which action a context entry means. The entry's item id
     * carries the track position.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_FIRST = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_DELETE = 13;
    private static final int MENU_GROUP_CHANGE_TRACK = 14;
    private static final int MENU_GROUP_PLAY_TRACK = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_REMOVE_OFFLINE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set by onCreateItemContextMenu.
        int index = item.getItemId();

        // An id of -1 carries no track position, so the item goes straight to the super handler.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                // Sound entries first make sure system settings can be written, then ask for
                // storage permission. The code 1 is both the pending type and the storage request
                // code.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // Builds share text for the chosen track the same way as the options menu. An empty
            // result falls back to "listening to" plus the app name. No intent is started if the
            // playlist or item is missing; a toast explains why.
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = getShareText(audioItem);
                            String extra = text.length() == 0
                                    ? getString(R.string.listening_to,
                                    AppColors.getAppName(this, defaultColor)) : text;
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, extra);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Stores the item and shows progress dialog 3. Its onPrepareDialog starts the matching
            // info task, whose callback ends in onTrackInfoLoaded.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            case MENU_GROUP_DOWNLOAD_FIRST:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    // Only downloadable, non-live items are fetched. A connected cache service is
                    // called directly; otherwise a DOWNLOAD intent is started with AUTOPLAY true,
                    // so the service plays the track once downloaded.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri, false, true);
                        } else {
                            // Ask service to start download and play next.
                            Intent intent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Same as the entry above, but passes false where that one passes true, and sends
            // AUTOPLAY false.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri, false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_GROUP_DELETE:
                // Cancelling a download needs a connected cache service. Without one this entry
                // does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case MENU_GROUP_CHANGE_TRACK:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PLAY_TRACK:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE:
                // The pause and stop entries act only on the track currently selected in a
                // playlist the service is playing. The resume state is cleared before the action
                // is sent.
                if (audioService != null && playlist != null &&
                        (isPlayingPlaylist() && playlist.isCurrentIndex(index))) {
                    audioService.resumeOffset = 0;
                    audioService.setResuming(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null &&
                        (isPlayingPlaylist() && playlist.isCurrentIndex(index))) {
                    audioService.resumeOffset = 0;
                    audioService.setResuming(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_GROUP_REWIND:
                // Move the track back to its start
                if (audioService != null && playlist != null) {
                    boolean changed;
                    // The current track of a playing playlist is sought to 0 and its cached
                    // progress reset. Any other track only has its cached progress reset, which
                    // needs the cache service. The list is redrawn only when something changed.
                    if (isPlayingPlaylist() && playlist.isCurrentIndex(index)) {
                        audioService.resumeOffset = 0;
                        audioService.setResuming(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // A connected cache service deletes the cached file directly. Otherwise a DELETE
            // intent asks the service to do it.
            case MENU_GROUP_REMOVE_OFFLINE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    // Brings the new playlist in line with the one the service is using and hands it over.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Both callers assign newPlaylist to the playlist field before calling, so this
                // compares the service's playlist with the new one. When they differ and come from
                // different sources, the method returns without handing anything to the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameSource(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the track actually playing.
                    // Otherwise the playing item is looked up in the new list, first as an item,
                    // then by uri. Example: service at index 4 still playing item 4 → new index 4;
                    // if the playing track sits at 2 in the new list → 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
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
                    // An index not valid in the new list, including -1, leaves the new playlist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so it shows what the
                // service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The resume offset is cleared after every handover, including the first.
            audioService.resumeOffset = 0;
        }
    }

    /**
     * Applies playlists the manager loaded or expanded, re-expands when no saved playlist could be
     * loaded, and stops the spinner after an expansion or expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app647124.Audio173922.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old local one. It can only be true when audioService is non-null, which
                // makes the later dereference possible.
                boolean refreshAudioService = false;
                if (audioService != null) {
                    refreshAudioService =
                            audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().hasSameSource(playlist);
                }
                // Before updating playlist we should get shuffle and repeat modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is read from the manager's static slot, not from the
                // broadcast.
                Playlist loadedPlaylist = Audio173922_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The modes read above are applied to the loaded playlist, so a loaded file
                    // cannot override the user's current choices.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();

                    // A service that was on no playlist or on the old one is handed the new
                    // instance again, after syncServicePlaylist has set its index and state.
                    if (refreshAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumeOffset = 0;
                    }

                    updateSeekBar();

                    // A service already paused on this playlist makes the time text blink at once,
                    // as onServiceConnected does.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app647124.Audio173922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the arrays are expanded from scratch. The expansion
                // result returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app647124.Audio173922.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same flow as for a loaded playlist, but the result is not saved again here,
                // since the expansion request already asked the manager to save it.
                boolean refreshAudioService = false;
                if (audioService != null) {
                    refreshAudioService =
                            audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().hasSameSource(playlist);
                }
                // Before updating playlist we should get shuffle and repeat modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio173922_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (refreshAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumeOffset = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev540217.app647124.Audio173922.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Stop the refresh spinner when expanding failed.
                String status =
                        intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name the enum does not have,
                    // so such a broadcast is ignored. Only ERROR_EXPANDING gets a reaction here.
                    PlaylistStatus playlistStatus;
                    try {
                        playlistStatus = PlaylistStatus.valueOf(status);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
     * Scans the playlist on a worker thread and brings each track's cache entry in line with the
     * player and the files on disk. Returns whether anything changed. The activity field must be
     * set before execute, since every step reads the activity through it.
     */
    final class CacheStateTask extends AsyncTask {
        Audio173922 activity;

        // Brings the cache states of the playlist items in line with the player.
        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a cache entry is changed, and tells onPostExecute to redraw
            // the list.
            boolean dirtyList = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheLocal = NetworkState.isAvailable();
                boolean downloadQueued = NetworkState.isDownloadAllowed();
                boolean currentPlaylist = false;
                // Without a matching service playlist, item stays the empty item, so no list item
                // is treated as the current track.
                AudioItem item = AudioItem.empty();
                boolean streaming = false;

                int size;
                int index;

                if (activity.audioService != null) {
                    currentPlaylist = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    if (currentPlaylist) {
                        item = activity.audioService.getCurrentItem();
                    }
                    size = activity.playlist.getCount();
                    // The loop checks isCancelled at each step, so the cancel in onStop ends it
                    // early.
                    for (index = 0; index < size && !isCancelled(); index++) {
                        AudioItem listItem = activity.playlist.getItem(index);
                        if (listItem != null) {
                            final String offlineUri = listItem.uri;
                            boolean currentItem = listItem.isSameTrack(item);
                            if (activity.cacheService.contains(offlineUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(offlineUri);
                                if (cacheItem.cached) {
                                    // When NetworkState.isAvailable() is false,
                                    // localFileExists stays false, so every cached entry is marked
                                    // not cached.
                                    boolean localFileExists = cacheLocal;
                                    if (localFileExists) {
                                        localFileExists = activity.cacheService != null &&
                                                offlineUri != null &&
                                                offlineUri.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(
                                                        offlineUri)).exists();
                                    }
                                    // An entry marked cached whose file is gone, or that failed
                                    // the check above, is unmarked.
                                    if (!localFileExists) {
                                        activity.cacheService.setCached(offlineUri, false);
                                        dirtyList = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are restarted only for downloadable items that
                                // are not live streams.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isDownloadable() &&
                                            !listItem.type.isLiveStream()) {
                                        activity.cacheService.download(listItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // An entry marked PLAYING or STREAMING is set to STOPPED
                                    // unless it is the current track of the service's playlist.
                                    // Example: service on another playlist → stopped; on this
                                    // playlist but another track → stopped; the current track →
                                    // kept.
                                    boolean setStopped = !currentPlaylist;

                                    if (currentPlaylist) {
                                        setStopped = !currentItem;
                                    }

                                    if (setStopped) {
                                        activity.cacheService.setStatus(offlineUri,
                                                CacheItem.CacheState.STOPPED);
                                        dirtyList = true;
                                    }
                                }
                            }

                            // The current track's entry is then set from the service: playing and
                            // streaming → STREAMING, playing otherwise → PLAYING, paused → PAUSED.
                            // Any other state leaves it as it is.
                            if (currentPlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    streaming = activity.audioService.isStreaming();
                                    if (streaming) {
                                        activity.cacheService.setStatus(offlineUri,
                                                CacheItem.CacheState.STREAMING);
                                        dirtyList = true;
                                    } else {
                                        activity.cacheService.setStatus(offlineUri,
                                                CacheItem.CacheState.PLAYING);
                                        dirtyList = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(offlineUri,
                                            CacheItem.CacheState.PAUSED);
                                    dirtyList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Find if we have unused offline files.
                    size = activity.playlist.getCount();
                    // Without a service, only the cached-file check runs, with the same network
                    // and existence rules as above and no status changes.
                    for (index = 0; index < size && !isCancelled(); index++) {
                        AudioItem listItem = activity.playlist.getItem(index);
                        if (listItem != null) {
                            final String offlineUri = listItem.uri;
                            if (activity.cacheService.contains(offlineUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(offlineUri);
                                if (cacheItem.cached) {
                                    boolean localFileExists = cacheLocal;
                                    if (localFileExists) {
                                        localFileExists = activity.cacheService != null &&
                                                offlineUri != null &&
                                                offlineUri.length() > 0 &&
                                                new File(activity.cacheService.getFilePath(
                                                        offlineUri)).exists();
                                    }
                                    if (!localFileExists) {
                                        activity.cacheService.setCached(offlineUri, false);
                                        dirtyList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(dirtyList);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so it can touch the adapter. A cancelled task
            // or an unchanged list skips the redraw.
            boolean dirtyList = (Boolean) result;

            if (!isCancelled() && dirtyList) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Returns true when the uri is non-null and differs from lastBadHtml. Example: lastBadHtml
     * null and uri "x" → true; uri equal to lastBadHtml or null → false.
     */
    private boolean isNewBadHtml(String htmlCheck) {
        boolean foundOne = false;

        if (htmlCheck != null && !htmlCheck.equals(lastBadHtml)) {
            foundOne = true;
        }

        return foundOne;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is created once per id and reused. onPrepareDialog fills it every time it is
        // shown.
        switch(id) {
            case 2:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // saved as showing.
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

            case 3:
                // An indeterminate progress dialog shown while a track info task runs.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel this task when dismissing the dialog to prevent the task
                        // from leaking
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // id 2 fills the track info views from the stored fields. id 3 starts the fetch that feeds
        // them.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section shows its heading, divider and text only when its field has text;
            // otherwise all three are GONE. The title alone always shows, using the no-title text
            // when empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its
                            // content. Scrolling earlier would be clamped to a view not yet
                            // measured.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // The pending item decides the fetch: live streams read stream metadata, assets and
            // files read their tags. Each task's callback ends in onTrackInfoLoaded.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Stream metadata is fetched only when isNewBadHtml says the uri differs from
                    // lastBadHtml. Otherwise the dialog is shown at once with an empty result.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio173922MetadataCallback(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        onTrackInfoLoaded(item, TrackResult.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    final AudioItem audioItem = item;
                    TrackInfoCallback trackInfoCallback = new Audio173922TrackInfoCallback(this, audioItem);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask =
                                new AssetTrackInfoTask(trackInfoCallback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder, when non-empty, prefixes the asset name.
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName : fileName;
                            // openFd throws IOException for a missing or compressed asset. The
                            // catch below then shows the info dialog with only the title and
                            // description.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio173922ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Any non-asset item is read from its uri by the file task.
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(trackInfoCallback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to load, so the progress dialog is closed
                // and the failure is reported.
                if (handler != null) {
                    handler.post(new Audio173922ErrorToastRunnable(this));
                }
            }
        }
    }

    /**
     * True only when the service exists and is playing a playlist from the same source as this
     * screen's, not necessarily the same instance.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.hasSameSource(audioService.getPlaylist());
    }

    /**
     * Applies service state, position, now-playing and error broadcasts to the controls. Each
     * broadcast is handled only while the service is on this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts that don't belong to this playlist.
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name, so such a broadcast is
                    // ignored.
                    if (stateName == null) {
                        return;
                    }
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException e) {
                        return;
                    }

                    switch (state) {
                        // Preparing takes the title from the service, shows the pause button,
                        // stops blinking and resets the seek bar and time to 0:00.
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
                            setCurrentTimeText("0:00");
                            break;

                        // Playing refreshes the seek bar, which schedules the progress updates,
                        // and keeps the time text steady.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows the play button and starts blinking the time text.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        // The seek bar may be null after onStop, so it is looked up again here.
                        // The time resets to 0:00 and the play button shows.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Set track title to none if not already set
                            if (statusText != null && !statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        default:
                            break;
                    }

                    // The list is redrawn after every state change, so per-row state indicators
                    // follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while no seek bar is cached, for example before
                    // updateSeekBar has run.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app647124.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                } else if ("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track text. While stopped, any other text is
                    // blanked unless the title already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped) {
                        // Set track title to none if not already set
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev540217.app647124.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.ERROR_MESSAGE");
                    // A non-null error message replaces the track title.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener =
            new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek. The service is moved only when it is on this playlist, but the
            // time text follows the drag either way.
            if (fromUser) {  // Ignore programmatic change
                if (audioService != null) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.formatTime(progress));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private void updateSeekBar() {
        // The seek bar is looked up on every call. It is enabled only while the service is on this
        // playlist, and disabled otherwise.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // A prepared service sets the maximum to the track duration and the progress to
                // the current position. A position or duration of -1 shows 0:00.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, which
                    // is why playTrackAt clears that field.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater is scheduled once a second from here. It
                        // keeps rescheduling itself.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The drag listener is attached only once the service is on this playlist.
                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the seek bar and time text to the service position. It reposts itself every 1000 ms
     * while the service is playing, and stops once playback ends or onStop has dropped the seek
     * bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // If position is invalid we set zero but keep looping.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540217.app647124.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service plays this playlist; in every other case
        // the play button shows, so exactly one of the two is visible.
        boolean playback = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playback ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playback ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this playlist to the service and starts its current index, or
                        // 0 when there is no playlist. Nothing happens before the service is
                        // bound.
                        audioService.setPlaylist(playlist);
                        audioService.resumeOffset = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;

                // When the service is on this playlist, previous and next go to it. Otherwise only
                // the local playlist's index moves and the list is redrawn, without playback.
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                {
                    // The toggle reads the stored mode. SEQUENTIAL turns shuffle on, and any other
                    // mode turns it off, each with a toast.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                }
                    break;

                case R.id.indicator_repeat:
                {
                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each with a toast. An
                    // unexpected mode changes nothing.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
                        default:
                            break;
                    }
                }
                    break;
            }
        }
    }
}
