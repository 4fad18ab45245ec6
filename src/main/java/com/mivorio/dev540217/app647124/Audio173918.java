/*
 * Runs a screen that builds or loads an audio playlist, shows it in a RecyclerView and drives a
 * bound AudioService through play, pause, skip, seek, shuffle and repeat controls. Loading,
 * expanding and saving the playlist go through Audio173918_PlaylistManager as started-service
 * intents, and the results come back as broadcasts that PlaylistManagerReceiver answers by
 * adopting the new playlist and syncing it into the service. AudioServiceReceiver mirrors playback
 * state into the seek bar, time labels, title and play/pause buttons, but only while the service
 * holds this screen's playlist. onStart binds the service and registers three receivers, and
 * onStop undoes both. Shuffle and repeat choices persist in shared preferences, which
 * loadPlaylistMode and loadRepeatMode read back.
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
import android.view.ViewGroup;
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

public class Audio173918 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
  /**
   * Last text passed to setTitleText. It is kept even when the title view is missing, saved as
   * "StatusText", and compared with R.string.no_track when playback stops.
   */
  private String statusText;
  private static boolean sEnabled = true;
  /**
   * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it while the
   * dialog shows, and onPrepareDialog reapplies it after layout.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are filled by fillTrackInfo, shown section by section in dialog 2 and
   * carried across recreation in the saved state bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being fetched. It is set before showDialog(3), cleared once the
   * result is shown or the fetch is cancelled, and saved as "GettingTrackInfo" so the fetch can be
   * resumed after recreation.
   */
  AudioItem pendingTrackItem;
  /**
   * Running fetch for pendingTrackItem. Cancelling the progress dialog and onDestroy both cancel
   * it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * isDifferentFromLastHtml compares an item uri with this value. When they match, a live stream's
   * info dialog opens with an empty result instead of starting a metadata fetch.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources need expanding through the playlist manager. onStop then saves
   * the playlist, and onRestart reloads or re-expands it.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next refreshList or service connection starts track 0 and then clears the flag.
   * onCreate resets it to false.
   */
  private boolean refreshPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingInstance;
  private int toolbarColor;
  /**
   * -1 means not yet resolved. onCreate fills it from AppColors.getAppNameId, and the share
   * actions use it to get the app name for fallback text.
   */
  int accentColor = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action item. It is null until onCreateOptionsMenu finds it, and stays null when
   * needRefreshAction is false.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh animation that was requested before the menu existed, so onCreateOptionsMenu
   * can start it once refreshMenuItem is available.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh item stays in the options menu. It is set when the playlist is
   * expandable and survives recreation.
   */
  private boolean needRefreshAction;
  /**
   * Permission request code (1 ringtone, 2 notification, 3 alarm) and list position that are
   * waiting on a permission dialog or the settings screen. Both are -1 when nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackPosition = -1;
  private PlayerType playbackType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * applyToolbarTheme overwrites both tints. iconTint colours controls and text, and activeTint
   * colours the shuffle and repeat indicators in their off state.
   */
  private int iconTint = -536870913;
  private int activeTint = -536870913;
  /**
   * serviceBinding is set when bindService is issued and serviceBound when the connection arrives.
   * onStop unbinds if either is set, so a bind still in progress is released as well.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean cacheBound;
  private AudioService audioService;
  private AudioCacheService cacheService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask cacheSyncTask;
  /**
   * The ringtone, notification and alarm flags start false and gate both the context menu entries
   * and their handlers. Share starts enabled.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean showShareAction = true;
  private Playlist playlist;
  private CacheLoadTask cacheLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Visibility the blinker applies on its next run: true shows the current time label, false hides
   * it.
   */
  private boolean blinkOn = false;
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate. It stays -1 when no default display is returned.
   */
  private int displayRotation = -1;
  /**
   * One static helper shared by every instance. isParentReachable asks it whether the parent
   * screen can be reached.
   */
  private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();
  /**
   * Root view of the track info dialog. onCreateDialog(2) inflates it once, and onPrepareDialog
   * and onSaveInstanceState look up its children.
   */
  private View trackInfoView;
  /**
   * True while the track info dialog is open. The dialog's OK and cancel listeners clear it, and
   * it is saved so the dialog can be shown again after recreation.
   */
  boolean showingTrackInfo;

  /**
   * Builds the share text for one item. For example, title "Song", album "A", year "2001" gives
   * "Song (A, 2001)". A shareable uri is appended after a space. With no title, the uri alone is
   * used. A null item, or one with neither title nor uri, gives an empty string.
   */
  private String buildNowPlayingText(final AudioItem item) {
    String nowPlayingText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        nowPlayingText = title;
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        // Parentheses are added only when at least one of album, artist or year is non-empty. For
        // example, artist "B" and year "1999" with no album give "Song (B, 1999)", and year "1999"
        // alone gives "Song (1999)".
        if (haveAlbum || haveArtist || haveYear) {
          nowPlayingText += " (";
          if (haveAlbum) {
            nowPlayingText += album;
            if (haveArtist) {
              nowPlayingText += ", " + artist;
            }
            if (haveYear) {
              nowPlayingText += ", " + year;
            }
          }
          else if (haveArtist) {
            nowPlayingText += artist;
            if (haveYear) {
              nowPlayingText += ", " + year;
            }
          }
          else if (haveYear) {
            nowPlayingText += year;
          }
          nowPlayingText += ")";
        }
        // In this branch the title is non-empty, so a separating space always precedes the link.
        // The uri is appended only when hasWebLink reports one.
        if (item.hasWebLink()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += item.uri;
        }
      }
      else {
        // An untitled item is shared by its uri alone, without the hasWebLink check used for
        // titled items.
        String url = item.uri;
        if (url != null && url.length() > 0) {
          nowPlayingText = item.uri;
        }
      }
    }
    // Non-empty text is wrapped in the listening_to format string. An empty result lets callers
    // detect that nothing could be built and substitute the app name.
    return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
  }

  /**
   * Maps a RingtoneManager type to the label used in setAsSound's toasts. Any other value throws
   * IllegalArgumentException, so callers must pass one of the three types.
   */
  private String soundTypeName(final int soundType) {
    String name;
    switch (soundType) {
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
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return name;
  }

  /**
   * One Toast object is created lazily and then reused with new text on each call, so a quick
   * series of messages updates that object instead of creating new ones. Null or empty messages
   * are ignored.
   */
  private void showToast(final String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Writes the scroll position, player state and current track index to this activity's private
   * preferences. commit writes synchronously before returning, and refreshList reads "listIndex"
   * back to restore the scroll.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when no row
      // fits fully, for example a row taller than the list. Storing 0 instead keeps the restored
      // scroll target valid.
      if (listIndex == -1) {
        listIndex = 0;
      }
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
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
   * If the service already holds this same playlist with at least one track, the service's
   * instance is adopted so the screen and the service share one object. Otherwise this activity's
   * playlist is handed over. Either way resumeOffset is reset and resume-on-start is turned off.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
      // The binder holds a reference to the service, which is read once here. Everything below
      // depends on audioService now being set.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.service.get();
      serviceBound = true;
      // The seek bar was disabled while audioService was null, so it is initialised again now that
      // the service is known.
      updateSeekBar();
      // A service that was already paused on this playlist makes the time label blink again, for
      // example after onStop stopped the blinker.
      if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist playlist2 = audioService.getPlaylist();
        if (playlist2 != null && playlist2.getCount() != 0) {
          // A non-empty service playlist from a different source is left alone: neither branch
          // runs, and the service keeps playing its own list.
          boolean useService = playlist.hasSameSource(playlist2);
          if (useService) {
            playlist = playlist2;
            audioService.resumeOffset = 0;
            audioService.setResuming(false);
            // The adapter has to point at the adopted instance, or list rows would read the
            // replaced playlist while the service advances the other one.
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlist2);
            }
          }
        }
        else {
          // Hand this playlist to the service.
          audioService.setPlaylist(playlist);
          audioService.resumeOffset = 0;
          audioService.setResuming(false);
        }
        // playTrack returns early without a service, so a start requested before the connection is
        // carried out here.
        if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }
      // The indicators are redrawn from the stored preferences, which by this point also match the
      // playlist the service holds.
      updateShuffleIndicator(loadPlaylistMode());
      updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public void onServiceDisconnected(final ComponentName arg0) {
      serviceBound = false;
    }
  };

  /**
   * Connection to the cache service. On connect it requests the cache file
   * "Audio173918_cache.dat". On disconnect it clears cacheBound and drops cacheLoader.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.service.get();
      cacheBound = true;
      cacheService.requestCache("Audio173918_cache.dat");
    }

    @Override
    public void onServiceDisconnected(final ComponentName arg0) {
      cacheBound = false;
      cacheLoader = null;
    }
  };

  // Toggles the current time display on and off while playback is paused.
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        // blinkOn is applied first and then flipped, so successive runs alternate visible and
        // hidden.
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  /**
   * Starts the blinker, which hides and shows the current time label in turn. The Paused broadcast
   * and a service connection found paused on this playlist both call it.
   */
  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Forces the label visible after stopping, so blinking never ends with the time hidden. Nothing
   * happens while currentTimeView has not been looked up.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Expanding the refresh item's action view shows its progress. Before the menu exists, only the
   * flag is set, and onCreateOptionsMenu calls back here once the item is found.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Collapses the refresh action and clears the deferred start, so a request made before the menu
   * existed does not start the animation later.
   */
  void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Returns true when no TelephonyManager is available or the phone type is anything but
   * PHONE_TYPE_NONE. Only a device that reports PHONE_TYPE_NONE counts as lacking telephony, which
   * hides and refuses the ringtone option.
   */
  private boolean hasTelephony() {
    TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * From API 23 (M), writing system settings needs a grant checked with Settings.System.canWrite.
   * Earlier versions report it as granted.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return (Settings.System.canWrite(this));
    }
    else {
      return (true);
    }
  }

  /**
   * A null argument returns false, so a null uri never triggers a metadata fetch.
   */
  private boolean isDifferentFromLastHtml(final String html) {
    return (html != null && !html.equals(lastBadHtml));
  }

  /**
   * True only when a cache service is bound, the url is non-empty and the file at the cache
   * service's path for that url exists on disk.
   */
  private boolean hasCachedFile(final String url) {
    return cacheService != null && url != null && url.length() > 0
            && new File(cacheService.getFilePath(url)).exists();
  }

  /**
   * Shows a confirmation dialog whose buttons share the given click listener.
   * Cancelling the dialog calls the given cancel listener.
   */
  private void showConfirmDialog(final String message, final DialogInterface.OnClickListener okListener,
                                 final DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create().show();
  }

  /**
   * "Current" means the service's playlist has the same source as this screen's playlist. It does
   * not mean that playback is active.
   */
  private boolean isPlayingCurrentPlaylist() {
    return (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()));
  }

  /**
   * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
   * service holds this playlist. Both views are looked up on first use and then cached.
   */
  private void updatePlayPauseButtons(final boolean playing) {
    boolean showPause = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Background pass that reconciles the cache service's per-track flags and states with the
   * playlist and with what the audio service is doing. It returns a Boolean telling whether any
   * entry changed, and onPostExecute redraws the list only in that case. onStop cancels it, and
   * the loops check isCancelled before each item.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * doInBackground reads fields through this reference with no null check, so it has to be set
     * before execute.
     */
    Audio173918 outerActivity;

    @Override
    protected Object doInBackground(Object... params) {
      boolean changed = false;
      if (outerActivity.playlist != null && outerActivity.cacheService != null) {
        boolean canStream = NetworkState.isAvailable();
        boolean canDownload = NetworkState.isDownloadAllowed();
        if (outerActivity.audioService != null) {
          boolean playingThis = outerActivity.playlist.hasSameSource(outerActivity.audioService.getPlaylist());
          // When the service plays another playlist, the current item becomes AudioItem.empty()
          // instead of the service's item, so tracks in this list are not compared with a track
          // from another list.
          AudioItem currentItem = playingThis ? outerActivity.audioService.getCurrentItem() : AudioItem.empty();
          final int trackCount = outerActivity.playlist.getCount();
          // Checking isCancelled on every iteration lets cancel(true) from onStop end the scan
          // between items.
          for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
            AudioItem item = outerActivity.playlist.getItem(i);
            if (item != null) {
              final String url = item.uri;
              final boolean isCurrentItem = item.isSameTrack(currentItem);
              // getItem is called only for urls the cache service already knows, so cloneItem is
              // read only for tracked entries.
              if (outerActivity.cacheService.contains(url)) {
                CacheItem cloneItem = outerActivity.cacheService.getItem(url);
                // Drop the cached flag when the data may not be kept or is missing.
                if (cloneItem.cached && !(canStream && outerActivity.hasCachedFile(url))) {
                  outerActivity.cacheService.setCached(url, false);
                  changed = true;
                }
                CacheItem.CacheState state = cloneItem.state;
                // A queued entry is started with download(uri, false, false), the same arguments
                // the plain download menu action uses. Only downloadable, non-live items are
                // started.
                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                  // Start downloading queued files only when downloads are allowed.
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    outerActivity.cacheService.download(item.uri, false, false);
                  }
                }
                // A playing or streaming track that is no longer the active one is stopped.
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                        (!playingThis || !isCurrentItem)) {
                  outerActivity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // Mirror the service's state on the current track.
              if (playingThis && isCurrentItem) {
                if (outerActivity.audioService.isPlaying()) {
                  if (outerActivity.audioService.isStreaming()) {
                    outerActivity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else {
                    outerActivity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (outerActivity.audioService.isPaused()) {
                  outerActivity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        // Without an audio service only the cached flags are checked.
        else {
          final int trackCount = outerActivity.playlist.getCount();
          for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
            AudioItem item = outerActivity.playlist.getItem(i);
            if (item != null) {
              final String url = item.uri;
              if (outerActivity.cacheService.contains(url) && outerActivity.cacheService.getItem(url).cached
                      && !(canStream && outerActivity.hasCachedFile(url))) {
                outerActivity.cacheService.setCached(url, false);
                changed = true;
              }
            }
          }
        }
      }
      return Boolean.valueOf(changed);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      // doInBackground always returns a Boolean, so this cast holds. The redraw is skipped once
      // the task has been cancelled.
      boolean changed = ((Boolean) result).booleanValue();
      if (!this.isCancelled()) {
        if (changed) {
          if (outerActivity.recyclerView != null) {
            final RecyclerView.Adapter adapter = outerActivity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  /**
   * Moves the playlist's current index, then has the service start that track. The index is
   * updated even when the method returns early because no adapter item or no service is available.
   */
  private void playTrack(final int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
    // The item is read through the adapter, so a position past the adapter's rows returns without
    // starting playback.
    AudioItem item = (recyclerAdapter != null) ? (AudioItem) ((PlaylistAdapter) recyclerAdapter).getItem(trackIndex) : null;
    if (item != null) {
      if (audioService != null) {
        // The service gets this playlist with resumeOffset and resuming reset, so the chosen track
        // starts from the beginning.
        audioService.setPlaylist(playlist);
        audioService.resumeOffset = 0;
        audioService.setResuming(false);
      }
      else {
        return;
      }
      // The intent targets the service's own class with its play action and carries the track
      // index in the TRACK_INDEX extra.
      Class intentTargetClass = audioService.getClass();
      Intent i = new Intent(audioService.getPlayAction(), null, this, intentTargetClass);
      i.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", trackIndex);
      startService(i);
      // Clearing titleView makes updateSeekBar copy the service's now playing text into the title,
      // because it does so only while titleView is null.
      titleView = null;
      // If no bind has been issued, this start intent is also used to bind. onServiceConnected
      // then calls updateSeekBar, and the else branch covers an existing binding.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateSeekBar();
      }
    }
  }

  /**
   * Repeats every 1000 ms while the service reports playing and stops by not reposting. A position
   * of -1 shows "0:00" in the label.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        final int currentSeconds = audioService.getPosition();
        if (currentSeconds != -1) {
          seekBar.setProgress(currentSeconds);
          setCurrentTimeText(TimeFormatter.formatTime(currentSeconds));
        }
        else {
          seekBar.setProgress(currentSeconds);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * The seek bar is looked up again on every call because onStop clears the cached reference. The
   * enabled state, maximum, progress, both time labels and the listener are set up again each
   * time.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Without a service playing this playlist the seek bar can't be initialized, so disable it.
      if (audioService == null || !isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(false);
      }
      else {
        seekBar.setEnabled(true);
        // Until the service is prepared, duration and position are not read and the bar simply
        // shows 0. A -1 duration or position is shown as "0:00".
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          if (titleView == null) {
            setTitleText(audioService.getNowPlayingText());
          }
          final int currentSeconds = audioService.getPosition();
          if (currentSeconds != -1) {
            seekBar.setProgress(currentSeconds);
            setCurrentTimeText(TimeFormatter.formatTime(currentSeconds));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          final int totalSeconds = audioService.getDuration();
          if (totalSeconds != -1) {
            setTotalTimeText(TimeFormatter.formatTime(totalSeconds));
          }
          else {
            setTotalTimeText("0:00");
          }
          // Starts the progressUpdater loop, which keeps itself going while the service reports
          // playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        // User drags seek the service only while it holds this playlist. The time label follows
        // the thumb in either case.
        seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                  @Override
                  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                      if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                      }
                      setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }
                  }

                  @Override
                  public void onStartTrackingTouch(SeekBar seekBar) {
                  }

                  @Override
                  public void onStopTrackingTouch(SeekBar seekBar) {
                  }
                }
        );
        // Play/pause visibility is set here only on the enabled path. The disabled path leaves
        // both buttons as they were.
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Creates the adapter on the first call and otherwise swaps the playlist into the existing
   * adapter. It then restores the saved scroll position and may start a pending playback.
   */
  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio173918));
      }
      else {
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      // && binds tighter than ||, so track 0 starts when the service is stopped, or when it is
      // paused on another playlist. For example, paused on this same playlist starts nothing.
      // refreshPending is cleared whether or not playback started.
      if (refreshPending && playlist != null && audioService != null) {
        boolean samePlaylist = playlist.hasSameSource(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
        refreshPending = false;
      }
    }
  }

  /**
   * Reads the repeat mode from the preference file that setRepeatMode writes. With no stored key
   * the name of OFF is used. RepeatMode.valueOf either returns a constant or throws, so the
   * fallbacks below run only if prefs is null.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same pattern as loadRepeatMode, for the shuffle mode stored under "PLAYLIST_MODE", with
   * SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode loadPlaylistMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(
              prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Builds an empty automatic playlist with the stored modes and hands it to the manager through
   * the static setLoadedPlaylist. The intent then names the resource arrays to expand into it and
   * asks for it to be saved to the JSON file afterwards. PLAYLIST_EXPANDED or an ERROR_EXPANDING
   * status later stops the refresh animation started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173918.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio173918_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio173918/playlist_647124_540217_173918";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = loadPlaylistMode();
    expander.repeatMode = loadRepeatMode();
    expander.activityClassName = getClass().getName();
    Audio173918_PlaylistManager.setLoadedPlaylist(expander.toPlaylist());
    intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio173918_track_files);
    intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio173918_track_titles);
    intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio173918_track_descriptions);
    intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio173918_track_types);
    intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173918_playlist.json");
    intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Asks the manager to load the JSON playlist with the given maximum age. The receiver answers
   * PLAYLIST_LOADED by adopting the result and PLAYLIST_NOT_LOADED by expanding from resources.
   */
  private void loadPlaylistService(final long maxAgeMilliSec) {
    Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173918.PlaylistManager.action.LOAD", null,
            this, Audio173918_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173918_playlist.json");
    intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSec);
    startService(intent);
  }

  /**
   * The playlist travels through the static setLoadedPlaylist rather than the intent, so it has to
   * be set before startService sends the save request.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev540217.app647124.Audio173918.PlaylistManager.action.SAVE", null,
            this, Audio173918_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME", "Audio173918_playlist.json");
    Audio173918_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  // Hands the given playlist to the service, keeping the service's current track where possible.
  private void syncServicePlaylist(final Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.sync();
        // Callers assign the field before calling, so this compares the service's playlist with
        // newPlaylist. When the two are equal, the index adjustment is skipped.
        if (!servicePlaylist.isEqualTo(playlist)) {
          // A playlist from a different source is not handed over, and the service keeps its own
          // list and index.
          if (!servicePlaylist.hasSameSource(newPlaylist)) {
            return;
          }
          // The service's index is used only if the item at that index is still the one the
          // service is playing. Otherwise the playing item is looked up in newPlaylist by item,
          // then by uri. For example, if the new list moves the playing track from 4 to 2,
          // indexOf returns 2.
          int playingTrack = servicePlaylist.getCurrentIndex();
          if (playingTrack == -1
                  || !AudioItem.isSameTrack(servicePlaylist.getItem(playingTrack), audioService.getCurrentItem())) {
            AudioItem serviceCurrentItem = audioService.getCurrentItem();
            if (serviceCurrentItem != null) {
              playingTrack = newPlaylist.indexOf(serviceCurrentItem);
              if (playingTrack == -1) {
                playingTrack = newPlaylist.indexOfUri(serviceCurrentItem.uri);
              }
            }
            else {
              playingTrack = -1;
            }
          }
          // An index of -1, or one outside newPlaylist, leaves newPlaylist's own current index
          // unchanged.
          if (newPlaylist.isValidIndex(playingTrack)) {
            newPlaylist.setCurrentIndex(playingTrack);
          }
        }
        // Copying the service's state makes newPlaylist report the service's actual playing or
        // paused state once it replaces the service's list.
        newPlaylist.playerState = audioService.getState();
      }
      // Also reached when the service had no playlist, in which case newPlaylist is handed over as
      // is.
      audioService.setPlaylist(newPlaylist);
      audioService.resumeOffset = 0;
    }
  }

  /**
   * OFF and ALL_TRACKS share the plain repeat icon and differ only in tint (activeTint versus
   * iconTint). ONE_TRACK uses the repeat-one icon. The switch needs a non-null mode.
   */
  private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (repeatMode) {
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
          repeatIndicator.setColorFilter(primaryColor);
          repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * SEQUENTIAL sets the shuffle icon with activeTint. SHUFFLE changes only the tint to iconTint
   * and keeps the current drawable.
   */
  private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to this playlist and to the service's playlist, updates the indicator, stores
   * the mode and shows the optional toast.
   */
  private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist playingPlaylist = null;
    if (audioService != null) {
      playingPlaylist = audioService.getPlaylist();
    }
    if (playingPlaylist != null) {
      playingPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          // The service's playlist is shuffled again only when its order differs from this one's,
          // so a list whose order already matches is not reordered twice.
          if (!playingPlaylist.hasSameOrder(playlist)) {
            playingPlaylist.shuffle();
          }
        }
        else {
          playingPlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Pushes the mode into the service and the playlist, redraws the indicator and stores the mode
   * name so loadRepeatMode returns it later.
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app647124.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * statusText is updated even when no title view exists, so a later lookup or the saved state
   * still holds the latest text.
   */
  private void setTitleText(final String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private void setCurrentTimeText(final String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTimeText(final String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * A textColor of -1 derives iconTint from the toolbar theme's text colour, and leaves the
   * existing value when no theme attribute resolves. activeTint is the theme's secondary colour
   * computed from iconTint. Views are found into local variables here, so the cached view fields
   * are not changed.
   */
  private void applyToolbarTheme(final int textColor) {
    if (textColor == -1) {
      final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        iconTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    }
    else {
      iconTint = textColor;
    }
    activeTint = iconTint;
    final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      activeTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconTint);
    }
    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(iconTint);
    }
    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(iconTint);
    }
    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(iconTint);
    }
  }

  /**
   * Guards run in order: external storage mounted, playlist present, valid position, not a live
   * stream, and telephony for ringtones. Each failed guard shows its own long toast. Passing all
   * of them starts SetRingtoneService with the item, the playlist folder and the type.
   */
  private void setAsSound(final int position, final int type) {
    String externalStorageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
          }
          else {
            // Only the ringtone type needs telephony. Notification and alarm sounds are allowed on
            // devices without it.
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this,
                      R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
              Intent i = new Intent(this, SetRingtoneService.class);
              i.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_ITEM", item);
              i.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              i.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_TYPE", type);
              startService(i);
            }
          }
        }
        else {
          Toast.makeText(this,
                  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The request is stored in fields because onRequestPermissionsResult receives only the request
   * code, not the list position.
   */
  private void requestStoragePermission(final int requestCode, final int position) {
    pendingRequestCode = requestCode;
    pendingTrackPosition = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
      // When a rationale should be shown, the confirm dialog comes first. OK then requests the
      // permission with the stored code, and negative or cancel clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio173918.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(final DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                  }
                }
        );
      }
      else {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
      }
    }
    else {
      // With the permission already granted, the action runs at once: codes 1, 2 and 3 map to
      // ringtone, notification and alarm. The pending fields are then cleared.
      switch (requestCode) {
        case 1:
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackPosition = -1;
    }
  }

  /**
   * Opens the system screen for granting this package permission to write settings, using request
   * code 50. onActivityResult then continues with the storage permission step for the stored code
   * and position.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int position) {
    pendingRequestCode = requestCode;
    pendingTrackPosition = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev540217.app647124"));
                    startActivityForResult(intent, 50);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
              }
            }
    );
  }

  /**
   * Fills the strings dialog 2 displays. A stream result appends the song title below a blank line
   * and builds one line each for online status, current and unique listeners, peak listeners,
   * maximum listeners and bitrate. Artist, album and year are always cleared here, so those
   * sections stay hidden.
   */
  private void fillTrackInfo(final AudioItem item, final TrackResult result) {
    // != compares references, so only the exact object returned by TrackResult.empty() takes the
    // plain-title branch.
    if (result != null && result != TrackResult.empty()) {
      String newline = System.getProperty("line.separator");
      if (result.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + newline + newline + result.getSongTitle();
      }
      else {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) :
              getString(R.string.metadata_status_offline)) + newline +
              getString(R.string.metadata_current_listeners,
                      result.currentListeners, result.uniqueListeners) + newline +
              getString(R.string.metadata_peak_listeners,
                      result.peakListeners) + newline +
              getString(R.string.metadata_max_listeners,
                      result.maxListeners) + newline +
              getString(R.string.metadata_bitrate,
                      result.bitrate);
    }
    else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Callbacks can reach this from a task, so the dialog changes are posted through the handler,
   * which belongs to the thread that created the activity. The task and pending item are cleared
   * at once, so a later progress-dialog cancel does nothing.
   */
  void showTrackInfo(final AudioItem item, final TrackResult result) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed before the info dialog appears. Scroll starts at 0 for
          // a newly fetched track.
          removeDialog(3);
          fillTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isDifferentFromLastHtml(item.uri);
        }
      });
    }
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
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  /**
   * Asks the shared parentChecker, with the "material" argument, whether the parent screen can be
   * reached.
   */
  @Override
  protected boolean isParentReachable() {
    boolean reachable = parentChecker.canReachParent(this, "material");
    return reachable;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio173918_activity_title);
  }

  /**
   * Sets up the controls and the list, restores saved state, then obtains a playlist in one of
   * three ways depending on whether the playlist manager is already busy and whether the track
   * resources are expandable.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio173918_activity_title);

    ViewStub playbackControlSwitcher = (ViewStub) findViewById(R.id.music_controls);
    if (playbackControlSwitcher != null) {
      playbackControlSwitcher.setLayoutResource(R.layout.music_controls);
      // An inflated id of -1 equals View.NO_ID, so the inflated layout keeps its own root id.
      playbackControlSwitcher.setInflatedId(-1);
      View inflatedView = playbackControlSwitcher.inflate();
      if (inflatedView == null) {
        playbackControlSwitcher.setVisibility(View.GONE);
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

    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // accentColor starts at -1, so this fills it on every new instance.
    if (accentColor == -1) {
      accentColor = AppColors.getAppNameId(this);
    }

    boolean needTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      needTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch that was pending also counts as needing track info, which selects a zero maximum
      // age for the load below.
      needTrackInfo = needTrackInfo || pendingTrackItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTitleText(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    refreshPending = false;
    // With the manager idle, the playlist either comes from the manager (expandable resources) or
    // is built directly from the four resource arrays and shown at once.
    if (!Audio173918_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio173918_track_types, R.array.Audio173918_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 hours. When track info is showing or pending, the age limit passed is
        // 0 instead.
        long maxAge = showingTrackInfo || needTrackInfo ? 0L : 86400000L;
        loadPlaylistService(maxAge);
      }
      else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio173918/playlist_647124_540217_173918";
        expander = expander.addTracks(this, R.array.Audio173918_track_files, R.array.Audio173918_track_titles,
                R.array.Audio173918_track_descriptions, R.array.Audio173918_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = getClass().getName();
        playlist = expander.toPlaylist();
        refreshList();
      }
    }
    else {
      // A manager busy after a recreation keeps the restored flags. Only a fresh start computes
      // them here. The manager's later broadcast delivers the playlist.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio173918_track_types, R.array.Audio173918_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio173918_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys then adjust the music stream while this screen has focus.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    ViewGroup top = (ViewGroup) findViewById(R.id.contentAdLayout);
    AdManager.setup(this, (LinearLayout) top);

    WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = mgr.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 asks applyToolbarTheme to derive the tints from the toolbar theme. onToolbarSwatchReady
    // applies them again once colours are known.
    applyToolbarTheme(-1);
  }

  @Override
  public void onSaveInstanceState(final Bundle state) {
    super.onSaveInstanceState(state);
    if (pendingTrackItem != null) {
      state.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    state.putString("LastBad7Html", lastBadHtml);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is stored only while the dialog is open. Otherwise the key is absent and
    // onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    state.putBoolean("NeedRefreshAction", needRefreshAction);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(final Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Share is forced to show as an icon action. The refresh item survives only when
   * needRefreshAction is set, and an animation requested earlier starts once the item is found.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the submenu entries that match the stored modes. Any shuffle mode other than SEQUENTIAL
   * checks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        int menuItemId;
        Playlist.ShuffleMode currentMode = loadPlaylistMode();
        switch (currentMode) {
          case SEQUENTIAL:
            menuItemId = R.id.shuffle_mode_off;
            break;
          default:
            menuItemId = R.id.shuffle_mode_on;
            break;
        }
        menuItem = subMenu.findItem(menuItemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        int menuItemId;
        Playlist.RepeatMode currentMode = loadRepeatMode();
        switch (currentMode) {
          case OFF:
            menuItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;
          default:
            menuItemId = R.id.repeat_mode_off;
            break;
        }
        menuItem = subMenu.findItem(menuItemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Binds the playback service, registers the playback, ringtone and playlist-manager receivers,
   * and refreshes the seek bar. The receiver fields are null here after onStop, so each is created
   * and registered again.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playbackType = PodcastPreferences.getPlayerType(this);

    // Bind to the audio service.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      final Class intentTargetClass = AudioService.class;
      Intent intent = new Intent("com.mivorio.dev540217.app647124.audio.action.START", null,
              this, intentTargetClass);
      intent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // Create and register the playback receiver.
    if (audioReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev540217.app647124.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, filter);
      }
    }

    // Create and register the set ringtone receiver.
    if (ringtoneReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Create and register the playlist manager receiver.
    if (playlistReceiver == null) {
      final IntentFilter filter = new IntentFilter(
              "com.mivorio.dev540217.app647124.Audio173918.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev540217.app647124.Audio173918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev540217.app647124.Audio173918.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev540217.app647124.Audio173918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev540217.app647124.Audio173918.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    // On the first start audioService is still null here, so the bar is disabled until
    // onServiceConnected calls this again.
    updateSeekBar();
  }

  @Override
  protected void onPause() {
    super.onPause();
    savePosition();
    retainingInstance = false;
  }

  /**
   * Undoes onStart. Each receiver is unregistered and its field nulled so onStart can register a
   * new one, and the cached title and seek bar views are dropped so they are looked up afresh.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Saving is skipped while the manager is already saving or expanding.
    if (playlistExpandable && !Audio173918_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinding while a bind is only in progress also releases it, because bindService already
    // registered playbackConnection.
    if (serviceBound || serviceBinding) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    // Unregister the service receiver.
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    // Unregister the ringtone receiver.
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

    titleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * For an expandable playlist, re-expands if the manager's stored status is EXPANDED and reloads
   * with a one-day age limit if it is SAVED. Other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.onRestart();
      PlaylistStatus status = Audio173918_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylistService(86400000L);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
    // If request is cancelled, the result arrays are empty.
    switch (requestCode) {
      // The pending position must still be set here. It is cleared only after the switch.
      case 1:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Whether allowed or not, reset the tracking variables.
    pendingRequestCode = -1;
    pendingTrackPosition = -1;
  }

  /**
   * Request code 50 comes back from the write-settings screen. If the grant is now present and a
   * request is still pending, the storage permission step follows, and it may call setAsSound
   * directly.
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // permission was granted
        if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
          requestStoragePermission(pendingRequestCode, pendingTrackPosition);
        }
      }
      else {
        // permission was not granted
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Handles the playback buttons and the two mode indicators. Prev and next move the service when
   * it holds this playlist. Otherwise they move only the local index and redraw the list.
   */
  @Override
  public void onClick(final View view) {
    if (view != null) {
      final int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands this playlist to the service and starts at its current index, or 0 without
          // a playlist. Unlike playTrack it leaves the service's resuming flag untouched.
          audioService.setPlaylist(playlist);
          audioService.resumeOffset = 0;
          Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          i.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          i.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
          startService(i);
          analyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(i);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
      }
      else if (id == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(i);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(i);
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS
        // and back to OFF.
        Playlist.ShuffleMode mode = loadPlaylistMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode mode = loadRepeatMode();
        switch (mode) {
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

  /**
   * Shuffle, unknown ids and the repeat cases without a playlist set handled to false, so
   * super.onOptionsItemSelected also sees them.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.share: {
        String nowPlayingText = "";
        // A prepared service supplies the text, unless its now playing text equals the no_track
        // string, and its current item's web link is appended. Otherwise the playlist's current
        // item is used. Empty text falls back to the app name.
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
                  !title.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasWebLink()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(sendIntent);
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      // The scroll position is saved before expanding, so refreshList can restore it when
      // PLAYLIST_EXPANDED arrives.
      case R.id.refresh:
        savePosition();
        expandPlaylist();
        analyticsEventName();
        getActivityTitleForAnalytics();
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * The framework calls this every time a dialog is shown, including a cached one. Dialog 2 is
   * refilled from the trackInfo fields, and each showDialog(3) starts a fresh fetch for
   * pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        // Each section hides its heading, divider and text when its string is empty. An empty
        // title shows track_has_no_title instead.
        if (showingTrackInfo && trackInfoView != null) {
          TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (view != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              view.setText(trackInfoTitle);
            }
            else {
              view.setText(getString(R.string.track_has_no_title));
            }
          }
          // Artist
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          view = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackInfoArtist);
              view.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }
          // Album
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          view = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackInfoAlbum);
              view.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }
          // Year
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          view = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackInfoYear);
              view.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }
          // SHOUTcast
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackInfoShoutcast);
              view.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }
          // Description
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          view = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
              view.setText(trackInfoDescription);
              view.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Scrolling is posted so it runs after the newly set text is laid out. It happens
                // only when a description is shown.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (view != null) {
              view.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case 3:
        if (pendingTrackItem != null) {
          if (pendingTrackItem.type.isLiveStream()) {
            // A live stream whose uri matches lastBadHtml skips the network fetch and opens the
            // dialog with an empty result.
            if (isDifferentFromLastHtml(pendingTrackItem.uri)) {
              final AudioItem item = pendingTrackItem;
              pendingTrackItem = item;
              MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio173918MetadataCallback(this, item));
              trackInfoTask = fetchTask;
              fetchTask.execute(new String[]{item.uri});
            }
            else {
              showTrackInfo(pendingTrackItem, TrackResult.empty());
            }
          }
          else {
            final AudioItem item = pendingTrackItem;
            pendingTrackItem = item;
            TrackInfoCallback callback = new Audio173918TrackInfoCallback(this, item);
            // Asset paths are prefixed with the playlist folder when one is set. For example,
            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
            if (item.isAsset()) {
              AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
              trackInfoTask = assetTask;
              try {
                String file = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  file = folder + "/" + file;
                }
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
              }
              catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Audio173918ShowTrackInfoRunnable(this, item));
                }
              }
            }
            else {
              FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
              trackInfoTask = fileTask;
              fileTask.execute(new String[]{item.uri});
            }
          }
        }
        else {
          // With no pending item there is nothing to fetch, so the progress dialog is removed and
          // the failure is shown.
          if (handler != null) {
            handler.post(new Audio173918ErrorToastRunnable(this));
          }
        }
        break;
    }
  }

  /**
   * The framework creates each dialog once and reuses it until removeDialog. Dialog 2 is the track
   * info view and dialog 3 the indeterminate progress shown during a fetch.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  public void onClick(final DialogInterface dialog, final int which) {
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  public void onCancel(final DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                });
        dialog = builder.create();
        break;
      case 3:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancel the running track info task.
            if (trackInfoTask != null) {
              // Removing the progress dialog means the next showDialog(3) builds a new one.
              // Nothing is removed when no task is running.
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progress;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * The menu item id carries the list position, and the group id selects the action.
   * INVALID_POSITION (-1) is passed straight to super.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    boolean handled;
    int id = item.getItemId();
    handled = id != AdapterView.INVALID_POSITION;
    if (handled) {
      switch (item.getGroupId()) {
        case 1:
          // Groups 1 to 3 need write-settings access first when it is missing, and only then the
          // storage permission. The same code and position flow through both steps.
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(1, id);
            }
            else {
              requestWriteSettingsPermission(1, id);
            }
          }
          break;
        case 2:
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(2, id);
            }
            else {
              requestWriteSettingsPermission(2, id);
            }
          }
          break;
        case 3:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(3, id);
            }
            else {
              requestWriteSettingsPermission(3, id);
            }
          }
          break;
        case 4:
          if (shareAllowed) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(id);
              if (audioItem != null) {
                String nowPlayingText = buildNowPlayingText(audioItem);
                if (nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.listening_to, AppColors.getAppName(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        // Group 6 opens the progress dialog, and its preparation starts the fetch for the stored
        // item.
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              pendingTrackItem = audioItem;
              this.showDialog(3);
            }
          }
          break;
        case 14: // start playing the track
          playTrack(id);
          analyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case 11: // download the track and play it
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(id);
            if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
              // Download with autoplay goes to the bound cache service directly, or otherwise
              // through a DOWNLOAD intent to AudioCacheService with AUTOPLAY true. Only
              // downloadable, non-live items qualify.
              if (cacheService != null) {
                cacheService.download(item1.uri, false, true);
              }
              else {
                Intent cacheIntent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", item1.uri);
                cacheIntent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", true);
                startService(cacheIntent);
              }
              analyticsEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        case 12: // download the track
          if (playlist != null) {
            AudioItem item1 = playlist.getItem(id);
            if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(item1.uri, false, false);
              }
              else {
                Intent cacheIntent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", item1.uri);
                cacheIntent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
          break;
        case 13:
          if (playlist != null && cacheService != null) {
            AudioItem item1 = playlist.getItem(id);
            if (item1 != null) {
              cacheService.cancelDownload(item1.uri);
            }
          }
          break;
        case 15: // start playing the track
          playTrack(id);
          analyticsEventName();
          getActivityTitleForAnalytics();
          break;
        case 16: // pause the track that's currently playing
          // Pause and stop act only when the service holds this playlist and the chosen row is its
          // current track.
          if (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(id)) {
              audioService.resumeOffset = 0;
              audioService.setResuming(false);
              startService(new Intent(audioService.getPauseAction(), null,
                      this, audioService.getClass()));
            }
          }
          break;
        case 17: // stop the track that's currently playing
          if (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist())) {
            if (playlist.isCurrentIndex(id)) {
              audioService.resumeOffset = 0;
              audioService.setResuming(false);
              startService(new Intent(audioService.getStopAction(), null,
                      this, audioService.getClass()));
            }
          }
          break;
        case 18: // reset the track's position
          // For the service's current track, the service also seeks to 0. For any other row only
          // the cached progress is reset, and that requires a bound cache service.
          if (audioService != null && playlist != null) {
            boolean needsNotifyData = false;
            if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
              audioService.resumeOffset = 0;
              audioService.setResuming(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(id), 0);
              }
              needsNotifyData = true;
            }
            else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(id), 0);
              needsNotifyData = true;
            }
            if (needsNotifyData) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19: // delete the downloaded file
          if (playlist != null) {
            // Deletion goes to the bound cache service, or otherwise through a DELETE intent to
            // AudioCacheService.
            AudioItem item1 = playlist.getItem(id);
            if (item1 != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(item1.uri);
              }
              else {
                Intent cacheIntent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", item1.uri);
                startService(cacheIntent);
              }
            }
          }
          break;
        default:
          handled = false;
          break;
      }
    }
    return handled || super.onContextItemSelected(item);
  }

  @Override
  public void onItemClick(final int position) {
    // Negative positions are ignored.
    if (position >= 0) {
      playTrack(position);
      analyticsEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Each entry is added with the row position as its item id and the action as its group id, which
   * onContextItemSelected reads back. The ringtone entry also requires telephony.
   */
  @Override
  public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        final AudioItem item = playlist.getItem(position);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
          menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
          menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
          menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Cancels any running fetch and drops the pending item and the service reference.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
  }

  /**
   * "Audio".toLowerCase() gives "audio", so this returns "audio_event".
   */
  private static String analyticsEventName() { return "Audio".toLowerCase() + "_event"; }

  /**
   * A bgColor of -1 leaves the controls' background as it is. textColor is passed on, where -1
   * means the tints are derived from the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(final int bgColor, final int textColor) {
    if (bgColor != -1) {
      toolbarColor = bgColor;
      LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsView != null) {
        controlsView.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(textColor);
  }

  /**
   * Receives RINGTONE_SET and ERROR from the set-ringtone service. Both actions are matched, and
   * neither triggers a reaction.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
   * one, a missing saved playlist triggers expansion, and an ERROR_EXPANDING status stops the
   * refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev540217.app647124.Audio173918.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced. It is true when the service has no playlist or
        // holds the same source as the old playlist.
        boolean isPlayingCurrentPlaylist = audioService != null &&
                (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().hasSameSource(playlist));
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
        Playlist loadedPlaylist = Audio173918_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          // Stored modes override whatever the loaded playlist carried, keeping the list
          // consistent with the indicators and the menu.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(loadPlaylistMode());
          updateRepeatIndicator(loadRepeatMode());
          // The adopted playlist is saved straight back through the manager.
          savePlaylist();
          if (isPlayingCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumeOffset = 0;
          }
          updateSeekBar();
          if (audioService != null && isPlayingCurrentPlaylist()
                  && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      }
      else if ("com.mivorio.dev540217.app647124.Audio173918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)) {
        expandPlaylist();
      }
      else if ("com.mivorio.dev540217.app647124.Audio173918.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {
        boolean isPlayingCurrentPlaylist = audioService != null &&
                (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().hasSameSource(playlist));
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
        Playlist loadedPlaylist = Audio173918_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIndicator(loadPlaylistMode());
          updateRepeatIndicator(loadRepeatMode());
          if (isPlayingCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.resumeOffset = 0;
          }
        }
        stopRefreshAnimation();
      }
      // Playlist was saved. Nothing to do here.
      else if ("com.mivorio.dev540217.app647124.Audio173918.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)) {
      }
      // We got an error.
      else if ("com.mivorio.dev540217.app647124.Audio173918.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException when the status string names no
          // PlaylistStatus, so such a broadcast is ignored. Only ERROR_EXPANDING has a reaction
          // here.
          PlaylistStatus convertedStatus;
          try {
            convertedStatus = PlaylistStatus.valueOf(status);
          }
          catch (IllegalArgumentException e) {
            return;
          }
          switch (convertedStatus) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
          }
        }
      }
    }
  }

  /**
   * Mirrors playback service broadcasts into the controls. Every broadcast is ignored unless the
   * service currently holds this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if (isPlayingCurrentPlaylist()) {
        if ("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED".equals(action)) {
          String playbackStateStr = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.STATE");
          intent.getIntExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
          // A STATE extra that is missing or names no PlaybackState makes valueOf throw, so such a
          // broadcast is ignored.
          if (playbackStateStr == null) {
            return;
          }
          AudioService.PlaybackState playbackState;
          try {
            playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);
          }
          catch (IllegalArgumentException e) {
            return;
          }
          // Preparing clears progress and shows the pause button. Playing reinitialises the seek
          // bar. Paused starts blinking. Stopped resets progress and clears the title unless it
          // already shows no_track. After any valid state the list is redrawn.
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
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;
            case Paused:
              updatePlayPauseButtons(false);
              startBlinking();
              break;
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              stopBlinking();
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTitleText("");
              }
              break;
          }
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED".equals(action)) {
          // Position updates are shown only while the seek bar is cached, and the position extra
          // defaults to 0.
          if (seekBar != null) {
            int position = intent.getIntExtra("com.mivorio.dev540217.app647124.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.formatTime(position));
          }
        }
        else if ("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.NOW_PLAYING_TEXT");
          // Empty text shows no_track. When the service is stopped, non-empty text is blanked
          // instead, unless the title already reads no_track. For example, a stopped service with
          // title "Song" sending "Song 2" ends with an empty title.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          }
          else {
            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                nowPlayingText = "";
              }
            }
          }
          setTitleText(nowPlayingText);
        }
        else if ("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.mivorio.dev540217.app647124.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTitleText(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Receiver with an empty onReceive, so any broadcast it gets has no effect.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
}
