/*
 * Displays one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls and a seek bar, and drives playback through a bound AudioService. The list is
 * either built at once from resource arrays or loaded or expanded by Audio173944_PlaylistManager.
 * PlaylistManagerReceiver turns that manager's broadcasts into a new playlist and reconciles it
 * with the service's own list, while AudioServiceReceiver keeps the controls in step with the
 * service's state broadcasts. onStart binds the service and registers the three receivers and
 * onStop releases them, so service-dependent code checks audioService for null. A per-item context
 * menu sets tracks as ringtone, notification or alarm sound through a two-stage permission flow,
 * shares them, manages cached downloads, or fetches track info behind dialogs 2 and 3, and shuffle
 * and repeat modes live in shared preferences that are read back on each use.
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

public class Audio173944 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener
        , PlaylistAdapter.ContextMenuListener {
    private static boolean firstInstance = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();

    // Controls
    protected RecyclerView recyclerView;
    /**
     * Also used by refreshList and saveListIndex to restore and record the first fully visible row
     * under the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The list on screen, null until built or loaded. It can be swapped for the service's own
     * Playlist object in onServiceConnected, or for the manager's loaded list in
     * PlaylistManagerReceiver, so the activity and the service may end up sharing one instance and
     * its current index.
     */
    private Playlist playlist;
    /**
     * True while track info dialog 2 is meant to be visible; saved across recreation and cleared
     * by the dialog's OK button or by cancelling it. onPrepareDialog fills the dialog only while
     * it is true.
     */
    boolean showingTrackInfo;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    private CacheLoadTask cacheLoader;
    /**
     * The visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Whether the track arrays need expanding through the playlist manager. When true, onCreate
     * loads the saved list, onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the list is refreshed or the service connects, and
     * the flag is then cleared; onCreate starts it at false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Last text given to setTrackTitle, kept even if the title view is missing so it can be saved
     * in onSaveInstanceState and compared with the no_track string.
     */
    private String statusText;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after recreation; showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Text shown by dialog 2, one field per section. onPrepareDialog hides any section whose text
     * is null or empty, and all six fields survive recreation through the saved state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info progress dialog 3 is fetching. It is set before showDialog(3) and saved
     * as a parcelable so a rotation can resume the fetch. It is cleared when the result arrives,
     * when the fetch fails or is cancelled, or when the activity is destroyed.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and set to null once showTrackInfo runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission answer, or
     * -1 when nothing is pending.
     */
    private int pendingType = -1;
    /**
     * List index that goes with pendingType, or -1 when nothing is pending; the two are set and
     * cleared together.
     */
    private int pendingIndex = -1;
    /**
     * A single toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Controls bar background taken from onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;
    /**
     * Refreshed from the podcast preferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Bound to the thread that creates the activity, the main thread, so runnables posted from
     * fetch callbacks run where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * -1 until onCreate resolves it; used to look up the app name for share text when nothing else
     * is available.
     */
    int themeColor = -1;

    /**
     * The request code is the context menu group, because setSoundWithPermission passes its type
     * as the code, so 1, 2 and 3 map to ringtone, notification and alarm. Example: asking to set
     * item 4 as notification sound requests with code 2, and a grant here calls setSound(4,
     * TYPE_NOTIFICATION) using the saved pendingIndex. A denial, or the empty result arrays the
     * system gives for a cancelled request, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // We did what the user asked, so forget where we were when the dialog was put up.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the answer is true;
     * from M on, Settings.System.canWrite reports whether the user has granted it.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(Audio173944.this);
        }

        return result;
    }

    /**
     * First stage of the permission flow for context menu groups 1 to 3. The target is remembered
     * and an explanation dialog is shown; OK opens the system screen where the user can let this
     * app modify system settings. The answer comes back through onActivityResult with request code
     * 50, which retries setSoundWithPermission. Cancel, any other button or dismissing the dialog
     * forgets the pending target instead.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        // Must equal the request code onActivityResult checks for, or the return from the settings
        // screen is passed straight to super and the sound is not set.
        final int WRITE_SETTINGS_PERMISSION_REQUESTED = 50;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Okay, create intent to show Android settings screen.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen expects a package: Uri naming this app, so it
                            // opens on this app's own entry.
                            intent.setData(Uri.parse("package:com.mivorio.dev540217.app647124"));
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUESTED);
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // We didn't get permission and we're not going to try again.
                            // Forget that we were going to try.
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // We didn't get permission and we're not going to try again.
                    // Forget that we were going to try.
                    pendingType = -1;
                    pendingIndex = -1;
                }
            });
    }

    // The type is the context menu group: 1 ringtone, 2 notification, 3 alarm.
    private void setSoundWithPermission(int type, int index) {
        // Stored up front because the rationale dialog and onRequestPermissionsResult run later
        // and need to know which sound and item were asked for; the branch that already holds the
        // permission clears them again after acting.
        pendingType = type;
        pendingIndex = index;

        // Only storage access is checked here; the context menu has already confirmed or requested
        // the write-settings grant before calling this.
        if(ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The system asks for a rationale when the user has declined before, so the reason
                // is explained first and the request is made only after OK. In both request paths
                // the request code is the group number, so onRequestPermissionsResult can map it
                // back to a sound type.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask for the permission; the result arrives in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio173944.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // We didn't get permission and we're not going to try again.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // We didn't get permission and we're not going to try again.
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We already have permission.
            switch(type) {
                // Maps the menu group to the RingtoneManager sound type; any other value does
                // nothing but still clears the pending state.
                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the two result actions of the ringtone
     * service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Nothing to do for either result.
            if(!"com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev540217.app647124.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Once the service connects, its list is reconciled with the activity's. A non-empty service
     * list from the same source is adopted, so both share one Playlist object and its position. An
     * empty or missing service list is replaced by ours, and a non-empty list from another source
     * is left playing. Afterwards a pending refresh starts track 0, and the shuffle and repeat
     * indicators are redrawn from preferences.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the binder is the app's ServiceBinder wrapping an AudioService; any
            // other binder would throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updateSeekBar();

            // onStop stopped the blinker, so a pause already in effect on our list resumes
            // blinking here.
            if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePl = audioService.getPlaylist();
                // Without a non-empty list the service has nothing to keep, which is why the else
                // branch hands over ours.
                if (servicePl != null && servicePl.getCount() != 0) {
                    if (playlist.hasSameSource(servicePl)) {
                        // Service already plays our list, so adopt its state.
                        playlist = servicePl;
                        // Same pair of resets that playTrack performs before starting playback.
                        audioService.resumeOffset = 0;
                        audioService.setResuming(false);
                        PlaylistAdapter adapter1 = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter1 != null) {
                            adapter1.setPlaylist(servicePl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumeOffset = 0;
                    audioService.setResuming(false);
                }
                // Consumed once: the first track is played only if a refresh asked for it, and the
                // flag is cleared so a reconnect doesn't restart playback.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy, so code
        // that tests audioService for null still sees it after a disconnect.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, stores the cache service and asks it to load the named cache file; a disconnect
     * clears the bound flag and cacheLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio173944_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Background pass that brings the cache record of each list item back in line with storage
     * and, when the playback service is known, with what that service is actually playing.
     * doInBackground returns a Boolean that is true if any record changed, and onPostExecute then
     * redraws the whole list once. The activity field is dereferenced without a check, so it has
     * to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Audio173944 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean needUpdate;

            if(activity.playlist != null && activity.audioCacheService != null) {
                // Both network checks are read once per run, so a change during the loop takes
                // effect on the next run.
                boolean allowCacheCheck = NetworkState.isAvailable();
                boolean allowCacheDownload = NetworkState.isDownloadAllowed();

                if(activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    // When the service plays some other list, an empty item is compared instead,
                    // so no entry in ours counts as current.
                    AudioItem current = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.getCount();
                    needUpdate = false;
                    // The loop tests isCancelled on each step, so cancelling from onStop ends it
                    // after the current item.
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(current);
                            if(activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Marked as cached, but the file can't be confirmed on storage.
                                if(cacheItem.cached && !(allowCacheCheck && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    needUpdate = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when downloads are allowed and the
                                // item is downloadable and not a live stream; the flags match the
                                // context menu's download-for-later entry.
                                if(allowCacheDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylist || !isCurrent)) {
                                    // Marked as playing, but the service isn't playing it.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // Now sync the currently-playing track with the service state.
                            if(isPlaylist && isCurrent) {
                                // The current track's record follows the service. Playing maps to
                                // STREAMING or PLAYING depending on whether it streams, paused
                                // maps to PAUSED, and any other state leaves the record alone.
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        needUpdate = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        needUpdate = true;
                                    }
                                } else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Not bound to service, so just make sure cache still matches storage.
                    int count = activity.playlist.getCount();
                    // needUpdate starts false in each branch, and only a record that changes sets
                    // it.
                    needUpdate = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).cached
                                    && !(allowCacheCheck && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setCached(uri, false);
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else {
                // With no list or no cache service there is nothing to reconcile, so no redraw is
                // asked for.
                if(activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                needUpdate = false;
            }

            // Boxed because the task's result type is Object; onPostExecute unboxes it again.
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean needsNotify = (Boolean)result;
            // A cancelled task, or one that changed nothing, leaves the list alone; a missing view
            // or adapter is skipped.
            if(!isCancelled() && needsNotify && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;

    /**
     * True only when the cache service is connected, the uri is non-empty and the file at the path
     * the service gives for it exists; a null or empty uri answers false without asking the
     * service.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Set when the cache service connects. While it is null, the download and delete menu entries
     * reach the service through startService intents instead, and cache sync does nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Receivers are created and registered in onStart, then unregistered and set to null in
     * onStop, so a null field means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Turns playlist manager results into screen updates. LOADED and EXPANDED both adopt the
     * manager's current playlist with the activity's shuffle and repeat modes, push it to the
     * service and redraw. LOADED also saves the list and restores blinking, while EXPANDED also
     * stops the refresh spinner. NOT_LOADED falls back to expanding from resources, and ERROR
     * stops the spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev540217.app647124.Audio173944.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service follows the new list only if it had none or was playing ours.
                boolean needToSync = false;
                // Worked out before playlist is replaced below, so the comparison is against the
                // list shown until now, not the loaded one.
                if(audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    needToSync = p == null || p.hasSameSource(playlist);
                }

                // Carry the current repeat and shuffle modes over to the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list is read from the manager's static holder, not from the
                // broadcast; a null there leaves everything unchanged.
                Playlist loadedList = Audio173944_PlaylistManager.getCurrentPlaylist();
                if(loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist moves the service's current track into the new list
                    // before refreshList redraws it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted list back through the manager, which also makes it the
                    // manager's current playlist again.
                    savePlaylistState();
                    if (needToSync) {
                        // needToSync can only be true when audioService was non-null above, so
                        // this dereference is covered.
                        audioService.setPlaylist(playlist);
                        audioService.resumeOffset = 0;
                    }

                    updateSeekBar();

                    // As in onServiceConnected, a paused service on our list makes the time
                    // display blink.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if("com.mivorio.dev540217.app647124.Audio173944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list came back, so the list is rebuilt from the resource arrays.
                // expandPlaylist also starts the refresh spinner, which the later EXPANDED or
                // ERROR broadcast stops.
                expandPlaylist();
            } else if("com.mivorio.dev540217.app647124.Audio173944.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needToSync = false;
                if(audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    needToSync = p == null || p.hasSameSource(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same adoption as for LOADED but without saving here, since expandPlaylist asks
                // the manager to save after expanding.
                Playlist loadedList = Audio173944_PlaylistManager.getCurrentPlaylist();
                if(loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needToSync) {
                        audioService.setPlaylist(playlist);
                        audioService.resumeOffset = 0;
                    }
                }
                // Stops the spinner even when the manager had no list to hand over.
                stopRefreshing();
            } else if("com.mivorio.dev540217.app647124.Audio173944.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev540217.app647124.Audio173944.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The extra must hold a PlaylistStatus name; anything else is ignored.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusString);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Only a failed expansion needs handling, because that is when the spinner is
                    // running; other statuses are ignored.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist loadedList) {
        // Acts only when both the service and the loaded list exist. If the service holds a list
        // that differs from the one on screen and comes from another source, the service keeps it
        // untouched. Otherwise the old index is carried over when it still points at the track the
        // service has; if not, that track is looked up in the loaded list by item and then by uri.
        // Example: the old list has no current index (-1) and the service plays "b.mp3", which
        // sits at index 5 of the loaded list, so 5 becomes current.
        if (audioService != null && loadedList != null) {
            Playlist oldPl = audioService.getPlaylist();
            if (oldPl != null) {
                Playlist.sync();
                if (!oldPl.isEqualTo(playlist)) {
                    if (!oldPl.hasSameSource(loadedList)) {
                        return;
                    }
                    int currentIndex = oldPl.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSameTrack(oldPl.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currItem = audioService.getCurrentItem();
                        if (currItem != null) {
                            currentIndex = loadedList.indexOf(currItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedList.indexOfUri(currItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the loaded list, leaves that list's own
                    // current index as it was.
                    if (loadedList.isValidIndex(currentIndex)) {
                        loadedList.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the loaded list whenever the service
                // already had a list.
                loadedList.playerState = audioService.getState();
            }
            // resumeOffset is reset with each hand-over made here.
            audioService.setPlaylist(loadedList);
            audioService.resumeOffset = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from playback service broadcasts, but only while the service is playing
     * the activity's list; broadcasts about any other list are dropped entirely. After a state
     * change the whole list is redrawn so rows show their new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlayingPlaylist()) {
                if ("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState name; a broadcast with null or any
                    // other value is ignored.
                    if (state == null) {
                        return;
                    }
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(state);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Each state sets the play and pause buttons, the blinking time display and
                    // the seek bar; Preparing and Stopped also reset the position to 0:00.
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayControls(true);
                            if (blinker != null && currentTimeText != null) {
                                blinker.stop();
                                // Blinker stops, so make sure the time display is showing again.
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop drops the seekBar reference, so it is looked up again before
                            // resetting.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayControls(false);
                            if (blinker != null && currentTimeText != null) {
                                blinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared on stop unless it already reads the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayControls(true);
                            if (blinker != null && currentTimeText != null) {
                                blinker.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        // The blinker runs only while paused; the other handled states stop it and
                        // leave the time visible.
                        case Paused:
                            updatePlayControls(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Refresh the list of audio tracks, so they show their state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra feeds both the seek bar and the time text, so it has to
                    // use the same units as the duration updateSeekBar uses for the seek bar's
                    // maximum.
                    if(seekBar != null) {
                        int progress = intent.getIntExtra("com.mivorio.dev540217.app647124.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }
                } else if ("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.NOW_PLAYING_TEXT");
                    // A null or empty text shows no_track instead. A non-empty text arriving after
                    // the service stopped becomes an empty title, unless the title already reads
                    // no_track.
                    if(nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Once stopped, the title is cleared rather than showing stale text.
                        nowPlaying = "";
                    }

                    setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540217.app647124.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Flips the current time text between visible and invisible on each tick while started.
     * Starting happens on pause, and each stop in this class is followed by forcing the text
     * visible so it is not left hidden.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if(blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * This is called from the stream status callback, or at once for a stream whose status page
     * was bad. Posting to the handler keeps the dialog work on the main thread. The task and
     * pending track are cleared first, so a later save does not restart the fetch.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog rather than just hiding it, so the
                    // next showDialog(3) rebuilds it and runs onPrepareDialog, which starts a new
                    // fetch.
                    removeDialog(3);

                    // A null or empty result means nothing was fetched, so only the item's own
                    // title is shown, with no stream statistics.
                    if (result != null && result != TrackResult.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song title "Tune" give "Radio", two
                            // line separators, then "Tune"; an empty song title leaves just
                            // "Radio".
                            trackInfoTitle = item.title + lineEnd + lineEnd + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, each formatted by its string resource.
                        trackInfoShoutcast = new StringBuilder()
                                .append(result.online != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                .append(lineEnd)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                                .append(lineEnd)
                                .append(getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(result.peakListeners)))
                                .append(lineEnd)
                                .append(getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(result.maxListeners)))
                                .append(lineEnd)
                                .append(getString(R.string.metadata_bitrate,
                                        Integer.valueOf(result.bitrate)))
                                .toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts at the top of the dialog.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) reuses the dialog built once in onCreateDialog;
                    // onPrepareDialog fills it from the fields just set.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri other than lastBadHtml; a null uri answers false. onPrepareDialog
     * uses it to skip the metadata fetch for a stream recorded as bad and to show the item's own
     * info at once.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Shows pause only when playing is true and the service is on the activity's list; otherwise
     * play is shown. Example: while the service plays another list, this screen still offers play.
     */
    private void updatePlayControls(boolean playing) {
        boolean isList = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the index current, then starts that index in the service with the play action and the
     * index as an extra. The item is fetched through the adapter, so adapter positions must match
     * playlist indexes. If the adapter has no item there or the service is not connected, only the
     * list's current index changes. An unbound service gets bound with the same intent; otherwise
     * the seek bar is refreshed.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView is not null-checked; onCreate sets it.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if(item != null && audioService != null) {
            // Make sure service has playlist.
            audioService.setPlaylist(playlist);
            audioService.resumeOffset = 0;
            audioService.setResuming(false);
            // The play action and class come from the service instance, so the intent targets
            // whichever class that service is.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio173944.this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Clearing the cached title view makes updateSeekBar, here or after binding, replace
            // the title with the service's now-playing text.
            titleText = null;
            // serviceBinding marks a bind in flight, so onStart does not bind a second time and
            // onStop still unbinds.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Builds the share text. Example: title "Song", album "Best Of", year "1999" and no artist
     * give "Song (Best Of, 1999)". A remote item adds a space and its uri, and an item without a
     * title uses only its uri. The result is wrapped in the listening_to string; with neither title
     * nor uri it is empty, so callers fall back to the app name.
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";

        if (item != null) {
            String title = item.title;

            if(title != null && title.length() > 0) {
                listeningText = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Order inside the parentheses is album, artist, year, separated by ", ". Example:
                // no album, artist "Band" and year "2001" give "Song (Band, 2001)"; only a year
                // gives "Song (2001)".
                if(hasAlbum || hasArtist || hasYear) {
                    listeningText += " (";

                    if(hasAlbum) {
                        listeningText += album;
                        if(hasArtist) {
                            listeningText += ", ";
                            listeningText += artist;
                        }
                        if(hasYear) {
                            listeningText += ", ";
                            listeningText += year;
                        }
                    }
                    else if(hasArtist) {
                        listeningText += artist;
                        if(hasYear) {
                            listeningText += ", ";
                            listeningText += year;
                        }
                    }
                    else if(hasYear) {
                        listeningText += year;
                    }

                    listeningText += ")";
                }

                // Items with a web link append their uri after a space, e.g. "Song (2001)"
                // followed by a space and the uri.
                if (item.hasWebLink()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            } else if(item.uri != null && item.uri.length() > 0) {
                listeningText = item.uri;
            }
        }

        // Only non-empty text is wrapped in listening_to; an empty result lets callers substitute
        // the app name.
        listeningText = listeningText.length() > 0 ? getString(R.string.listening_to, listeningText) : "";

        return listeningText;
    }

    /**
     * SHUFFLE tints the current icon with the active color. SEQUENTIAL, and any other value
     * because default falls through into it, resets the icon and uses the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a new shuffle mode to the activity's list and, separately, to the service's list. It
     * then redraws the indicator, stores the mode under PLAYLIST_MODE and shows the title as a
     * toast when one is given. Menu selections pass null, so they change the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String title) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePl = audioService != null ? audioService.getPlaylist() : null;
        if (servicePl != null) {
            servicePl.shuffleMode = mode;
            // Don't reshuffle the service's list if it already has our order.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePl.hasSameOrder(playlist))) {
                servicePl.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Same file and key that getShuffleMode reads; commit writes synchronously, so the next
        // read sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(title != null && title.length() > 0) {
            showToast(title);
        }
    }

    /**
     * OFF uses the plain icon with the inactive color. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both with the active color, and any other value is drawn like
     * OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            switch(mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first, then the activity's list, so both agree before the indicator, the
     * REPEAT_MODE preference and the optional toast follow. Menu selections pass a null title and
     * show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String title) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(title != null && title.length() > 0) {
            showToast(title);
        }
    }

    /**
     * The same listener handles OK and Cancel, so it has to switch on the button; dismissing with
     * back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Handles sound *by* index, not *track* index.
    private void setSound(int index, int soundType) {
        // Checks run in order, each failure ending with its own toast: external storage mounted, a
        // playlist present, a valid index with an item, not a live stream, and, for ringtones
        // only, a phone service. Only when all pass is SetRingtoneService started with the item,
        // the list's folder and the sound type.
        String state = Environment.getExternalStorageState();

        if ( Environment.MEDIA_MOUNTED.equals(state) ) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if(audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName
                                        (soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones need a telephony device; notification and alarm sounds are
                        // allowed without one.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as having a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Accepts only the three RingtoneManager types that setSound passes; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String result;

        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
            }
            break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
            }
            break;
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
            }
            break;
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return result;
    }

    /**
     * The save intent carries only the file name, so the list itself goes through the manager's
     * static holder, which has to be set before the service starts.
     */
    private void savePlaylistState() {
        Intent saveIntent = new Intent("com.mivorio.dev540217.app647124.Audio173944.PlaylistManager.action.SAVE", null, this, Audio173944_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173944_playlist.json");
        Audio173944_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if(position >= 0) {
            playTrack(position);
            // Analytics event name and title; the values are not used further.
            getEventAction();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the list index and its group id picks the action, which
     * onContextItemSelected decodes. Track info needs a real item, and the ringtone, notification,
     * alarm and share entries follow their allow flags, with ringtone also requiring a phone
     * service. An invalid index or a missing list adds nothing, not even a header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Wires up the controls and list, restores saved state, then picks how to get the playlist. If
     * the manager is idle, an expandable list is loaded from its saved file while a fixed one is
     * built at once from the resource arrays. If the manager is busy, its broadcasts will deliver
     * the list, and only the spinner is restarted when it is expanding. Colors come from the
     * toolbar theme last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio173944_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // onCreate assumes the layout has this view; several later methods dereference
        // recyclerView without checking.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Scrolling up and down in this adapter does not change the content height.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppColors.getAppNameId(this);
        }

        boolean needTrackInfo = false;
        // Track info, status text, spinner and expandability state come back from the keys written
        // in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Restore track info despite rotation.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                needTrackInfo = true;
            } else {
                // With no fetch in flight, a dialog that was showing still counts as needing track
                // info, which affects only the maximum age passed to loadPlaylist below.
                needTrackInfo = showingTrackInfo;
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
                setTrackTitle(statusText);
            }
            // Restored so onCreateOptionsMenu can start a spinner that was requested before the
            // menu existed.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Reset on each creation.
        pendingPlaylistRefresh = false;
        if (!Audio173944_PlaylistManager.isLoadingOrExpanding(this)) {
            // Recomputed from the track type and file arrays whenever the manager is idle,
            // overriding the saved value.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio173944_track_types, R.array.Audio173944_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Use the saved playlist for up to a day, unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !needTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed list is built synchronously from the four resource arrays and tagged
                // with this activity's class and the current modes, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio173944/playlist_647124_540217_173944";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio173944_track_files,
                        R.array.Audio173944_track_titles, R.array.Audio173944_track_descriptions,
                        R.array.Audio173944_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = getClass().getName();

                playlist = loaded.toPlaylist();
                refreshList();
            }
        } else {
            // A fresh start has no saved flag, so expandability is worked out here; refresh is
            // needed exactly when the list is expandable.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio173944_track_types,
                        R.array.Audio173944_track_files);
            }
            if (Audio173944_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColors derive the colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * The uri of a stream whose status page was bad, saved and restored under "LastBad7Html" and
     * compared by isNewHtml; volatile, so a write from a worker thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    private TextView totalTimeText;

    /**
     * The view is found once and then cached.
     */
    private void setTotalTime(final String total) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(total);
        }
    }

    /**
     * Builds dialog 2 and dialog 3. Dialog 2 shows the track info view, kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the fetch, and any other id goes to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Track info dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                ).create();
            }
            break;
            case 3: {
                // Progress while fetching track info.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task, cancelling only dismisses. With one, the dialog
                        // is also removed, so the next request rebuilds it and fetches again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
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

    /**
     * For dialog 2, fills each section from the track info fields: a non-empty value shows its
     * heading, rule and text, and otherwise all three are hidden; only the title falls back to a
     * no-title message. For dialog 3, starts the fetch that fits pendingTrack: stream metadata for
     * live streams, otherwise an asset or file reader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set and the dialog view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistRule = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // showTrackInfo clears artist, album and year, so after a stream lookup these
                // three sections stay hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumRule = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearRule = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                // Holds the stream statistics built in showTrackInfo; it is empty when there was
                // no stream result.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position of the dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the description's
                            // height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing the progress dialog starts the fetch for pendingTrack. Without a track,
            // the dialog is dismissed with a failure toast.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // Live streams get their info from the stream's metadata.
                    if (isNewHtml(track.uri)) {
                        // pendingTrack is set again so it is saved if the activity is recreated
                        // during the fetch.
                        pendingTrack = track;
                        TrackInfoTask.Callback listener = new Audio173944DownloadListener(this, track);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    } else {
                        // A uri already recorded as bad skips the network, and the item's own info
                        // is shown at once.
                        showTrackInfo(track, TrackResult.empty());
                    }
                } else {
                    pendingTrack = track;
                    TrackInfoCallback listener = new Audio173944TrackInfoListener(this, track);
                    // Assets are read through a file descriptor from the app's assets; other items
                    // are read by uri.
                    if (track.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset can't be opened this way,
                            // for instance for a missing path.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Cleared because the task never ran, leaving nothing for a cancel to
                            // stop.
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Audio173944ShowTrackInfoRunnable(this, track));
                            }
                        }
                    } else {
                        FileTrackInfoTask task = new FileTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            } else if (handler != null) {
                // Nothing to fetch, so the progress dialog is dismissed and a toast says that the
                // track info request failed.
                handler.post(new Audio173944TrackInfoFailedRunnable(this));
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, and cancels the
     * cache sync. It releases the service binding and all three receivers, stops blinking with the
     * time left visible, drops cached views and stops the spinner. onStart rebinds the service and
     * registers the receivers again on the way back.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio173944_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinds while a bind is still in flight too, since bindService was already called for
        // this connection.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking restarts from onServiceConnected when the service is bound again in onStart.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeText != null) {
            currentTimeText.setVisibility(View.VISIBLE);
        }

        // Dropped so they are looked up again; the next updateSeekBar after rebinding refreshes
        // the title from the service.
        titleText = null;
        seekBar = null;

        stopRefreshing();
    }

    /**
     * -1 means the active color is derived from the toolbar theme's text color, and any other
     * value is used as given. The inactive color is the theme's secondary color for that active
     * color, or the active color itself without a toolbar theme. Because -1 is the int value of
     * opaque white (0xFFFFFFFF), a white color passed in also takes the theme branch.
     */
    private void applyColors(int activeColor) {
        if(activeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr
                    .toolbar_theme);
            // With no toolbar theme attribute, the active color keeps its previous value.
            if(toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.activeColor = activeColor;
        }

        inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr
                .toolbar_theme);
        if(toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }

        ImageView playToolbarButton = (ImageView)findViewById(R.id.play);
        if(playToolbarButton != null) {
            playToolbarButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseToolbarButton = (ImageView)findViewById(R.id.pause);
        if(pauseToolbarButton != null) {
            pauseToolbarButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView mainText = (TextView) findViewById(R.id.track_title);
        if(mainText != null) {
            mainText.setTextColor(this.activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }

        ImageView prevToolbarButton = (ImageView)findViewById(R.id.prev);
        if(prevToolbarButton != null) {
            prevToolbarButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextToolbarButton = (ImageView)findViewById(R.id.next);
        if(nextToolbarButton != null) {
            nextToolbarButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive color; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active color when their mode is on.
        ImageView shuffleToolbarButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleToolbarButton != null) {
            shuffleToolbarButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatToolbarButton = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatToolbarButton != null) {
            repeatToolbarButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * The refresh action whose expanded action view shows progress; null until the menu is built,
     * or when refresh is removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spinner is requested before the menu exists; onCreateOptionsMenu then starts it,
     * which clears the flag.
     */
    private boolean refreshPending;
    /**
     * Whether the menu keeps the refresh action; true for expandable lists.
     */
    private boolean needRefresh;

    /**
     * The stored PLAYLIST_MODE wins, defaulting to SEQUENTIAL when unset; the list, service and
     * SEQUENTIAL fallbacks below apply only if no preferences object comes back. A stored name
     * matching no constant makes Enum.valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            mode = Enum.valueOf(Playlist.ShuffleMode.class,
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(mode == null) {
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
     * Same lookup as getShuffleMode, for REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            mode = Enum.valueOf(Playlist.RepeatMode.class, prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(mode == null) {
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
     * Installs a PlaylistAdapter on first use and afterwards only swaps its list, then scrolls to
     * the row saved by saveListIndex. A pending refresh starts track 0 here when the service is
     * free for it, and the flag is cleared either way.
     */
    private void refreshList() {
        if(recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio173944));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean isSame = playlist.hasSameSource(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different list.
                // Example: a service paused on our own list is not restarted from track 0.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Asks the manager to read the saved list, with maxAgeMillis limiting how old it may be; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    protected void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev540217.app647124.Audio173944.PlaylistManager.action.LOAD", null, this, Audio173944_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173944_playlist.json");
        loadIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Seeds the manager with an empty named list carrying the current modes, then asks it to fill
     * that list from the four resource arrays and save it. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an expansion ERROR arrives.
     */
    protected void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev540217.app647124.Audio173944.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio173944_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio173944/playlist_647124_540217_173944";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        Audio173944_PlaylistManager.setCurrentPlaylist(expander.toPlaylist());

        expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID", R.array.Audio173944_track_files);
        expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio173944_track_titles);
        expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio173944_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio173944_track_types);
        expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173944_playlist.json");
        expandIntent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshing();
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise remembers the request so
     * onCreateOptionsMenu can start it.
     */
    private void startRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            // The menu isn't ready yet; start once it is.
            refreshPending = true;
        }
    }

    void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * True when the service holds a list from the same source as ours, whether or not it is
     * actually playing.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist());
    }

    /**
     * Records the first fully visible row, or 0 when none is, plus the list's player state and
     * current index, in this activity's preferences. Called on pause and before a manual refresh.
     */
    private void saveListIndex() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Empty or null titles show nothing.
     */
    private void showToast(final String title) {
        if(title != null && title.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(title);
                toast.show();
            }
        }
    }

    /**
     * Both start as white with alpha 0xdf and are replaced in applyColors.
     */
    private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is called and cleared only in onStop; together with
     * serviceBound it keeps onStart from binding twice and tells onStop to unbind.
     */
    private boolean serviceBound = false, serviceBinding = false;

    /**
     * Cached views, looked up lazily; titleText and seekBar are dropped in onStop.
     */
    private TextView titleText;
    private TextView currentTimeText;
    private ImageButton pauseButton, playButton;
    private SeekBar seekBar;
    /**
     * The allow flags decide which context menu entries appear and whether a chosen one acts.
     */
    private boolean ringtoneAllowed = false, notificationAllowed = false
            , alarmAllowed = false, shareAllowed = true;
    /**
     * Read in onCreateOptionsMenu to pin the share action to the toolbar or remove it.
     */
    private boolean showShareAction = true;

    /**
     * statusText is updated even if the view can't be found, so the text survives into saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    private void setCurrentTimeText(String position) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(position);
        }
    }

    /**
     * Set when the service connects and cleared in onDestroy; a disconnect leaves it in place.
     */
    private AudioService audioService;

    /**
     * Get the activity title used for analytics.
     *
     * @return The activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio173944_activity_title);
    }

    /**
     * Get the activity type used for analytics.
     *
     * @return The activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Whether this activity handles a custom window color.
     *
     * @return Whether this activity handles a custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Get the class names of the parent activities of this activity.
     *
     * @return Class names of the parent activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Whether this is a detail activity.
     *
     * @return Whether this is a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether a parent activity is reachable from this activity.
     *
     * @return Whether a parent activity is reachable from this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Set the content view for this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returning from the write-settings screen with code 50 retries the pending sound through
     * setSoundWithPermission, which still checks storage access. If the grant was refused, the
     * pending target is forgotten, and other request codes only go to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returning from the write settings screen.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setSoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists reload. A list the manager already expanded is expanded again, and
        // a saved one is loaded if at most a day old; other statuses change nothing.
        if(playlistExpandable) {
            AdManager.onRestart();

            PlaylistStatus status = Audio173944_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
    protected void onPause() {
        super.onPause();

        // Saves the scroll position here so refreshList can restore it.
        saveListIndex();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; pendingTrack is written only when a fetch is in flight.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll is captured only while it shows; otherwise the key is absent and
        // onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Rebinds the service with the START action unless a bind exists or is in flight, and
     * registers the three receivers that onStop released. It then redraws the seek bar from
     * whatever service reference is still held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev540217.app647124.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev540217.app647124.broadcast.ERROR");
            // Broadcasts sent without categories still match; the category also admits ones sent
            // with CATEGORY_DEFAULT.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.Audio173944.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app647124.Audio173944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app647124.Audio173944.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app647124.Audio173944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app647124.Audio173944.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * A background of -1 means no swatch color, so the controls keep their background; the text
     * color is applied in any case.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stops any info fetch and drops the service reference; the binding itself was released in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;
    }

    /**
     * Root view of dialog 2, read by onPrepareDialog to fill it and by onSaveInstanceState for its
     * scroll.
     */
    private View trackInfoView;

    /**
     * The item id carries the list index and the group id the action, as set in
     * onCreateItemContextMenu. Groups 1 to 3 first need the write-settings grant and then storage
     * access. Handled groups return true even when their allow flag is off, while unknown groups
     * and an id of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int rawIndex = item.getItemId();

        boolean result;

        if(rawIndex != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    // Set as ringtone.
                    if (ringtoneAllowed) {
                        // With the grant, storage access is checked next; without it the settings
                        // screen is offered, and its return retries from onActivityResult.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, rawIndex);
                        } else {
                            requestWriteSettings(1, rawIndex);
                        }
                    }
                }
                break;
                case 2: {
                    // Set as notification sound.
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, rawIndex);
                        } else {
                            requestWriteSettings(2, rawIndex);
                        }
                    }
                }
                break;
                case 3: {
                    // Set as alarm sound.
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, rawIndex);
                        } else {
                            requestWriteSettings(3, rawIndex);
                        }
                    }
                }
                break;
                case 4: {
                    // Share the track.
                    if (shareAllowed) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(rawIndex);
                            if (item1 != null) {
                                String text = getListeningText(item1);
                                // Empty share text falls back to listening_to with the app name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;
                case 6: {
                    // Track info.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(rawIndex);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            // pendingTrack has to be set before showDialog(3), because
                            // onPrepareDialog reads it to start the fetch.
                            pendingTrack = item1;
                            showDialog(3);
                        }
                    }
                }
                break;
                case 11: {
                    // Download and play.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(rawIndex);
                        // Only downloadable, non-live items qualify. The connected cache service
                        // is used directly; otherwise a DOWNLOAD intent with autoplay set starts
                        // the service.
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, true);
                            } else {
                                Intent cacheItemIntent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD"
                                        , null, getApplicationContext(), AudioCacheService.class);
                                cacheItemIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", item1.uri);
                                cacheItemIntent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", true);
                                startService(cacheItemIntent);
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
                case 12: {
                    // Download for later.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(rawIndex);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri, false, false);
                                // This break leaves the switch early, skipping the intent, and the
                                // result is still true.
                                break;
                            }
                            Intent cacheItemIntent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD"
                                    , null, getApplicationContext(), AudioCacheService.class);
                            cacheItemIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", item1.uri);
                            cacheItemIntent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", false);
                            startService(cacheItemIntent);
                        }
                    }
                }
                break;
                case 13: {
                    // Cancel download.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(rawIndex);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                }
                break;
                case 14:
                case 15: {
                    // Play / resume the track.
                    playTrack(rawIndex);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
                break;
                case 16: {
                    // Pause the current track.
                    if (audioService != null && playlist != null
                            && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(rawIndex)) {
                        // Pause and stop act only when the chosen row is the current track of the
                        // list the service is playing.
                        audioService.resumeOffset = 0;
                        audioService.setResuming(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
                case 17: {
                    // Stop the current track.
                    if (audioService != null && playlist != null
                            && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(rawIndex)) {
                        audioService.resumeOffset = 0;
                        audioService.setResuming(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
                case 18: {
                    // Reset the track to its start.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // For the service's current track, playback is also seeked to 0. Otherwise
                        // only the stored progress is reset, which needs the cache service.
                        if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(rawIndex)) {
                            audioService.resumeOffset = 0;
                            audioService.setResuming(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(rawIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(rawIndex), 0);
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
                }
                break;
                case 19: {
                    // Delete the downloaded file.
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(rawIndex);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item1.uri);
                                break;
                            }
                            Intent cacheItemIntent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheItemIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", item1.uri);
                            startService(cacheItemIntent);
                        }
                    }
                }
                break;
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Play hands the list to the service and starts at its current index, while pause and stop
     * just send actions. Previous and next go through the service when it plays our list;
     * otherwise they only move the list's own position and redraw. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                 if(audioService != null) {
                     audioService.setPlaylist(playlist);
                     audioService.resumeOffset = 0;
                     Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio173944.this, audioService.getClass());
                     // Without a list, position 0 is sent.
                     int position = playlist != null ? playlist.getCurrentIndex() : 0;
                     serviceIntent.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", position);
                     serviceIntent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
                     startService(serviceIntent);
                     getEventAction();
                     getActivityTitleForAnalytics();
                 }
            } else if(id == R.id.pause) {
                  if(audioService != null) {
                      Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio173944.this, audioService.getClass());
                      startService(serviceIntent);
                  }
            } else if(id == R.id.stop) {
                  if(audioService != null) {
                      Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio173944.this, audioService.getClass());
                      startService(serviceIntent);
                  }
            } else if(id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio173944.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio173944.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if(id == R.id.indicator_shuffle) {
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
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

    /**
     * The share action is pinned to the toolbar with its icon when allowed and removed otherwise.
     * The refresh action is kept only when needRefresh is set, and a spinner requested before the
     * menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes, so the menu
     * reflects the preferences rather than the list.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem curItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (curItem != null) {
                    curItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null) {
                int curResId = R.id.repeat_mode_off;
                switch(getRepeatMode()) {
                    case OFF:
                        curResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        curResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        curResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem curItem = repeatMenu.findItem(curResId);
                if (curItem != null) {
                    curItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the scroll position before expanding the list again; the repeat entries act
     * only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share:
            {
                String text = "";

                // Share text comes from the service's now-playing text plus a remote uri when the
                // service is prepared, otherwise from the current list item, otherwise from the
                // app name.
                if (audioService != null && audioService.isPrepared()) {
                    String listeningToRadio = audioService.getNowPlayingText();
                    if(listeningToRadio != null && listeningToRadio.length() > 0
                            && !listeningToRadio.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, listeningToRadio);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if(track != null && track.hasWebLink()) {
                        if(text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningText(playlist.getCurrentItem());
                }
                // The app name fills in when neither source gave text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                result = true;
            }
            break;
            case R.id.stop: {
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio173944.this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
            }
            break;
            case R.id.refresh: {
                saveListIndex();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                result = true;
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
            }
            break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;
            default:
                break;
        }
        // super runs only for items left unhandled here; the shuffle entries leave result false,
        // so they also reach super.
        return result || super.onOptionsItemSelected(item);
    }

    // Set up the seek bar and time display for the current state.
    private void updateSeekBar() {
        // Looked up on each call. The bar is enabled only while the service plays our list. Once
        // the service is prepared, the bar's maximum is the duration, the current position and
        // total time are shown, and the progress updater is posted while playing. A fresh listener
        // sends user drags to the service, but only while it still plays our list.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleText == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position or duration of -1 shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s){
                    }

                    @Override
                    public void onProgressChanged(SeekBar s, int pos, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(pos);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(pos));
                        }
                    }
                });
                // Not reached when the service is on another list, which leaves the buttons as
                // they were.
                updatePlayControls(audioService.isPlaying());
            } else {
                // Disabled when there is no service or it plays another list.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Refreshes the bar and time text from the service and reposts itself a second later while
     * playing. Once playback stops the chain ends, until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Keep updating once a second while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
}
