/*
 * Drives one audio playlist screen: it builds or loads the playlist, lists it in a RecyclerView
 * and sends play, pause, stop, next and previous requests to AudioService as intents while staying
 * bound to it to read its state. Loading, saving and expansion of the playlist go through
 * Audio173932_PlaylistManager, whose broadcasts replace the playlist and hand it to the service
 * through transferPlaylistState. AudioService broadcasts update the title, seek bar, play and
 * pause buttons and the blinking time, but only while the shown playlist has the same source as
 * the service's. Per-track context menus offer a track info dialog, sharing, tone setting behind
 * permission checks, and cache actions. Shuffle and repeat modes are kept in shared preferences
 * and applied to each playlist that arrives.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio173932 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean autoPlayEnabled = true;

    /**
     * -1 means not yet read; onCreate fills it from AppColors.
     */
    int defaultColor = -1;
    private String statusText;

    /**
     * Tone request parked while a permission dialog or the settings screen is open: pendingAction
     * holds a PERMISSIONS_REQUEST_* code and pendingTrackIndex the row. Both go back to -1 when
     * the request is finished, refused or cancelled, and onActivityResult resumes a request only
     * when both are set.
     */
    private int pendingAction = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last toolbar swatch other than -1, used as the background of the music controls.
     */
    private int swatchColor;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoadTask pendingCache;
    /**
     * Cache scan task; onStop cancels it and clears the reference so the loop in doInBackground
     * sees isCancelled and stops early.
     */
    private CacheStateTask cacheTask;
    /**
     * Flipped on each blink tick; the current time view is made visible when it is true and
     * invisible when it is false, before the flip.
     */
    private boolean blinkVisible = false;

    /**
     * Starting ARGB tints for the controls and indicators; applyThemeColors replaces both once the
     * theme or toolbar swatch is known.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Track info dialog state. trackInfoAvailable says the dialog is up, the track* strings are
     * its contents, and trackInfoScrollY is its scroll offset. onSaveInstanceState saves all of
     * them and onCreate reads them back so a recreated screen shows the same dialog.
     */
    boolean trackInfoAvailable;
    int trackInfoScrollY;
    String trackTitle, trackAlbum, trackArtist, trackYear, trackComment, trackUrl;
    /**
     * Item whose lookup is running, or is due once dialog 3 is prepared; it is saved under
     * GETTING_TRACK_INFO so a recreated screen can start the lookup again.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; cancelled from the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Saved and restored under the LastBad7Html key; hasNewHtml compares live stream uris against
     * it before a new metadata lookup.
     */
    volatile String metadataErrorMessage;

    /**
     * True when the resource arrays give an expandable playlist; it decides whether onStop saves
     * the playlist file and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, onServiceConnected or refreshList starts track 0 and then clears it; onCreate
     * resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * Set when refresh progress was asked for before the options menu existed; onCreateOptionsMenu
     * then replays showRefreshButton.
     */
    private boolean progressStartPending;
    /**
     * Whether the refresh menu item is kept in the options menu.
     */
    private boolean refreshNeeded;

    /**
     * serviceStarting is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false and onStop unbinds when either is set, so
     * one start and stop cycle holds at most one binding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    // Whether ringtone menu option displayed
    private boolean ringtoneAllowed = false;
    // Whether notification menu option displayed
    private boolean notificationAllowed = false;
    // Whether alarm menu option displayed
    private boolean alarmAllowed = false;
    // Whether share menu option displayed
    private boolean shareAllowed = true;
    // Whether share item shown on action bar
    private boolean shareMenuEnabled = true;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    /**
     * Views are looked up lazily. titleView is set back to null when a track is started and in
     * onStop, so that the next updateSeekBar call writes the now-playing text again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Refresh menu item from the last onCreateOptionsMenu, or null when refreshNeeded was false;
     * its action view is expanded and collapsed to show refresh progress.
     */
    private MenuItem refreshItem;
    private Toast toast = null;
    /**
     * Display rotation read in onCreate, or -1 when no display was returned.
     */
    private int rotation = -1;

    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry with its group and uses the
     * track index as the item id, and onContextItemSelected dispatches on the group.
     */
    private static final int ringtoneMenuGroup = 1;
    private static final int notificationMenuGroup = 2;
    private static final int alarmMenuGroup = 3;
    private static final int shareMenuGroup = 4;
    private static final int commonMenuGroup = 6;
    private static final int downloadGroup = 11;
    private static final int downloadNoAutoPlayGroup = 12;
    private static final int clearDownloadQueueGroup = 13;
    private static final int playNowGroup = 14;
    private static final int playStartGroup = 15;
    private static final int pauseGroup = 16;
    private static final int stopPlayGroup = 17;
    private static final int resetPlayGroup = 18;
    private static final int deleteFromCacheGroup = 19;

    /**
     * Dialog ids for the track info dialog and the progress dialog shown while track info is being
     * fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Permission request codes; they are also stored in pendingAction and later select the tone
     * type for startSetRingtone.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * One day: 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before it is widened
     * to long.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;

    /**
     * Shared preferences file holding the shuffle mode name under PLAYLIST_MODE_KEY and the repeat
     * mode name under REPEAT_MODE_KEY.
     */
    private static final String APP_SHARED_PREFS_KEY = "com.mivorio.dev540217.app647124.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Bundle key for pendingItem in the saved instance state.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Cache index file requested from the cache service and playlist file passed to the playlist
     * manager on load, save and expand.
     */
    private static final String Audio173932_CACHE_FILE_NAME = "Audio173932_cache.dat";
    private static final String Audio173932_PLAYLIST_FILE_NAME = "Audio173932_playlist.json";

    /**
     * Created with the activity, so runnables posted from lookup callbacks run on the thread that
     * created the screen and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    private static MivorioActivity.NavigationHelper parentHelper = new MivorioActivity.NavigationHelper();

    // The Blinker is used to blink "current time" when paused
    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Does nothing until currentTimeView has been looked up.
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

    // Connection to the audio service, which plays the tracks
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is taken from the binder's service field; the cast expects the binder to
            // be a ServiceBinder holding an AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updateSeekBar();
            // A service paused on this screen's playlist makes the current time blink again after
            // rebinding.
            if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // The service adopts this screen's playlist when it holds none or an empty one. When
            // it already holds one from the same source, the screen switches to the service's
            // instance and gives it to the adapter, so both share one list and one current index.
            // A playlist from another source in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.getCount() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumeOffset = 0;
                    audioService.setResuming(false);
                } else if (playlist.hasSameSource(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.resumeOffset = 0;
                    audioService.setResuming(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A pending refresh starts track 0 now that the service is connected, then is
                // cleared.
                if (refreshPending) {
                    playTrack(0);

                    refreshPending = false;
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared here; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Keeps cacheService and cacheServiceBound in step with the cache service binding;
     * pendingCache is dropped when the service goes away.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            // The cache index is read from Audio173932_cache.dat as soon as the binding is up.
            cacheService.requestCache(Audio173932_CACHE_FILE_NAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCache = null;
        }
    };

    private boolean cacheServiceBound;

    // Used to periodically update the current time (while in play mode)
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 shows 0:00 instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Reposts itself every second only while the service is playing, so the loop ends
                // on pause or stop; updateSeekBar starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. With a title, artist, album and year follow in brackets,
     * each left out when empty; for example title Song, artist Band and album Live give Song
     * (Band, Live). Without a title the text is the uri, or empty when the uri is empty too, and
     * the uri is not appended a second time. A non-empty result is wrapped in the listening_to
     * string; an empty one is returned as is, so the callers fall back to the app name.
     */
    private String describeItem(AudioItem item) {

        String result;
        if (item == null || (item.title == null) || (item.title.length() <= 0)) {
            if (item != null && item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            } else {
                result = "";
            }
        } else {
            result = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear) {
                result += " (";
                if (hasArtist) {
                    result += artist;
                    if (hasAlbum) {
                        result += (", " + album);
                    }
                    if (hasYear) {
                        result += (", " + year);
                    }
                } else if (hasAlbum) {
                    result += album;
                    if (hasYear) {
                        result += (", " + year);
                    }
                } else if (hasYear) {
                    result += year;
                }
                result += ")";
            }

            // With a title the uri is added after one space only when hasWebLink is true; for
            // example Song (Band) with a link becomes Song (Band), a space and the uri.
            if (item.hasWebLink()) {
                if (result.length() > 0) {
                    result += " ";
                }
                result += item.uri;
            }
        }

        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Sets a ringtone, notification or alarm tone for a track once WRITE_EXTERNAL_STORAGE is held.
     * With the permission it calls startSetRingtone at once and clears the parked request. Without
     * it, the code and index stay parked and either a rationale dialog or the system prompt
     * follows, and the answer arrives in onRequestPermissionsResult. For example
     * PERMISSIONS_REQUEST_ALARM with track 4 ends in startSetRingtone(4, TYPE_ALARM).
     */
    private void requestStoragePermissionForTone(int permissionsRequest, int trackIndex) {

        pendingAction = permissionsRequest;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog shows first only when the system asks for one; otherwise the
            // permission prompt opens directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE: {
                                // pendingAction is used as the request code, so
                                // onRequestPermissionsResult can tell which tone type was asked
                                // for.
                                ActivityCompat.requestPermissions(Audio173932.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingAction);
                                break;
                            }
                            default:
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingAction = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionsRequest);
            }
        } else {
            // An unknown request code starts nothing, but the parked request is still cleared
            // below.
            switch (permissionsRequest) {
                case PERMISSIONS_REQUEST_RINGTONE:
                    // Permission granted
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_NOTIFICATION:
                    // Permission granted
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_ALARM:
                    // Permission granted
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingAction = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the manager's LOAD action for the playlist file with maxAgeMillis as the
     * MAX_AGE_MILLISECS extra; onCreate passes 0 in place of one day while track info is being
     * restored. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * NOT_LOADED starts a new expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173932.PlaylistManager.action.LOAD", null, this,
                Audio173932_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", Audio173932_PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Takes the outcome of a live stream metadata lookup, or TrackResult.empty() when
     * onPrepareDialog skips the lookup. It clears the running task at once, then on the handler
     * thread closes the progress dialog, fills the track info fields and opens the dialog. Artist,
     * album and year stay blank and the url is the item's uri.
     */
    void handleMetadataResult(final AudioItem item, final TrackResult result) {

        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String crlf = System.getProperty("line.separator");
                    // A null or empty result gives only the item title and an empty comment block.
                    if (result == null || (result == TrackResult.empty())) {
                        trackTitle = item.title;
                        trackComment = "";
                    } else {
                        String newTitle = result.getSongTitle();
                        if (newTitle.length() > 0) {
                            // For example item title Radio One with song title Tune gives Radio
                            // One, a blank line, then Tune; an empty song title leaves just Radio
                            // One.
                            trackTitle = item.title + crlf + crlf + newTitle;
                        } else {
                            trackTitle = item.title;
                        }
                        // The comment block is the online or offline string followed by lines for
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each joined by the system line separator.
                        trackComment = (result.online != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + crlf
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crlf
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + crlf
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackUrl = item.uri;
                    trackInfoScrollY = 0;
                    trackInfoAvailable = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button in primaryColor for SHUFFLE; SEQUENTIAL and any other mode set the
     * shuffle icon and tint it in secondaryColor. The SHUFFLE case keeps whatever drawable is
     * already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the screen's playlist and the service's playlist, stores its
     * name under PLAYLIST_MODE_KEY and shows msg when it is non-empty. The service's list is
     * shuffled separately only when there is no screen playlist or hasSameOrder reports that the
     * two lists differ in order.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = (audioService == null) ? null : audioService.getPlaylist();
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.hasSameOrder(playlist))) {
                p.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(APP_SHARED_PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes before returning, so getShuffleMode reads the new mode straight
                // after.
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in primaryColor;
     * OFF or any other mode shows the repeat icon in secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service through setRepeatMode and on the screen's playlist,
     * stores its name under REPEAT_MODE_KEY and shows msg when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(APP_SHARED_PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share okListener, which tells them apart by its which argument; cancelListener
     * handles a dialog that is cancelled without a button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows one of play and pause: pause only when playing is true and the service holds this
     * screen's playlist source, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only when the cache service is connected, the uri is non-empty and a file exists at the
     * path the service gives for that uri.
     */
    private boolean cacheFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * True for a non-null uri that differs from metadataErrorMessage.
     */
    private boolean hasNewHtml(String newHtml) {

        return newHtml != null && !newHtml.equals(metadataErrorMessage);
    }

    /**
     * Parks the tone request and asks the user to open the system write-settings screen for this
     * package. The result comes back in onActivityResult with WRITE_SETTINGS_REQUEST, which goes
     * on to the storage permission step when writing is now allowed.
     */
    private void requestWriteSettingsPermission(int returnCode, final int trackIndex) {
        pendingAction = returnCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev540217.app647124"));
                                startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Permission denied
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Permission denied
                        pendingAction = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the loaded playlist to the service, keeping the track the service is on
    private void transferPlaylistState(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's list already equals the screen's list no search is done. A
                // service list from another source makes the method return without giving the
                // service anything.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.hasSameSource(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's index is -1 or no longer points at its current item, the
                    // item is searched in the new list, first as an item and then by uri. For
                    // example, with the service on index 3 showing an item now at index 5, the new
                    // list becomes current at 5.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        // We found our current track in the new playlist
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the list
                // replaces the service's, and resumeOffset is reset.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumeOffset = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the current one instead of
     * stacking separate toasts.
     */
    private void showToast(String msg) {

        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Sets primaryColor from the argument, or for -1 from the toolbar theme's text color, keeping
     * the previous value when there is no toolbar theme. secondaryColor is derived from the theme,
     * then the transport buttons, title and times are tinted in primary and the shuffle and repeat
     * icons in secondary.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            // No color, use toolbar theme's primary color, if available
            int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbar_theme));
            }
        } else {
            this.primaryColor = primaryColor;
        }
        // Without a toolbar theme the secondary color is the same as the primary one.
        secondaryColor = this.primaryColor;
        int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbar_theme), this.primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Hands the chosen track to SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type. Before that it checks that external storage is mounted, that there is
     * a playlist, that the index gives an item, that it is not a live stream, and for
     * TYPE_RINGTONE that the device has telephony; each failed check shows a long toast instead.
     */
    private void startSetRingtone(final int positionInPlaylist, final int type) {
        // Check if we can write to external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(positionInPlaylist) ? playlist.getItem(positionInPlaylist) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio173932.this, getString(R.string.unable_to_set_live_stream, getToneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(Audio173932.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(Audio173932.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio173932.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio173932.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio173932.this, getString(R.string.unable_to_set_no_external_storage, getToneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Makes position current in the screen playlist. When the adapter has an item there and the
     * service exists, it hands the whole playlist to the service and sends the play action with
     * the index. If the service is not bound yet, the same intent is used to bind it, and
     * onServiceConnected then syncs the seek bar; otherwise the bar is synced at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumeOffset = 0;
            audioService.setResuming(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping titleView makes the next updateSeekBar call write the now-playing text for
            // the new track.
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string; any other value throws
     * IllegalArgumentException, so callers pass only the three tone types.
     */
    private String getToneTypeLabel(int toneType) {

        String toneTypeLabel;

        switch (toneType) {
            case RingtoneManager.TYPE_RINGTONE:
                toneTypeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                toneTypeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                toneTypeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + toneType);
        }
        return toneTypeLabel;
    }

    /**
     * statusText keeps the last text even when the view is missing, so it can be saved, restored
     * and compared against the no_track string.
     */
    private void setTitleText(String text) {

        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks Audio173932_PlaylistManager to expand the playlist again from the resource arrays and
     * save it to Audio173932_playlist.json. The seed list carries the stored shuffle and repeat
     * modes and is handed over through the static setter before the service starts. The answer
     * arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void loadExpandedPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173932.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio173932_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio173932/playlist_647124_540217_173932";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio173932_PlaylistManager.setCurrentPlaylist(expander.toPlaylist());
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio173932_track_files);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio173932_track_titles);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio173932_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio173932_track_types);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", Audio173932_PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Creates the adapter on the first call or points the existing one at the current playlist,
     * then scrolls to the saved listIndex. When refreshPending is set and both playlist and
     * service exist, track 0 starts if the service is stopped or is paused on a list from another
     * source, and the flag is cleared after that check.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio173932));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                int listIndex = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean same = playlist.hasSameSource(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads the stored mode name with OFF as default. valueOf does not return null, so the
     * playlist and service fallbacks run only when no preferences object comes back; a stored name
     * that matches no constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(APP_SHARED_PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode for the stored shuffle mode, with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(APP_SHARED_PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Saves the first fully visible row (0 when none is), plus the playlist's player state name
     * and current index, to this activity's private preferences; refreshList reads listIndex back.
     * Nothing is saved before the layout manager exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True when the service's list has the same source as this screen's; it gates broadcast
     * handling, seek bar enabling and whether prev and next go to the service.
     */
    private boolean isPlayingPlaylist() {

        return audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from M on; on older versions writing settings counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The time view is made visible after stopping so a blink cycle cannot leave it hidden.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts as a phone when there is no TelephonyManager or its phone type is anything other than
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view to show progress; when the menu is not built yet,
     * progressStartPending makes onCreateOptionsMenu do it later.
     */
    private void showRefreshButton() {
        if (refreshItem != null) {
            // Prepare the refresh menu item for expand progress
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Collapses the refresh progress and clears the pending start; called when expansion finishes
     * or fails and from onStop.
     */
    void finishTrackInfoRequest() {
        if (refreshItem != null) {
            // Stop the expand progress animation
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;
    }

    /**
     * The fetch is over, so the cancel listener and onSaveInstanceState no longer see it.
     */
    void updateTrackInfoDialog() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * A new track info always opens scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks up the seek bar again and syncs it with the service. It is disabled when there is no
     * service or the service plays another list. Otherwise, once the service is prepared, max,
     * position, both times and the title come from the service, a user drag seeks, and the
     * one-second updater starts while playing. The play and pause buttons follow the service's
     * playing state.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                // Until the service is prepared only the progress is zeroed; max and times wait
                // for a later call.
                if (!audioService.isPrepared()) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration());
                    // Only set the title if it isn't already showing
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act here; setProgress calls from the updater and the
                        // broadcasts arrive with fromUser false.
                        if (fromUser) {
                            if (audioService != null) {
                                // While another list plays, dragging changes only the shown time.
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

                });
                // Set play button
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Hands the playlist over through Audio173932_PlaylistManager.setCurrentPlaylist before
     * starting the SAVE action with the playlist file name.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173932.PlaylistManager.action.SAVE", null, this,
                Audio173932_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", Audio173932_PLAYLIST_FILE_NAME);
        Audio173932_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Both indicators are drawn from the stored modes, not from the playlist fields.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions are ignored; any other tapped row is played.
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
     * Builds the context menu for a valid row. Each entry uses its group for the action and the
     * track index as item id, which onContextItemSelected reads back. The track info entry appears
     * only when the row has an item, and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(commonMenuGroup, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(ringtoneMenuGroup, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(notificationMenuGroup, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(alarmMenuGroup, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(shareMenuGroup, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio173932_activity_title);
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
        return parentHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a tone request is parked,
     * it moves on to the storage permission step; if not, the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingAction != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionForTone(pendingAction, pendingTrackIndex);
                }
            } else {
                pendingAction = -1;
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
     * Dispatches the control bar buttons. Shuffle switches between SEQUENTIAL and SHUFFLE, and
     * repeat steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each change with a toast.
     */
    @Override
    @SuppressWarnings("boxing")
    public void onClick(View v) {

        if (v != null) {
            switch (v.getId()) {
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            // Playlist repeat is currently off
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            // Repeating single track - next is repeat all
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            // Repeating all songs in the playlist - next is repeat
                            // off
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                // Play gives the service this screen's playlist and starts it at the playlist's
                // current index, or 0 without a playlist, with PLAYER_TYPE 0.
                case R.id.play:
                    if (audioService != null) {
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
                // Prev and next go to the service while it plays this list; otherwise they only
                // move the screen playlist's current index and redraw the rows.
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }

    /**
     * The item id is the track index set in onCreateItemContextMenu, and the group picks the
     * action; unknown groups and INVALID_POSITION go to the superclass.
     */
    @Override
    @SuppressWarnings("boxing")
    public boolean onContextItemSelected(MenuItem item) {

        boolean consumed = true;
        // The item's item ID parameter is the ID of the item that was selected.
        int trackIndex = item.getItemId();
        if (trackIndex != AdapterView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                case shareMenuGroup:
                    if (shareAllowed) {
                        // Build a sharable item string
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String name = describeItem(audioItem);
                                // An item that gives no text falls back to listening_to with the
                                // app name.
                                if (name.length() == 0) {
                                    name = getString(R.string.listening_to, AppColors.getAppName(this, defaultColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, name);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case ringtoneMenuGroup:
                    // Set this song as the user's ringtone
                    if (ringtoneAllowed) {
                        // A tone entry needs write-settings access first and then the storage
                        // permission; each step keeps the type and index parked until the user
                        // answers.
                        if (canWriteSettings()) {
                            requestStoragePermissionForTone(PERMISSIONS_REQUEST_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case notificationMenuGroup:
                    // Set this song as the user's notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForTone(PERMISSIONS_REQUEST_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case alarmMenuGroup:
                    // Set this song as the user's alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForTone(PERMISSIONS_REQUEST_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, trackIndex);
                        }
                    }
                    break;

                case downloadGroup:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        // Live streams and items that are not downloadable are skipped. With the
                        // cache service connected the download is asked for directly; otherwise a
                        // DOWNLOAD intent starts the service with the uri and AUTOPLAY true.
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(ai.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case downloadNoAutoPlayGroup:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        // Same as the group above, but the intent carries AUTOPLAY false and the
                        // direct call passes false as its last argument.
                        if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(ai.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case clearDownloadQueueGroup:
                    if (playlist != null && cacheService != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            cacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                case playNowGroup:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case playStartGroup:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case pauseGroup:
                    // Pause and stop act only when the service plays this list and the chosen row
                    // is its current track; resume state is cleared first.
                    if (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumeOffset = 0;
                        audioService.setResuming(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case stopPlayGroup:
                    if (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumeOffset = 0;
                        audioService.setResuming(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Reset seeks to 0 when the row is the playing track, and with the cache service
                // connected stores 0 as the row's saved progress. The rows are redrawn only when
                // one of these was done.
                case resetPlayGroup:
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.resumeOffset = 0;
                            audioService.setResuming(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case deleteFromCacheGroup:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(ai.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", ai.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // The item is parked in pendingItem and dialog 3 is shown; onPrepareDialog starts
                // the lookup from there.
                case commonMenuGroup: {
                    AudioItem audioItem = (playlist == null) ? null : playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    break;
                }
                default:
                    consumed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Inflates the music controls into their stub, wires the buttons to onClick, sets up the list
     * and restores track info and refresh state from savedInstanceState. Then it obtains the
     * playlist: an expandable one is loaded from its file through the manager service, and a plain
     * one is built at once from the resource arrays. When the manager is already loading, only the
     * expandable and refresh flags are set and the list arrives through the manager's broadcasts.
     */
    @SuppressWarnings("boxing")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio173932_activity_title);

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppColors.getAppNameId(this);
        }

        boolean getInfo = false;
        if (savedInstanceState != null) {
            this.trackInfoAvailable = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.metadataErrorMessage = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A restored pending lookup or open dialog counts as track info in progress, which
            // makes the load below pass 0 as its max age.
            getInfo = pendingItem != null || trackInfoAvailable;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackComment = savedInstanceState.getString("TrackInfoShoutcast");
            trackUrl = savedInstanceState.getString("TrackInfoUrl");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // When the manager reports a load in progress, no new load or build is started here.
        if (!Audio173932_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio173932_track_types, R.array.Audio173932_track_files);
            if (playlistExpandable) {
                // Try to load a previously expanded playlist
                refreshNeeded = true;
                loadPlaylist(!trackInfoAvailable && !getInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio173932/playlist_647124_540217_173932";
                expander = expander.addTracks(this, R.array.Audio173932_track_files, R.array.Audio173932_track_titles, R.array.Audio173932_track_descriptions, R.array.Audio173932_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.toPlaylist();
                refreshList();
            }
        } else {
            // Only a fresh start works out expandability again; after recreation the restored
            // flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio173932_track_types, R.array.Audio173932_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio173932_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Builds the two dialogs; their contents are filled in onPrepareDialog each time they are
     * shown. Cancelling the progress dialog while a lookup runs cancels the task, clears the
     * request and removes the dialog, so the next show builds a new one.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        ProgressDialog pd;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both ways of closing clear trackInfoAvailable, so the dialog is not
                        // restored after recreation.
                        trackInfoAvailable = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoAvailable = false;
                    }
                }).create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
                pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Share is pinned to the action bar with its icon when shareMenuEnabled is set and removed
     * otherwise. Refresh is kept only when refreshNeeded, and progress asked for before the menu
     * existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int menuIconRes = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(menuIconRes);

                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshButton();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running lookup and drops the service reference; the binding itself is released in
     * onStop.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Share text prefers the service's now-playing text, skipped when it is the no_track string,
     * and adds the current item's uri when it has a web link. Without a prepared service it
     * describes the playlist's current item, and empty text falls back to listening_to with the
     * app name.
     */
    @SuppressWarnings("boxing")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String name = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && (!title.equals(getString(R.string.no_track)))) {
                        name = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebLink()) {
                        if (name.length() > 0) {
                            name += " ";
                        }
                        name += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    name = describeItem(playlist.getCurrentItem());
                }
                if (name.length() == 0) {
                    name = getString(R.string.listening_to, AppColors.getAppName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, name);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Refresh saves the scroll position first, then starts a new expansion.
            case R.id.refresh:
                savePreferences();
                loadExpandedPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Shuffle entries apply the mode but report the item as not consumed, so the
            // superclass handles it too.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            // Repeat entries are applied only when there is a playlist; without one they go to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playlist state every time the screen goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog from the saved fields each time it is shown, hiding the heading,
     * rule and text of each empty field. For dialog 3 it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (trackInfoAvailable && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        textView.setText(trackTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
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

                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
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

                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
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

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackComment != null && trackComment.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackComment);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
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

                // This screen shows the track's address in place of a description.
                view = trackInfoView.findViewById(R.id.description_heading);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                view2 = trackInfoView.findViewById(R.id.description_line);
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.url_heading);
                view2 = trackInfoView.findViewById(R.id.url_line);
                textView = (TextView) trackInfoView.findViewById(R.id.url_text);
                if (trackUrl != null && trackUrl.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackUrl);
                        textView.setVisibility(View.VISIBLE);
                        // The saved offset is applied through post so it runs after the dialog has
                        // been laid out, which lets a restored dialog come back at the same scroll
                        // position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {

                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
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
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // With no parked item there is nothing to look up, so TrackInfoErrorRunnable is posted
            // in place of a lookup.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            } else {
                // Live streams are queried only when their uri differs from metadataErrorMessage;
                // otherwise the dialog opens with the title alone.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask fetcher = new MetadataFetchTask(new MetadataCallback(this, item));
                        infoTask = fetcher;
                        fetcher.execute(new String[]{item.uri});
                    } else {
                        handleMetadataResult(item, TrackResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
                    // Assets are opened through the asset manager, prefixed by the playlist folder
                    // when it has one; for example folder music and uri a.mp3 open music/a.mp3.
                    // Other items are read from their uri by FileTrackInfoTask.
                    if (item.isAsset()) {
                        AssetTrackInfoTask fetcher = new AssetTrackInfoTask(callback);
                        infoTask = fetcher;
                        try {
                            String uri = item.uri;
                            String assetFolderName = (playlist == null) ? null : playlist.folder;
                            if (assetFolderName != null && !"".equals(assetFolderName)) {
                                uri = assetFolderName + "/" + uri;
                            }
                            fetcher.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the request is cleared and
                            // TrackInfoDefaultsRunnable is posted for the item.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoDefaultsRunnable(this, item));
                            }
                        }
                    } else {
                        FileTrackInfoTask fetcher = new FileTrackInfoTask(callback);
                        infoTask = fetcher;
                        fetcher.execute(new String[]{item.uri});
                    }
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes; an unknown repeat
     * mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                MenuItem menuItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        menuItem = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        menuItem = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        menuItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant for one of the three tone codes starts that tone for the parked index, and a denial
     * does nothing more. The parked request is cleared after every result, including codes passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingAction = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, reads the manager's stored status: EXPANDED starts a new
     * expansion, SAVED reloads the file with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio173932_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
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

    /**
     * Saves the track info state under the keys onCreate reads, including the dialog's current
     * scroll offset while it is open, so a recreated screen reopens the same dialog or restarts
     * the lookup.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        // The item is saved only when present, so onCreate reads null and starts no lookup
        // otherwise.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", metadataErrorMessage);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoAvailable);
        if (trackInfoAvailable && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackComment);
        savedInstanceState.putString("TrackInfoUrl", trackUrl);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless a binding exists or is on its way, and registers the service,
     * ringtone and playlist manager receivers, each only when it is not already registered; onStop
     * unregisters them. The seek bar is synced last.
     */
    @Override
    @SuppressWarnings("boxing")
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev540217.app647124.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev540217.app647124.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev540217.app647124.Audio173932.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.mivorio.dev540217.app647124.Audio173932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev540217.app647124.Audio173932.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev540217.app647124.Audio173932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev540217.app647124.Audio173932.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, iFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is saving or expanding,
     * cancels the cache scan, unbinds the service, unregisters the receivers and stops blinking.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio173932_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking restarts from onServiceConnected when the service is bound again in onStart.
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        finishTrackInfoRequest();
    }

    /**
     * A swatch of -1 leaves the control background unchanged; the text color is applied in either
     * case, and -1 there means the toolbar theme's color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Reacts to the manager's broadcasts. LOADED and EXPANDED take the manager's current playlist,
     * apply the stored repeat and shuffle modes, align it with the service, then refresh the list
     * and indicators. NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING ends the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app647124.Audio173932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // pushToService is worked out against the old list, before playlist is replaced:
                // the service gets the new list only when it held none or held one from the same
                // source.
                boolean pushToService = audioService == null ? false : (audioService.getPlaylist() == null
                        || audioService.getPlaylist().hasSameSource(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio173932_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaylistState(playlist);
                    refreshList();
                    updateIndicators();
                    // A loaded list is saved right away; the EXPANDED branch does not save it
                    // here.
                    savePlaylist();
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumeOffset = 0;
                    }
                    updateSeekBar();
                    // A service paused on this list starts the time blinking again after the
                    // reload.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev540217.app647124.Audio173932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadExpandedPlaylist();
            } else if ("com.mivorio.dev540217.app647124.Audio173932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean pushToService = audioService == null ? false : (audioService.getPlaylist() == null
                        || audioService.getPlaylist().hasSameSource(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Audio173932_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaylistState(playlist);
                    refreshList();
                    updateIndicators();
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumeOffset = 0;
                    }
                }
                finishTrackInfoRequest();
            } else if (!"com.mivorio.dev540217.app647124.Audio173932.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev540217.app647124.Audio173932.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR broadcast reaches this branch; a missing status or one that names
                // no PlaylistStatus ends the handling.
                String statusString = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING:
                            finishTrackInfoRequest();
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
     * Ignores every broadcast while the service plays another list. STATE_CHANGED sets title,
     * buttons, blinking and seek bar for the new state and redraws the rows; POSITION_CHANGED
     * moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows the message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState constant name, or the broadcast is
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
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stopped service clears the title unless it already shows the
                            // no_track string.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app647124.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                } else if ("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows no_track; non-empty text received while the
                    // service is stopped is blanked unless the title shows no_track.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTitleText(text);
                } else if (!"com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev540217.app647124.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings the cache service's records in line with the
     * files and the player, returning whether anything changed so onPostExecute can redraw the
     * list. owner has to be set before execute, since every step reads through it.
     */
    final class CacheStateTask extends AsyncTask {

        Audio173932 owner;

        @Override
        protected final Object doInBackground(Object[] arg0) {
            boolean changed;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean networkAvailable = NetworkState.isAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // currentTrack here means the service plays this list, not that a given row is
                    // current.
                    boolean currentTrack = owner.playlist.hasSameSource(owner.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is used, so no item
                    // here counts as the current one.
                    AudioItem currentItem = currentTrack ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.getCount();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String audioFile = item.uri;
                            boolean sameItem = item.isSameTrack(currentItem);
                            if (owner.cacheService.contains(audioFile)) {
                                CacheItem cacheItem = owner.cacheService.getItem(audioFile);
                                // Invalidate entries whose cached file is not really there
                                if (cacheItem.cached && !(networkAvailable && owner.cacheFileExists(audioFile))) {
                                    owner.cacheService.setCached(audioFile, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when auto download is allowed;
                                // PLAYING or STREAMING entries that are not the service's current
                                // track go back to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentTrack || !sameItem)) {
                                    owner.cacheService.setStatus(audioFile, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track then gets STREAMING, PLAYING or PAUSED from the
                            // service, so its state overrides the reset above.
                            if (currentTrack && sameItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(audioFile, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.cacheService.setStatus(audioFile, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(audioFile, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // The service is shut down, only check the cached files
                    int trackCount = owner.playlist.getCount();
                    changed = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String audioFile = item.uri;
                            if (owner.cacheService.contains(audioFile) && owner.cacheService.getItem(audioFile).cached
                                    && !(networkAvailable && owner.cacheFileExists(audioFile))) {
                                owner.cacheService.setCached(audioFile, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean changedBool = (Boolean) result;
            // Redraws only after a scan that finished without cancellation and changed something.
            if (!isCancelled() && changedBool.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
