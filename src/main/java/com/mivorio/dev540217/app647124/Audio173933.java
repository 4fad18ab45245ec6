/*
 * Shows one screen that lists a playlist of audio tracks and controls playback through a bound
 * audio service. On creation it either builds the playlist at once from resource arrays, or asks a
 * playlist manager service to load or expand it; the manager's broadcasts later hand the finished
 * list back through PlaylistManagerReceiver. onStart binds the player service and registers three
 * receivers, and onStop undoes each of them. While the service is bound, its playlist is matched
 * against the screen's own so that the buttons, seek bar and list follow what the service is
 * playing. Shuffle and repeat modes are kept in shared preferences, and context menu actions cover
 * track info dialogs, sharing, caching and setting a track as a system sound behind permission
 * prompts.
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
 * The activity is the click listener for every player button and the adapter's row listener;
 * onItemClick and onCreateItemContextMenu receive an adapter index, and every handler here
 * resolves that index against currentPlaylist rather than against the adapter's own copy.
 */
public class Audio173933 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * sound assignment that was parked in pendingType and pendingIndex before the user left for
     * that screen.
     */
    private static final int WRITE_SETTINGS_CODE = 50;
    /**
     * Ids for the managed dialogs: showDialog(id) builds a dialog once through onCreateDialog and
     * then calls onPrepareDialog on every show, which is where the info text is filled in and
     * where the status dialog starts the fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_STATUS = 3;
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. It is passed to the playlist manager as the
     * maximum age of the saved playlist file.
     */
    private static final long DAY_IN_MILLISECS = 86400000L;
    /**
     * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list scroll position goes
     * to the activity's own getPreferences file instead, so the two sets of keys live apart.
     */
    private static final String PREFS_NAME = "com.mivorio.dev540217.app647124.AudioActivity";

    // Permission request codes, also used as the pending sound type
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * Because the same value is sent as the permission request code, onRequestPermissionsResult
     * gets 1, 2 or 3 back and chooses the RingtoneManager type from it, while the track index
     * comes from pendingIndex.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Every context menu item carries one of these as its group id and the row's adapter index as
     * its item id, so onContextItemSelected switches on the group and acts on that index.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_PRELOAD = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_PRELOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_EDIT = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE = 19;

    private static boolean initialized = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();

    /**
     * -1 marks the accent colour as not yet looked up; onCreate fills it from AppColors, and the
     * share fallback text passes it back to AppColors.getAppName.
     */
    int accentColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Visible text on main view
    private String statusText;
    /**
     * pendingType and pendingIndex carry a sound assignment across the permission and settings
     * round trips. -1 in either means nothing is pending, and the cancel, negative and result
     * paths of those flows reset both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Last light vibrant colour reported by the toolbar swatch; it is painted behind the music
     * controls.
     */
    private int swatchColor;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    // Playlists
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the playlist must be loaded or expanded by the playlist manager rather than read
     * straight from resources. It decides whether onCreate starts a load, whether onStop saves and
     * whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter setup starts track 0 and then clears the
     * flag, so the autostart happens at most once.
     */
    private boolean refreshOnConnect;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu shows the spinner once refreshItem has been found.
     */
    private boolean refreshPending;
    private Playlist currentPlaylist;
    /**
     * Whether the options menu keeps its refresh item. It is set from playlistExpandable and
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * True while the track info dialog is up. It is saved across recreation, and a restored true
     * value makes onCreate force a fresh playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The track info texts are filled by setTrackInfo, read by onPrepareDialog and saved in
     * onSaveInstanceState under keys that onCreate reads back.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a fetch is in flight; it is parcelled into
     * the saved state, and a restored non-null value makes onCreate force a reload.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task; it is cancelled when the status dialog is cancelled or the activity is
     * destroyed, and cleared when showTrackInfo takes the result.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Scroll offset of the info dialog's description. It is captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog, so a rotation keeps the reading position.
     */
    int trackInfoScrollY;
    /**
     * Refresh menu item, or null when the menu is not built yet or has no refresh entry;
     * showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshItem;

    /**
     * URL of a stream whose metadata could not be read; isNewHtml compares against it so that URL
     * is not fetched again. volatile makes a write on one thread visible to later reads on
     * another.
     */
    volatile String lastBadHtml;

    // Preload cache
    private CacheLoadTask cacheLoader;
    /**
     * Background scan of every playlist item's cache state; onStop cancels it so it does not
     * outlive the visible screen.
     */
    private CacheCheckTask cacheCheckTask;

    // Player buttons
    private ImageButton playButton;
    /**
     * Play and pause occupy the same place: updatePlayControls shows exactly one of them,
     * depending on whether this screen's playlist is playing.
     */
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Ringtones
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * One reused Toast, so a new mode message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    // Shuffle and repeat modes
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both colours start equal and are replaced by applyThemeColors. activeColor tints the
     * transport buttons, texts and any mode indicator that is on; inactiveColor tints indicators
     * that are off.
     */
    private int inactiveColor = 0xDFFFFFFF;

    // Audio player
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered in onStop; null means not registered, which keeps
     * registration to once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound is set only by the connection callback, whereas bindRequested marks a
     * bindService call that may not have connected yet. Together they stop onStart from binding
     * twice and let onStop unbind in either state.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Context menu and share options
    private boolean ringtoneEnabled = false;
    /**
     * These flags gate both which context menu entries are added and whether a selected entry
     * acts. With the initial values here, share is the only one of the four that gets added.
     */
    private boolean soundEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread
     * after the current call returns; used to defer dialog changes out of onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; stays -1 when no display is returned.
     */
    private int rotation = -1;

    private boolean cacheServiceBound;
    /**
     * The cast assumes the binder is a ServiceBinder whose service reference holds an
     * AudioCacheService. Once connected, cacheService becomes the direct route for download,
     * delete and progress requests, and the intent fallbacks in onContextItemSelected are skipped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.service.get();
            // Now that we have a cache service, start caching playlist
            cacheServiceBound = true;
            cacheService.requestCache("Audio173933_cache.dat");
        }

        // Clears the loader as well as the bound flag, so a later reconnect starts without a
        // loader from the old connection.
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };
    private AudioCacheService cacheService;

    /**
     * On connect it stores the service and refreshes the seek bar, then matches playlists: a
     * service with no list or an empty one takes ours, a service already holding the same source
     * hands its list to us and to the adapter, and a different source is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.service.get();
            serviceBound = true;

            // Now that we have a player service, update the view
            updateSeekBar();

            // Resume blinking
            if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                restartBlink();
            }

            // If we freshly loaded the playlist and the player already has
            // a playlist, use the one the player is already using.
            if (currentPlaylist != null && audioService != null) {
                Playlist playlistTemp = audioService.getPlaylist();
                if (playlistTemp == null || playlistTemp.getCount() == 0) {
                    // Player does not have a valid playlist, so give it ours
                    audioService.setPlaylist(currentPlaylist);
                    // resumeOffset is cleared and resuming switched off whenever the service is
                    // handed a playlist here, the same pair that is set before each play request
                    // elsewhere in this class.
                    audioService.resumeOffset = 0;
                    audioService.setResuming(false);
                } else if (currentPlaylist.hasSameSource(playlistTemp)) {
                    // Same playlist, so use the one the service has
                    currentPlaylist = playlistTemp;
                    audioService.resumeOffset = 0;
                    audioService.setResuming(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        // The adapter is pointed at the service's list object, so list
                        // highlighting follows the index the service moves as it plays.
                        adapter.setPlaylist(playlistTemp);
                    }
                }
                // Autostart happens only after the playlist match above, so track 0 plays from
                // whichever list the service ended up with.
                if (refreshOnConnect) {
                    playTrack(0);
                    refreshOnConnect = false;
                }
            }

            // Redraws both mode indicators from the stored preferences once the service is known.
            updateModes();
        }

        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Animate the timer view
    private boolean blinkVisible = false;
    /**
     * Each time the Blinker runs this runnable it flips the current-time view between visible and
     * invisible, which makes the clock blink while paused. stopBlink and onStop force the view
     * back to visible so it is not left hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Delegates to the shared navigation helper with the "material" key to decide whether the up
     * navigation has a parent to go to.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.canReachParent(this, "material");
    }

    /**
     * Class names of the possible parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds share text from the title, then the non-empty artist, album and year in brackets
     * joined by ", ", then the URI when the item has a web link. For title "Song", artist "Band",
     * no album and year "Y" it yields "Song (Band, Y)". Without a title only the URI is used, and
     * artist, album and year are ignored.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                description = title;
                // Show artist, album, and year
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The nested branches keep separators only between present parts; album plus year
                // alone gives "(Live, Y)" with no leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                // Optionally append the URL
                if (item.hasWebLink()) {
                    String url = item.uri;
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += url;
                }
            } else {
                // There isn't a title
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // A null item, or one with neither title nor URL, yields "", so callers use the app name.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Title and type below are the analytics labels of this screen; the title is the same string
     * resource used for the toolbar.
     */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio173933_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Only the write-settings code is handled here; every result still reaches the superclass
     * afterwards.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_CODE:
                // The user may come back without granting anything, so the grant is checked again
                // with canWriteSettings rather than taken from resultCode.
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        // Settings are writable now, so the parked assignment runs through
                        // setAsSound, which may still stop for the storage permission.
                        setAsSound(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second stage of a sound assignment, after write-settings access: it needs
     * WRITE_EXTERNAL_STORAGE. Without it the request is parked in the pending fields and the
     * permission is asked for, with a rationale dialog first when the system says one should be
     * shown; with it the assignment runs at once.
     */
    private void setAsSound(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's listener tells its buttons apart by the id it receives, so
            // cancelling, the negative button and any other id all drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously. After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the parked type, 1 to 3, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio173933.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        dialogClickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Storage is already granted, so the assignment runs now and the pending pair is
            // cleared straight away, since no callback will follow.
            switch (type) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    public void onBackPressed() {
        // Just do the default behavior
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play, pause and stop act only once the service is bound; prev and
     * next fall back to moving the local selection; the shuffle and repeat indicators switch modes
     * and show a toast.
     */
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The play button always gives the service this screen's playlist first, replacing
                // whatever it held, and starts at the playlist's current index, or 0 with no
                // playlist.
                audioService.setPlaylist(currentPlaylist);
                audioService.resumeOffset = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int selectedItem = currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", selectedItem);
                // Player type 0, the same value onStart binds with.
                intent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop go to the service as start intents whose action strings come from
                // the service instance itself.
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // If the service is playing this playlist, send it a previous command.
            // Otherwise, just move the selection in our own playlist
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                // Moving the local selection only changes the highlighted index; the adapter is
                // told to redraw so the highlight follows, and nothing plays.
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (currentPlaylist != null) {
                // MANUAL is passed as the advance reason for a button press.
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Only SEQUENTIAL switches to SHUFFLE; any other stored mode switches back to
            // SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                // Change to shuffle on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // Change to shuffle off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and toasts the new state each time.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    // Change to single-song repeat
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Change to all songs repeat
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // Change to repeat off
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Invalid indexes leave the menu empty. Track info is offered only when the row resolves to an
     * item, the ringtone entry also needs telephony per hasPhone, and every item stores
     * adapterIndex as its item id.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int adapterIndex) {
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(adapterIndex)) {
            return;
        }
        AudioItem audioItem = currentPlaylist.getItem(adapterIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(GROUP_TRACK_INFO, adapterIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhone()) {
            menu.add(GROUP_RINGTONE, adapterIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (soundEnabled) {
            menu.add(GROUP_NOTIFICATION_SOUND, adapterIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(GROUP_ALARM_SOUND, adapterIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE, adapterIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Wires up the controls, restores dialog and refresh state from the saved bundle, and then
     * gets a playlist in one of three ways: wait for a manager already working, ask the manager to
     * load, or build the list at once from resources.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio173933_activity_title);

        // Hookup the music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // -1 is View.NO_ID, so the inflated controls keep the id their own layout gives them.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View playerControls = viewStub.inflate();
            if (playerControls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons may already be cached, so they are looked up only while null; the same lazy
        // lookup appears in the setters further down.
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

        // Hookup the previous and next buttons
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when only the rows change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the -1 sentinel triggers the lookup, so a colour already set is kept.
        if (accentColor == -1) {
            accentColor = AppColors.getAppNameId(this);
        }

        // Becomes true when a track info fetch was running at the time of recreation; together
        // with showingTrackInfo it forces a fresh load below.
        boolean getting = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling must match onSaveInstanceState exactly or the value is lost.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                getting = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restoring through setTrackTitle also stores statusText again and shows it, if
                // the title view exists yet.
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Autostart is off for a freshly created screen; only later code can request it.
        refreshOnConnect = false;

        // If the PlaylistManager is not already working on this playlist,
        // load or build it now.
        if (Audio173933_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // With a saved bundle these flags were restored above; without one they are
                // computed from the track type and file arrays.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio173933_track_types, R.array.Audio173933_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A worker thread is still handling a previous refresh.
            // Don't expand the folder again; just show the progress indicator
            // and wait for it to finish.
            if (Audio173933_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Determine whether the playlist needs to be refreshed
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio173933_track_types, R.array.Audio173933_track_files);
            if (playlistExpandable) {
                // Need to refresh the playlist
                needRefreshAction = true;
                // The manager receives this as MAX_AGE_MILLISECS; 0 replaces one day while track
                // info is in play.
                long maxAgeMillisecs = DAY_IN_MILLISECS;
                // Force a reload while track info is shown or being fetched
                if (showingTrackInfo || getting) {
                    maxAgeMillisecs = 0;
                }
                startLoadPlaylist(maxAgeMillisecs);
            } else {
                // No need to refresh the playlist
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio173933/playlist_647124_540217_173933";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this,
                        R.array.Audio173933_track_files,
                        R.array.Audio173933_track_titles,
                        R.array.Audio173933_track_descriptions,
                        R.array.Audio173933_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the stored preferences, so the new list starts in the mode the
                // user last chose.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                currentPlaylist = resourceExpander.toPlaylist();
                setupAdapter();
            }
        }

        // Set target of volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach ads to the content layout
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad layout may be null if the layout has none; AdManager.setup receives it either
        // way.
        AdManager.setup(this, adLayout);

        // Remember the screen rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the text colour from the toolbar theme until a swatch
        // colour arrives.
        applyThemeColors(-1);
    }

    /**
     * Lower-cases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on first use, or points the existing one at currentPlaylist, then
     * scrolls to the saved list position. If autostart was requested and the service is stopped,
     * or paused on another playlist, track 0 starts.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                        currentPlaylist, R.layout.audio_list_row_audio173933);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            // Restores the first fully visible row saved by savePreferences; 0 when nothing was
            // saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (refreshOnConnect && currentPlaylist != null && audioService != null) {
                // Compared before any play request, because playTrack replaces the service's
                // playlist.
                boolean isSamePlaylist = currentPlaylist.hasSameSource(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    // Track is stopped
                    playTrack(0);
                }
                refreshOnConnect = false;
            }
        }
    }

    /**
     * Builds the two managed dialogs. Both set showingTrackInfo false or drop the fetch when
     * dismissed, so the saved state does not reopen them.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_STATUS:
                // Indeterminate spinner shown while info is fetched; cancelling it cancels the
                // task and clears trackInfoItem, so a later save does not record a fetch in
                // flight.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_STATUS);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog it copies the stored texts into the views. For the status dialog it
     * starts the fetch suited to the item: metadata for live streams, tag reading for assets or
     * files.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled while showingTrackInfo is false, so stale texts in the view remain
            // untouched.
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast information
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scrolling is posted because the new text has not been laid out yet; the
                        // restored offset applies once the scroll view knows its height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_STATUS) {
            // The fetch is started from prepare, so each showDialog(DIALOG_STATUS) starts a new
            // fetch for whatever trackInfoItem holds then.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Only fetch metadata if this URL didn't fail last time
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        // The callback receives the activity and the item, so the result can reach
                        // showTrackInfo once the task finishes.
                        MetadataFetchTask task = new MetadataFetchTask(new Audio173933MetadataCallback(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // A URL that failed before skips the network and shows the dialog with
                        // only the item's own fields.
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    // Local file
                    trackInfoItem = item;
                    TrackInfoCallback callback = new Audio173933TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        // Go load from assets
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetName = item.uri;
                            // Assets sit under the playlist's folder when it has one: folder
                            // "music" and uri "a.mp3" open "music/a.mp3", while a null or empty
                            // folder opens the uri as it is.
                            String assetFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                            String assetFileName = assetName;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFileName = assetFolder + "/" + assetName;
                            }

                            // openFd throws IOException for a missing asset, handled below.
                            task.execute(getAssets().openFd(assetFileName));
                        } catch (IOException e) {
                            // The dialog is still being prepared here, so its removal and the
                            // info dialog without tags are posted to run afterwards.
                            e.printStackTrace();
                            // Clearing both fields before the posted runnable means a save in
                            // between records no fetch in flight.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio173933ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Otherwise load it from a file
                        FileTrackInfoTask task = new FileTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Without an item there is nothing to fetch; the error toast is posted to run
                // after this prepare call.
                if (handler != null) {
                    handler.post(new Audio173933ErrorToastRunnable(this));
                }
            }
        }
    }

    /**
     * Context menu items carry the adapter index as their item id, set in onCreateItemContextMenu.
     * An id of -1 is the header.
     */
    public boolean onContextItemSelected(MenuItem item) {
        // result starts true, so every handled group reports the event as consumed; only the
        // header and unknown groups defer to the superclass.
        boolean result = true;
        int index = item.getItemId();
        if (index == -1) {
            // This is the header
            result = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // Play and edit both start the selected row through playTrack.
                case GROUP_PLAY:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_EDIT:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Track info only stores the item and shows the status dialog; onPrepareDialog
                // then starts the matching fetch.
                case GROUP_TRACK_INFO:
                    if (currentPlaylist != null) {
                        final AudioItem item1 = currentPlaylist.getItem(index);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            trackInfoItem = item1;
                            showDialog(DIALOG_STATUS);
                        }
                    }
                    break;
                // The sound entries first need write-settings access. With it they go straight to
                // setAsSound; without it the request is parked and the user is asked to open the
                // settings screen.
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(REQUEST_SET_RINGTONE, index);
                        } else {
                            requestWriteSettings(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (soundEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(REQUEST_SET_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSound(REQUEST_SET_ALARM_SOUND, index);
                        } else {
                            requestWriteSettings(REQUEST_SET_ALARM_SOUND, index);
                        }
                    }
                    break;
                // Share text comes from describeTrack; an item that yields no text falls back to
                // the listening_to string with the app name. No intent is sent when the item or
                // playlist is missing.
                case GROUP_SHARE:
                    if (shareEnabled) {
                        String shareText = "";
                        Intent shareIntent = null;

                        Playlist playlist = currentPlaylist;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Start with the share text and URL, if any
                                shareText = describeTrack(audioItem);

                                // If shareText is still empty, use the default text
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                                }

                                // Create the share intent
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // Do the share
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Preloading applies only to downloadable items that are not live streams. It goes
                // straight to the cache service when connected, or as a start intent otherwise, in
                // both cases with autoplay on.
                case GROUP_PRELOAD:
                    if (currentPlaylist != null) {
                        final AudioItem item1 = currentPlaylist.getItem(index);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, true);
                            } else {
                                Intent broadcastIntent = new Intent(
                                        "com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                broadcastIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", item1.uri);
                                broadcastIntent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", true);
                                startService(broadcastIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as preload but with autoplay off, so the file is only stored.
                case GROUP_DOWNLOAD:
                    if (currentPlaylist != null) {
                        final AudioItem item1 = currentPlaylist.getItem(index);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            boolean autoPlay = false;
                            if (cacheService != null) {
                                cacheService.download(item1.uri, false, autoPlay);
                            } else {
                                Intent broadcastIntent = new Intent(
                                        "com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                broadcastIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", item1.uri);
                                broadcastIntent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", autoPlay);
                                startService(broadcastIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the connected cache service; there is no intent fallback for
                // it.
                case GROUP_CANCEL_PRELOAD:
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem item1 = currentPlaylist.getItem(index);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                // Deletion removes the cached copy through the service or, when not connected,
                // through a DELETE start intent.
                case GROUP_DELETE:
                    if (currentPlaylist != null) {
                        final AudioItem item1 = currentPlaylist.getItem(index);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item1.uri);
                            } else {
                                Intent broadcastIntent = new Intent(
                                        "com.mivorio.dev540217.app647124.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                broadcastIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", item1.uri);
                                startService(broadcastIntent);
                            }
                        }
                    }
                    break;
                // Pause and stop act only when the row is the current track of a service playlist
                // with the same source; on any other row they do nothing.
                case GROUP_PAUSE:
                    if (audioService != null) {
                        boolean isSamePlaylist = currentPlaylist != null && currentPlaylist.hasSameSource(audioService.getPlaylist());
                        if (isSamePlaylist && currentPlaylist.isCurrentIndex(index)) {
                            audioService.resumeOffset = 0;
                            audioService.setResuming(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null) {
                        boolean isSamePlaylist = currentPlaylist != null && currentPlaylist.hasSameSource(audioService.getPlaylist());
                        if (isSamePlaylist && currentPlaylist.isCurrentIndex(index)) {
                            audioService.resumeOffset = 0;
                            audioService.setResuming(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                // Restarting the track that is playing seeks the service to 0 and zeroes its cache
                // progress; any other row only has its cache progress zeroed, and only with the
                // cache service connected. The list is redrawn whenever something changed.
                case GROUP_RESET:
                    if (audioService != null && currentPlaylist != null) {
                        boolean playlistChanges = false;
                        boolean isSamePlaylist = currentPlaylist.hasSameSource(audioService.getPlaylist());
                        if (isSamePlaylist && currentPlaylist.isCurrentIndex(index)) {
                            audioService.resumeOffset = 0;
                            audioService.setResuming(false);
                            audioService.seekTo(0);
                            playlistChanges = true;
                            if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getUri(index), 0);
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getUri(index), 0);
                            playlistChanges = true;
                        }
                        if (playlistChanges) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        return result;
    }

    /**
     * Inflates the options menu, shows share as an always-visible action or removes it, and keeps
     * the refresh item only for expandable playlists. A spinner request made earlier is honoured
     * here through refreshPending.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share from the main menu
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater as well and false as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) saved as 0, plus the
     * playlist's player state and current index. commit writes synchronously before onPause
     * returns.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // Save the index of the first completely visible item
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Save player positions
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Source equality, not object identity, is what counts as "our playlist"; most player UI
     * updates are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                currentPlaylist != null &&
                currentPlaylist.hasSameSource(audioService.getPlaylist());
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping the track it is playing
     * current. A service list with another source is left untouched; with the same source, the
     * playing item is found again in the new list before the swap.
     */
    private void applyPlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }

        Playlist playlistTemp = audioService.getPlaylist();
        if (playlistTemp != null) {
            Playlist.sync();
            if (!playlistTemp.isEqualTo(currentPlaylist)) {
                if (playlistTemp.hasSameSource(playlist)) {
                    // Same playlist, but maybe changed order
                    int index = playlistTemp.getCurrentIndex();
                    // If the service's recorded index still points at the item it is playing, that
                    // index is kept. Otherwise the playing item is found in the new list by item
                    // match and then by URI, so a track moved from position 2 to 7 by a reorder
                    // becomes current at 7.
                    if (index == -1 || !AudioItem.isSameTrack(playlistTemp.getItem(index), audioService.getCurrentItem())) {
                        // Find the new index of the current playing item
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                // Fall back to matching by URL
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found stays -1 and fails this check, so the new list
                    // keeps its own current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                } else {
                    // Not the same playlist
                    return;
                }
            }
            // The new list takes over the service's playback state, so the adapter shows the
            // correct state on the playing row.
            playlist.playerState = audioService.getState();
        }

        // Now apply the new list to the player
        audioService.setPlaylist(playlist);
        audioService.resumeOffset = 0;
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing the age limit the
     * manager applies when deciding whether to reuse that file.
     */
    private void startLoadPlaylist(long maxAgeMillisecs) {
        Intent broadcastIntent = new Intent(
                "com.mivorio.dev540217.app647124.Audio173933.PlaylistManager.action.LOAD", null,
                this, Audio173933_PlaylistManager.class);
        broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173933_playlist.json");
        broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(broadcastIntent);
    }

    /**
     * Zeroes the seek bar and clock without touching the service; used when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModes() {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        setShuffleIndicatorMode(shuffleMode);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * The spinner is an expanded action view on the refresh item. If the menu is not built yet,
     * the request is kept in refreshPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Package-private so callers outside this class can stop the spinner; it clears the pending
     * request even when the menu does not exist.
     */
    void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Stops blinking and leaves the clock visible, whichever half of the blink it was on.
     */
    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText mirrors the shown title so it can be saved and compared with the "no track" text
     * later, even when the view is not found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * The pause button shows only while playing and the service holds this screen's playlist;
     * otherwise play shows. The two are always given opposite visibility.
     */
    private void updatePlayControls(boolean isPlaying) {
        // Show the pause button only while this activity's playlist is playing
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up again on every call, since onStop drops the reference. It is enabled
     * only for our playlist, gets its range and position from the prepared service, and starts the
     * one-second progress tick while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enable the seek bar only if the service is playing this playlist
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is the service's duration, so progress, seek positions and the
                    // formatted times all use the service's own units.
                    seekBar.setMax(audioService.getDuration());
                    // A null title view means the title was released (onStop, playTrack) or never
                    // looked up, so the title is refreshed from the service here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position is available; the bar and clock show
                    // zero instead.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTimeTotal(TimeFormatter.formatTime(totalTime));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself each second while playing, so one start
                        // here keeps the bar moving.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Updates made in code pass fromUser false and do
                        // not loop back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // Update the time display
                            setTimeCurrent(TimeFormatter.formatTime(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The service's isPlaying decides the button state; updatePlayControls also checks
                // that the playlist is ours.
                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Saving here keeps the list position and player state even if the process is killed after the
     * screen leaves the foreground.
     */
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding has already happened
     * in onStop.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * handled tells the superclass whether to try the item too; the shuffle items leave it false,
     * so they also reach the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                // A null message means no toast, because the checked submenu item already shows
                // the change.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Repeat items act only with a playlist loaded; otherwise the superclass sees them.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text comes first from the service when it has a prepared track: its
            // now-playing text (skipping the "no track" text) plus the web link of its current
            // item. Otherwise it comes from the playlist's current item, and in the end from the
            // app name.
            case R.id.share:
                String shareText = "";
                Intent shareIntent;

                Playlist playlist = currentPlaylist;
                if (audioService != null && audioService.isPrepared()) {
                    // There is a track playing
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 &&
                            !name.equals(this.getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, name);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebLink()) {
                        String url = audioItem.uri;
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // If shareText is still empty, use the default text
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                }

                // Create the share intent
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                // Do the share
                startActivity(shareIntent);
                handled = true;
                break;
            // The list position is saved before expanding so setupAdapter can scroll back to it
            // when the expanded list arrives.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Seeds the playlist manager with an empty playlist carrying this screen's name, modes and
     * class name, then asks it to expand from the four resource arrays and save the result. The
     * spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent broadcastIntent = new Intent(
                "com.mivorio.dev540217.app647124.Audio173933.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio173933_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio173933/playlist_647124_540217_173933";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = this.getClass().getName();
        Playlist playlistTemp = playlistExpander.toPlaylist();
        // The manager works on the playlist set here, so this must happen before the start intent
        // is sent.
        Audio173933_PlaylistManager.setCurrentPlaylist(playlistTemp);
        broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173933_track_files);
        broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173933_track_titles);
        broadcastIntent.putExtra(
                "com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173933_track_descriptions);
        broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173933_track_types);
        broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173933_playlist.json");
        broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(broadcastIntent);
        showRefreshAction();
    }

    /**
     * Checks the submenu entry that matches each stored mode before the menu opens; any unexpected
     * repeat value checks "off".
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeItem = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId;
                switch (repeatMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists are checked again on return. An expanded list is expanded again; a
     * saved one is reloaded with the one-day age limit.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();
            // Now check if the playlist needs to be updated
            PlaylistStatus status = Audio173933_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // The playlist needs to be expanded again
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // The playlist has been saved; reload it if it has expired
                long maxAgeMillisecs = DAY_IN_MILLISECS;
                startLoadPlaylist(maxAgeMillisecs);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Keys written here are read back in onCreate; the info item is parcelled only while a fetch
     * is running.
     */
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing, so the last value is
        // otherwise kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Pairs with onStop: binds the player service once and registers each receiver once; the null
     * and flag checks make repeated starts safe. The seek bar is refreshed at the end, which
     * disables it until the service connects.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service if it's not bound yet
        if (!serviceBound && !bindRequested) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            bindRequested = true;
            // Attempt to connect to service
            Intent intent = new Intent("com.mivorio.dev540217.app647124.audio.action.START",
                    null, this, AudioService.class);
            // Player type 0 matches the value the play button sends.
            intent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register the audio service broadcast receiver if it's not
        // already registered.
        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors,
            // all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app647124.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager broadcasts are what deliver loaded or expanded lists back to this
        // screen.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.Audio173933.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app647124.Audio173933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app647124.Audio173933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app647124.Audio173933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app647124.Audio173933.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache scan, unbinds, unregisters the receivers, stops blinking and
     * drops view references.
     */
    protected void onStop() {
        super.onStop();

        // Save playlist to disk
        if (playlistExpandable && !Audio173933_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Kill the cache checker
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Unbind the audio service
        if (serviceBound || bindRequested) {
            // A bind that was requested but has not connected yet is released as well.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Stop the background receivers
        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking restarts from onServiceConnected when the service is bound again in onStart.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Release view references
        trackTitleView = null;
        // The title and seek bar are looked up again on the next start; a null title view also
        // makes updateSeekBar refresh the title.
        seekBar = null;

        // Collapses the spinner so a restart does not show a stale refresh.
        hideRefreshAction();
    }

    /**
     * -1 means the swatch had no light vibrant colour, so the controls keep their background; the
     * title colour is passed on either way.
     */
    protected void onToolbarSwatchReady(int lightVibrantColor, int titleHighlightColor) {
        if (lightVibrantColor != -1) {
            swatchColor = lightVibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(titleHighlightColor);
    }

    /**
     * Supplies the layout the superclass inflates.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * color -1 means no title colour, so activeColor comes from the toolbar theme's text colour.
     * inactiveColor is the theme's secondary colour derived from activeColor, or equals
     * activeColor when the theme attribute does not resolve.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // We don't have a title text color, so take it from the toolbar theme
            int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (style != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, style));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, style), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Runs the parked assignment for request codes 1 to 3 only when the first result is a grant,
     * then clears the pending pair whatever the outcome.
     */
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * First stage of a sound assignment on systems that need write-settings access. It parks the
     * request and asks for confirmation; OK opens the system page for this package with a result
     * code, so onActivityResult can continue.
     */
    private void requestWriteSettings(int type, final int index) {
        // Save this for processing later
        pendingType = type;
        pendingIndex = index;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package URI tells the settings page which app the permission is for.
                        Uri uri = Uri.parse("package:com.mivorio.dev540217.app647124");
                        intent.setData(uri);
                        startActivityForResult(intent, WRITE_SETTINGS_CODE);
                        break;
                    }
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                dialogClickListener, cancelListener);
    }

    /**
     * Before API 23 (Marshmallow) there is no runtime write-settings grant, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            result = false;
        }
        return result;
    }

    /**
     * Rows report negative indexes such as RecyclerView.NO_POSITION (-1) when they are not bound;
     * those are ignored instead of reaching playTrack.
     */
    @Override
    public void onItemClick(int adapterIndex) {
        // Ignore negative indexes
        if (adapterIndex < 0) {
            return;
        }

        // Load the selected track into the audio service
        playTrack(adapterIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Display name of a RingtoneManager type for the error toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException; setRingtone receives only those
     * three.
     */
    private String getTypeName(int type) {
        String name = "";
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

    /**
     * Checks that external storage is mounted, that the index is valid, that the item is not a
     * live stream and, for ringtones, that the device has telephony. Only then does it start
     * SetRingtoneService with the item, folder and type; each failure shows its own toast.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        Playlist playlistTemp = currentPlaylist;
        if (playlistTemp != null) {
            AudioItem audioItem = null;
            if (playlistTemp.isValidIndex(index)) {
                audioItem = playlistTemp.getItem(index);
            }
            if (audioItem != null) {
                boolean isStream = audioItem.type.isLiveStream();
                if (isStream) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The folder is sent with the item so the service can locate asset tracks the
                    // same way onPrepareDialog builds their path.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sequential mode, and any unexpected value via the default label, resets the icon and uses
     * the inactive tint; shuffle keeps the icon and uses the active tint.
     */
    private void setShuffleIndicatorMode(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the stored mode, defaulting to SEQUENTIAL. valueOf never returns null, so the playlist
     * or service fallback below runs only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String mode = prefs.getString("PLAYLIST_MODE", defaultValue);
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to our playlist, reshuffling it when shuffle turns on, then to the
     * service's playlist, updates the indicator, stores the mode and toasts any message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        // Set the adapter list shuffle mode
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        // Set the player shuffle mode
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // If shuffle was just turned on and the player's playlist isn't
            // our own playlist, shuffle it as well
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when it does not already match our order, so
                // after our list was just shuffled the two stay in step instead of getting a
                // second, different order.
                if (currentPlaylist == null || !playlist.hasSameOrder(currentPlaylist)) {
                    playlist.shuffle();
                }
            }
        }

        // Update the view
        setShuffleIndicatorMode(shuffleMode);

        // Save the new mode
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after reads the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup as getShuffleMode, for REPEAT_MODE with OFF as default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String mode = prefs.getString("REPEAT_MODE", defaultValue);
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
     * differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat needs no reordering, so the service is told first, then the local list, then the
     * indicator and the stored preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // Set the player repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set the adapter list repeat mode
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        // Update the view
        updateRepeatIndicator(repeatMode);

        // Save the new mode
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks the cache service for the file path of a URL and checks that the file exists. Without
     * the service, or with a null or empty URL, the answer is false.
     */
    private boolean isCachedFile(String url) {
        // Check whether the cache service has the file on disk. This can be
        // called with an empty url, so handle that case.
        boolean isExists = false;
        if (cacheService != null && url != null && url.length() > 0) {
            File file = new File(cacheService.getFilePath(url));
            isExists = file.exists();
        }
        return isExists;
    }

    /**
     * One listener serves both buttons; it tells them apart by the id it receives (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE), while the cancel listener covers back presses and touches outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().show();
    }

    /**
     * The Toast is created once and its text replaced, so quick mode changes update one toast
     * instead of stacking several.
     */
    private void showToast(String message) {
        // Show the toast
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

    // Start playing the selected track using the audio service.
    private void playTrack(int index) {
        // The local current index moves even when nothing can play, so the highlight always
        // follows the tapped row.
        Playlist playlistTemp = currentPlaylist;
        if (playlistTemp != null) {
            playlistTemp.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a row the adapter cannot resolve plays nothing.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // Update the player's active playlist
                audioService.setPlaylist(currentPlaylist);
                audioService.resumeOffset = 0;
                audioService.setResuming(false);

                // Set the track that the audio service loads right away
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", index);
                startService(intent);

                // Look up the track title view again
                trackTitleView = null;

                // Make sure the service is bound once it's started
                if (!serviceBound) {
                    // Binding reuses the play intent; the connection callback later reconciles
                    // playlists and refreshes the seek bar.
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Fills the dialog fields from the item and, for a non-empty result, the stream metadata. The
     * song title goes under the item title after a blank line: "Radio" and "Tune" give "Radio",
     * two separators, then "Tune". The listener status, counts and bitrate go one per line.
     */
    private void setTrackInfo(AudioItem item, TrackResult result) {
        if (result != null && result != TrackResult.empty()) {
            String separator = System.getProperty("line.separator");
            String description = result.getSongTitle();
            if (description.length() > 0) {
                trackInfoTitle = item.title + separator + separator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // result.online is a number; any non-zero value reads as online.
            trackInfoShoutcast = result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast += separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            trackInfoShoutcast += separator + getString(R.string.metadata_peak_listeners, result.peakListeners);
            trackInfoShoutcast += separator + getString(R.string.metadata_max_listeners, result.maxListeners);
            trackInfoShoutcast += separator + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so those sections are hidden in the
        // dialog that follows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with a finished result. It clears the task fields at once, then posts the switch from
     * the spinner to the info dialog so it runs after the current call, including one still inside
     * onPrepareDialog.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_STATUS);
                    setTrackInfo(item, result);
                    // Scroll resets to the top because this is a new result, not a restored
                    // dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URL other than the last one that failed; a null URL is never treated
     * as new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    protected void onUserLeaveHint() {
    }

    /**
     * A null TelephonyManager counts as having a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The manager saves whatever playlist it holds, so currentPlaylist is handed over before the
     * start intent is sent.
     */
    private void savePlaylist() {
        Intent broadcastIntent = new Intent(
                "com.mivorio.dev540217.app647124.Audio173933.PlaylistManager.action.SAVE", null,
                this, Audio173933_PlaylistManager.class);
        broadcastIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173933_playlist.json");
        Audio173933_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(broadcastIntent);
    }

    /**
     * Needs both the blinker and the time view; on a fresh start the view may not be found yet,
     * and then the clock simply does not blink.
     */
    private void restartBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reacts to player broadcasts only while the service holds this screen's playlist, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This check covers every action, errors and text changes included.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED".equals(action)) {
                    // Update the player state
                    String state = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
                    // STATE must be a PlaybackState constant name, otherwise the broadcast is
                    // ignored.
                    if (state == null) {
                        return;
                    }
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (playbackState) {
                        // While preparing, the title comes from the service, pause shows, blinking
                        // stops and the clock is reset to 0:00.
                        case Preparing:
                            // Show the track title or stream name
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayControls(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayControls(true);
                            stopBlink();
                            break;
                        // Paused shows the play button and makes the clock blink.
                        case Paused:
                            updatePlayControls(false);
                            restartBlink();
                            break;
                        // Stopped resets progress, shows play and keeps the clock steady; the
                        // title is cleared unless it already shows the "no track" text.
                        case Stopped:
                            resetProgress();
                            updatePlayControls(false);
                            stopBlink();
                            // Clear the status text unless it is the "no track" text
                            if (statusText != null &&
                                    !statusText.equals(Audio173933.this.getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list, so the row markers follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position defaults to 0 when the extra is missing.
                        int startTime = intent.getIntExtra("com.mivorio.dev540217.app647124.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(startTime);
                        // Update the time display
                        setTimeCurrent(TimeFormatter.formatTime(startTime));
                    }
                } else if ("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Get text from service
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the "no track" string; while stopped, a non-empty text
                    // is replaced by an empty title whenever a status other than "no track" is
                    // showing.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio173933.this.getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        // Suppress the update while stopped if a status message is shown
                        if (statusText != null && !statusText.equals(Audio173933.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540217.app647124.broadcast.ERROR".equals(action)) {
                    // Errors replace the title text; a missing message changes nothing.
                    String error = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded lists replace currentPlaylist,
     * keep the stored modes and are matched against the service. A failed load triggers an
     * expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app647124.Audio173933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Did the audio service have a matching playlist already?
                boolean isOriginalPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().hasSameSource(currentPlaylist));

                Playlist.RepeatMode repeatTemp = getRepeatMode();
                Playlist.ShuffleMode shuffleTemp = getShuffleMode();
                // The manager holds the loaded list in a static slot read here; null means nothing
                // to apply.
                Playlist playlist = Audio173933_PlaylistManager.currentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatTemp;
                    currentPlaylist.shuffleMode = shuffleTemp;
                    applyPlaylist(currentPlaylist);
                    setupAdapter();
                    updateModes();
                    // Saving right after loading hands the list with the stored modes back to the
                    // manager.
                    savePlaylist();

                    // Give the player the playlist that was just loaded
                    if (isOriginalPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumeOffset = 0;
                    }
                    // The seek bar is refreshed because the list the service plays may have
                    // changed.
                    updateSeekBar();

                    // Resume blinking
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        restartBlink();
                    }
                }
            } else if ("com.mivorio.dev540217.app647124.Audio173933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist file could not be loaded, so expand the playlist again
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app647124.Audio173933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Did the audio service have a matching playlist already?
                boolean isOriginalPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().hasSameSource(currentPlaylist));

                Playlist.RepeatMode repeatTemp = getRepeatMode();
                Playlist.ShuffleMode shuffleTemp = getShuffleMode();
                Playlist playlist = Audio173933_PlaylistManager.currentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatTemp;
                    currentPlaylist.shuffleMode = shuffleTemp;
                    applyPlaylist(currentPlaylist);
                    setupAdapter();
                    updateModes();

                    if (isOriginalPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.resumeOffset = 0;
                    }
                }
                // The spinner hides whether or not a list arrived.
                hideRefreshAction();
            } else if ("com.mivorio.dev540217.app647124.Audio173933.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app647124.Audio173933.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException on any other text, and the broadcast is then dropped.
                String error = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // STATUS must hold a PlaylistStatus constant name, otherwise the broadcast is
                    // ignored. Only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(error);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Copies the service's position into the seek bar and clock and reposts itself each 1000 ms
     * while the service is playing; the chain ends when playback stops or the service or seek bar
     * reference goes null.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int startTime = audioService.getPosition();
                    if (startTime != -1) {
                        seekBar.setProgress(startTime);
                        // Update the time display
                        setTimeCurrent(TimeFormatter.formatTime(startTime));
                    } else {
                        seekBar.setProgress(startTime);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Checks the cached state of every playlist item in the background
    final class CacheCheckTask extends AsyncTask {
        /**
         * Activity whose playlist, cache service and audio service the scan reads.
         */
        Audio173933 activity;

        /**
         * Walks every playlist item off the main thread and updates its cache record. With a
         * player present it also marks the playing item as streaming, playing or paused and stops
         * items that no longer play; the return value says whether anything changed.
         */
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                // isAvailable feeds the existence check of cached files; isDownloadAllowed decides
                // whether queued downloads are resumed.
                boolean checkDeleted = NetworkState.isAvailable();
                boolean isConnectedWifi = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.currentPlaylist.hasSameSource(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and the current-item branch below also requires isSamePlaylist, so no row is
                    // marked as playing.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.getCount();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            // Has this file been cached already?
                            String url = audioItem.uri;
                            // Track identity, not list position, decides which row is current, so
                            // the match holds after a shuffle.
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem item = activity.cacheService.getItem(url);
                                // Check whether the cached file is still there
                                if (item.cached) {
                                    boolean cachedExists = checkDeleted && activity.isCachedFile(url);
                                    if (!cachedExists) {
                                        // The file is not available
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                                // Check whether the preload was postponed pending connection to Wi-Fi
                                CacheItem.CacheState state = item.state;
                                // A download queued while waiting for Wi-Fi is resumed without
                                // autoplay once downloads are allowed, and only for downloadable
                                // items that are not live streams.
                                if (isConnectedWifi && state == CacheItem.CacheState.QUEUED) {
                                    // Resume the download
                                    boolean autoPlay = false;
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, autoPlay);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming is set to STOPPED
                                    // once its item is no longer the service's current one.
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        // No longer playing
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Is this the currently playing URL?
                            if (isSamePlaylist && isCurrentItem) {
                                // The service's live state overrides any record written above, so
                                // the current item ends up streaming, playing or paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Not playing yet
                    int count = activity.currentPlaylist.getCount();
                    // Without a player only cached files are checked; no play state is touched.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            // Has this file been cached already?
                            String url = audioItem.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem item = activity.cacheService.getItem(url);
                                if (item.cached) {
                                    // Check whether the cached file is still there
                                    boolean cachedExists = checkDeleted && activity.isCachedFile(url);
                                    if (!cachedExists) {
                                        // The file is not available
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed so onPostExecute can read it back through the untyped AsyncTask
            // interface.
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread; the list is redrawn only when a record changed and the task was
         * not cancelled.
         */
        protected void onPostExecute(Object obj) {
            // Refresh the list if anything changed
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected void onCancelled() {
        }
    }
}
