/*
 * Drives a music screen that lists a playlist in a RecyclerView, controls playback through a bound
 * AudioService, and offers per-track sharing, sound-setting and track-info actions. The playlist
 * is built from resource arrays in onCreate. When it is expandable, Audio173945_PlaylistManager
 * loads, expands and saves it instead, handing it back through a static getter and a broadcast to
 * PlaylistManagerReceiver. The playlist field is reconciled with the service's copy by source,
 * while shuffle and repeat modes live in shared preferences. onStart binds the service and
 * registers three receivers and onStop undoes both, so those calls must stay paired.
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

public class Audio173945 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Request codes for the storage permission prompt, one per sound type.
     * requestStoragePermissionFor passes the type itself as the request code, and
     * onRequestPermissionsResult switches on it to call setAsSound with the matching
     * NOTIFICATION_TYPE value.
     */
    static final int REQUEST_PERMISSION_RINGTONE = 1;
    static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and continues
     * with the storage step only if writing is now allowed and a type and a track are both still
     * pending.
     */
    static final int REQUEST_PERMISSION_SETTINGS = 50;
    /**
     * Ids for the managed dialogs opened with showDialog. DIALOG_TRACK_INFO displays the trackInfo
     * fields, and DIALOG_GETTING_TRACK_INFO is the progress dialog that starts the fetch when it
     * is prepared.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These equal RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM (1, 2 and 4),
     * which lets getSoundTypeName switch on the platform constants. Any other value passed there
     * makes it throw IllegalArgumentException.
     */
    static final int NOTIFICATION_TYPE_RINGTONE = 1;
    static final int NOTIFICATION_TYPE_NOTIFICATION_SOUND = 2;
    static final int NOTIFICATION_TYPE_ALARM = 4;

    private static boolean sFirstRun = true;
    /**
     * Shared by all instances. isParentReachable asks it whether the parent screen can be reached
     * with the "material" key.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy. It stays null until the
     * first bind completes, which is why every use checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set only by cacheConnection. While it is null, isCachedFileSaved returns false and
     * CacheStatusTask changes nothing. The download and delete context actions then fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheLoadTask cacheServiceHelper;
    /**
     * Cancelled and dropped in onStop; the isCancelled checks inside its loops end a scan that is
     * still running.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * -1 means not yet resolved. onCreate fills it from AppColors.getAppNameId, and both share
     * actions pass it to AppColors.getAppName for the fallback text.
     */
    int themeColor = -1;

    /**
     * Carry a sound request across the asynchronous permission steps: the sound type as a
     * REQUEST_PERMISSION code and the playlist index. -1 in either means nothing is pending. They
     * are reset after a grant, a denial or a cancelled dialog, and onActivityResult resumes only
     * when both are set.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Created lazily by showToast and then reused, so each new message replaces the text of the
     * toast already on screen instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Starting tints for the controls until applyColorTheme runs in onCreate. It sets both again
     * when the toolbar swatch arrives, and the shuffle and repeat indicators read them on every
     * mode change.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound becomes true once onServiceConnected has run, and serviceBindRequested from the
     * bindService call onward. onStop unbinds when either is set, so a bind still in flight is
     * released too. It then resets both so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Gate the context-menu entries both when the menu is built and again when an entry is chosen.
     * With these starting values only the info and share entries appear.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * Context-menu group ids. onCreateItemContextMenu adds every entry with the track index as its
     * item id. onContextItemSelected picks the action from the group and the track from the item
     * id.
     */
    private static final int MENU_GROUP_CONTEXT_RINGTONE = 1;
    private static final int MENU_GROUP_CONTEXT_NOTIFICATION = 2;
    private static final int MENU_GROUP_CONTEXT_ALARM = 3;
    private static final int MENU_GROUP_CONTEXT_SHARE = 4;

    /**
     * Further group ids handled by onContextItemSelected for download, playback and rewind
     * actions; each also reads the item id as the playlist index.
     */
    private static final int MENU_GROUP_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_CONTEXT_DOWNLOAD = 12;
    private static final int MENU_GROUP_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_CONTEXT_PLAY_TRACK = 14;
    private static final int MENU_GROUP_CONTEXT_PLAY_TRACK_NEXT = 15;
    private static final int MENU_GROUP_CONTEXT_PAUSE = 16;
    private static final int MENU_GROUP_CONTEXT_STOP = 17;
    private static final int MENU_GROUP_CONTEXT_REWIND = 18;
    private static final int MENU_GROUP_CONTEXT_DELETE_DOWNLOAD = 19;
    private static final int MENU_GROUP_CONTEXT_INFO = 6;

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's view of the playlist. onServiceConnected can replace it with the service's
     * own object when both share a source. PlaylistManagerReceiver replaces it with each loaded or
     * expanded playlist, and the adapter is pointed at the same object each time.
     */
    private Playlist playlist;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills its views, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * refreshMenuItem is null until onCreateOptionsMenu keeps the refresh entry. progressStarted
     * records a refresh animation requested while the item did not exist, so onCreateOptionsMenu
     * can start it later. needRefreshAction decides whether the entry is kept at all. All three
     * flags are saved across recreation.
     */
    private MenuItem refreshMenuItem;
    private boolean progressStarted;
    private boolean needRefreshAction;
    private boolean retainingInstance;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Toggled by titleBlinker on each run to alternate the time view between shown and hidden.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created along with the activity, so it posts to the main thread. showTrackInfo and the error
     * paths of onPrepareDialog use it so that dialog work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * When set, the next updateTrackList or service connection starts track 0. onCreate clears it,
     * and both of those places clear it after acting.
     */
    private boolean playlistRefreshPending;
    /**
     * True when the track resources need expanding by the playlist manager. It decides in
     * onCreate, onRestart and onStop whether the manager loads, expands or saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * State of the track-info dialog, kept in fields so that onSaveInstanceState can write it and
     * onCreate can read it back after recreation. onPrepareDialog renders from these values, not
     * from the item itself.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Volatile, so a write from another thread is seen here. isNewHtml treats a stream URI equal
     * to it as already known, and onPrepareDialog then shows the info dialog without fetching
     * metadata.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The fetch in progress and the item it is for. The item is saved in onSaveInstanceState, and
     * a restored non-null item makes onCreate load the playlist with a zero age limit.
     */
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackInfoItem;

    /**
     * Builds the share text for an item. Title "Song", album "Album", artist "Band" and year
     * "1999" give "Song (Album, Band, 1999)", and a stream also gets a space and its URL appended.
     * Without a title the URL alone is used, and a null item gives an empty message. The result is
     * wrapped in the listening_to string; an empty message gives an empty result, so callers fall
     * back to the app name.
     */
    private String nowPlayingText(AudioItem audioItem) {

        String message = "";
        if (audioItem != null) {
            message = audioItem.title;
            if (message != null && message.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }

                if (audioItem.hasWebLink()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }

            } else {
                message = audioItem.uri;
                if (message == null || message.length() <= 0) {
                    message = "";
                }
            }
        }

        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Runs the sound action at once when writing to external storage is already granted. Otherwise
     * it asks for the permission, first with an explanation dialog if the platform says one is
     * due. The pending fields are set before anything else so the dialog callbacks and
     * onRequestPermissionsResult know which track and sound type the request is for.
     */
    private void requestStoragePermissionFor(int type, int trackIndex) {

        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // type is a REQUEST_PERMISSION code mapped to the matching NOTIFICATION_TYPE. Any
            // other value does nothing here but still clears the pending state.
            switch (type) {
                case REQUEST_PERMISSION_RINGTONE: {
                    setAsSound(trackIndex, NOTIFICATION_TYPE_RINGTONE);
                    break;
                }
                case REQUEST_PERMISSION_NOTIFICATION: {
                    setAsSound(trackIndex, NOTIFICATION_TYPE_NOTIFICATION_SOUND);
                    break;
                }
                case REQUEST_PERMISSION_ALARM: {
                    setAsSound(trackIndex, NOTIFICATION_TYPE_ALARM);
                    break;
                }
            }
            // The action ran synchronously and no callback will follow, so the pending request is
            // cleared here.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        } else {
            // The rationale dialog only asks. The real prompt runs on OK and uses
            // pendingPermissionType as its request code, which holds the type stored above.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {

                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE: {

                                        // Requesting the permission
                                        ActivityCompat.requestPermissions(Audio173945.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Request Cancelled
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Request Cancelled
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // requesting the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The age limit goes in as
     * the MAX_AGE_MILLISECS extra, and callers pass 0 or 86400000 (24 hours). The outcome comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver expand the playlist instead.
     */
    private void loadPlaylist(long specifiedDuration) {

        Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173945.PlaylistManager.action.LOAD", null,
                this, Audio173945_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173945_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", specifiedDuration);
        startService(intent);
    }

    /**
     * Callback target of the track-info tasks. It clears the task and the pending item right away,
     * so onDestroy and the progress dialog's cancel no longer try to cancel a finished fetch. It
     * then posts the dialog work to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed rather than dismissed, so the next request
                    // creates it again through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // With no usable result only the item's title is shown, and the statistics
                    // text is emptied so onPrepareDialog hides that section.
                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A song title is appended after a blank line: item title "Radio" and song
                        // "Tune" give "Radio", two line separators, then "Tune".
                        String sep = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero online value selects the online label. The statistics follow
                        // it one per line: current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        String status = result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

                        String text = status;
                        text += sep + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        text += sep + getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        text += sep + getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        text += sep + getString(R.string.metadata_bitrate,
                                result.bitrate);
                        trackInfoShoutcast = text;
                    }

                    // Artist, album and year are emptied so their rows are hidden. The scroll
                    // offset is reset so a fresh dialog opens at the top of the description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only when it is true.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * indicator, persists the choice and optionally shows a toast. getPlaylistMode reads the saved
     * PLAYLIST_MODE back, so that preference, not either playlist, is what the menu and later
     * playlists follow.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String toast) {

        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist threadPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (threadPlaylist != null) {
            threadPlaylist.shuffleMode = newMode;
            // The local copy was shuffled above. The service's copy is shuffled again only when
            // hasSameOrder reports that its order differs from the local one, or when there is no
            // local playlist to compare with.
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean mustShuffle = false;
                if (playlist != null) {
                    if (!threadPlaylist.hasSameOrder(playlist)) {
                        mustShuffle = true;
                    }
                } else {
                    mustShuffle = true;
                }
                if (mustShuffle) {
                    threadPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        // commit writes synchronously, so the value is in place before getPlaylistMode is next
        // called.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }

    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with activeColor. SEQUENTIAL and any
     * other mode restore the shuffle icon and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * ONE_TRACK switches to the repeat-one icon in activeColor. ALL_TRACKS uses the plain repeat
     * icon in activeColor, while OFF and unknown modes use the plain icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    final int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(colorPrimary);
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Repeat counterpart of setPlaylistMode. It tells the service, updates the local playlist and
     * the indicator, and saves the mode under REPEAT_MODE for getRepeatMode. A null or empty toast
     * shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toast) {

        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }


        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }

    }

    /**
     * One listener serves both buttons and tells them apart by the button constant. The cancel
     * listener covers the back key or a touch outside, so both permission flows reset their
     * pending state on every way out of the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only while playing and while the service holds this screen's
     * playlist; in every other case the play button shows. Both buttons are looked up once and
     * cached.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean showPause = playing && isPlayingThisPlaylist();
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

    // True when the cached file for this url exists on disk
    private boolean isCachedFileSaved(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * True for any non-null URI that differs from lastBadHtml. With lastBadHtml null every
     * non-null URI counts as new, and a null URI never does.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks, through a confirm dialog, to open the system screen where the user can let this
     * package change system settings. The pending fields must survive the round trip, since
     * onActivityResult uses them to continue with requestStoragePermissionFor.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {

        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev540217.app647124"));
                                startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Request Cancelled
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Request Cancelled
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the bound service while keeping the service's place in it. Nothing
     * happens without a service or a new playlist. Both shown callers assign playlist =
     * newPlaylist first, so the isEqualTo test compares the service's playlist with the incoming
     * one.
     */
    private void syncPlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {
            // Get Playlist from the current service (before sync)
            Playlist threadPlaylist = audioService.getPlaylist();
            if (threadPlaylist != null) {
                Playlist.sync();
                if (!threadPlaylist.isEqualTo(playlist)) {
                    // A playlist from another source is not handed over, so the service keeps
                    // playing its own list.
                    if (!threadPlaylist.hasSameSource(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the current item is looked up in the new playlist, first as
                    // an item and then by URI. Example: index 3 holds a different track while the
                    // current track sits at 5 in the new list, so lastIndex becomes 5.
                    int lastIndex = threadPlaylist.getCurrentIndex();
                    if (lastIndex == -1 || !AudioItem.isSameTrack(threadPlaylist.getItem(lastIndex), audioService.getCurrentItem())) {
                        AudioItem threadItem = audioService.getCurrentItem();
                        if (threadItem != null) {
                            lastIndex = newPlaylist.indexOf(threadItem);
                            if (lastIndex == -1) {
                                lastIndex = newPlaylist.indexOfUri(threadItem.uri);
                            }
                        } else {
                            lastIndex = -1;
                        }
                    }
                    // If nothing matched, lastIndex is -1 and newPlaylist keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(lastIndex)) {
                        newPlaylist.setCurrentIndex(lastIndex);
                    }
                }
                // The new playlist takes over the service's playback state. When the service has
                // no playlist, the new one is handed over without any index alignment.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumeOffset = 0;
        }
    }

    /**
     * The time views are found on first use and cached. Unlike the title view and the seek bar,
     * onStop does not clear them.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Null or empty messages are ignored.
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

    /**
     * A newColor of -1 means the active color is derived from the toolbar theme's text color; any
     * other value is used as is. The inactive color is a secondary shade of it from the same
     * theme, or equals it when the theme attribute is missing. Both indicators take the inactive
     * color here, and updateShuffleIndicator and updateRepeatIndicator retint them when a mode is
     * applied.
     */
    private void applyColorTheme(int newColor) {

        // If the theme attribute is missing too, activeColor keeps its previous value.
        if (newColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }

        } else {
            activeColor = newColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones only, that the device has telephony. The first
     * failed check shows a long toast. Only when all checks pass does SetRingtoneService receive
     * the item, the playlist folder and the type. type must be a NOTIFICATION_TYPE value, because
     * two of the messages pass it to getSoundTypeName.
     */
    private void setAsSound(int trackIndex, int type) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!hasTelephony() && type == NOTIFICATION_TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives "audio_event".
     */
    static private String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio173945_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the screen in a fixed order: inflates the music controls, wires the buttons,
     * prepares the list, restores saved state, then obtains the playlist. Colors are applied last
     * so that every view they tint already exists.
     */
    @Override
    public void onCreate(Bundle b) {

        super.onCreate(b);

        setToolbarTitle(R.string.Audio173945_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id its own layout gives it.
            musicControlsStub.setInflatedId(-1);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        // The layout must provide this view. It is used without a null check here and in
        // playTrack, onClick and the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppColors.getAppNameId(this);
        }

        boolean needLoadPlaylist = false;
        if (b != null) {
            showingTrackInfo = b.getBoolean("ShowingTrackInfo");
            lastBadHtml = b.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) b.getParcelable("GettingTrackInfo");
            // A fetch that was running when the activity went away forces a fresh playlist load
            // below, with a zero age limit.
            needLoadPlaylist = pendingTrackInfoItem != null;
            trackInfoTitle = b.getString("TrackInfoTitle");
            trackInfoAlbum = b.getString("TrackInfoAlbum");
            trackInfoArtist = b.getString("TrackInfoArtist");
            trackInfoYear = b.getString("TrackInfoYear");
            trackInfoShoutcast = b.getString("TrackInfoShoutcast");
            trackInfoDescription = b.getString("TrackInfoDescription");
            trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
            statusText = b.getString("StatusText");
            // The last title is shown again before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = b.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = b.getBoolean("NeedRefreshAction");
            playlistExpandable = b.getBoolean("PlaylistIsExpandable");
        }
        playlistRefreshPending = false;
        // Work starts only when the manager is idle. Otherwise an earlier load or expansion is
        // still running, and its broadcast will deliver the playlist.
        if (!Audio173945_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio173945_track_types, R.array.Audio173945_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a restored activity with the info dialog open passes 0, and a plain
                // start passes 86400000 (24 hours).
                long specifiedDuration = showingTrackInfo || needLoadPlaylist ? 0L : 86400000L;
                loadPlaylist(specifiedDuration);
            } else {
                // A playlist that needs no expanding is built directly from the resource arrays
                // with the saved shuffle and repeat modes. It is shown at once, with no broadcast
                // involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio173945/playlist_647124_540217_173945";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Audio173945_track_files,
                        R.array.Audio173945_track_titles, R.array.Audio173945_track_descriptions,
                        R.array.Audio173945_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getPlaylistMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.activityClassName = getClass().getName();
                playlist = trackExpander.toPlaylist();
                updateTrackList();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the restored ones are
            // kept.
            if (b == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio173945_track_types, R.array.Audio173945_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the menu does not exist yet, startRefreshAnimation only records the request.
            if (Audio173945_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyColorTheme(-1);
    }

    /**
     * A color of -1 leaves the controls' background as it is. The text color goes to
     * applyColorTheme, where -1 again means the toolbar theme's own text color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {

        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(textColor);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog fills
     * them on each showDialog. Both ways of closing the info dialog clear showingTrackInfo, so it
     * is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        final Dialog dlg;

        switch (id) {
            case DIALOG_TRACK_INFO: {

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                dlg = new ProgressDialog(this);
                ProgressDialog pd = (ProgressDialog) dlg;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running fetch and removes the dialog,
                // so a later request builds a new one. With no task running, the cancel does
                // nothing extra.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dlg = super.onCreateDialog(id);
                break;
            }
        }
        return dlg;
    }

    /**
     * Runs on every showDialog. For DIALOG_TRACK_INFO it fills the view from the trackInfo fields.
     * For DIALOG_GETTING_TRACK_INFO it starts the fetch, whose callbacks show the track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the info dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section is a heading, a divider line and a text. All three show only for a
                // non-empty value and are gone otherwise; album, year, statistics and description
                // below follow the same pattern.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out.
                        // trackInfoScrollY is 0 for a new dialog and holds the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio173945.this.trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream whose URI equals lastBadHtml skips the metadata fetch. It shows
                // the info dialog at once with an empty result, which means title only.
                if (item.type.isLiveStream()) {
                    boolean isNewHtml = isNewHtml(item.uri);
                    if (isNewHtml) {
                        pendingTrackInfoItem = item;
                        TrackInfoTask.Callback cb = new Audio173945MetadataCallback(this, item);
                        MetadataFetchTask tt = new MetadataFetchTask(cb);
                        trackInfoTask = tt;
                        // The task reports through the callback, which leads to showTrackInfo.
                        tt.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback cb = new Audio173945TrackInfoCallback(this, item);
                    // Assets are opened through the asset manager; other items are passed to the
                    // file task by their uri.
                    if (item.isAsset()) {
                        AssetTrackInfoTask tt = new AssetTrackInfoTask(cb);
                        trackInfoTask = tt;
                        try {
                            String fullPath = item.uri;
                            // Asset paths are relative to the playlist folder: folder "music" and
                            // uri "a.mp3" open "music/a.mp3". A null or empty folder uses the uri
                            // alone.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fullPath = folder + "/" + fullPath;
                            }
                            tt.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fullPath)});

                        } catch (IOException e) {
                            // When openFd fails, the progress dialog is closed and the track info
                            // dialog shows the item's own title and description.
                            e.printStackTrace();
                            // Cancel the request to keep things simple
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio173945ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileTrackInfoTask tt = new FileTrackInfoTask(cb);
                        trackInfoTask = tt;
                        tt.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // closed and a toast says that no track info could be had.
                if (handler != null) {
                    handler.post(new Audio173945ErrorToastRunnable(this));
                }
            }
        }
    }

    /**
     * The share entry becomes an always-visible action when showShareAction is set and is removed
     * otherwise. The refresh entry is kept only when needRefreshAction is set. A refresh animation
     * requested before the menu existed is started now that the item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks a recreation for a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match the ones read in onCreate. The pending fetch item is
     * written only when present. The scroll offset is taken from the live dialog view, so the
     * reopened dialog returns to the same spot.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels a running track-info fetch and drops the service reference; unbinding happens in
     * onStop.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Returns true for entries handled here. Unhandled entries, and the shuffle entries after
     * their mode is applied, fall through to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // The share text prefers what the service is playing when it is prepared: its
            // now-playing text unless that is the no_track placeholder, then the item's URI for a
            // web link. Otherwise the local current item goes through nowPlayingText, and an empty
            // result falls back to listening to the app name.
            case R.id.share: {
                String sharedText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebLink()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = nowPlayingText(playlist.getCurrentItem());
                }

                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(sharingIntent);
                break;
            }
            case R.id.refresh: {
                // The list position is stored before the expansion replaces the playlist, so
                // updateTrackList can scroll back to it.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Repeat entries are handled only when a playlist exists; otherwise the superclass
            // gets them.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            default:
                handled = false;
                break;
        }

        return handled
                || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and the playlist state each time the activity is paused;
     * updateTrackList scrolls back to the stored row.
     */
    @Override
    protected void onPause() {

        super.onPause();

        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * A grant runs the sound action for the stored track, and a denial or an empty result array
     * does nothing. The pending request is cleared afterwards in every case, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, NOTIFICATION_TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, NOTIFICATION_TYPE_NOTIFICATION_SOUND);
                }
                break;
            }
            case REQUEST_PERMISSION_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, NOTIFICATION_TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only the write-settings screen is handled. On return the storage permission step follows if
     * writing is now allowed; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionFor(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each time the menu opens, the radio entries matching the saved modes are checked, so they
     * follow changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subItem = menuItem.getSubMenu();
            if (subItem != null) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItemMenu = subItem.findItem(id);
                if (subItemMenu != null) {
                    subItemMenu.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subItem = menuItem.getSubMenu();
            if (subItem != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem subItemMenu = subItem.findItem(id);
                if (subItemMenu != null) {
                    subItemMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists need work here. If the manager last expanded the playlist, it is
     * expanded again; if it last saved it, the file is loaded with a 24-hour age limit. Any other
     * status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();

            PlaylistStatus status = Audio173945_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long duration = 86400000L;
                loadPlaylist(duration);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Compares by source, so a distinct Playlist object built from the same source still counts as
     * this screen's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && playlist != null && playlist.hasSameSource(this.audioService.getPlaylist());
    }

    /**
     * Reads the mode saved by setRepeatMode, defaulting to OFF. valueOf throws
     * IllegalArgumentException for a stored name that RepeatMode does not define.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String stringMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(stringMode);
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
     * Shuffle counterpart of getRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String stringMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(stringMode);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Stores, in this activity's own preferences, the first fully visible row as listIndex, using
     * 0 when no row is fully visible. It also stores the player state and current index when a
     * playlist exists. updateTrackList reads listIndex back.
     */
    private void savePlaylistPosition() {

        if (layoutManager != null) {
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == RecyclerView.NO_POSITION) {
                visibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save index into recycler at which the list was last scrolled
                    editor.putInt("listIndex", visibleIndex);

                    // Also save the playback state and current track of the playlist
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start; serviceBindRequested prevents a second bindService while
        // the first is pending. The intent carries the START action and player type 0, and
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev540217.app647124.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
            bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters and
        // nulls it. Registration therefore happens once between each onStart and onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app647124.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.Audio173945.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app647124.Audio173945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app647124.Audio173945.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app647124.Audio173945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app647124.Audio173945.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls with whatever is known now; onServiceConnected refreshes them
        // again when the bind completes.
        updatePlaybackUi();
    }

    /**
     * Undoes the work of onStart. It saves an expandable playlist unless the manager is already
     * saving or expanding, then stops the cache scan and unbinds. It also unregisters all three
     * receivers and stops the blinker and the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio173945_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Blinking restarts from onServiceConnected when the service is bound again in onStart.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        // The time view is made visible in case the blinker stopped while hiding it.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // These are dropped so updatePlaybackUi and setTrackTitle look them up again on the next
        // start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Settings.System.canWrite exists from API 23 (Android 6.0); on earlier versions writing
     * counts as allowed.
     */
    private boolean canWriteSettings() {

        boolean isGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isGranted = Settings.System.canWrite(this);
        }
        return isGranted;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the refresh item exists, its action view is expanded now. Otherwise progressStarted
     * records the request, and onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * The seek bar is enabled only while the service holds this playlist. For a prepared track it
     * shows duration and position, with -1 shown as 0:00. While playing it schedules
     * progressUpdater one second out. A user drag seeks the service and updates the time text. The
     * play and pause buttons are updated only in the enabled case.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {

                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.formatTime(progress));
                            }
                        }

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
     * The playlist is handed to the manager through a static setter before the SAVE intent starts,
     * so the service finds it when it handles the action. It goes to the same file name that
     * loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173945.PlaylistManager.action.SAVE", null, this,
                Audio173945_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173945_playlist.json");
        Audio173945_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * statusText keeps the title so onSaveInstanceState can save it and onCreate can show it
     * again.
     */
    private void setTrackTitle(String message) {

        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Moves the seek bar and time text to the service position once a second. It reschedules
     * itself only while the service is playing, so a pause or stop ends the loop. A null seek bar,
     * as after onStop, also ends it.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }

        }
    };

    /**
     * Hands the manager a playlist built from an expander that carries only the name, source,
     * saved modes and activity class. The EXPAND intent then sends the resource array ids and asks
     * for a save after expanding. The result arrives through the PLAYLIST_EXPANDED broadcast, and
     * the refresh animation starts at once.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173945.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio173945_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio173945/playlist_647124_540217_173945";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio173945_PlaylistManager.setCurrentPlaylist(expander.toPlaylist());

        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173945_track_files);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173945_track_titles);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173945_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173945_track_types);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173945_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the row saved by savePlaylistPosition.
     */
    private void updateTrackList() {

        if (recyclerView != null) {

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {

                PlaylistAdapter dataAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio173945);
                recyclerView.setAdapter(dataAdapter);

            } else {
                PlaylistAdapter dataAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (dataAdapter != null) {
                    dataAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int selected = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(selected);
                }
            }

            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on a different playlist. A service paused on this playlist is left alone.
            if (playlistRefreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.hasSameSource(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                playlistRefreshPending = false;
            }
        }
    }

    /**
     * Needs both a list item at the index and a bound service. The playlist, with its new index,
     * goes to the service, followed by a play intent that carries the index. The title view is
     * dropped so the new title gets set. Without a bound connection the same intent is used to
     * bind, and the UI updates from onServiceConnected.
     */
    private void playTrack(int selected) {

        if (playlist != null) {
            playlist.setCurrentIndex(selected);
        }

        PlaylistAdapter dataAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = dataAdapter != null ? (AudioItem) dataAdapter.getItem(selected) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumeOffset = 0;
            audioService.setResuming(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", selected);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }

    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int selected) {

        if (selected >= 0) {
            playTrack(selected);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * On connect, the service reference is taken from the binder, the controls are refreshed and
     * the playlists reconciled. A service with no tracks gets this playlist. A service already
     * holding the same source keeps its copy, which this activity and the adapter then adopt, so
     * both share one object. A pending refresh starts track 0, and the indicators are reset from
     * the saved modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {

            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service paused on this playlist makes the time text blink, just as the Paused
            // broadcast does.
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            Playlist startPlaylist = playlist;
            if (startPlaylist != null) {
                if (audioService != null) {
                    Playlist threadPlaylist = audioService.getPlaylist();
                    if (threadPlaylist == null || threadPlaylist.getCount() == 0) {
                        audioService.setPlaylist(startPlaylist);
                        audioService.resumeOffset = 0;
                        audioService.setResuming(false);
                    } else {
                        if (startPlaylist.hasSameSource(threadPlaylist)) {
                            playlist = threadPlaylist;
                            audioService.resumeOffset = 0;
                            audioService.setResuming(false);
                            PlaylistAdapter dataAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (dataAdapter != null) {
                                dataAdapter.setPlaylist(threadPlaylist);
                            }
                        }
                    }

                    if (playlistRefreshPending) {
                        // Start playing the new playlist as soon as it loads/expands
                        playTrack(0);
                        playlistRefreshPending = false;
                    }
                }
            }

            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            serviceBound = false;
        }
    };

    /**
     * Takes the cache service from the binder and asks it for the cache named
     * "Audio173945_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName classname, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;

            audioCacheService.requestCache("Audio173945_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            cacheServiceBound = false;
            cacheServiceHelper = null;
        }
    };

    /**
     * Each run flips the time view between visible and invisible. Callers make the view visible
     * after stopping the blinker so it never stays hidden.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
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

    /**
     * Handles the control buttons. Previous and next go to the service only while it plays this
     * playlist. Otherwise they move the local playlist's index and redraw the list without
     * starting playback.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {

            boolean isPlaying;
            switch (v.getId()) {

                // Play hands over the playlist and starts at its current index, or at 0 when there
                // is no playlist.
                case R.id.play: {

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

                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;

                }
                case R.id.prev: {

                    isPlaying = isPlayingThisPlaylist();
                    if (isPlaying) {
                        Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter dataAdapter = recyclerView.getAdapter();
                        if (dataAdapter != null) {
                            dataAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {

                    isPlaying = isPlayingThisPlaylist();
                    if (isPlaying) {
                        Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter dataAdapter = recyclerView.getAdapter();
                        if (dataAdapter != null) {
                            dataAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // The indicator toggles between SEQUENTIAL and SHUFFLE, starting from the saved
                // mode.
                case R.id.indicator_shuffle: {

                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // for each step.
                case R.id.indicator_repeat: {

                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }

    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread; activity
     * must be set before execute. The result is true when any record changed, and onPostExecute
     * then redraws the list unless the task was cancelled.
     */
    final class CacheStatusTask extends AsyncTask {

        Audio173945 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean result;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean networkEnabled = NetworkState.isAvailable();
                boolean downloadEnabled = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.getCount();
                    result = false;
                    // The loop also stops between items once onStop cancels the task.
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(audioUrl)) {
                                // Update cache status flags
                                CacheItem cached = activity.audioCacheService.getItem(audioUrl);
                                // A cached flag survives only when the network is available and
                                // the file exists. For example, with no network the flag is
                                // cleared even if the file is on disk.
                                if (cached.cached && !(networkEnabled && activity.isCachedFileSaved(audioUrl))) {
                                    activity.audioCacheService.setCached(audioUrl, false);
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cached.state;
                                // Queued entries start downloading when downloads are allowed,
                                // except for live streams and items that cannot be downloaded.
                                if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    // Busy items that are not the current item are marked as stopped
                                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (samePlaylist && isCurrentItem) {

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the cached flags are checked.
                    int count = activity.playlist.getCount();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUrl = audioItem.uri;
                            if (activity.audioCacheService.contains(audioUrl)
                                    && activity.audioCacheService.getItem(audioUrl).cached
                                    && !(networkEnabled && activity.isCachedFileSaved(audioUrl))) {
                                activity.audioCacheService.setCached(audioUrl, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                result = false;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter dataAdapter = activity.recyclerView.getAdapter();
                if (dataAdapter != null) {
                    dataAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Each entry uses the track index as its item id so onContextItemSelected can find the track.
     * The info entry needs an existing item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int selected) {

        if (playlist != null && playlist.isValidIndex(selected)) {
            AudioItem audioItem = playlist.getItem(selected);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_GROUP_CONTEXT_INFO, selected, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_CONTEXT_RINGTONE, selected, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(MENU_GROUP_CONTEXT_NOTIFICATION, selected, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(MENU_GROUP_CONTEXT_ALARM, selected, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_CONTEXT_SHARE, selected, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 carries no track and, like unknown groups, goes to the superclass; every
     * handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (item.getItemId() != -1) {
            final int selected = item.getItemId();
            switch (item.getGroupId()) {
                // When writing settings is not allowed, the sound actions go through the
                // write-settings screen first and then through the storage permission.
                case MENU_GROUP_CONTEXT_RINGTONE: {

                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_PERMISSION_RINGTONE, selected);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, selected);
                        }
                    }
                    break;

                }
                case MENU_GROUP_CONTEXT_NOTIFICATION: {

                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_PERMISSION_NOTIFICATION, selected);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION, selected);
                        }
                    }
                    break;
                }
                case MENU_GROUP_CONTEXT_ALARM: {

                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionFor(REQUEST_PERMISSION_ALARM, selected);
                        } else {
                            requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM, selected);
                        }
                    }
                    break;
                }
                case MENU_GROUP_CONTEXT_SHARE: {

                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selected);
                            if (audioItem != null) {
                                String text = nowPlayingText(audioItem);
                                text = text.length() == 0 ? getString(R.string.listening_to, AppColors.getAppName(this, themeColor)) : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Audio173945.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio173945.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case MENU_GROUP_CONTEXT_PLAY_TRACK: {
                    playTrack(selected);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_GROUP_CONTEXT_PLAY_TRACK_NEXT: {
                    playTrack(selected);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Setting the pending item before showDialog lets onPrepareDialog pick it up and
                // start the fetch.
                case MENU_GROUP_CONTEXT_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selected);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            this.pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Download-and-play asks the bound cache service to download with its last flag
                // set. Without a bound cache service the same request goes out as a DOWNLOAD
                // intent with AUTOPLAY true. The plain download below differs only in that flag
                // and in AUTOPLAY false.
                case MENU_GROUP_CONTEXT_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selected);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case MENU_GROUP_CONTEXT_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selected);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_CONTEXT_DELETE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selected);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_CONTEXT_CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(selected);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Pause and stop act only when the service holds this playlist and the selected
                // row is its current track.
                case MENU_GROUP_CONTEXT_PAUSE: {
                    if (audioService != null && playlist != null
                            && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(selected)) {
                        audioService.resumeOffset = 0;
                        audioService.setResuming(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case MENU_GROUP_CONTEXT_STOP: {
                    if (audioService != null && playlist != null
                            && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(selected)) {
                        audioService.resumeOffset = 0;
                        audioService.setResuming(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // With the cache service bound, rewind resets the stored progress for the selected
                // track. If that track is the one playing, the service is also sought to 0. The
                // list redraws only if something changed.
                case MENU_GROUP_CONTEXT_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean localChanges;
                        boolean samePlaylist = playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(selected);
                        if (samePlaylist) {
                            audioService.resumeOffset = 0;
                            audioService.setResuming(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(selected), 0);
                            }
                            localChanges = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(selected), 0);
                            localChanges = true;
                        } else {
                            localChanges = false;
                        }

                        if (localChanges) {
                            RecyclerView.Adapter dataAdapter = recyclerView.getAdapter();
                            if (dataAdapter != null) {
                                dataAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                default:
                    // If we did not handle it, let super handle it.
                    return super.onContextItemSelected(item);
            }
        } else {
            // If we did not handle it, let super handle it.
            return super.onContextItemSelected(item);
        }

        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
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
     * Maps a RingtoneManager type to its display name; for example, 4 gives alarm_sound. Any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String soundName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                soundName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                soundName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                soundName = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundName;
    }

    /**
     * Receives the playlist manager's broadcasts. A loaded or expanded playlist is taken from the
     * manager's static getter, given the saved modes, synced with the service and shown. A failed
     * load triggers an expansion, and among errors only ERROR_EXPANDING changes the UI.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String status;
            String action = intent.getAction();
            boolean samePlaylist;
            if ("com.mivorio.dev540217.app647124.Audio173945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // samePlaylist is worked out before playlist is replaced, so it compares the
                // service with the old playlist. It is true when the service has no playlist or
                // shares the old one's source, and false when there is no service.
                samePlaylist = audioService != null;
                if (samePlaylist) {
                    Playlist threadPlaylist = audioService.getPlaylist();
                    if (threadPlaylist != null && !threadPlaylist.hasSameSource(playlist)) {
                        samePlaylist = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Audio173945_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    updateTrackList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back to the file at once.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumeOffset = 0;
                    }
                    updatePlaybackUi();

                    // While the service is paused, the time text blinks.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app647124.Audio173945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app647124.Audio173945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as the loaded case, except that the manager was asked to save after
                // expanding. The refresh animation stops in every case, even when no playlist came
                // back.
                samePlaylist = audioService != null;
                if (samePlaylist) {
                    Playlist threadPlaylist = audioService.getPlaylist();
                    if (threadPlaylist != null && !threadPlaylist.hasSameSource(playlist)) {
                        samePlaylist = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Audio173945_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    updateTrackList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumeOffset = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app647124.Audio173945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app647124.Audio173945.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // A status name that PlaylistStatus does not define is ignored. Only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus playlistStatus;
                    try {
                        playlistStatus = PlaylistStatus.valueOf(status);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Applies the service's broadcasts to the controls and ignores all of them while the service
     * holds another playlist. A state change also redraws the list so the rows show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.STATE");
                intent.getIntExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
                // A broadcast whose STATE extra is missing or names no PlaybackState is ignored.
                if (stateString == null) {
                    return;
                }
                AudioService.PlaybackState playbackState;
                try {
                    playbackState = AudioService.PlaybackState.valueOf(stateString);
                } catch (IllegalArgumentException e) {
                    return;
                }
                switch (playbackState) {
                    // Preparing shows the new title, the pause button and a zeroed position, and
                    // stops any blinking.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }
                    // Stopped resets the position, shows the play button, stops blinking and
                    // clears the title unless it is the no_track placeholder.
                    case Stopped: {

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }
                    // Paused shows the play button and starts the time view blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    // Playing refreshes the whole playback UI, which schedules progressUpdater
                    // again for a prepared track.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null) {
                            if (currentTimeView != null) {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                }

                RecyclerView.Adapter dataAdapter = recyclerView.getAdapter();
                if (dataAdapter != null) {
                    dataAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates are skipped while no seek bar is cached, as after onStop.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app647124.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }

            } else if ("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // A missing or empty text shows the no_track placeholder. Text arriving while the
                // service is stopped clears the title instead, unless the title is that
                // placeholder.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED".equals(action)) {

                ;

            } else if ("com.mivorio.dev540217.app647124.broadcast.ERROR".equals(action)) {

                // An error message replaces the title; a missing one changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
