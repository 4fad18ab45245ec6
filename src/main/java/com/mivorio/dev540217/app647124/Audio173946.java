/*
 * Shows one audio playlist as a scrolling list with play, pause, seek, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The playlist is either built
 * straight from resource arrays or loaded and expanded by the Audio173946_PlaylistManager service,
 * whose replies come back as broadcasts. Once their sources match, the activity and the service
 * work on one shared Playlist object. Shuffle and repeat modes live in shared preferences and are
 * copied onto both lists. onStart binds and registers receivers, and onStop saves, unbinds and
 * unregisters them. Row context menus can set ringtones after a settings-then-storage permission
 * chain, share text, manage cached downloads and open a track-info dialog that background tasks
 * fill.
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
 * Activity that owns the player screen for this playlist. It is its own listener for control
 * buttons, row taps and row context-menu creation, so those events all come back into the methods
 * below.
 */
public class Audio173946 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch;
    /**
     * Shared by every instance of this activity. Only isParentReachable consults it, asking
     * whether the parent screen can be reached in the material style.
     */
    private static MivorioActivity.NavigationHelper activityHelper;
    private int toolbarColor;
    private String statusText;
    /**
     * Player service reference, taken from the binder in playerConnection. Nearly every method
     * checks it for null, because it stays null until the first bind completes and is set to null
     * again in onDestroy.
     */
    private AudioService audioService;
    /**
     * Receiver fields are created and registered in onStart, then unregistered and set back to
     * null in onStop, so null means the receiver is not currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when cacheConnection connects. While it is null, methods that touch cached files or
     * download states either skip that work or fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop, so a background pass does not outlive the visible screen.
     */
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    /**
     * This scroll offset and the text fields below make up the track-info dialog (id 2).
     * showStreamInfo or the tag callbacks write them, onSaveInstanceState stores them, and
     * onCreate reads them back so an open dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose details are being fetched while the progress dialog (id 3) is showing.
     * onPrepareDialog reads it to pick a fetch task, and it goes back to null once a result or a
     * cancel arrives.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewBadHtml: a live stream whose uri equals it skips the network metadata
     * fetch and shows an empty result. volatile makes a write from one thread visible to reads on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion by the playlist manager. It decides whether
     * onCreate loads from file, whether onStop saves, and whether onRestart reloads or re-expands.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next bind or playlist refresh starts the first track and then clears the
     * flag, so the automatic start happens at most once per setting.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null while no options menu exists or the refresh action was removed, so both spinner methods
     * check it before use.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed. onCreateOptionsMenu starts
     * the spinner once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu. It follows
     * playlistIsExpandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The list shown here. onServiceConnected may swap in the service's list with the same source,
     * and PlaylistManagerReceiver swaps in the manager's freshly loaded or expanded list.
     */
    private Playlist playlist;
    private CacheLoadTask cacheWatcher;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate replaces it with AppColors.getAppNameId, and both share
     * actions pass it to AppColors.getAppName for the fallback text.
     */
    int accentColor;
    /**
     * Ringtone request carried across permission dialogs and results: 1 ringtone, 2 notification,
     * 3 alarm, with 3 turned into sound type 4 when applied. Both fields use -1 for no pending
     * request and are always reset together.
     */
    private int pendingRingtoneType;
    private int pendingItemIndex;
    private PlayerType playerType;
    private Toast toast;
    private int activeTint;
    private int inactiveTint;
    /**
     * serviceBound turns true in onServiceConnected. serviceStarting is set whenever a bind is
     * issued, so onStart does not bind twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * Enable flags for context-menu entries. Ringtone, notification and alarm start false here and
     * share starts true; onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean showShareAction;
    /**
     * Current phase of the paused-time blink; the blinker runnable flips it on each tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity.
     * showStreamInfo and the track-info error paths use it to put UI work on that thread.
     */
    private final Handler mainHandler;
    private int displayRotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private Blinker blinker;
    private Runnable progressUpdater;


    static {
        Audio173946.firstLaunch = true;
        Audio173946.activityHelper = new MivorioActivity.NavigationHelper();
    }

    /**
     * Sets the defaults and builds the service connections and runnables. They capture the
     * activity, so each reads the current fields at the moment it runs, not the values from
     * construction time.
     */
    public Audio173946() {
        this.accentColor = -1;
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Starting tints for the control icons. applyToolbarColor replaces them once a theme or
        // swatch color is known.
        this.activeTint = -536870913;
        this.inactiveTint = -536870913;
        this.serviceBound = false;
        this.serviceStarting = false;
        this.ringtoneMenuEnabled = false;
        this.notificationMenuEnabled = false;
        this.alarmMenuEnabled = false;
        this.shareMenuEnabled = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.mainHandler = new Handler();
        this.displayRotation = -1;
        // Runs once the bind completes. It stores the service, redraws the controls, restarts the
        // paused blink, then decides which playlist the service should hold before it syncs the
        // two indicators.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is expected to be a ServiceBinder; any other IBinder would fail this
                // cast with a ClassCastException.
                Audio173946.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
                Audio173946.this.serviceBound = true;
                Audio173946.this.refreshPlayerControls();
                // A player that is paused on this list when the binding arrives starts the blinker.
                if (Audio173946.this.isPlayingThisPlaylist() && Audio173946.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio173946.this.blinker != null) {
                    Audio173946.this.blinker.start();
                }
                // Case choice: a service with no list or an empty list takes this activity's list.
                // A service holding a list from the same source is adopted here, so both refer to
                // one object and the adapter shows the service's current row. A service playing a
                // list from another source is left untouched.
                if (Audio173946.this.playlist != null && Audio173946.this.audioService != null) {
                    final Playlist servicePlaylist = Audio173946.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
                        Audio173946.this.audioService.setPlaylist(Audio173946.this.playlist);
                        Audio173946.this.audioService.resumeOffset = 0;
                        Audio173946.this.audioService.setResuming(false);
                    } else if (Audio173946.this.playlist.hasSameSource(servicePlaylist)) {
                        Audio173946.this.playlist = servicePlaylist;
                        Audio173946.this.audioService.resumeOffset = 0;
                        Audio173946.this.audioService.setResuming(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio173946.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A pending refresh starts the first row now that a service exists to play it.
                    if (Audio173946.this.refreshPending) {
                        Audio173946.this.playTrackAt(0);
                        Audio173946.this.refreshPending = false;
                    }
                }
                // The indicators follow the stored modes, because getShuffleMode and getRepeatMode
                // read preferences before looking at the service.
                Audio173946.this.updateShuffleIndicator(Audio173946.this.getShuffleMode());
                Audio173946.this.updateRepeatIndicator(Audio173946.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its old reference until onDestroy.
                Audio173946.this.serviceBound = false;
            }
        };
        // Cache service binding. On connect it asks the service for the cache file named after
        // this activity; on disconnect the cache watcher is dropped along with the bound flag.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio173946.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
                Audio173946.this.cacheServiceBound = true;
                Audio173946.this.cacheService.requestCache("Audio173946_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio173946.this.cacheServiceBound = false;
                Audio173946.this.cacheWatcher = null;
            }
        };
        // Blink callback for the paused state. blinkVisible starts false, so the first tick hides
        // the current-time text, the next shows it again, and so on. Playing, preparing, stopped
        // and onStop all stop the blinker and force the text visible.
        this.blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Audio173946.this.currentTimeView != null) {
                    if (Audio173946.this.blinkVisible) {
                        Audio173946.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio173946.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio173946.this.blinkVisible = !Audio173946.this.blinkVisible;
                }
            }
        });
        // Polls the service about once per second. A position of -1 is shown as 0:00. It posts
        // itself again only while the service is playing, so after a pause or stop it ends by
        // itself, and refreshPlayerControls schedules it again later.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio173946.this.audioService != null) {
                    if (Audio173946.this.seekBar != null) {
                        final int position = Audio173946.this.audioService.getPosition();
                        if (position != -1) {
                            Audio173946.this.seekBar.setProgress(position);
                            Audio173946.this.setCurrentTimeText(TimeFormatter.formatTime(position));
                        } else {
                            Audio173946.this.seekBar.setProgress(position);
                            Audio173946.this.setCurrentTimeText("0:00");
                        }
                        if (Audio173946.this.audioService.isPlaying()) {
                            Audio173946.this.seekBar.postDelayed(Audio173946.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share or now-playing line for one item. The title wins over the uri, and artist,
     * album and year go inside parentheses. Example: title Song, artist A, no album, year 1999
     * gives Song (A, 1999). Title Song with only year 1999 gives Song (1999). With no title and no
     * uri the result is empty.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String title;
        if (audioItem != null && (title = audioItem.title) != null && title.length() > 0) {
            final String artist = audioItem.artist;
            final String album = audioItem.album;
            final String year = audioItem.year;
            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                final StringBuilder builder = new StringBuilder().append(title).append(" (");
                if (hasArtist) {
                    title = builder.append(artist).toString();
                    if (hasAlbum) {
                        title = title + ", " + album;
                    }
                    if (hasYear) {
                        title = title + ", " + year;
                    }
                } else if (hasAlbum) {
                    title = builder.append(album).toString();
                    if (hasYear) {
                        title = title + ", " + year;
                    }
                } else {
                    title = builder.toString();
                    if (hasYear) {
                        title = title + year;
                    }
                }
                title += ")";
            }
            // A web link is appended after a space in both the parenthesised and the plain-title
            // case, so Song (A) becomes Song (A) followed by the uri.
            if (audioItem.hasWebLink()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += audioItem.uri;
            }
        } else if (audioItem != null && (title = audioItem.uri) != null && title.length() > 0) {
            title = audioItem.uri;
        } else {
            title = "";
        }
        // Non-empty text is wrapped in the listening_to format. Empty stays empty so callers can
        // detect it and substitute the app name.
        return title.length() > 0 ? this.getString(R.string.listening_to, title) : "";
    }

    /**
     * Lowercases the literal, which gives audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the sound type codes 1, 2 and 4 to display names for toasts. The menu code 3 is not
     * valid here and callers convert it to 4 first; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        switch (type) {
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Storage step of the ringtone flow. It records the request, then shows a rationale dialog,
     * asks the system directly, or, when storage permission is already granted, applies the sound
     * at once and clears the pending request. The request code given to the system is the pending
     * type, which onRequestPermissionsResult uses to pick the sound type.
     */
    private void requestStoragePermission(final int pendingRingtoneType, final int pendingItemIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingItemIndex = pendingItemIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission has not
        // been granted yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // -2 is the negative button and drops the request. -1 is the positive
                        // button and asks the system, keeping the pending values for the result
                        // callback.
                        switch (which) {
                            case -2:
                                Audio173946.this.pendingRingtoneType = -1;
                                Audio173946.this.pendingItemIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio173946.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio173946.this.pendingRingtoneType);
                                break;
                            default:
                                Audio173946.this.pendingRingtoneType = -1;
                                Audio173946.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio173946.this.pendingRingtoneType = -1;
                        Audio173946.this.pendingItemIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
            }
        }
        else {
            // Menu codes 1, 2 and 3 map to sound types 1, 2 and 4. For example, an alarm request
            // (3) for row 5 calls setAsMediaSound(5, 4).
            switch (pendingRingtoneType) {
                case 1: {
                    this.setAsMediaSound(pendingItemIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsMediaSound(pendingItemIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsMediaSound(pendingItemIndex, 4);
                    break;
                }
                default:
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
     * along as the allowed age. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast in PlaylistManagerReceiver, and NOT_LOADED leads to an expansion.
     */
    private void loadPlaylistWithMaxAge(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173946.PlaylistManager.action.LOAD", null, this, Audio173946_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173946_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Result handler for a live-stream metadata fetch. It drops the task references at once, then
     * on the handler's thread closes the progress dialog (id 3), fills the track-info fields and
     * shows dialog 2.
     */
    void showStreamInfo(final AudioItem item, final TrackResult result) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio173946.this.removeDialog(3);
                    final String lineSeparator = System.getProperty("line.separator");
                    // TrackResult.empty() is compared by reference. Receiving it, or null, shows
                    // only the item title with no stream section.
                    if (result != null && result != TrackResult.empty()) {
                        // Example: item title Radio and song title Tune give Radio, a blank line,
                        // then Tune, since two separators are inserted.
                        if (result.getSongTitle().length() > 0) {
                            Audio173946.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        else {
                            Audio173946.this.trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate, each filled into its own
                        // format string.
                        Audio173946.this.trackInfoShoutcast = (result.online != 0 ? Audio173946.this.getString(R.string.metadata_status_online) : Audio173946.this.getString(R.string.metadata_status_offline)) + lineSeparator + Audio173946.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator + Audio173946.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + Audio173946.this.getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + Audio173946.this.getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        Audio173946.this.trackInfoTitle = item.title;
                        Audio173946.this.trackInfoShoutcast = "";
                    }
                    // Stream results carry no tag data, so artist, album and year are blanked and
                    // onPrepareDialog hides those sections.
                    Audio173946.this.trackInfoArtist = "";
                    Audio173946.this.trackInfoAlbum = "";
                    Audio173946.this.trackInfoYear = "";
                    Audio173946.this.trackInfoDescription = item.description;
                    // A freshly filled dialog starts scrolled to the top.
                    Audio173946.this.trackInfoScrollY = 0;
                    Audio173946.this.showingTrackInfo = true;
                    Audio173946.this.showDialog(2);
                    Audio173946.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any unknown mode reset the icon and use the inactive tint. SHUFFLE keeps the
     * current icon and only switches to the active tint.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, redraws the
     * indicator, stores the mode and shows an optional toast. A null or empty message shows
     * nothing.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when no local list exists or its order differs
            // from the local one, so a list that already matches the freshly shuffled local order
            // is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // Written to the same preferences file and key that getShuffleMode reads, so the choice
        // outlives the activity. commit writes synchronously before returning.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive tint. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Counterpart of setShuffleMode for repeat: it updates the service and the local playlist,
     * redraws the indicator, stores the name under REPEAT_MODE and shows an optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * True only when the cache service is bound, the url is non-empty, and the path the service
     * gives for that url exists on disk.
     */
    private boolean isCachedFileAvailable(final String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.sync();
                // When the service's list does not equal the local one, the new list must share
                // its source before anything is copied. Otherwise the method returns early and the
                // service keeps playing its own list untouched.
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.hasSameSource(newPlaylist)) {
                        return;
                    }
                    // Finds the row to select in the new list. The service's index is trusted only
                    // if its row is the same track as the service's current item; otherwise that
                    // item is searched by identity, then by uri. Example: service at index 4 but
                    // its item now at row 6 of the new list gives 6; nothing found gives -1.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // -1 or any out-of-range index leaves the new list's own selection alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so what
                // savePlaylistPosition stores matches what the service is doing.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumeOffset = 0;
        }
    }

    /**
     * Sends one row to SetRingtoneService as a ringtone, notification or alarm sound (type 1, 2 or
     * 4). Checks run in order: external storage mounted, a playlist, a valid row, not a live
     * stream, and for ringtones a phone radio. Each failed check shows a long toast instead of
     * sending anything.
     */
    private void setAsMediaSound(final int index, final int type) {
        // mounted is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneHardware() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the type; its
                        // answer arrives as a RINGTONE_SET or ERROR broadcast.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist is handed over through a static setter before the SAVE intent is sent, so the
     * manager takes it from there rather than from the intent.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173946.PlaylistManager.action.SAVE", null, this, Audio173946_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173946_playlist.json");
        Audio173946_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Redraws the seek bar, times, title and play/pause state from the service. The seek bar is
     * looked up again on each call because onStop drops it. It is enabled only while the service
     * holds this playlist, and position or duration values of -1 are shown as 0:00.
     */
    private void refreshPlayerControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when no title view is cached.
                    // playTrackAt clears that cache, so a newly started track gets its title here.
                    if (this.trackTitleView == null) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.formatTime(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts the once-per-second updater, which ends by itself when playback
                        // pauses.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while the service plays this list.
                // Otherwise the time text follows the thumb without moving playback.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio173946.this.audioService != null) {
                            if (Audio173946.this.isPlayingThisPlaylist()) {
                                Audio173946.this.audioService.seekTo(progress);
                            }
                            Audio173946.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseVisibility(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Starts playback of one row. It selects the row, hands the list to the service with a cleared
     * resume position, and sends the play action with TRACK_INDEX. With no service bound yet, the
     * same intent is also used to bind, and the controls refresh later in onServiceConnected.
     * Nothing is sent when the adapter has no item at that index or no service reference exists.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        // recyclerView is set in onCreate, and this cast relies on the adapter installed by
        // refreshPlaylistView.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(currentIndex);
        }
        else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumeOffset = 0;
            this.audioService.setResuming(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlayerControls();
            }
        }
    }

    /**
     * Requests a fresh expansion of the track resources. A placeholder playlist with name, modes
     * and activity class is handed to the manager statically, and the four resource array ids go
     * in the intent. The manager saves the result and replies with PLAYLIST_EXPANDED, which stops
     * the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173946.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio173946_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio173946/playlist_647124_540217_173946";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.activityClassName = this.getClass().getName();
        Audio173946_PlaylistManager.setCurrentPlaylist(playlistExpander.toPlaylist());
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173946_track_files);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173946_track_titles);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173946_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173946_track_types);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173946_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * statusText is kept even when no view exists, so onSaveInstanceState can carry the last title
     * text across recreation.
     */
    private void setTrackTitleText(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Looks the view up once and reuses it afterwards; onStop does not clear this cache.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Installs the adapter on first use and afterwards only swaps its playlist, then scrolls to
     * the row saved by savePlaylistPosition.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio173946));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // With a pending refresh, the first track starts only when the service is stopped, or
            // paused on a list from another source; a pause on this same list is left alone. The
            // flag is cleared either way.
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                final boolean sameList = this.playlist.hasSameSource(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    this.playTrackAt(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * The stored preference wins. The fallbacks to the playlist, the service and OFF run only when
     * the preferences object is null, because valueOf either returns a constant or throws for an
     * unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", 0);
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", 0);
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, under listIndex,
     * together with the playlist's player state and current row, in the activity's private
     * preferences.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int position;
            if ((position = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                position = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list from the same source, whatever its playback state. Most
     * controls use it to decide whether to drive the service or only the local list.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.hasSameSource(this.audioService.getPlaylist());
    }

    /**
     * Shows exactly one of play and pause: pause only when playing is requested and the service
     * holds this list.
     */
    private void updatePlayPauseVisibility(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A single Toast is created lazily and reused for every message; null or empty text shows
     * nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request so onCreateOptionsMenu can start it later.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Called when an expansion succeeds or fails and in onStop; it also clears any deferred start.
     */
    void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Derives the active and inactive tints and paints the controls. -1 means use the toolbar
     * theme's text color, and any other value is used directly. The inactive tint is a secondary
     * color derived from the active one when the theme resolves, else equal to it. Transport icons
     * and time texts get the active tint, shuffle and repeat the inactive one.
     */
    private void applyToolbarColor(final int primaryColor) {
        if (primaryColor == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            this.activeTint = primaryColor;
        }
        this.inactiveTint = this.activeTint;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeTint);
        }
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeTint);
        }
        final TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeTint);
        }
        final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeTint);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
     */
    private boolean isNewBadHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First step of the ringtone flow when writing settings is not yet allowed. OK opens the
     * system write-settings screen for this package with request code 50, and onActivityResult
     * continues with the storage permission. Cancel, back or any other button drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int pendingRingtoneType, final int pendingItemIndex) {
        this.pendingRingtoneType = pendingRingtoneType;
        this.pendingItemIndex = pendingItemIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case -2: {
                        Audio173946.this.pendingRingtoneType = -1;
                        Audio173946.this.pendingItemIndex = -1;
                        break;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app647124"));
                        Audio173946.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio173946.this.pendingRingtoneType = -1;
                        Audio173946.this.pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Audio173946.this.pendingRingtoneType = -1;
                Audio173946.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons, and its which argument tells positive (-1) from negative
     * (-2). Dismissing with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The runtime write-settings permission exists from API 23; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE. A missing telephony service counts as having a phone.
     */
    private boolean hasPhoneHardware() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Row tap: negative indexes are ignored, any other index starts that row.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index >= 0) {
            this.playTrackAt(index);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu, where each entry's group id selects the action in
     * onContextItemSelected. Track info needs an item at the row, ringtone also needs a phone
     * radio, and notification, alarm and share follow their enable flags.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The item id is the row index, which onContextItemSelected reads back with
                // getItemId. Nothing is added for an invalid index.
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasPhoneHardware()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio173946_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio173946.activityHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen (request 50). If writing is now allowed and a request
     * is pending, the flow moves on to the storage permission; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingItemIndex != -1) {
                    this.requestStoragePermission(this.pendingRingtoneType, this.pendingItemIndex);
                }
            }
            else {
                this.pendingRingtoneType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the local list to the service and resumes at the playlist's
                    // current row, or row 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumeOffset = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, the service moves to the neighbouring track;
                // otherwise only the local cursor moves and the list is redrawn.
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL becomes SHUFFLE, and anything else becomes SEQUENTIAL.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles row context actions, where the item id is the row index. An id of -1 goes to the
     * superclass. Every known group reports the item as consumed, even when nothing happened
     * because a flag or object was missing; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean consumed;
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 check write-settings first, then storage, and pass the group
                // number on as the pending type.
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                }
                case 4: {
                    if (this.shareMenuEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                // An empty result falls back to the listening_to text with the app
                                // name.
                                final String text = this.buildNowPlayingText(item);
                                final String nowPlayingText = text.length() == 0 ? this.getString(R.string.listening_to, AppColors.getAppName(this, this.accentColor)) : text;
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                // Opens the progress dialog; onPrepareDialog then starts the fetch for
                // gettingTrackInfoItem.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.gettingTrackInfoItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 download a downloadable, non-stream row, with autoplay on or
                // off. Without a bound cache service the request goes to AudioCacheService as an
                // intent instead.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true);
                            }
                            else {
                                final Intent intent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, false);
                            }
                            else {
                                final Intent intent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    this.playTrackAt(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrackAt(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop apply only when the service plays this list and the row is its
                // current one.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.hasSameSource(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumeOffset = 0;
                        this.audioService.setResuming(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.hasSameSource(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumeOffset = 0;
                        this.audioService.setResuming(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // Restart: the current row seeks to 0, and any row has its cached progress reset
                // when the cache service is bound. The list is redrawn only when one of these
                // happened.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean handled;
                        if (this.playlist.hasSameSource(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.resumeOffset = 0;
                            this.audioService.setResuming(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                final String uri = this.playlist.getUri(itemId);
                                this.cacheService.setProgress(uri, 0);
                            }
                            handled = true;
                        }
                        else if (this.cacheService != null) {
                            final String uri = this.playlist.getUri(itemId);
                            this.cacheService.setProgress(uri, 0);
                            handled = true;
                        }
                        else {
                            handled = false;
                        }
                        if (handled) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the row's cached file, directly or through an intent when the cache
                // service is not bound.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item.uri);
                            }
                            else {
                                final Intent intent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", item.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            consumed = true;
        }
        else {
            consumed = super.onContextItemSelected(menuItem);
        }
        return consumed;
    }

    /**
     * Builds the screen, restores saved state and picks how the playlist arrives, then sets volume
     * stream, ads, rotation and colors.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio173946_activity_title);
        // Inflates the controls layout into the stub. With View.NO_ID the inflated root keeps
        // whatever id its own layout gives it.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppColors.getAppNameId(this);
        }
        boolean showingTrackInfo;
        // Restores the track-info fields, status text and menu flags written by
        // onSaveInstanceState.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // The local flag is true when a fetch was in progress or the dialog was showing, so an
            // interrupted fetch also counts as showing info.
            showingTrackInfo = this.gettingTrackInfoItem != null || this.showingTrackInfo;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }
        this.refreshPending = false;
        // When the manager is idle, an expandable playlist is loaded from file, and any other list
        // is built from the resource arrays right here and shown. When the manager is already
        // loading or expanding, only the flags are set and the spinner restarts for an expansion;
        // its broadcast delivers the list later.
        if (!Audio173946_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio173946_track_types, R.array.Audio173946_track_files);
            if (this.playlistIsExpandable) {
                final boolean needRefresh = true;
                this.needRefreshAction = needRefresh;
                if (this.showingTrackInfo || showingTrackInfo) {
                    // A restored track-info state loads with a maximum age of 0; otherwise the age
                    // limit is 86400000 ms, which is 24 hours.
                    final long maxAgeMillis = 0L;
                    this.loadPlaylistWithMaxAge(maxAgeMillis);
                }
                else {
                    final long maxAgeMillis = 86400000L;
                    this.loadPlaylistWithMaxAge(maxAgeMillis);
                }
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio173946/playlist_647124_540217_173946";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this, R.array.Audio173946_track_files, R.array.Audio173946_track_titles, R.array.Audio173946_track_descriptions, R.array.Audio173946_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.activityClassName = this.getClass().getName();
                this.playlist = resourceExpander.toPlaylist();
                this.refreshPlaylistView();
            }
        }
        else {
            if (bundle == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio173946_track_types, R.array.Audio173946_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            if (Audio173946_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.setup(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        this.applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track-info sheet, and closing it by OK or cancel clears showingTrackInfo.
     * Dialog 3 is the indeterminate progress dialog; cancelling it cancels the running task and
     * removes the dialog, so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        Audio173946.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio173946.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (Audio173946.this.trackInfoTask != null) {
                            Audio173946.this.trackInfoTask.cancel(true);
                            Audio173946.this.trackInfoTask = null;
                            Audio173946.this.gettingTrackInfoItem = null;
                            Audio173946.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // setShowAsAction(2) is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar.
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Keeping the refresh item makes it the spinner target, and a deferred spinner request
        // starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels any running track-info task and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean consumed = true;
        switch (menuItem.getItemId()) {
            // Share text: from a prepared service, its now-playing text, unless that is the
            // no_track text, plus the current item's web link. Otherwise it comes from the local
            // current row, and as a last resort the app name in the listening_to format.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String nowPlayingText;
                if (text.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, AppColors.getAppName(this, this.accentColor));
                }
                else {
                    nowPlayingText = text;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case R.id.refresh: {
                // The position is saved first so the refreshed list scrolls back to it.
                this.savePlaylistPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // consumed is false so the superclass also sees the item. The method returns true
                // if either side handled it. Repeat items count as handled only when a playlist
                // exists.
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                consumed = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                consumed = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                consumed = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                consumed = false;
                break;
            }
        }
        // Unhandled or deliberately unconsumed items also reach the superclass.
        return consumed || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll row and resets the retain flag set in
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2 it fills each section, hiding its heading, divider and text when the value is
     * empty. For dialog 3 it starts the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, restoring the offset saved
                        // across recreation; it happens only when a description is shown.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio173946.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams fetch server metadata unless their uri matches lastBadHtml, in which
            // case an empty result is shown at once. Other tracks read tags: assets through an
            // asset file descriptor, everything else by uri.
            final AudioItem trackItem = this.gettingTrackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (this.isNewBadHtml(trackItem.uri)) {
                        this.gettingTrackInfoItem = trackItem;
                        final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Audio173946MetadataCallback(this, trackItem));
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(trackItem.uri);
                    }
                    else {
                        this.showStreamInfo(trackItem, TrackResult.empty());
                    }
                }
                else {
                    this.gettingTrackInfoItem = trackItem;
                    final TrackInfoCallback tagListener = new Audio173946TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        final AssetTrackInfoTask assetTagReaderTask = new AssetTrackInfoTask(tagListener);
                        this.trackInfoTask = assetTagReaderTask;
                        try {
                            final String url = trackItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path joins the playlist folder and the uri, so folder
                            // music and uri a.mp3 give music/a.mp3. A null or empty folder uses
                            // the uri alone.
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTagReaderTask.execute(this.getAssets().openFd(path));
                        }
                        catch (IOException e) {
                            // An asset that cannot be opened clears the fetch state and still
                            // posts a runnable for the item through the main handler.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.mainHandler != null) {
                                this.mainHandler.post(new Audio173946ShowTrackInfoRunnable(this, trackItem));
                            }
                        }
                    }
                    else {
                        final FileTrackInfoTask remoteTagReaderTask = new FileTrackInfoTask(tagListener);
                        this.trackInfoTask = remoteTagReaderTask;
                        remoteTagReaderTask.execute(trackItem.uri);
                    }
                }
            }
            else if (this.mainHandler != null) {
                // With no pending item, an error toast runnable is posted instead.
                this.mainHandler.post(new Audio173946ErrorToastRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage request whose code is the pending type. A grant (grantResults[0] of 0,
     * PERMISSION_GRANTED) applies the sound, with code 3 mapped to type 4, and a denial does
     * nothing. The pending values are cleared afterwards in every case, including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsMediaSound(this.pendingItemIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsMediaSound(this.pendingItemIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsMediaSound(this.pendingItemIndex, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Back from the background with an expandable list: the manager's saved status decides between
     * a fresh expansion and reloading the file with a 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.onRestart();
            final PlaylistStatus status = Audio173946_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, the live scroll offset of an open dialog, spinner and menu
     * flags, and the status text; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds to AudioService unless a bind is already connected or pending,
     * and registers the three receivers. Each receiver field is null after onStop, so registration
     * happens once per start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            // The START action carries PLAYER_TYPE 0, and BIND_AUTO_CREATE creates the service if
            // it is not running.
            final Intent intent = new Intent("com.mivorio.dev540217.app647124.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app647124.Audio173946.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.Audio173946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.Audio173946.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.Audio173946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.Audio173946.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        this.refreshPlayerControls();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is busy saving or expanding,
     * cancels the cache status task, unbinds, unregisters receivers, ends the blink with the time
     * visible, and drops cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Audio173946_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        if (this.serviceBound || this.serviceStarting) {
            // Unbinding is keyed on either flag, which covers a bind issued but not yet connected.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Blinking restarts from onServiceConnected when the service is bound again in onStart.
        if (this.blinker != null) {
            this.blinker.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int primaryTextColor) {
        // -1 leaves the controls background as it is. primaryTextColor goes on to
        // applyToolbarColor, where -1 means the theme color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540217.app647124.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies: loaded and expanded lists are adopted, a missing
     * file triggers an expansion, and errors may stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app647124.Audio173946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // pushToService is decided before the local list is replaced: true when a service
                // exists and either holds no list or holds one from the same source as the old
                // local list.
                boolean pushToService = true;
                if (Audio173946.this.audioService == null || (Audio173946.this.audioService.getPlaylist() != null && !Audio173946.this.audioService.getPlaylist().hasSameSource(Audio173946.this.playlist))) {
                    pushToService = false;
                }
                // Modes are read from preferences before the swap, so the incoming list takes the
                // stored modes instead of its own.
                final Playlist.RepeatMode repeatMode = Audio173946.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio173946.this.getShuffleMode();
                final Playlist currentPlaylist = Audio173946_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio173946.this.playlist = currentPlaylist;
                    Audio173946.this.playlist.repeatMode = repeatMode;
                    Audio173946.this.playlist.shuffleMode = shuffleMode;
                    Audio173946.this.syncServicePlaylist(Audio173946.this.playlist);
                    Audio173946.this.refreshPlaylistView();
                    Audio173946.this.updateShuffleIndicator(Audio173946.this.getShuffleMode());
                    Audio173946.this.updateRepeatIndicator(Audio173946.this.getRepeatMode());
                    // A loaded list is written back to file straight away, after its modes were
                    // overwritten.
                    Audio173946.this.savePlaylistToFile();
                    if (pushToService) {
                        Audio173946.this.audioService.setPlaylist(Audio173946.this.playlist);
                        Audio173946.this.audioService.resumeOffset = 0;
                    }
                    Audio173946.this.refreshPlayerControls();
                    // A service paused on this list restarts the blink after the controls are
                    // redrawn.
                    if (Audio173946.this.audioService != null && Audio173946.this.isPlayingThisPlaylist() && Audio173946.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio173946.this.blinker != null) {
                        Audio173946.this.blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev540217.app647124.Audio173946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is expanded from resources instead.
                Audio173946.this.expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app647124.Audio173946.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean pushToService = true;
                if (Audio173946.this.audioService == null || (Audio173946.this.audioService.getPlaylist() != null && !Audio173946.this.audioService.getPlaylist().hasSameSource(Audio173946.this.playlist))) {
                    pushToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio173946.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio173946.this.getShuffleMode();
                final Playlist currentPlaylist = Audio173946_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio173946.this.playlist = currentPlaylist;
                    Audio173946.this.playlist.repeatMode = repeatMode;
                    Audio173946.this.playlist.shuffleMode = shuffleMode;
                    Audio173946.this.syncServicePlaylist(Audio173946.this.playlist);
                    Audio173946.this.refreshPlaylistView();
                    Audio173946.this.updateShuffleIndicator(Audio173946.this.getShuffleMode());
                    Audio173946.this.updateRepeatIndicator(Audio173946.this.getRepeatMode());
                    if (pushToService) {
                        Audio173946.this.audioService.setPlaylist(Audio173946.this.playlist);
                        Audio173946.this.audioService.resumeOffset = 0;
                    }
                }
                // Stops the spinner whether or not a playlist arrived.
                Audio173946.this.stopRefreshSpinner();
            }
            else if ("com.mivorio.dev540217.app647124.Audio173946.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else {
                if ("com.mivorio.dev540217.app647124.Audio173946.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String status = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // Only an expansion error stops the spinner. An unknown status name is
                        // ignored.
                        final PlaylistStatus playlistStatus;
                        try {
                            playlistStatus = PlaylistStatus.valueOf(status);
                        } catch (IllegalArgumentException e) {
                            return;
                        }
                        switch (playlistStatus) {
                            case ERROR_EXPANDING: {
                                Audio173946.this.stopRefreshSpinner();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Player broadcasts. All of them are ignored unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio173946.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
                    // A broadcast with an unknown or a missing state name is ignored.
                    if (state == null) {
                        return;
                    }
                    final AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (playbackState) {
                        // Playing redraws the controls, shows pause and ends any blink with the
                        // time visible.
                        case Playing: {
                            Audio173946.this.refreshPlayerControls();
                            Audio173946.this.updatePlayPauseVisibility(true);
                            if (Audio173946.this.blinker != null && Audio173946.this.currentTimeView != null) {
                                Audio173946.this.blinker.stop();
                                Audio173946.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Stopped resets the bar and time, shows play, ends the blink and blanks
                        // the title unless it already reads no_track.
                        case Stopped: {
                            if (Audio173946.this.seekBar == null) {
                                Audio173946.this.seekBar = (SeekBar)Audio173946.this.findViewById(R.id.seekbar);
                            }
                            if (Audio173946.this.seekBar != null) {
                                Audio173946.this.seekBar.setProgress(0);
                            }
                            Audio173946.this.setCurrentTimeText("0:00");
                            Audio173946.this.updatePlayPauseVisibility(false);
                            if (Audio173946.this.blinker != null && Audio173946.this.currentTimeView != null) {
                                Audio173946.this.blinker.stop();
                                Audio173946.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio173946.this.statusText != null && !Audio173946.this.statusText.equals(Audio173946.this.getString(R.string.no_track))) {
                                Audio173946.this.setTrackTitleText("");
                                break;
                            }
                            break;
                        }
                        // Preparing shows the new title and pause, ends the blink and resets the
                        // time to 0:00.
                        case Preparing: {
                            if (Audio173946.this.audioService != null) {
                                Audio173946.this.setTrackTitleText(Audio173946.this.audioService.getNowPlayingText());
                            }
                            Audio173946.this.updatePlayPauseVisibility(true);
                            if (Audio173946.this.blinker != null && Audio173946.this.currentTimeView != null) {
                                Audio173946.this.blinker.stop();
                                Audio173946.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio173946.this.seekBar != null) {
                                Audio173946.this.seekBar.setProgress(0);
                            }
                            Audio173946.this.setCurrentTimeText("0:00");
                            break;
                        }
                        // Paused shows play and starts the time blink.
                        case Paused: {
                            Audio173946.this.updatePlayPauseVisibility(false);
                            if (Audio173946.this.blinker != null) {
                                Audio173946.this.blinker.start();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // The rows are redrawn after any recognised state change.
                    final RecyclerView.Adapter adapter = Audio173946.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio173946.this.seekBar != null) {
                        final int position = intent.getIntExtra("com.mivorio.dev540217.app647124.extra.SEEK_POSITION", 0);
                        Audio173946.this.seekBar.setProgress(position);
                        Audio173946.this.setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                }
                else if ("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows no_track. While stopped with a real title showing, new text
                    // is blanked instead, so a stopped player keeps an empty title.
                    String text = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = Audio173946.this.getString(R.string.no_track);
                    }
                    else if (Audio173946.this.audioService != null && Audio173946.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio173946.this.statusText != null && !Audio173946.this.statusText.equals(Audio173946.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Audio173946.this.setTrackTitleText(text);
                }
                else if (!"com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev540217.app647124.broadcast.ERROR".equals(action)) {
                    // Error broadcasts put the message in the title line when one is given.
                    final String message = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio173946.this.setTrackTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache-service entries with the files on disk and the
     * player's state, returning whether anything changed. activity must be set before execute. The
     * loop checks isCancelled between rows, so a cancel from onStop ends it early.
     */
    final class CacheStatusTask extends AsyncTask
    {
        Audio173946 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // A cached flag survives only when NetworkState.isAvailable() is true and the file
                // exists; either failing clears it.
                final boolean wifiOnly = NetworkState.isAvailable();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    // Rows are compared with the service's current item only when the service
                    // holds this list.
                    final boolean sameList = this.activity.playlist.hasSameSource(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead,
                    // so no row counts as the current track.
                    final AudioItem audioItem = sameList ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.getCount();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            final String url = track.uri;
                            final boolean sameTrack = track.isSameTrack(audioItem);
                            if (this.activity.cacheService.contains(url)) {
                                final CacheItem item = this.activity.cacheService.getItem(url);
                                // Example: a row marked cached whose file is gone gets
                                // setCached(false), and changed becomes true.
                                if (item.cached && !(wifiOnly && this.activity.isCachedFileAvailable(url))) {
                                    this.activity.cacheService.setCached(url, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = item.state;
                                // Queued rows download when downloads are allowed and the row is
                                // downloadable and not a live stream. A row marked playing or
                                // streaming that is not the current track of this list is set to
                                // STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.cacheService.download(track.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !sameTrack)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row of this list is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; this write repeats on every pass
                            // and counts as a change.
                            if (sameList && sameTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached-flag check runs.
                    final int size = this.activity.playlist.getCount();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            final String url = track.uri;
                            if (this.activity.cacheService.contains(url) && this.activity.cacheService.getItem(url).cached && !(wifiOnly && this.activity.isCachedFileAvailable(url))) {
                                this.activity.cacheService.setCached(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when a completed, uncancelled pass reported a change.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
