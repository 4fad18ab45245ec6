package com.mivorio.dev540217.app647124;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service every audio screen binds to. It plays the current track of the playlist
 * it was given with a MediaPlayer, takes play, pause, stop, next and previous as start intents
 * (with the actions it hands out), and reports its state, seek position, now-playing text, track
 * changes and errors as broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PLAY = "com.mivorio.dev540217.app647124.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.mivorio.dev540217.app647124.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.mivorio.dev540217.app647124.audio.action.STOP";
	private static final String ACTION_NEXT = "com.mivorio.dev540217.app647124.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.mivorio.dev540217.app647124.audio.action.PREVIOUS";

	private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev540217.app647124.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev540217.app647124.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev540217.app647124.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev540217.app647124.broadcast.ERROR";

	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev540217.app647124.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev540217.app647124.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = "com.mivorio.dev540217.app647124.extra.STATE";
	private static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev540217.app647124.extra.CURRENT_ITEM";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev540217.app647124.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev540217.app647124.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev540217.app647124.extra.ERROR_MESSAGE";

	/**
	 * Position in ms the next prepared track starts at, used only while resuming is set.
	 */
	public int resumeOffset = 0;
	private boolean resuming = false;

	private final IBinder binder = new ServiceBinder<AudioService>(this);
	private MediaPlayer player;
	private Playlist playlist;
	// The item the player holds; it stays while the playlist is replaced by one from the same source.
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	private int playerType = 0;

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (ACTION_PLAY.equals(action))
			{
				if (playlist != null)
					play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
			}
			else if (ACTION_PAUSE.equals(action))
			{
				if (state == PlaybackState.Playing)
				{
					player.pause();
					setState(PlaybackState.Paused);
				}
			}
			else if (ACTION_STOP.equals(action))
			{
				stop();
			}
			else if (ACTION_NEXT.equals(action))
			{
				// Past the last track with repeat off there is nothing to play.
				if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
					playCurrentTrack();
				else
					stop();
			}
			else if (ACTION_PREVIOUS.equals(action))
			{
				if (playlist != null && playlist.previous())
					playCurrentTrack();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * A paused player resumes when asked for its own track; any other index (an invalid one means
	 * the first track) starts from the beginning.
	 */
	private void play(int index)
	{
		if (state == PlaybackState.Paused && index == playlist.getCurrentIndex())
		{
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
		playCurrentTrack();
	}

	private void playCurrentTrack()
	{
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		if (currentItem == null)
		{
			setState(PlaybackState.Stopped);
			return;
		}
		nowPlayingText = currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
		sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		sendBroadcast(textIntent);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setState(PlaybackState.Preparing);
		try
		{
			if (currentItem.isAsset())
			{
				String path = playlist.folder.length() > 0 ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try
				{
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally
				{
					afd.close();
				}
			}
			else
			{
				// A file path or an http link
				player.setDataSource(currentItem.uri);
			}
			player.prepareAsync();
		}
		catch (IOException e)
		{
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if (resuming && resumeOffset > 0)
			mp.seekTo(resumeOffset);
		resuming = false;
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * The repeat mode decides: the next track, the same one again, or a stop after the last one.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC))
			playCurrentTrack();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		return true;
	}

	private void fail()
	{
		releasePlayer();
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, nowPlayingText));
		sendBroadcast(intent);
		setState(PlaybackState.Stopped);
	}

	private void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Only the list is replaced; what is playing goes on.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public void setResuming(boolean resuming)
	{
		this.resuming = resuming;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/**
	 * True once the track is prepared, while playing or paused.
	 */
	public boolean isPrepared()
	{
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	public boolean isStreaming()
	{
		return currentItem != null && (currentItem.type == AudioItem.Type.STREAM || currentItem.type.isLiveStream());
	}

	/**
	 * Position in ms, or -1 when no track is prepared.
	 */
	public int getPosition()
	{
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * Duration in ms, or -1 when no track is prepared or the player does not know it.
	 */
	public int getDuration()
	{
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int position)
	{
		if (isPrepared())
		{
			player.seekTo(position);
			Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			sendBroadcast(intent);
		}
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}
}
