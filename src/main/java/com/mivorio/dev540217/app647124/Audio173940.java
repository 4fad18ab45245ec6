/*
 * Shows a list of audio tracks with a control bar, and sends play, pause, stop, skip, seek,
 * shuffle and repeat commands to a bound AudioService. When the track resources are not
 * expandable, the playlist is built directly from string-array resources. When they are
 * expandable, Audio173940_PlaylistManager loads or expands it in a service, reports back by
 * broadcast and hands the result over through its static current-playlist slot. The playlist
 * field, the audioService reference set in onServiceConnected and the three receivers registered
 * in onStart and unregistered in onStop are the state most methods share. Track context-menu
 * actions pass through write-settings and storage permission steps before SetRingtoneService is
 * started, and track-info lookups run background tasks that report back through showTrackInfo.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

@SuppressWarnings("unused")
public class Audio173940 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Activity-preferences key for the first fully visible row; savePlaylistState writes it and
     * bindPlaylistAdapter scrolls back to it, so the list reopens where the user left it.
     */
    private static final String EXTRA_LIST_INDEX = "listIndex";

    /**
     * Bundle key for statusText; onCreate passes the restored value through setTitleText so the
     * title line survives recreation.
     */
    private static final String EXTRA_STATUS_TEXT = "StatusText";

    /**
     * Bundle key for refreshSpinPending, so a spinner requested before the options menu existed is
     * still replayed by onCreateOptionsMenu after recreation.
     */
    private static final String EXTRA_REFRESH = "StartProgressWhenActionReady";
    private static final String EXTRA_REFRESH_ACTION_NEEDED = "NeedRefreshAction";
    /**
     * These keys pair one-to-one with fields written in onSaveInstanceState and read back in
     * onCreate; a key renamed on only one side silently restores null, false or 0.
     */
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String EXTRA_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Holds the AudioItem parcelable whose info lookup was in progress; when present after
     * recreation, onCreate loads the playlist with a maximum age of 0 instead of one day.
     */
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog; preparing
     * DLG_GETTING_TRACK_INFO is what starts the background lookup, and that lookup ends by showing
     * DLG_TRACK_INFO.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids; each menu item's own id is the track index, so onContextItemSelected
     * reads the group to pick the action and the item id to pick the track.
     */
    private static final int MENU_ITEM_GROUP_RINGTONE = 1;
    private static final int MENU_ITEM_GROUP_NOTIFICATIONS = 2;
    private static final int MENU_ITEM_GROUP_ALARM = 3;
    private static final int MENU_ITEM_GROUP_SHARE = 4;
    private static final int MENU_ITEM_GROUP_INFO = 6;
    private static final int MENU_ITEM_GROUP_DOWNLOAD_THEN_PLAY = 11;
    private static final int MENU_ITEM_GROUP_DOWNLOAD = 12;
    private static final int MENU_ITEM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_GROUP_PLAY_NOW = 14;
    private static final int MENU_ITEM_GROUP_THEN_PLAY = 15;
    private static final int MENU_ITEM_GROUP_PAUSE = 16;
    private static final int MENU_ITEM_GROUP_STOP = 17;
    private static final int MENU_ITEM_GROUP_REPLAY = 18;
    private static final int MENU_ITEM_GROUP_DELETE = 19;

    private static boolean sFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable asks
     * it with the "material" argument.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 marks the value as not yet resolved; onCreate fills it from AppColors.getAppNameId, and
     * both share paths pass it to AppColors.getAppName when no track text exists.
     */
    int defaultColor = -1;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;

    /**
     * cacheTask is cancelled and dropped in onStop; cacheHandle is cleared when the cache service
     * disconnects.
     */
    private CacheLoadTask cacheHandle;
    private CacheSyncTask cacheTask;

    /**
     * Set in onServiceConnected and cleared in onDestroy; nearly every command path checks it for
     * null first, because before binding completes there is no service to send actions to.
     */
    private AudioService audioService;

    /**
     * Codes 1 to 3 double as the runtime storage-permission request code and as the pending
     * action; 50 marks the return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATIONS = 2;
    private static final int REQUEST_STORAGE_PERMISSION_ALARMS = 3;
    private static final int REQUEST_WRITE_SETTINGS_TO_SET_RINGTONE = 50;

    /**
     * Remember which sound to set and for which track across dialogs, permission prompts and the
     * settings screen; -1 means nothing pending, and every cancel, denial or completion path
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Starting tint for controls until applyThemeColor replaces it; secondaryColor starts equal
     * and is later derived from primaryColor for the shuffle and repeat indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = primaryColor;

    /**
     * True while the track-info dialog is on screen; saved in the bundle so onPrepareDialog
     * refills the dialog with the restored texts after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Compared by isNewHtml against a live stream's uri; when they match, onPrepareDialog skips
     * the metadata fetch and shows an empty result. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set back to null when the refresh
     * action is removed; startRefreshAnimation uses the null case to defer the spin.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spin request made while refreshMenuItem was null; onCreateOptionsMenu replays it
     * and stopRefreshAnimation clears it.
     */
    private boolean refreshSpinPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by a posted
     * scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * These texts fill the info dialog; a null or empty value hides that section's heading,
     * divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null from the moment the info menu item is chosen until showTrackInfo or a cancel clears
     * it; onPrepareDialog reads it to decide what to load.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task; onDestroy and the progress dialog's cancel listener cancel it, and
     * showTrackInfo drops the reference when results arrive.
     */
    TrackInfoTask trackInfoLoader;

    /**
     * True when the playlist comes from the playlist manager rather than being built inline; it
     * gates saving in onStop, reloading in onRestart and the refresh menu action.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next adapter binding or service connection starts playback from track 0 and
     * then clears it; onCreate resets it to false.
     */
    private boolean refreshPending;
    private Playlist playlist;

    /**
     * One Toast is created lazily and reused, so a quick series of messages replaces the text on
     * screen instead of queueing separate toasts.
     */
    private Toast toast = null;
    /**
     * serviceBound becomes true only when the binder arrives; serviceBindRequested becomes true as
     * soon as bindService is called. onStop unbinds if either is set and clears both, covering a
     * bind that never connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Mirrors whatever setTitleText last showed; saved in the bundle and compared with the
     * no_track string to decide when to clear the title on stop.
     */
    private String statusText;

    /**
     * Gate the context-menu entries and their handlers: ringtone, notification and alarm entries
     * start disabled, sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;

    /**
     * Set when the activity hands over its non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Rotation of the default display read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * toolbarColor holds the swatch colour applied as the control-bar background; blinkVisible is
     * the phase the blinker runnable flips on each run.
     */
    private int toolbarColor;
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks in showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Lowercases the literal and appends the suffix, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item as the title, then a parenthesised list of whichever of
     * artist, album and year are non-empty, then a web link; with no title only the uri is used.
     * Returns "" for a null item or when nothing was found, so callers can substitute app-name
     * text.
     */
    private String getNowPlayingText(final AudioItem current)
    {
        String nowPlaying = "";

        if (current != null)
        {
            nowPlaying = current.title;

            if ((nowPlaying != null) && (nowPlaying.length() > 0))
            {
                String artist = current.artist;
                String album = current.album;
                String year = current.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Parentheses appear only if at least one field is present, with fields in the
                // order artist, album, year separated by ", ". Example: title "Song", artist "A",
                // no album, year "1999" gives "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying += " (";

                    if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasAlbum)
                        {
                            nowPlaying += ", " + album;
                        }

                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // A web link follows the title block after one space, giving for example "Song (A)
                // " followed by the uri.
                if (current.hasWebLink())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += current.uri;
                }
            }
            else
            {
                // Without a title there is no metadata block and no web-link suffix; the raw uri
                // alone is used, or "" if it is empty too.
                String uri = current.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    nowPlaying = current.uri;
                }
                else
                {
                    nowPlaying = "";
                }
            }
        }

        // Only a non-empty result is wrapped in the listening_to resource; an empty string is
        // returned as is so callers can test length 0.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Before API 23 there is no runtime write-settings check, so true is returned; from API 23 the
     * answer comes from Settings.System.canWrite for this context.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Stores the pending action, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues with
     * requestStorageThenSet; Cancel or dismissal clears the pending pair.
     */
    private void requestSettingsThenSet(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;


        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // This action string is the value of
                        // Settings.ACTION_MANAGE_WRITE_SETTINGS; the package: data uri limits the
                        // screen to this application's own toggle.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app647124"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_TO_SET_RINGTONE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Second step of setting a sound. Without WRITE_EXTERNAL_STORAGE it either explains first and
     * asks on OK, or asks at once, and onRequestPermissionsResult finishes the job. With the
     * permission already granted it calls setAsSound directly and clears the pending pair.
     */
    private void requestStorageThenSet(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Setting a sound needs WRITE_EXTERNAL_STORAGE permission.
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why we need WRITE_EXTERNAL_STORAGE access before asking again.

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the requestCode stored on entry,
                                // so onRequestPermissionsResult receives the same code and picks
                                // the same sound type.
                                ActivityCompat.requestPermissions(Audio173940.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            }
            else
            {
                // Result will be returned in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Already has permission, just set the sound
            switch (requestCode)
            {
                // Maps the request code to a RingtoneManager type; any other code sets nothing but
                // still clears the pending pair below.
                case REQUEST_STORAGE_PERMISSION_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_STORAGE_PERMISSION_NOTIFICATIONS:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_STORAGE_PERMISSION_ALARMS:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Reset after the direct path, so a later permission or settings result cannot replay
            // this request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and phone service when a ringtone is wanted; each failure shows its own toast. On
     * success SetRingtoneService does the work, and its outcome arrives at SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        // Make sure we have the appropriate external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // isValidIndex runs before getItem, so an out-of-range index becomes null and
                // reaches the could-not-get-item toast instead of reaching the service.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null)
                {
                    // A live stream has no finite file to copy, so it is refused with a message
                    // naming the sound type.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // A ringtone can only be set on a device with phone service
                        if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            // The service receives the item parcelable, the playlist's asset
                            // folder and the RingtoneManager type as extras.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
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
            // getSoundTypeName throws for types other than alarm, notification and ringtone; every
            // caller here passes one of those three.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names come from a string-array resource, so the parent list can change without code
        // changes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.canReachParent(this, "material");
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
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio173940_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Handles only the return from the write-settings screen. If writing is now allowed and both
     * pending values are still set, the flow continues with the storage check; otherwise the
     * pending pair is cleared. super always runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS_TO_SET_RINGTONE:
                if (canWriteSettings())
                {
                    // Both values must be set; the dialog's cancel paths reset them to -1, and
                    // then nothing is resumed.
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    {
                        requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty grantResults array counts as a denial, as does an explicit refusal. Unknown codes
     * go to super. The pending pair is cleared after every outcome, including codes this activity
     * did not issue.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_STORAGE_PERMISSION_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_STORAGE_PERMISSION_NOTIFICATIONS:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_STORAGE_PERMISSION_ALARMS:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Only expandable playlists react. The manager's saved status decides: EXPANDED triggers a
     * fresh expansion, SAVED reloads from the file if it is at most 86,400,000 ms (24 × 60 × 60 ×
     * 1000, one day) old, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onRestart();

            PlaylistStatus status = Audio173940_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Writes the track-info state, the refresh flags, the expandable flag and the status text for
     * onCreate to read back. The dialog's scroll offset is captured only while the dialog is
     * showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Non-null only while a lookup is in progress; its presence makes onCreate treat the saved
        // state as having track info.
        if (trackInfoItem != null)
        {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(EXTRA_LAST_BAD_7_HTML, lastBadHtml);

        boolean showingDialog = showingTrackInfo;
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingDialog);
        if (showingDialog && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // Taken from the live ScrollView so onPrepareDialog can scroll back to the same
                // place after recreation.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(EXTRA_REFRESH, refreshSpinPending);
        outState.putBoolean(EXTRA_REFRESH_ACTION_NEEDED, needRefreshAction);

        outState.putBoolean(EXTRA_EXPANDABLE, playlistExpandable);

        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL and any other value
     * reset the shuffle icon and tint it secondaryColor, so the highlighted colour marks the mode
     * as on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in secondaryColor; ALL_TRACKS uses the same icon in
     * primaryColor; ONE_TRACK switches to the repeat-one icon in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Looks the view up only when the cached reference is null, and does nothing if the layout
     * lacks it.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved in the
     * bundle and compared by the receiver. titleView is nulled in onStop and playTrack, which
     * forces a fresh lookup.
     */
    private void setTitleText(String titleText)
    {
        statusText = titleText;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(titleText);
        }
    }

    /**
     * Applies the mode to the activity's playlist and, if bound, to the service's queue, updates
     * the indicator, persists the choice and optionally toasts. Switching to SEQUENTIAL changes
     * the flag only; no reordering back happens here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String feedbackText)
    {
        // Adjust playlist
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        // Adjust service playlist, if applicable
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle the service queue unless it already holds the same tracks as the playlist
                boolean shuffleQueue = (playlist != null) ? (!servicePlaylist.hasSameOrder(playlist)) : true;

                if (shuffleQueue)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Stored as the enum name under PLAYLIST_MODE; getShuffleMode reads it back with valueOf,
        // so the stored name must match a ShuffleMode constant. commit writes synchronously before
        // returning.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // We also save it in prefs for next time
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The options-menu path passes null and stays silent; the indicator button passes a
        // message and gets a toast.
        if ((feedbackText != null) && (feedbackText.length() > 0))
        {
            showToast(feedbackText);
        }
    }

    /**
     * Same pattern as setPlaylistMode: the service, then the playlist, the indicator, the
     * REPEAT_MODE preference and an optional toast. The service is told even when no playlist
     * exists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Save settings for next time
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((feedbackText != null) && (feedbackText.length() > 0))
        {
            showToast(feedbackText);
        }
    }

    /**
     * Pause is visible only when playback is active and the service is playing this playlist; in
     * every other case Play is shown. When isPlaying is false the playlist comparison is skipped.
     */
    private void updatePlayControls(boolean isPlaying)
    {
        // Update controls based on whether we're playing (if current playlist)
        boolean sameList = isPlaying ? isPlayingThisPlaylist() : false;

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (sameList)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (sameList)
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
     * The same listener serves OK and Cancel and tells them apart by the which argument; back or
     * an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private String getSoundTypeName(int ringtoneType)
    {
        String typeName;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Asks the playlist manager to load the JSON file, accepting it only if it is no older than
     * maxAgeMillis. PLAYLIST_LOADED or PLAYLIST_NOT_LOADED comes back to PlaylistManagerReceiver,
     * and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        String filename = "Audio173940_playlist.json";
        Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173940.PlaylistManager.action.LOAD", null, this, Audio173940_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the
     * manager's static slot, which must be set before the service starts.
     */
    private void savePlaylist()
    {
        String filename = "Audio173940_playlist.json";
        Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173940.PlaylistManager.action.SAVE", null, this, Audio173940_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", filename);
        Audio173940_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible
     * (RecyclerView.NO_POSITION), plus the player state name and current index, into this
     * activity's private preferences. Nothing is saved before layoutManager exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(EXTRA_LIST_INDEX, firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Before the menu exists the
     * request is only recorded in refreshSpinPending for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinPending = false;
        }
        else
        {
            refreshSpinPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a spin requested earlier is not
     * replayed later.
     */
    void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinPending = false;
    }

    /**
     * Any phone type other than PHONE_TYPE_NONE counts as having phone service; a missing
     * TelephonyManager is treated as true so ringtone entries are not hidden.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhoneService;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            hasPhoneService = (phoneType == TelephonyManager.PHONE_TYPE_NONE) ? false : true;
        }
        else
        {
            // We act as if we have phone service
            hasPhoneService = true;
        }

        return hasPhoneService;
    }

    /**
     * False without a service or playlist; otherwise true when the activity's playlist and the
     * service's playlist come from the same source, whichever tracks are playing.
     */
    private boolean isPlayingThisPlaylist()
    {
        // Determine whether we're playing this playlist
        boolean isPlaying = (audioService != null) && (playlist != null) ? playlist.hasSameSource(audioService.getPlaylist()) : false;
        return isPlaying;
    }

    /**
     * Requires a bound cache service and a non-empty uri, then checks that the file at the
     * service's path for that uri exists.
     */
    private boolean isCachedFilePresent(String uri)
    {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Creates the adapter on the first call, passing this activity as the three callback roles;
     * later calls only swap the playlist. It then restores the saved scroll row and, if a refresh
     * is pending and the service is bound, may start playback.
     */
    private void bindPlaylistAdapter()
    {
        if (recycler != null)
        {
            if (recycler.getAdapter() == null)
            {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio173940));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt(EXTRA_LIST_INDEX, 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && (playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Determine whether we're playing this playlist
                boolean sameList = playlist.hasSameSource(servicePlaylist);

                // When a refresh is pending, playback restarts from track 0 if the service is
                // stopped, or if it is paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    // Starts from track 0 only when the service is stopped, or when it is paused
                    // on a different playlist; playing, or paused on this list, is left alone.
                    // Either way refreshPending is cleared.
                    playTrack(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * valueOf never returns null, so the fallback chain below runs only when no preferences object
     * is returned; with preferences, a missing value yields the SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        Playlist.ShuffleMode defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defaultShuffleMode.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = defaultShuffleMode;
            }
        }

        return shuffleMode;
    }

    /**
     * Mirrors getShuffleMode for repeat: the preference wins, with OFF as the default, and the
     * playlist, service or OFF fallback is reached only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultRepeatMode.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = defaultRepeatMode;
            }
        }

        return repeatMode;
    }

    /**
     * Null or empty text shows nothing; otherwise the shared Toast is retexted and shown again.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks the bar up fresh each time. It is enabled only while the service plays this playlist;
     * once the player is prepared it gets the duration as maximum, the current position and both
     * time labels, and when playing it schedules progressUpdater. Otherwise the bar is disabled.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is set here only when titleView is null, as after onStop or
                    // playTrack, so the now-playing text is filled once per fresh view lookup.
                    if (titleView == null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    // Set up data
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, which shows as 0 on the bar and
                    // "0:00" in the label.
                    if (position != -1)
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
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Keep the position updating while playing
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second polling loop; progressUpdater keeps rescheduling
                        // itself for as long as the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser)
                    {
                        // Only user drags seek the player; the progressUpdater's own setProgress
                        // calls arrive with fromUser false and are ignored. The label follows the
                        // drag even when another playlist is playing.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(position);
                            }

                            setCurrentTimeText(TimeFormatter.formatTime(position));
                        }
                    }
                });

                updatePlayControls(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * False for null, and false when the uri equals the last one recorded in lastBadHtml; that
     * case makes onPrepareDialog skip the network fetch.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * With -1, primaryColor is the text colour of the toolbar theme when that attribute resolves,
     * and otherwise stays as it was. secondaryColor is then derived from it through the toolbar
     * theme. The buttons and labels get primaryColor; the shuffle and repeat indicators get
     * secondaryColor.
     */
    private void applyThemeColor(int themeColor)
    {
        // -1 means take the text color from the toolbar theme
        if (themeColor == -1)
        {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
            }
        }
        else
        {
            primaryColor = themeColor;
        }

        // Starts equal to primaryColor, so without a toolbar theme both indicators match the other
        // controls.
        secondaryColor = primaryColor;
        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(primaryColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleView != null)
        {
            indicatorShuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatView != null)
        {
            indicatorRepeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch colour of -1 leaves the control-bar background unchanged; the text colour is always
     * applied, and -1 there makes applyThemeColor fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Support splitting out toolbar text/overflow vs. content text
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the control bar, wires the buttons, sets up the list, restores saved state,
        // then either waits for a busy playlist manager, starts a load for expandable playlists,
        // or builds the playlist inline, before setting up the ads, the rotation and the colours.
        super.onCreate(savedInstanceState);


        boolean savedStateHadTrackInfo = false;

        setToolbarTitle(R.string.Audio173940_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking a new one.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; later calls such as playTrack and the
        // receivers dereference recycler without a null check.
        recycler = ((RecyclerView) findViewById(R.id.recycler));
        // Improve performance if changes in content don't change layout size of the RecyclerView
        recycler.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks it as unset.
        if (defaultColor == -1)
        {
            defaultColor = AppColors.getAppNameId(this);
        }

        // check for dialog
        if (savedInstanceState != null)
        {
            // Restores the dialog flags, the last matched stream uri, any in-progress item, the
            // info texts, the scroll offset, the status text, the refresh flags and the expandable
            // flag, in the same keys onSaveInstanceState used.
            boolean showingDialog = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            showingTrackInfo = showingDialog;
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_7_HTML);

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            // True if a lookup was running or the info dialog was open; used below to force a
            // fresh load from the file.
            savedStateHadTrackInfo = (trackInfoItem != null) || showingDialog;

            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            refreshSpinPending = savedInstanceState.getBoolean(EXTRA_REFRESH);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_REFRESH_ACTION_NEEDED);

            playlistExpandable = savedInstanceState.getBoolean(EXTRA_EXPANDABLE);
        }

        refreshPending = false;

        // If the playlist manager is busy then its broadcast will deliver the playlist
        if (!Audio173940_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decided from the track-type and track-file resources; an expandable playlist is
            // produced by the manager service, not here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio173940_track_types, R.array.Audio173940_track_files);
            if (playlistExpandable)
            {
                // Expandable playlists get the refresh action
                needRefreshAction = true;

                // Reload from disk when restoring track info, otherwise accept a playlist up to a day old
                loadPlaylist(!showingTrackInfo && !savedStateHadTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Not expandable, so build the playlist from resources and bind the adapter here
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio173940/playlist_647124_540217_173940";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio173940_track_files, R.array.Audio173940_track_titles, R.array.Audio173940_track_descriptions, R.array.Audio173940_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                // No broadcast will deliver this playlist, so the adapter is bound immediately
                // with the shuffle and repeat modes read from preferences.
                playlist = expander.toPlaylist();
                bindPlaylistAdapter();
            }
        }
        else
        {
            // While the manager is busy its broadcast will deliver the playlist; only a fresh
            // start recomputes the expandable flag, and a restored start keeps the saved values.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio173940_track_types, R.array.Audio173940_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If we're currently expanding then we should spin the action
            if (Audio173940_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }


        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.setup(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take its colours from the toolbar theme; the swatch callback
        // may apply a colour later.
        applyThemeColor(-1);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running info lookup and drops the service reference; unbinding and
        // unregistering already happened in onStop.
        super.onDestroy();
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        trackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share is pinned as an always-visible action with its icon when enabled, otherwise
        // removed. The refresh item is kept only when needRefreshAction is set, and a spin
        // recorded before the menu existed is started once the item is known.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        boolean allowShare = shareEnabled;
        if (allowShare)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle mode
        MenuItem startShuffleItem = menu.findItem(R.id.shuffle_mode);
        if (startShuffleItem != null)
        {
            SubMenu shuffleSelectors = startShuffleItem.getSubMenu();
            if (shuffleSelectors != null)
            {
                int shuffleSelectorId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedShuffleMode = shuffleSelectors.findItem(shuffleSelectorId);
                if (selectedShuffleMode != null)
                {
                    selectedShuffleMode.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        MenuItem startRepeatItem = menu.findItem(R.id.repeat_mode);
        if (startRepeatItem != null)
        {
            SubMenu repeatSelectors = startRepeatItem.getSubMenu();
            if (repeatSelectors != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatSelectorId;
                switch (repeatMode)
                {
                    default:
                    case OFF:
                        repeatSelectorId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatSelectorId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatSelectorId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem selectedRepeatMode = repeatSelectors.findItem(repeatSelectorId);
                if (selectedRepeatMode != null)
                {
                    selectedRepeatMode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stop asks the service to stop. Share builds its text from the service, then from the
        // playlist's current item, then from the app name. Refresh saves the scroll state and
        // expands. The shuffle entries return false, so super also sees them; the repeat entries
        // count as handled only with a playlist.
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.stop:
                handled = true;

                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.share:
            {
                handled = true;

                String nowPlaying = "";
                // Uses the service's own now-playing text only after the player is prepared, and
                // skips the no_track placeholder so the share never reads as listening to no
                // track.
                if ((audioService != null) && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.hasWebLink())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += current.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }

                // Falls back to the listening-to text with the app name, so the share never sends
                // an empty message.
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, AppColors.getAppName(this, defaultColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);

                break;
            }

            case R.id.refresh:
                handled = true;

                // The scroll position is saved before the playlist is replaced, so the rebuilt
                // list can reopen at the same row.
                savePlaylistState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                handled = (playlist != null);

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                handled = (playlist != null);

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                handled = (playlist != null);

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Recorded so the flag is true during a configuration change; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll row and player state every time the activity leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onStart()
    {
        // Binds to the audio service once per start, registers the three receivers only if not
        // already registered, then syncs the seek bar. onStop undoes each step, so the pair must
        // stay balanced.
        super.onStart();

        // Refresh the player type from the preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !serviceBindRequested)
        {
            // The flag is set before bindService so a second start before the connection arrives
            // does not bind again, and onStop can unbind even if the connection never completed.
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev540217.app647124.audio.action.START", null, this, AudioService.class);
            // The player type extra sent with the bind is always 0, whatever playerType was read
            // above.
            intent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Register receiver to hear media service events
        if (audioServiceReceiver == null)
        {
            // The service's state, now-playing text, position, track and error broadcasts;
            // AudioServiceReceiver ignores them all unless the service is playing this playlist.
            IntentFilter theFilter = new IntentFilter("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED");
            theFilter.addAction("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED");
            theFilter.addAction("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED");
            theFilter.addAction("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED");
            theFilter.addAction("com.mivorio.dev540217.app647124.broadcast.ERROR");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                registerReceiver(this.audioServiceReceiver, theFilter);
            }
        }

        // Register receiver to hear ringtone set events
        if (setRingtoneReceiver == null)
        {
            IntentFilter theFilter = new IntentFilter("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET");
            theFilter.addAction("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(this.setRingtoneReceiver, theFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // The manager's load, not-loaded, saved, expanded and error results;
            // PlaylistManagerReceiver turns them into playlist changes and spinner updates.
            IntentFilter theFilter = new IntentFilter("com.mivorio.dev540217.app647124.Audio173940.PlaylistManager.broadcast.PLAYLIST_LOADED");
            theFilter.addAction("com.mivorio.dev540217.app647124.Audio173940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            theFilter.addAction("com.mivorio.dev540217.app647124.Audio173940.PlaylistManager.broadcast.PLAYLIST_SAVED");
            theFilter.addAction("com.mivorio.dev540217.app647124.Audio173940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            theFilter.addAction("com.mivorio.dev540217.app647124.Audio173940.PlaylistManager.broadcast.ERROR");
            theFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(this.playlistManagerReceiver, theFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache task, unbinds, unregisters every receiver and stops blinking with the time
        // visible. titleView and seekBar are nulled to force fresh lookups, and the spinner is
        // stopped.
        super.onStop();

        if (playlistExpandable && !Audio173940_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Stop our cache utility
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister receiver of media service events
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister receiver of ringtone set events
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking restarts from onServiceConnected when the service is bound again in onStart.
        if (blinker != null)
        {
            blinker.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }


        // Nulling these forces updateSeekBar and setTitleText to look the views up again after the
        // next start.
        titleView = null;

        seekBar = null;
        stopRefreshAnimation();
    }

    ////////////////////////////////////////
    // Player state changes & callbacks
    ////////////////////////////////////////

    @Override
    public final void onItemClick(final int trackIndex)
    {
        // Negative indices are ignored; any other index plays that track, and the service
        // continues from there through the playlist.
        if (trackIndex >= 0)
        {
            // Play selected item, and the "next" items
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Called back by the lookup tasks. It clears the loader state at once, then on the UI thread
     * removes the progress dialog, fills the info texts and shows the track-info dialog. For a
     * non-empty stream result the song title goes under the item title after a blank line,
     * followed by five lines of listener and bitrate figures.
     */
    void showTrackInfo(final AudioItem aItem, final TrackResult trackResult)
    {
        trackInfoLoader = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Get rid of the progress dialog
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    final String newline = System.getProperty("line.separator");

                    // TrackResult.empty() is compared by reference; a null or empty result shows
                    // only the item's title and hides the stream section.
                    if ((trackResult != null) && (trackResult != TrackResult.empty()))
                    {
                        if (trackResult.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = aItem.title + newline + newline + trackResult.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = aItem.title;
                        }
                        trackInfoShoutcast =
                                (trackResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, trackResult.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, trackResult.bitrate);

                    }
                    else
                    {
                        trackInfoTitle = aItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, so those sections stay
                    // hidden; the description comes from the item and the scroll restarts at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = aItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);

                    final String aHtml = aItem.uri;
                    isNewHtml(aHtml);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DLG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView; onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Set up to autoclose when button is touched
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so a later save does not ask
                                // for the dialog to be restored.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;

            case DLG_GETTING_TRACK_INFO:
            {
                // An indeterminate progress dialog. Cancelling it stops the running loader and
                // removes the dialog, so the next showDialog builds and prepares a new one and
                // starts a fresh lookup.
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;

                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog. For the info dialog it fills each section from the stored
        // texts; for the progress dialog it starts the lookup, so showing that dialog is what
        // triggers loading.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DLG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null))
                {
                    // Display title
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    if (titleText != null)
                    {
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0))
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                        else
                        {
                            titleText.setText(trackInfoTitle);
                        }
                    }

                    // Display artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, stream and description sections follow one rule:
                    // heading, divider and text are hidden when the string is null or empty and
                    // shown with the text otherwise.
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Display album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Display year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Display shoutcast info
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    // Display description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0))
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scroll to target position
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs on a later pass of the message loop,
                            // after the dialog content has been laid out; scrolling earlier would
                            // be clamped against an unmeasured view.
                            if (scroll != null)
                            {
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case DLG_GETTING_TRACK_INFO:
                // Without an item, for example after a cancel, a NoTrackInfoRunnable is posted
                // instead of a lookup.
                if (trackInfoItem != null)
                {
                    final AudioItem aItem = trackInfoItem;
                    // Live streams get their metadata from the stream uri in the background; a uri
                    // equal to lastBadHtml skips the fetch and shows an empty result at once.
                    boolean isLive = aItem.type.isLiveStream();
                    if (isLive)
                    {
                        final String aHtml = aItem.uri;
                        final boolean isNewHtml = isNewHtml(aHtml);
                        if (isNewHtml)
                        {
                            // Fetch the stream metadata in the background
                            trackInfoItem = aItem;
                            // The listener receives the task's result and reports back through
                            // showTrackInfo.
                            AudioItemDownloadListener callback = new AudioItemDownloadListener(this, aItem);
                            MetadataFetchTask fetcher = new MetadataFetchTask(callback);
                            trackInfoLoader = fetcher;
                            fetcher.execute(new String[]{aItem.uri});
                        }
                        else
                        {
                            showTrackInfo(aItem, TrackResult.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = aItem;

                        TrackInfoCallback callback = new AudioItemTrackInfoListener(this, aItem);
                        // Asset items are read through an AssetFileDescriptor. The path is
                        // prefixed with the playlist folder when one is set: folder "music" and
                        // uri "a.mp3" give "music/a.mp3".
                        if (aItem.isAsset())
                        {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoLoader = task;
                            try
                            {
                                String assetPath = aItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && !"".equals(folder))
                                {
                                    assetPath = folder + "/" + aItem.uri;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException e)
                            {
                                // If openFd fails, the loader state is cleared and a
                                // TrackInfoFailure runnable is posted, so the progress dialog does
                                // not wait forever.
                                e.printStackTrace();
                                // could not open track at index for info

                                trackInfoLoader = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new TrackInfoFailure(this, aItem));
                                }
                            }
                        }
                        else
                        {
                            // Items that are not assets are read by their uri string in a
                            // background task.
                            FileTrackInfoTask task = new FileTrackInfoTask(callback);
                            trackInfoLoader = task;
                            task.execute(new String[]{aItem.uri});
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new NoTrackInfoRunnable(this));
                    }
                }
                break;
        }
    }

    ////////////////////////////////////////
    // Components to handle commands
    ////////////////////////////////////////

    private void expandPlaylist()
    {
        // Spawn service to insert tracks into generic playlist
        Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173940.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio173940_PlaylistManager.class);

        // Publishes a named shell playlist with the current source, modes and activity class
        // through the manager's static slot, then sends the resource-array ids and the file name.
        // SAVE_AFTER_EXPANDING makes the manager save the result; PLAYLIST_EXPANDED reports it.
        // The request uses the application context.
        Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
        expanderBuilder.name = "Audio173940/playlist_647124_540217_173940";
        expanderBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        expanderBuilder.shuffleMode = getShuffleMode();
        expanderBuilder.repeatMode = getRepeatMode();
        expanderBuilder.activityClassName = this.getClass().getName();

        Audio173940_PlaylistManager.setCurrentPlaylist(expanderBuilder.toPlaylist());

        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173940_track_files);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173940_track_titles);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173940_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173940_track_types);
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173940_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);



        // The spinner starts after the request is sent and stops when PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    private void playTrack(final int trackIndex)
    {
        // Keep adapter state up-to-date in case user swaps UI context
        if (playlist != null)
        {
            // The playlist index is set first so the list highlight and the saved state agree even
            // if nothing can be sent to the service.
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken from the adapter; if it is missing or the service is not bound,
        // nothing is started.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if ((item != null) && (audioService != null))
        {
            // The service gets this playlist with a zero resume offset and resuming off, so the
            // chosen track starts from its beginning.
            audioService.setPlaylist(playlist);
            audioService.resumeOffset = 0;
            audioService.setResuming(false);

            // Start the track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling titleView makes the next updateSeekBar fill in the new now-playing text.
            titleView = null;

            // If not yet bound, the play intent doubles as the bind intent and onServiceConnected
            // will update the seek bar; if bound, the bar is updated now.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    ////////////////////////////////////////
    // PlaylistAdapter context menu
    ////////////////////////////////////////

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // Builds the long-press menu for a valid index only. The item id of each entry is the
        // track index; the info entry needs a non-null item, and the ringtone entry also needs
        // phone service.
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ITEM_GROUP_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService())
            {
                menu.add(MENU_ITEM_GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(MENU_ITEM_GROUP_NOTIFICATIONS, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(MENU_ITEM_GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(MENU_ITEM_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 is not a track and goes straight to super. Any group not listed returns
        // super's answer; every listed group counts as handled even when its guard blocks the
        // action.
        boolean handled;

        int trackIndex = item.getItemId();
        if (trackIndex != -1)
        {
            handled = true;

            switch (item.getGroupId())
            {
                case MENU_ITEM_GROUP_RINGTONE:
                    // Ringtone, notification and alarm follow the same path: with write-settings
                    // access, go to the storage check; without it, ask for settings first. Both
                    // end in setAsSound.
                    if (ringtoneAllowed)
                    {
                        // Check if we have permission to write the settings file for ringtones
                        if (canWriteSettings())
                        {
                            requestStorageThenSet(REQUEST_STORAGE_PERMISSION_RINGTONE, trackIndex);
                        }
                        else
                        {
                            requestSettingsThenSet(REQUEST_STORAGE_PERMISSION_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case MENU_ITEM_GROUP_NOTIFICATIONS:
                    if (notificationAllowed)
                    {
                        // Check if we have permission to write the settings file for notification sounds
                        if (canWriteSettings())
                        {
                            requestStorageThenSet(REQUEST_STORAGE_PERMISSION_NOTIFICATIONS, trackIndex);
                        }
                        else
                        {
                            requestSettingsThenSet(REQUEST_STORAGE_PERMISSION_NOTIFICATIONS, trackIndex);
                        }
                    }
                    break;

                case MENU_ITEM_GROUP_ALARM:
                    if (alarmAllowed)
                    {
                        // Check if we have permission to write the settings file for alarms
                        if (canWriteSettings())
                        {
                            requestStorageThenSet(REQUEST_STORAGE_PERMISSION_ALARMS, trackIndex);
                        }
                        else
                        {
                            requestSettingsThenSet(REQUEST_STORAGE_PERMISSION_ALARMS, trackIndex);
                        }
                    }
                    break;

                case MENU_ITEM_GROUP_SHARE:
                    // The shared text comes from getNowPlayingText for the chosen item, with the
                    // app-name text as fallback; failures toast and send nothing.
                    if (shareAllowed)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem trackItem = playlist.getItem(trackIndex);

                            if (trackItem != null)
                            {
                                String nowPlaying = getNowPlayingText(trackItem);
                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to, AppColors.getAppName(this, defaultColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case MENU_ITEM_GROUP_INFO:
                    // Stores the item and shows the progress dialog; onPrepareDialog then picks
                    // and starts the lookup task for it.
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(trackIndex);

                        if (trackItem != null)
                        {
                            boolean isLive = trackItem.type.isLiveStream();
                            trackInfoItem = trackItem;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Only downloadable, non-live items are fetched. With the cache service bound the
                // download runs through it directly; otherwise an intent starts AudioCacheService
                // with the uri and AUTOPLAY true.
                case MENU_ITEM_GROUP_DOWNLOAD_THEN_PLAY:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(trackIndex);

                        if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                // We can do it inline
                                audioCacheService.download(trackItem.uri, false, true);
                            }
                            else
                            {
                                // Kick off service to load cache
                                Intent intent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as the case above but with AUTOPLAY false, so the file is only cached.
                case MENU_ITEM_GROUP_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(trackIndex);

                        if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                // We can do it inline
                                audioCacheService.download(trackItem.uri, false, false);
                            }
                            else
                            {
                                // Kick off service to load cache
                                Intent intent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_ITEM_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null)
                        {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                // Both play entries start the chosen track immediately through playTrack.
                case MENU_ITEM_GROUP_PLAY_NOW:
                    {
                        playTrack(trackIndex);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case MENU_ITEM_GROUP_THEN_PLAY:
                    {
                        playTrack(trackIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case MENU_ITEM_GROUP_PAUSE:
                    {
                        // Pausing applies only when the service plays this playlist and the chosen
                        // track is its current one; other tracks are ignored.
                        if ((audioService != null) && (playlist != null))
                        {
                            // If it's this playlist then pause (as current index implies)
                            boolean isPlayingThisPlaylist = playlist.hasSameSource(audioService.getPlaylist());
                            boolean canReplayThis = isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex);
                            if (canReplayThis)
                            {
                                audioService.resumeOffset = 0;
                                audioService.setResuming(false);

                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;

                case MENU_ITEM_GROUP_STOP:
                    {
                        if ((audioService != null) && (playlist != null))
                        {
                            // If it's this playlist then stop (as current index implies)
                            boolean isPlayingThisPlaylist = playlist.hasSameSource(audioService.getPlaylist());
                            boolean canReplayThis = isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex);
                            if (canReplayThis)
                            {
                                audioService.resumeOffset = 0;
                                audioService.setResuming(false);

                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;

                case MENU_ITEM_GROUP_REPLAY:
                    {
                        // On the current track of this playlist, playback seeks to 0 and the
                        // cached progress is reset. On any other track only the cached progress is
                        // reset, which needs the cache service. The list is redrawn whenever
                        // either happened.
                        if ((audioService != null) && (playlist != null))
                        {
                            // If it's this playlist then replay (as current index implies)
                            boolean isPlayingThisPlaylist = playlist.hasSameSource(audioService.getPlaylist());
                            boolean canReplayThis = isPlayingThisPlaylist && playlist.isCurrentIndex(trackIndex);
                            if (canReplayThis)
                            {
                                audioService.resumeOffset = 0;
                                audioService.setResuming(false);

                                audioService.seekTo(0);

                                if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                }
                            }
                            else if (audioCacheService != null)
                            {
                                // Reset the cached playback position
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                                canReplayThis = true;
                            }

                            if (canReplayThis)
                            {
                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                case MENU_ITEM_GROUP_DELETE:
                    // Deletes the cached file for the item, through the bound cache service if
                    // there is one, or otherwise through an intent to AudioCacheService.
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(trackIndex);

                        if (trackItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                // We can do it inline
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            }
                            else
                            {
                                // Kick off service to delete
                                Intent intent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    ////////////////////////////////////////
    // Button click handler
    ////////////////////////////////////////

    @Override
    public void onClick(View v)
    {
        // Dispatches the control-bar buttons by view id.
        if (v != null)
        {
            final int viewId = v.getId();
            if (viewId == R.id.play)
            {
                // Plays the playlist's current index with a zero resume offset; without a
                // playlist, index 0 and a null playlist are sent.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumeOffset = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
                    startService(intent);


                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev)
            {
                // If the service plays this playlist it skips back; otherwise only the playlist
                // cursor moves back without playing, and the list is redrawn to show it. A true
                // sameList means audioService is non-null.
                boolean sameList = isPlayingThisPlaylist();
                if (sameList)
                {
                    // Skip to previous track
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // 'Previous' from playlist means back up without playing
                    playlist.previous();

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                // Mirrors prev: skip forward in the service, or advance the playlist cursor with a
                // MANUAL reason without playing.
                boolean sameList = isPlayingThisPlaylist();
                if (sameList)
                {
                    // Next track
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // 'Next' from playlist means advance without playing
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE from the persisted mode and toasts the
                // new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new state.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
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
            }
        }
    }

    ////////////////////////////////////////
    // Runnable to poll for player position
    ////////////////////////////////////////

    // Blinks the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips the label between VISIBLE and INVISIBLE; INVISIBLE keeps the label's
            // space, so the bar does not shift while blinking.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Polls the service once per second while it reports playing and stops rescheduling when it
     * does not. It also stops once onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                // Load seek bar
                if (seekBar != null)
                {
                    // Get state
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        // A position of -1 is passed on as is; setProgress clamps it to the bar's
                        // minimum, and the label shows "0:00".
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // If we're still playing then keep the meter moving
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    ////////////////////////////////////////
    // Service communication
    ////////////////////////////////////////

    /* receiver listening for media service messages */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this playlist, so another
            // playlist's events never touch these controls.
            boolean sameList = isPlayingThisPlaylist();
            if (sameList)
            {
                if ("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);

                    // A broadcast whose STATE extra is missing or is not a PlaybackState name is
                    // ignored.
                    if (stateName == null)
                    {
                        return;
                    }
                    AudioService.PlaybackState state;
                    try
                    {
                        state = AudioService.PlaybackState.valueOf(stateName);
                    }
                    catch (IllegalArgumentException e)
                    {
                        return;
                    }

                    switch (state)
                    {
                        // Preparing shows the title and the pause control, stops blinking with the
                        // time visible, and resets the bar and label to zero.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayControls(true);

                            if ((blinker != null) && (currentTimeView != null))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;
                        // Stopped resets the bar, shows Play, stops blinking and clears the title
                        // unless it is the no_track placeholder.
                        case Stopped:
                        {
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayControls(false);

                            if ((blinker != null) && (currentTimeView != null))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTitleText("");
                            }
                        }
                        break;
                        // Playing re-syncs the bar, which also restarts the position polling.
                        case Playing:
                            updateSeekBar();
                            updatePlayControls(true);

                            if ((blinker != null) && (currentTimeView != null))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows Play and starts blinking the current time.
                        case Paused:
                            // Show play controls
                            updatePlayControls(false);

                            if (blinker != null)
                            {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every recognised state change redraws the rows so the per-track state shown
                    // in the list follows the service.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing SEEK_POSITION extra reads as 0.
                        int position = intent.getIntExtra("com.mivorio.dev540217.app647124.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                }
                else if ("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track string; a real title sent while the service is
                    // stopped is blanked, unless the current status already is that placeholder.
                    boolean hasNowPlayingText = (nowPlayingText != null) && (nowPlayingText.length() != 0);

                    // Show 'no track' when there is no text
                    if (!hasNowPlayingText)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                        // But don't show a title while the player is stopped
                        boolean isStopped = (audioService.getState() == AudioService.PlaybackState.Stopped);
                        if (isStopped && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }

                    setTitleText(nowPlayingText);
                }
                else if ("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do
                }
                else if ("com.mivorio.dev540217.app647124.broadcast.ERROR".equals(action))
                {
                    // A missing ERROR_MESSAGE leaves the title unchanged.
                    String message = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.ERROR_MESSAGE");

                    // Show error message as status text
                    if (message != null)
                    {
                        setTitleText(message);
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
     * Reconciles cache entries with the playlist and player in the background: clears cached flags
     * for files that are missing or when the network is unavailable, downloads queued items when
     * allowed, resets stale playing states and marks the current track. The activity field must be
     * set before execute, since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio173940 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean deleteAllowed = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean sameList = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is compared instead;
                    // isCurrent is only ever used together with sameList, so the result does not
                    // matter.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.getCount();
                    updated = false;
                    // The loop checks isCancelled on every item, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);

                            // Check if the cached file went missing
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // The flag is cleared unless the network is available and the file
                                // exists, so with no network every cached entry is marked
                                // uncached.
                                if (cacheItem.cached && !(deleteAllowed && activity.isCachedFilePresent(uri)))
                                {
                                    activity.audioCacheService.setCached(uri, false);
                                    updated = true;
                                }

                                // Handle autodownload
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // Check if we're still playing the track
                                    if (!sameList || !isCurrent)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track's status is written on every pass, even when
                            // unchanged, so updated is true whenever it is playing or paused.
                            if (sameList && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No audio service: only check for cached files that went missing
                    int itemCount = activity.playlist.getCount();
                    updated = false;
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).cached
                                    && !(deleteAllowed && activity.isCachedFilePresent(uri)))
                            {
                                activity.audioCacheService.setCached(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
            else
            {
                updated = false;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
            // Nothing to do
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;
            // On the UI thread, redraws the list only for a completed pass that changed something.
            if (!isCancelled() && updated && (activity.recycler != null))
            {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Copies the service's playback position into the target playlist and hands it to the service
    private void syncWithServicePlaylist(Playlist target)
    {
        // Hands target to the service after first copying the service's position and player state
        // into it. If the service has no playlist, target is still handed over unchanged.
        if ((audioService != null) && (target != null))
        {
            Playlist source = audioService.getPlaylist();
            if (source != null)
            {
                Playlist.sync();
                // Callers pass the playlist field itself, so playlist and target are the same
                // object here. When the service already holds an equal playlist the index search
                // is skipped.
                if (!source.isEqualTo(playlist))
                {
                    // Only adopt the service's position if it holds the same tracks
                    if (!source.hasSameSource(target))
                    {
                        // A service playlist from another source keeps its own queue; returning
                        // here also skips setPlaylist below.
                        return;
                    }

                    int currentIndex = source.getCurrentIndex();
                    // The service playlist's index is trusted only if its item is the service's
                    // current track. Otherwise target is searched by item, then by uri, and -1 (no
                    // current item or no match) leaves target's index unchanged.
                    if ((currentIndex == -1) || !AudioItem.isSameTrack(source.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            // Find by first match or fall back to URI match
                            currentIndex = target.indexOf(serviceItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = target.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    if (target.isValidIndex(currentIndex))
                    {
                        target.setCurrentIndex(currentIndex);
                    }
                }

                // The player state is copied even when the playlists are equal, so the adapter
                // shows the real playback state.
                target.playerState = audioService.getState();
            }

            audioService.setPlaylist(target);
            audioService.resumeOffset = 0;
        }
    }

    /**
     * Applies results from the playlist manager: loaded and expanded playlists replace the current
     * one and sync with the service, not-loaded starts an expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app647124.Audio173940.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares with the old
                // playlist: true when the service has no queue or is playing the same source.
                boolean replaceQueue = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameSource(playlist));

                // Ensure we reflect the current state of shuffle/repeat
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist is handed over through the manager's static slot, not the
                // intent; null means nothing is applied.
                Playlist playlistParam = Audio173940_PlaylistManager.getCurrentPlaylist();
                if (playlistParam != null)
                {
                    playlist = playlistParam;
                    // The persisted repeat and shuffle modes override those stored in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    bindPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, now carrying the current modes and the synced position,
                    // is written back to the file.
                    savePlaylist();

                    if (replaceQueue)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumeOffset = 0;
                    }

                    // Make sure we're fully synchronized with latest playback
                    updateSeekBar();

                    // After a reload while paused on this playlist, blinking resumes because the
                    // earlier view state was lost.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev540217.app647124.Audio173940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand playlist if we could not get current one
                expandPlaylist();
            }
            else if ("com.mivorio.dev540217.app647124.Audio173940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as for loaded playlists, but without saving, since the expansion
                // request asked the manager to save, and the spinner stops even if no playlist
                // arrived.
                boolean replaceQueue = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameSource(playlist));

                // Ensure we reflect the current state of shuffle/repeat
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistParam = Audio173940_PlaylistManager.getCurrentPlaylist();
                if (playlistParam != null)
                {
                    playlist = playlistParam;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    bindPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (replaceQueue)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumeOffset = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev540217.app647124.Audio173940.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev540217.app647124.Audio173940.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING has an effect; other statuses and a missing extra are
                // ignored.
                String statusName = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // An unknown status name is ignored. Only ERROR_EXPANDING has an effect: it
                    // stops the spinner.
                    PlaylistStatus status;
                    try
                    {
                        status = PlaylistStatus.valueOf(statusName);
                    }
                    catch (IllegalArgumentException e)
                    {
                        return;
                    }
                    switch (status)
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    ////////////////////////////////////////
    // Audio player
    ////////////////////////////////////////

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Takes the service from the binder, marks it bound, syncs the seek bar and starts
        // blinking if paused on this playlist. It then gives the service our playlist if it has
        // none, or adopts the service's playlist if it has the same source, and finally refreshes
        // the indicators.
        @Override
        public void onServiceConnected(ComponentName aName, IBinder aService)
        {
            // Cast the IBinder and get the service instance
            audioService = (AudioService) ((ServiceBinder)aService).service.get();
            // Set only once the binder arrives. onStop unbinds when this or the request flag is true.
            serviceBound = true;

            // Get the track playing
            updateSeekBar();

            if (isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Use the service's playlist if it has the same tracks, otherwise give it ours
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service playlist with zero tracks counts as none.
                if ((servicePlaylist == null) || (servicePlaylist.getCount() == 0))
                {
                    // It doesn't have one, so give it the current one
                    audioService.setPlaylist(playlist);
                    audioService.resumeOffset = 0;
                    audioService.setResuming(false);
                }
                else if (playlist.hasSameSource(servicePlaylist))
                {
                    // Reassign playlist to what service has
                    playlist = servicePlaylist;

                    audioService.resumeOffset = 0;
                    audioService.setResuming(false);

                    // Refresh adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending refresh starts track 0 as soon as the service is available.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag drops. audioService keeps its last reference, and serviceBindRequested
        // stays true, so onStop still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName arg)
        {
            // Mark access methods unavailable
            serviceBound = false;
        }
    };

    ////////////////////////////////////////
    // Audio cache service
    ////////////////////////////////////////

    private AudioCacheService audioCacheService;
    /**
     * Set when the cache connection arrives and cleared when it drops.
     */
    private boolean cacheBound;

    /**
     * On connect, stores the cache service and asks it to open this playlist's cache file; on
     * disconnect, clears cacheBound and cacheHandle while audioCacheService keeps its reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName aName, IBinder aService)
        {
            // Cast the IBinder and get the service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder)aService).service.get();
            cacheBound = true;

            // Get the audio cache
            String aCachePath = "Audio173940_cache.dat";
            // The cache file name is fixed per playlist activity, so its entries are kept apart
            // from other playlists' caches.
            audioCacheService.requestCache(aCachePath);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg)
        {
            // Mark access methods unavailable
            cacheBound = false;
            cacheHandle = null;
        }
    };
}
