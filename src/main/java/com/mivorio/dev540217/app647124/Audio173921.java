/*
 * Shows a list of audio tracks and drives a separately bound AudioService, mostly by sending it
 * start-service intents for play, pause, stop, previous and next. The playlist is built straight
 * from resource arrays. When it is expandable, Audio173921_PlaylistManager loads or expands it
 * instead and answers through broadcasts that PlaylistManagerReceiver handles.
 * AudioServiceReceiver turns playback broadcasts into seek bar, time, title and button updates,
 * but only while the service plays this same playlist. Shuffle and repeat modes are kept in shared
 * preferences. Row context menus set a track as a sound after a write-settings step and a
 * storage-permission step, share text, fetch track info through background tasks, or manage cached
 * downloads. onStart binds the service and registers receivers, and onStop undoes both.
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

/**
 * Serves as its own click listener for the player buttons and as PlaylistAdapter's row-click and
 * row-context-menu listener, so list rows and buttons all lead into the same playback methods.
 */
public class Audio173921 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * These mirror the RingtoneManager types so the value can go straight into the
	 * SetRingtoneService intent; getSoundTypeLabel accepts these three and throws for any other.
	 */
	static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
	static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
	static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

	/**
	 * Group ids tell onContextItemSelected which action a row menu item stands for, while the item
	 * id of the same menu item carries the playlist index of the row.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
	private static final int CONTEXT_MENU_GROUP_RESUME_TRACK = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
	private static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
	private static final int CONTEXT_MENU_GROUP_REWIND_SEEK = 18;
	private static final int CONTEXT_MENU_GROUP_REMOVE_DOWNLOAD = 19;

	/**
	 * 86400000 ms is 24 × 60 × 60 × 1000, one day; startLoadPlaylist sends it as the load's
	 * MAX_AGE_MILLISECS extra.
	 */
	private static final long PLAYLIST_EXPORT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Its onReceive has no body, so any broadcast delivered to it is dropped.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/*
	 * Makes sure the storage permission is granted before setting a track
	 * as ringtone, notification or alarm sound.
	 */
	private void requestPermissionForType(int which, int ringtone) {
		// which is one of the REQUEST_SET_* codes, and ringtone is the playlist index of the
		// chosen track. Both are stored so onRequestPermissionsResult or onActivityResult can
		// carry on the request after an asynchronous permission step.
		pendingRequestCode = which;
		pendingRingtoneType = ringtone;

		// Without the storage permission the request becomes asynchronous: the answer comes back
		// in onRequestPermissionsResult with requestCode equal to which, and the pending fields
		// stay set until then.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The same listener serves both dialog buttons. The positive
								// button asks for the permission under the stored code. Any other
								// choice clears the pending pair so a later result cannot act on a
								// request the user refused.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio173921.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				// The system dialog is shown directly when no rationale is needed; the pending
				// fields stay filled for the result callback.
				ActivityCompat
						.requestPermissions(this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								which);
			}
		} else {
			// The permission is already held, so the sound is set at once. For example, which =
			// REQUEST_SET_ALARM (3) with ringtone = 5 calls setAsSound(5, RINGTONE_TYPE_ALARM).
			switch (which) {
			case REQUEST_SET_RINGTONE:
				setAsSound(ringtone, RINGTONE_TYPE_RINGTONE);
				break;

			case REQUEST_SET_NOTIFICATION:
				setAsSound(ringtone, RINGTONE_TYPE_NOTIFICATION);
				break;

			case REQUEST_SET_ALARM:
				setAsSound(ringtone, RINGTONE_TYPE_ALARM);
				break;
			}

			// Cleared after acting so a later onActivityResult cannot replay the same request.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request code chooses the sound type, and pendingRingtoneType supplies the track
		// index saved by requestPermissionForType. Only grantResults[0] is checked because a
		// single permission is requested; an empty array, as after an interrupted request, sets
		// nothing.
		switch (requestCode) {
		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRingtoneType, RINGTONE_TYPE_RINGTONE);
			}
			break;

		case REQUEST_SET_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRingtoneType,
						RINGTONE_TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_SET_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRingtoneType, RINGTONE_TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		// Reached for every request code, including those passed to the superclass, so no stale
		// request survives.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Builds the share text. Title "Song" with album "Best" and no artist or year gives "Song
	 * (Best)". Adding artist "Band" gives "Song (Band, Best)". A sharable URL is appended after a
	 * space. Without a title the URI alone is used. A non-empty result is wrapped in listening_to;
	 * a null item, or one without title and URI, gives an empty string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String message = "";

		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {

				String trackArtist = audioItem.artist;
				String trackAlbum = audioItem.album;
				String trackYear = audioItem.year;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;

				message = trackTitle;

				// Present fields go inside the parentheses in artist, album, year order, joined by
				// ", ". Album "Best" with year "1999" and no artist gives "Song (Best, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					message += " (";

					if (hasArtist) {
						message += trackArtist;
						if (hasAlbum) {
							message += ", " + trackAlbum;
						}
						if (hasYear) {
							message += ", " + trackYear;
						}
					} else if (hasAlbum) {
						message += trackAlbum;
						if (hasYear) {
							message += ", " + trackYear;
						}
					} else if (hasYear) {
						message += trackYear;
					}

					message += ")";
				}

				// The link is added outside the parentheses: "Song (Best)" with link U becomes
				// "Song (Best) U".
				if (audioItem.hasWebLink()) {
					if (message.length() > 0) {
						message += " ";
					}

					message += audioItem.uri;
				}
			} else {
				// An untitled item falls back to its URI, whether or not hasWebLink would hold for
				// it.
				String trackUri = audioItem.uri;
				if (trackUri != null && trackUri.length() > 0) {
					message = audioItem.uri;
				}
			}
		}

		// Wrapping the whole message means the URI ends up inside the listening_to text, unlike
		// the options-menu share, which appends it afterwards.
		return message.length() > 0 ? getString(R.string.listening_to, message) : "";
	}

	private void setTrackTitle(String title) {
		// statusText is what onSaveInstanceState stores as "StatusText", and the Stopped and
		// NOW_PLAYING_TEXT branches compare it against the no_track text.
		statusText = title;
		// The view is looked up lazily because onStop and playTrackAt set trackTitleView to null.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	void showTrackInfo(final AudioItem item, final TrackResult result) {
		// Clearing the task and item first lets a later showDialog(DIALOG_GETTING_TRACK_INFO)
		// start a new fetch, and keeps onSaveInstanceState from storing a finished request.
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			// The UI work is posted to handler so the method can be called from outside the UI
			// thread.
			handler.post(new Runnable() {

				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so its next showing goes
					// through onCreateDialog again.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// The empty result is matched by reference with ==, so only the shared
					// TrackResult.empty() instance (or null) takes this branch and leaves the
					// stream block blank.
					if (result == null || result == TrackResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						// A non-empty song title is placed below the track title after one blank
						// line, for example "Station\n\nArtist - Song".
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline
									+ result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Stream details are joined by line separators: the online or offline
						// status, current and unique listeners, peak, maximum and bitrate, each
						// formatted through a string resource.
						trackInfoShoutcast = (result.online != 0
								? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ newline
								+ getString(
										R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners)
								+ newline
								+ getString(R.string.metadata_peak_listeners,
										result.peakListeners) + newline
								+ getString(R.string.metadata_max_listeners,
										result.maxListeners)
								+ newline
								+ getString(R.string.metadata_bitrate,
										result.bitrate);
					}
					// Artist, album and year are blanked so onPrepareDialog hides those rows, and
					// the scroll offset returns to the top for the new content.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// showDialog leads to onPrepareDialog, which reads the trackInfo fields set
					// just above; they must be filled before this call.
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * toolbarColor -1 means no colour was supplied. The text colour of the toolbar theme is then
	 * used, or primaryColor keeps its previous value when the theme attribute does not resolve.
	 */
	protected void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils
						.getTextColor(ThemeUtils
								.getThemedContext(this, theme));
			}
		} else {
			primaryColor = toolbarColor;
		}

		// tintColor starts equal to primaryColor and becomes the theme's secondary colour derived
		// from it when the theme resolves. The shuffle and repeat indicators use it, and
		// updateShuffleIcon and updateRepeatIcon use the same two colours for their off and on
		// looks.
		tintColor = primaryColor;
		int theme = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);
		if (theme != 0) {
			tintColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, theme),
					primaryColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryColor);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
	}

	private void savePlaylist() {
		// The playlist object travels through the manager's static setter, not the intent, so
		// setPlaylist has to run before startService. The file name matches the one
		// startLoadPlaylist and expandPlaylist use.
		Intent saver = new Intent(
				"com.mivorio.dev540217.app647124.Audio173921.PlaylistManager.action.SAVE",
				null, this, Audio173921_PlaylistManager.class);
		saver.putExtra(
				"com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME",
				"Audio173921_playlist.json");
		Audio173921_PlaylistManager.setPlaylist(playlist);
		startService(saver);
	}

	/**
	 * Saved under "LastBad7Html" in onSaveInstanceState and restored in onCreate; isNewHtml
	 * compares against it.
	 */
	volatile String lastBad7Html;

	/**
	 * True for any non-null URI that differs from lastBad7Html; while lastBad7Html is null every
	 * non-null URI counts as new. onPrepareDialog shows empty stream info instead of fetching when
	 * this is false.
	 */
	private boolean isNewHtml(String currentHtml) {
		return currentHtml != null && !currentHtml.equals(lastBad7Html);
	}

	// Update the current track position in the player UI.
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			int position;

			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getPosition();
					// getPosition returns -1 when no position is known; the label then reads
					// "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter
								.formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The runnable reschedules itself every 1000 ms only while the service is
					// playing. Pausing or stopping ends the chain, and refreshPlayerUi starts it
					// again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Helper method to update the enabled play and pause controls
	private void updatePlayControls(boolean started) {
		// Exactly one of play and pause is visible: pause when playback has started and the
		// service plays this playlist, play in every other case.
		boolean playingThisPlaylist = started && isPlayingThisPlaylist();

		// Buttons are looked up lazily because onCreate may run this wiring before the inflated
		// controls exist.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created once and afterwards only handed the new playlist, so the
			// RecyclerView keeps its adapter across reloads.
			if (recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this,
						this, playlist, R.layout.audio_list_row_audio173921);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the scroll position that saveListPosition stored under "listIndex" in this
			// activity's own preferences file, defaulting to the first row.
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				int position = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(position);
				}
			}

			// A pending expand starts track 0 only when the service is stopped, or paused on
			// another playlist. The flag is cleared either way, so this happens at most once per
			// request.
			if (pendingExpand && playlist != null && audioService != null) {
				boolean isServicePlaylist = playlist.hasSameSource(audioService
						.getPlaylist());
				boolean stopped = audioService.isStopped();
				boolean paused = audioService.isPaused();

				if (stopped || (paused && !isServicePlaylist)) {
					playTrackAt(0);
				}

				pendingExpand = false;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system write-settings screen: if the setting is now allowed and a
		// request is pending, the flow moves on to the storage-permission step with the stored
		// code and track index.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestPermissionForType(pendingRequestCode,
							pendingRingtoneType);
				}
			} else {
				// Without write access the request is abandoned.
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		int viewId;

		if (view != null) {
			viewId = view.getId();
			if (viewId == R.id.play) {
				// Play hands this playlist to the service, resets resumeOffset, and starts the
				// play action at the playlist's current index, or 0 when there is no playlist,
				// with player type 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumeOffset = 0;

					Intent play = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int track = 0;
					if (playlist != null) {
						track = playlist.getCurrentIndex();
					}
					play.putExtra(
							"com.mivorio.dev540217.app647124.extra.TRACK_INDEX",
							track);
					play.putExtra(
							"com.mivorio.dev540217.app647124.extra.PLAYER_TYPE",
							0);
					startService(play);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(this.audioService
							.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this playlist it moves to the previous track itself.
				// Otherwise only the local current index moves and the rows redraw; nothing starts
				// playing.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(this.audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				// Same split as for previous: the service advances while it plays this playlist,
				// otherwise the local index moves with AdvanceReason.MANUAL.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(this.audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE. The current mode is read from
				// preferences, not from the playlist.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each new mode.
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
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The superclass onCreate must run first because it sets the content view that the
		// findViewById calls below search.
		setToolbarTitle(R.string.Audio173921_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 equals View.NO_ID, so the inflated layout keeps its own root id instead of taking
			// the stub's.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play);}
		if (playButton != null) { playButton.setOnClickListener(this);}
		if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause);}
		if (pauseButton != null) { pauseButton.setOnClickListener(this);}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}

		indicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is dereferenced without a null check here and in several later methods, so
		// the audio_main layout must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks an unresolved colour; the resolved value is later passed to
		// AppColors.getAppName for the fallback share text.
		if (themeColor == -1) {
			themeColor = AppColors.getAppNameId(this);
		}

		// Restore the state of the activity
		boolean gettingInfo = false;
		// Restores the dialog, track-info, title and refresh-progress state that
		// onSaveInstanceState wrote, under the same keys. A saved pendingItem means a track-info
		// fetch was running when the activity was recreated.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgress = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Cleared on every creation, so a start-first-track request never carries over a
		// recreation.
		pendingExpand = false;

		// The playlist is set up here only while the manager is idle; otherwise its pending work
		// answers through PlaylistManagerReceiver.
		if (Audio173921_PlaylistManager
				.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio173921_track_types,
					R.array.Audio173921_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The load gets a max age of 0 instead of one day when the track-info dialog was
				// showing or a fetch was pending.
				startLoadPlaylist(showingTrackInfo || gettingInfo ? 0
								: PLAYLIST_EXPORT_MAX_AGE_MILLISECS);
			} else {
				// A playlist that is not expandable is built synchronously from the four resource
				// arrays and shown at once, with the modes from preferences so it matches the
				// persisted shuffle and repeat settings.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio173921/playlist_647124_540217_173921";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(
						this,
						R.array.Audio173921_track_files,
						R.array.Audio173921_track_titles,
						R.array.Audio173921_track_descriptions,
						R.array.Audio173921_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.activityClassName = getClass().getName();
				playlist = resourceExpander.toPlaylist();
				refreshList();
			}
		} else {
			// After recreation the flags come from the bundle; only a fresh start recomputes them,
			// and needRefreshAction follows playlistExpandable.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio173921_track_types,
						R.array.Audio173921_track_files);
			}

			// While the manager is expanding, the refresh indicator is shown now or deferred until
			// the menu exists.
			if (Audio173921_PlaylistManager
					.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setup(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColors take its colours from the toolbar theme until
		// onToolbarSwatchReady supplies a colour.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater inflater;
		Dialog dialog;

		switch(id) {
		// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
		// onSaveInstanceState can read its scroll offset.
		case DIALOG_TRACK_INFO:
			inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
					this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear showingTrackInfo, so a later recreation
							// neither restores the dialog nor forces a fresh load.
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});

			dialog = builder.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling stops the running task with interruption and removes the dialog, so the
			// next showing creates it again and onPrepareDialog starts a new fetch.
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Each section (artist, album, year, stream info, description) shows its heading,
			// divider and text only when its string is non-empty; the title falls back to
			// track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView contentText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (contentText != null) {
						contentText.setText(trackInfoArtist);
						contentText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (contentText != null) { contentText.setVisibility(View.GONE); }
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				contentText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (contentText != null) {
						contentText.setText(trackInfoAlbum);
						contentText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (contentText != null) { contentText.setVisibility(View.GONE); }
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				contentText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (contentText != null) {
						contentText.setText(trackInfoYear);
						contentText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (contentText != null) { contentText.setVisibility(View.GONE); }
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				contentText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (contentText != null) {
						contentText.setText(trackInfoShoutcast);
						contentText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (contentText != null) { contentText.setVisibility(View.GONE); }
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				contentText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (contentText != null) {
						contentText.setText(trackInfoDescription);
						contentText.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null ) {
							final ScrollView finalScrollView = scrollView;
							// The scroll is posted to run after the new text is laid out.
							// trackInfoScrollY is 0 after showTrackInfo and the saved offset after
							// recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									finalScrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (contentText != null) { contentText.setVisibility(View.GONE); }
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Each showing of the progress dialog starts one fetch for pendingItem. Live streams
			// fetch stream metadata by URI, assets read tags through a file descriptor, and other
			// items read them by URI. With no pending item the dialog is removed at once and the
			// failure shown.
			if (pendingItem != null) {
				if (pendingItem.type.isLiveStream()) {
					if (isNewHtml(pendingItem.uri)) {
						final AudioItem item = pendingItem;
						pendingItem = item;
						// The task is kept in pendingTask so cancelling the progress dialog or
						// onDestroy can stop it.
						MetadataFetchTask newTask = new MetadataFetchTask(
								new Audio173921MetadataCallback(this, item));
						pendingTask = newTask;
						newTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(pendingItem, TrackResult.empty());
					}
				} else {
					final AudioItem item = pendingItem;

					pendingItem = item;
					TrackInfoCallback callback = new Audio173921TrackInfoCallback(this, item);

					if (item.isAsset()) {
						AssetTrackInfoTask newTask = new AssetTrackInfoTask(
								callback);
						pendingTask = newTask;

						try {
							AssetFileDescriptor afd;
							String audioResourceName = item.uri;
							String dir = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder when one is set:
							// folder "music" and URI "a.mp3" open "music/a.mp3"; a null or empty
							// folder opens the URI as is.
							if (dir == null || "".equals(dir)) {
								afd = getAssets().openFd(audioResourceName);
							} else {
								afd = getAssets()
										.openFd(dir + "/" + audioResourceName);
							}

							newTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio173921ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						FileTrackInfoTask newTask = new FileTrackInfoTask(
								callback);
						pendingTask = newTask;
						newTask.execute(new String[] { item.uri });
					}
				}
			} else if (handler != null) {
				handler.post(new Audio173921ErrorToastRunnable(this));
			}
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
		// Each added item's id is the row index, which onContextItemSelected reads back with
		// getItemId. Invalid indexes get no menu entries.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				contextMenu
						.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony; notification and alarm entries depend only
			// on their enable flags.
			if (ringtoneEnabled && hasTelephony()) {
				contextMenu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				contextMenu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				contextMenu.add(CONTEXT_MENU_GROUP_ALARM, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				contextMenu.add(CONTEXT_MENU_GROUP_SHARE, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled;

		// An item id of -1 carries no row index, so it is left to the superclass.
		if (id == -1) {
			handled = super.onContextItemSelected(item);
		} else {
			handled = true;
			switch (item.getGroupId()) {
			// Setting a sound takes two asynchronous steps: write-settings access first, on
			// Android 6.0 and later, then the storage permission. The REQUEST code and the row
			// index travel through the pending fields between them.
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestPermissionForType(REQUEST_SET_RINGTONE, id);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestPermissionForType(REQUEST_SET_NOTIFICATION, id);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, id);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestPermissionForType(REQUEST_SET_ALARM, id);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_ALARM, id);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_SHARE:
				Intent sendIntent = null;
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							// An empty description, for a track without title or URI, falls back
							// to the listening_to text built around the app name.
							String message = describeTrack(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to,
										AppColors.getAppName(this, themeColor));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}

				if (sendIntent != null) {
					startActivity(sendIntent);
				}
				break;

			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Setting pendingItem before showDialog is required: onPrepareDialog reads
						// it to start the fetch.
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					// Downloads are offered only for downloadable items that are not live streams.
					// A bound cache service is called directly; otherwise the DOWNLOAD intent
					// starts AudioCacheService with the AUTOPLAY extra set to true.
					if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case CONTEXT_MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					// Same as download-and-play, with autoplay false on both paths.
					if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, false);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; there is no intent path here.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			// Play and resume both go through playTrackAt, which restarts at the chosen index with
			// resumeOffset 0.
			case CONTEXT_MENU_GROUP_PLAY_TRACK:
				playTrackAt(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_MENU_GROUP_RESUME_TRACK:
				playTrackAt(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_MENU_GROUP_PAUSE_TRACK:
				if (audioService != null && playlist != null) {
					// Only for the current track of the playlist the service is playing
					if (playlist.hasSameSource(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id)) {
						// Resume offset and resuming are reset before pausing so a later play
						// starts fresh.
						audioService.resumeOffset = 0;
						audioService.setResuming(false);

						startService(new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
				}
				break;

			case CONTEXT_MENU_GROUP_STOP_TRACK:
				if (audioService != null && playlist != null) {
					// Only for the current track of the playlist the service is playing
					if (playlist.hasSameSource(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id)) {
						audioService.resumeOffset = 0;
						audioService.setResuming(false);

						startService(new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
				}
				break;

			case CONTEXT_MENU_GROUP_REWIND_SEEK:
				if (audioService != null && playlist != null) {
					// The service seeks to 0 only when it is on this row of this playlist. The
					// cached progress for the row's URI is zeroed whenever the cache service is
					// bound, whether or not the row is playing.
					boolean matched = playlist.hasSameSource(audioService.getPlaylist())
							&& playlist.isCurrentIndex(id);
					if (matched) {
						audioService.resumeOffset = 0;
						audioService.setResuming(false);
						audioService.seekTo(0);
					}

					if (cacheService != null) {
						cacheService.setProgress(
								playlist.getUri(id), 0);
					}

					// Rows redraw only if something changed, either the seek or the cache
					// progress.
					if (matched || cacheService != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case CONTEXT_MENU_GROUP_REMOVE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.mivorio.dev540217.app647124.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;

			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		}

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With shareAsAction the share item is pinned to the toolbar with an icon; otherwise it is
		// removed from the menu.
		if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the playlist can be expanded. A progress request made
		// before the menu existed, recorded in startProgress, is replayed here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling with interruption stops a running track-info fetch from reporting back after
		// destruction.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled;

		switch (id) {
		case R.id.share:
			String message = "";
			// A prepared service supplies the now-playing text, skipping the no_track placeholder,
			// and the current item's web link. "Song" with link U gives listening_to("Song") + " "
			// + U, so the link sits outside the wrapped text.
			if (audioService != null &&
					audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 &&
						trackTitle.equals(getString(R.string.no_track)) == false) {
					message = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasWebLink()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				message = describeTrack(playlist.getCurrentItem());
			}

			// Every path ends with a non-empty share text: the app name is used when nothing else
			// was found.
			if (message.length() == 0) {
				message = getString(R.string.listening_to,
						AppColors.getAppName(
								this, themeColor));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, message);

			startActivity(sendIntent);

			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved first so refreshList can restore it when the expanded
			// playlist arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(
					Playlist.ShuffleMode.SHUFFLE, null);
			// Shuffle items report unhandled, so the superclass also receives them after the mode
			// has changed.
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			// Repeat changes need a loaded playlist; without one the item goes to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;

		default:
			handled = false;
			break;
		}

		if (handled == false) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check marks follow the modes stored in preferences, so menus opened after a toggle
		// button press show the same state.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId;
				switch (getRepeatMode()) {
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
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved on every pause so refreshList can scroll back to it.
		saveListPosition();
		// Reset here and set again only by onRetainCustomNonConfigurationInstance, which the
		// framework calls when the activity is destroyed for a configuration change.
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed when returning to the screen: an EXPANDED
		// manager status triggers another expansion, and a SAVED status reloads with the one-day
		// maximum age. Other statuses do nothing.
		if (playlistExpandable) {
			AdManager.onRestart();

			PlaylistStatus status = Audio173921_PlaylistManager
					.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startLoadPlaylist(PLAYLIST_EXPORT_MAX_AGE_MILLISECS);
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
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// pendingItem is stored only while a fetch is pending; onCreate uses its presence to
		// detect an interrupted fetch.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the stored
		// value is not updated.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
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
		savedInstanceState
				.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState
				.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reads the player type from preferences each time the activity starts.
		playerType = PodcastPreferences.getPlayerType(this);
		// bindRequested stops a second bind while the first connection is still pending.
		if (serviceBound == false && bindRequested == false) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev540217.app647124.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev540217.app647124.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
			// travel in the bind intent.
			this.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when the field is null, and onStop nulls them after
		// unregistering, so each start registers exactly one of each.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED");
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev540217.app647124.Audio173921.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev540217.app647124.Audio173921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev540217.app647124.Audio173921.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev540217.app647124.Audio173921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev540217.app647124.Audio173921.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the seek bar and controls at once; serviceConnection refreshes them again when
		// binding completes.
		refreshPlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable &&
				Audio173921_PlaylistManager
				.isSavingOrExpanding(this) == false) {
			savePlaylist();
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbinding also covers a bind that has not connected yet, since bindService already
		// registered the connection. Both flags reset so onStart binds again.
		if (serviceBound || bindRequested) {
			this.unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		// The blinker may have left the time label invisible, so it is shown again.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Cached views are dropped so the next lookups find them fresh.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int foregroundColor) {
		// -1 means no swatch colour: the controls keep their background, while the foreground
		// colour still goes through applyThemeColors, where -1 means the theme colour is used.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The names come from the activity_000_classes string array resource.
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {return false;}

	@Override
	protected boolean isToolbarEnabled() {return true;}

	@Override
	protected boolean isDetailActivity() {return false;}

	@Override
	protected boolean isParentReachable() {
	   	// Delegates to the shared NavigationHelper with the "material" key.
	   	return themeHelper.canReachParent(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio173921_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	public class SetRingtoneReceiver extends
			BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both ringtone-service actions are recognised, but neither branch does anything.
			String action = intent.getAction();

			if ("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				;
			} else if ("com.mivorio.dev540217.app647124.SetRingtoneService.ERROR".equals(action)) {
				;
			}
		}
	}

	public class AudioServiceReceiver extends
			BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String statusString;

			// Broadcasts are ignored unless the service plays this playlist, judged by same
			// source, so another screen's playback does not update these controls.
			if (isPlayingThisPlaylist() == false) {
				return;
			}

			if ("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED".equals(action)) {
				statusString = intent
						.getStringExtra("com.mivorio.dev540217.app647124.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev540217.app647124.extra.PLAYER_TYPE",
						0);

				// STATE must be the name of a PlaybackState constant; valueOf throws otherwise, so
				// such a broadcast is ignored.
				if (statusString == null) {
					return;
				}
				AudioService.PlaybackState playbackState;
				try {
					playbackState = AudioService.PlaybackState.valueOf(statusString);
				} catch (IllegalArgumentException e) {
					return;
				}
				switch (playbackState) {
				// Preparing shows the new title, switches to the pause button, stops blinking and
				// resets the seek bar and time to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayControls(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				// Stopped resets the seek bar and time and shows the play button. The title is
				// cleared unless it is the no_track placeholder.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayControls(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						setTrackTitle("");
					}
					break;

				// refreshPlayerUi reads duration and position again and restarts progressUpdater.
				case Playing:
					refreshPlayerUi();
					updatePlayControls(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				// Paused makes the current time blink; Preparing, Stopped and Playing stop the
				// blinking.
				case Paused:
					updatePlayControls(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				default:
					break;
				}

				// Each state change redraws the rows so per-row play state follows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Position broadcasts move the seek bar and the time label together.
				if (seekBar != null) {
					int seekPos = intent
							.getIntExtra(
									"com.mivorio.dev540217.app647124.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(seekPos);

					setCurrentTime(TimeFormatter
							.formatTime(seekPos));
				}
			} else if ("com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String title = intent
						.getStringExtra("com.mivorio.dev540217.app647124.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. While the service is stopped, new
				// text is blanked unless the current title already is the placeholder.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.mivorio.dev540217.app647124.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev540217.app647124.extra.ERROR_MESSAGE");
				// Errors replace the title; a broadcast without a message changes nothing.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Ids of managed dialogs handled by onCreateDialog and onPrepareDialog.
	 */
	private static final int
	DIALOG_TRACK_INFO = 2,
	DIALOG_GETTING_TRACK_INFO = 3;
	private static boolean showHints = true;
	private static MivorioActivity.NavigationHelper themeHelper = new MivorioActivity.NavigationHelper();
	/**
	 * -1 in both means no pending request. pendingRequestCode holds a REQUEST_SET_* code, and
	 * pendingRingtoneType holds a playlist index, not a ringtone type.
	 */
	private int pendingRequestCode = -1, pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	private View trackInfoView;
	/**
	 * Filled by showTrackInfo, read by onPrepareDialog, and kept across recreation by
	 * onSaveInstanceState and onCreate.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info fetch the progress dialog is waiting for, or null when none is pending.
	 */
	AudioItem pendingItem;

	/**
	 * Running info task, cancelled from the progress dialog's cancel listener and from onDestroy.
	 */
	TrackInfoTask pendingTask;

	/**
	 * -1 until onCreate resolves it through AppColors.
	 */
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * Starting colours until applyThemeColors replaces them.
	 */
	private int primaryColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	private boolean playlistExpandable;
	// Set when the first track should start once the playlist is ready.
	private boolean pendingExpand;
	private boolean retainingInstance;
	private String statusText;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheStatusTask cacheStatusTask;
	/**
	 * serviceBound is true between connection and disconnect or unbind; bindRequested is true from
	 * bindService until onStop.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindRequested = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false;
	private boolean shareEnabled = true, shareAsAction = true;
	private MenuItem refreshMenuItem;
	private boolean startProgress;
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	private boolean blinkVisible = false;

	/**
	 * Created together with the activity; showTrackInfo and onPrepareDialog post UI work to it.
	 */
	private final Handler handler = new Handler();
	private Playlist playlist;
	private CacheLoadTask cacheHolder;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;
	private ImageButton playButton, pauseButton;

	private int rotation = -1;

	private static Playlist.ShuffleMode DEFAULT_PLAYLIST_MODE = Playlist.ShuffleMode.SEQUENTIAL;

	/**
	 * Shuffle and repeat modes live in this named preferences file, while the list position and
	 * player state go to the activity's own getPreferences file.
	 */
	static final private String PREFS_NAME = "com.mivorio.dev540217.app647124.AudioActivity";

	static final private String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	static final private String PREFS_REPEAT_MODE = "REPEAT_MODE";

	private boolean isPlayingThisPlaylist() {
		// Compares by source, not by identity, so a reloaded copy of the same playlist still
		// counts.
		return audioService != null
				&& playlist != null
				&& playlist
						.hasSameSource(audioService.getPlaylist());
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The service is unwrapped from the ServiceBinder held by the binder.
			audioService = (AudioService) ((ServiceBinder) service)
					.service.get();
			serviceBound = true;

			refreshPlayerUi();

			if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Reconciles the two playlists. A service with no or an empty playlist receives this
			// one. A service with the same source is adopted instead, so the activity and service
			// share one object and one current index. A service playing another playlist is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.getCount() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumeOffset = 0;
					audioService.setResuming(false);
				} else if (playlist.hasSameSource(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.resumeOffset = 0;
					audioService.setResuming(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}

				// A start deferred until binding runs now, once.
				if (pendingExpand) {
					playTrackAt(0);
					pendingExpand = false;
				}
			}

			// Icons are refreshed from preferences after the service connects.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
											 IBinder service) {
			// On connect the cache service is asked to use the "Audio173921_cache.dat" file.
			cacheService = (AudioCacheService) ((ServiceBinder) service)
					.service.get();
			cacheBound = true;

			cacheService.requestCache("Audio173921_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// On disconnect cacheHolder is cleared along with the bound flag.
			cacheHolder = null;
		}
	};

	// Toggles the current time display while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Each tick flips the flag so the label alternates between visible and invisible.
				blinkVisible = blinkVisible == false;
			}
		}
	});

	/**
	 * 50 marks the write-settings activity result. The REQUEST_SET_* values serve both as
	 * permission request codes and as pendingRequestCode values.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	final static int REQUEST_SET_RINGTONE = 1;
	final static int REQUEST_SET_NOTIFICATION = 2;
	final static int REQUEST_SET_ALARM = 3;

	public class PlaylistManagerReceiver extends
			BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev540217.app647124.Audio173921.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist field is replaced: true when the service has no
				// playlist or plays one with the same source as the old one.
				boolean serviceHasCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().hasSameSource(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio173921_PlaylistManager
						.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// The loaded playlist takes on the current modes from preferences, not the
					// modes stored in the file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Order matters: syncServicePlaylist compares against the playlist field, so
					// the field is set to the loaded playlist first.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A freshly loaded playlist is written back to the same file at once.
					savePlaylist();

					if (serviceHasCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumeOffset = 0;
					}

					refreshPlayerUi();

					if (audioService != null &&
							isPlayingThisPlaylist() &&
							audioService
							.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev540217.app647124.Audio173921.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev540217.app647124.Audio173921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A failed load falls back to expanding from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev540217.app647124.Audio173921.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same handling as LOADED, without saving or refreshing the player UI. The manager
				// was asked to save after expanding in expandPlaylist.
				boolean serviceHasCurrentPlaylist = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().hasSameSource(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio173921_PlaylistManager
						.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (serviceHasCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumeOffset = 0;
					}
				}

				// Expansion finished, so the refresh indicator stops.
				hideRefreshProgress();
			} else if ("com.mivorio.dev540217.app647124.Audio173921.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent
						.getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// STATUS must name a PlaylistStatus constant; valueOf throws otherwise, so such
					// a broadcast is ignored. Only ERROR_EXPANDING changes this screen.
					PlaylistStatus status;
					try {
						status = PlaylistStatus.valueOf(statusString);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/*
	 * Hands a newly loaded playlist to the service, keeping the service's
	 * current track and playback state when it plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.sync();
				// The comparison is with the playlist field, which callers have already set to the
				// loaded playlist. A service playing a playlist from another source returns early
				// and keeps its own.
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.hasSameSource(loadedPlaylist)) {
						return;
					}

					// The service's current index is kept when its item is the track the service
					// holds. Otherwise that track is looked up in the loaded playlist, first as an
					// item and then by URI, and -1 means not found.
					int trackToPlay = currentPlaylist.getCurrentIndex();
					if (trackToPlay == -1
							|| !AudioItem.isSameTrack(currentPlaylist.getItem(trackToPlay),
									audioService.getCurrentItem())) {
						AudioItem currentServiceTrack = audioService.getCurrentItem();
						if (currentServiceTrack != null) {
							trackToPlay = loadedPlaylist.indexOf(currentServiceTrack);
							if (trackToPlay == -1) {
								trackToPlay = loadedPlaylist.indexOfUri(currentServiceTrack.uri);
							}
						} else {
							trackToPlay = -1;
						}
					}

					// Example: service playlist index 2 holds item A while the service plays B; B
					// found at index 4 in the loaded playlist makes 4 current. An invalid index
					// leaves the loaded playlist's own current index.
					if (loadedPlaylist.isValidIndex(trackToPlay)) {
						loadedPlaylist.setCurrentIndex(trackToPlay);
					}
				}

				// The loaded playlist records the service's playback state so saveListPosition
				// stores it.
				loadedPlaylist.playerState = audioService.getState();
			}

			// Reached also when the service had no playlist, which then receives the loaded one.
			audioService.setPlaylist(loadedPlaylist);
			audioService.resumeOffset = 0;
		}
	}

	private void startLoadPlaylist(long maxAge) {
		// Asks the manager to load the JSON file; the result arrives as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED.
		Intent loader = new Intent(
				"com.mivorio.dev540217.app647124.Audio173921.PlaylistManager.action.LOAD",
				null, this, Audio173921_PlaylistManager.class);
		loader.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME",
				"Audio173921_playlist.json");
		loader.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);

		startService(loader);
	}

	private boolean canWriteSettings() {
    	boolean canWriteSettings = true;
    	// Settings.System.canWrite exists from API 23 (Android 6.0); earlier versions skip the
    	// check and report true.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}

    	return canWriteSettings;
	}

	// Show the refresh progress now, or once the menu item exists
	private void showRefreshProgress() {
		// Without the menu item the request is only recorded; onCreateOptionsMenu replays it, and
		// startProgress survives recreation through the bundle.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		} else {
			startProgress = true;
		}
	}

	void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing startProgress drops a deferred show that has not happened yet.
		startProgress = false;
	}

	private void refreshPlayerUi() {
		// Looked up fresh each time because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is enabled only while the service plays this playlist.
			if (audioService != null &&
					isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The duration sets the seek bar range; positions from getPosition and
					// broadcasts share that unit.
					seekBar.setMax(audioService.getDuration());
					// The title is set from the service only when the title view is not cached, as
					// after onStop or playTrackAt.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.formatTime(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.formatTime(duration));
					} else {
						setTotalTime("0:00");
					}

					// Starts the one-second progress chain if playback is running.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Seek only for changes made by the user
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatTime(progress));

						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The pause button shows only while the service is actually playing.
				updatePlayControls(audioService
						.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony. A device whose phone type is
		// PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, reports false.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		// The stored name defaults to OFF and must match a RepeatMode constant, since valueOf
		// throws for any other name.
		SharedPreferences settings = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			String modeString =
					settings.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}

		// The fallback chain, playlist then service then OFF, applies only when mode is still null
		// after the preferences read.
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		// Same scheme as getRepeatMode, with SEQUENTIAL as the default name.
		SharedPreferences settings = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			String modeString =
					settings.getString(PREFS_PLAYLIST_MODE, DEFAULT_PLAYLIST_MODE.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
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

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Choosing SHUFFLE reshuffles the local playlist at once.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service playlist is reshuffled only when hasSameOrder says it does not match the
			// local playlist, so the two lists keep one order.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value straight
				// away.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the mode through its setter and the local playlist through the field;
		// both stay in step with preferences.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick repeated taps replace its text instead of queueing
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Stores the first completely visible row; -1, when no row is fully visible, becomes
			// 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						// The player state and current index are saved next to the position, in
						// the same preferences file.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			switch (repeatMode) {
			// OFF uses the dim tint colour, ONE_TRACK switches to the repeat-one drawable in
			// primaryColor, and ALL_TRACKS keeps the plain repeat drawable in primaryColor.
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;

			// SHUFFLE only recolours the button and keeps whichever drawable it already shows.
			case SHUFFLE:
				button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase()
				+ "_event";
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrackAt(position);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	private void playTrackAt(int position) {
		if (playlist != null) {
			// The local current index moves even when no service is bound, so the list marks the
			// row.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			// The adapter must hold an item at this position; without one nothing is sent to the
			// service.
			audioItem = (AudioItem) adapter.getItem(position);
		}

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumeOffset = 0;
				audioService.setResuming(false);

				// Unlike the play button, this intent carries the chosen index without a
				// PLAYER_TYPE extra.
				Intent play = new Intent(audioService.getPlayAction(), null,
						Audio173921.this, audioService.getClass());

				play.putExtra("com.mivorio.dev540217.app647124.extra.TRACK_INDEX",
						position);

				startService(play);

				// Nulling the cached title view lets refreshPlayerUi take the new title from the
				// service.
				trackTitleView = null;

				// When the service is not bound yet, the play intent also binds it, and
				// onServiceConnected refreshes the UI.
				if (serviceBound) {
					refreshPlayerUi();
				} else {
					bindRequested = true;
					this.bindService(play, serviceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	private void expandPlaylist() {
		Intent builder = new Intent(
				"com.mivorio.dev540217.app647124.Audio173921.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio173921_PlaylistManager.class);
		// The manager receives an empty playlist that only has name, source, modes and activity
		// class; it fills tracks from the four resource arrays named in the extras.
		Playlist.PlaylistExpander expander = (new Playlist.PlaylistExpander(this));
		expander.name = "Audio173921/playlist_647124_540217_173921";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = this.getClass().getName();
		Audio173921_PlaylistManager.setPlaylist(expander.toPlaylist());
		builder.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio173921_track_files);
		builder.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio173921_track_titles);
		builder.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio173921_track_descriptions);
		builder.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio173921_track_types);
		builder.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.FILENAME",
				"Audio173921_playlist.json");
		// With SAVE_AFTER_EXPANDING the manager also writes the result to the JSON file.
		builder.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(builder);

		// Shown now and hidden by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		showRefreshProgress();
	}

	private String getSoundTypeLabel(int ringtoneType) {
		String label;

		// Maps the three RINGTONE_TYPE values to label strings; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
		case RINGTONE_TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;

		case RINGTONE_TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;

		case RINGTONE_TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return label;
	}

	// Asks the user to grant the write settings permission in the system settings.
	private void requestWriteSettingsPermission(int type, int position) {
		// type is a REQUEST_SET_* code and position is the row index, stored for onActivityResult.
		pendingRequestCode = type;
		pendingRingtoneType = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface
							dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system write-settings screen for this package; the
								// answer returns in onActivityResult with
								// REQUEST_WRITE_SETTINGS_PERMISSION.
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev540217.app647124"));
								startActivityForResult(intent,
										REQUEST_WRITE_SETTINGS_PERMISSION);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface
							dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
						DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument;
		// cancelListener handles back or outside taps.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void setAsSound(int position, int ringtoneType) {
		// Checks in order: external storage mounted, playlist present, valid index, not a live
		// stream, and telephony for ringtones. Each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist
						.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getSoundTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (hasTelephony() == false &&
							ringtoneType == RINGTONE_TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService receives the item, the playlist folder and the type;
						// it reports back through the broadcasts SetRingtoneReceiver listens for.
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.mivorio.dev540217.app647124.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looked up lazily; the same view is blinked and made visible again by the blinker callers.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	// Brings the cache state of the playlist's tracks in line with the player.
	final class CacheStatusTask extends AsyncTask {

		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Audio173921 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Returns true when any cache entry changed. Without a bound cache service or a playlist
		 * it does nothing and returns false.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean needRefresh = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageReady = NetworkState.isAvailable();
				boolean requeueDownloads = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.
							playlist.hasSameSource(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();
					String uri;
					CacheItem cacheItem;
					int count = activity.playlist.getCount();
					// The loop stops early once the task is cancelled, as onStop does.
					for (int i=0; i<count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);
							if (activity.cacheService.contains(uri)) {
								cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									// A cached entry whose file is missing, or whose storage is
									// not available, is marked uncached.
									boolean exists = storageReady &&
											activity.cacheService != null &&
											uri != null &&
											uri.length() > 0 &&
											new File(activity.cacheService.getFilePath(uri)).exists();
									if (exists == false) {
										activity.cacheService.setCached(uri, false);
										needRefresh = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// When downloads are allowed, queued entries are downloaded again,
								// except non-downloadable items and live streams.
								if (requeueDownloads &&
										cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (item.type.isLiveStream() == false) {
											activity.cacheService.download(item.uri, false, false);
										}
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any track other than the
									// service's current track of this playlist becomes STOPPED.
									if (playingThisPlaylist == false || isCurrent == false) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										needRefresh = true;
									}
								}
							}

							// The current track is marked STREAMING or PLAYING while playing, or
							// PAUSED while paused; in other states it keeps its mark.
							if (playingThisPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										needRefresh = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										needRefresh = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									needRefresh = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file-existence check runs.
					String uri;
					int count = activity.playlist.getCount();
					for (int i=0; i<count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							uri = item.uri;
							if (activity.cacheService.contains(uri)
									&& activity.cacheService.getItem(uri).cached) {
								boolean exists = storageReady &&
										activity.cacheService != null &&
										uri != null &&
										uri.length() > 0 &&
										new File(activity.cacheService.getFilePath(uri)).exists();
								if (exists == false) {
									activity.cacheService.setCached(uri, false);
									needRefresh = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(needRefresh);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean
			rebind = (Boolean) result;
			// Rows redraw only when the task was not cancelled and something changed.
			if (!isCancelled() && rebind && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
