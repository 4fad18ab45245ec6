/*
 * Robolectric tests that drive AudioService by calling onStartCommand with action intents and
 * advancing the main looper's clock, so the shadow media player prepares and plays. After each
 * step they check the service's state, the state of the Playlist it shares with the test, and the
 * broadcasts the application shadow recorded. setUp gives every data source a 1000 ms length with
 * 10 ms preparation and sets a two-track playlist, so index 1 is always the last track. The helper
 * send delivers an action and idles, broadcasts filters the recorded intents by action, and states
 * lists their STATE extras in the order they were sent.
 */
package com.mivorio.dev540217.app647124;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Prefix of every action, extra and broadcast name the tests build.
	 */
	static final String PKG = "com.mivorio.dev540217.app647124";

	Application app;
	AudioService service;
	Playlist playlist;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// The host's part: every data source is a 1 s track that prepares in 10 ms.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 10));
		playlist = new Playlist();
		playlist.items.add(new AudioItem("/sdcard/one.wav", "One", "", AudioItem.Type.FILE));
		playlist.items.add(new AudioItem("/sdcard/two.wav", "Two", "", AudioItem.Type.FILE));
		// The service is only created here; no framework start follows, because send calls
		// onStartCommand itself.
		service = Robolectric.buildService(AudioService.class).create().get();
		// The test keeps this same Playlist object, so it can read playerState and the current
		// index the service sets on it.
		service.setPlaylist(playlist);
	}

	/** Sends an action the way the screens do and lets the main looper run for the given time. */
	void send(String action, int index, long idleMs)
	{
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative index leaves out the TRACK_INDEX extra, as pause and next are sent.
		if (index >= 0)
			intent.putExtra(PKG + ".extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
		// Idling for idleMs moves Robolectric's clock on, which lets the 10 ms preparation finish
		// and playback time pass; for example, 300 ms after play leaves about 290 ms played.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMs));
	}

	List<Intent> broadcasts(String action)
	{
		List<Intent> found = new ArrayList<Intent>();
		// Holds every broadcast sent so far in this test, in send order.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				found.add(intent);
		return found;
	}

	List<String> states()
	{
		List<String> states = new ArrayList<String>();
		for (Intent intent : broadcasts(PKG + ".broadcast.STATE_CHANGED"))
			states.add(intent.getStringExtra(PKG + ".extra.STATE"));
		return states;
	}

	@Test
	public void bindingGivesTheDeclaredService()
	{
		Intent start = new Intent(PKG + ".audio.action.START", null, app, AudioService.class);
		// Fails unless the manifest declares the service for the START action.
		assertNotNull(app.getPackageManager().resolveService(start, 0));
		ServiceBinder<?> binder = (ServiceBinder<?>)service.onBind(start);
		assertSame(service, binder.service.get());
	}

	@Test
	public void playReachesPlayingWithBroadcastsAndText()
	{
		// 50 ms is more than the 10 ms preparation, so the track is playing by the time the
		// asserts run.
		send(service.getPlayAction(), 1, 50);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
		assertEquals("Two", service.getNowPlayingText());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals(1000, service.getDuration());
		// Index 1 is the second STATE_CHANGED, because Preparing is sent before Playing.
		Intent last = broadcasts(PKG + ".broadcast.STATE_CHANGED").get(1);
		assertEquals("Playing", last.getStringExtra(PKG + ".extra.STATE"));
		assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
		assertEquals("Two", ((AudioItem)last.getParcelableExtra(PKG + ".extra.CURRENT_ITEM")).title);
		assertEquals("Two", broadcasts(PKG + ".broadcast.NOW_PLAYING_TEXT_CHANGED").get(0)
				.getStringExtra(PKG + ".extra.NOW_PLAYING_TEXT"));
	}

	@Test
	public void pauseThenPlayResumes()
	{
		send(service.getPlayAction(), 1, 300);
		send(service.getPauseAction(), -1, 200);
		assertTrue(service.isPaused());
		int pausedAt = service.getPosition();
		// After 300 ms of play and 10 ms of preparation, the position is about 290 ms, so it is at
		// least 250.
		assertTrue(pausedAt >= 250);
		// The looper is not idled: resuming a paused track needs no preparation, so the state is
		// Playing at once.
		send(service.getPlayAction(), 1, 0);
		assertTrue(service.isPlaying());
		assertTrue(service.getPosition() >= pausedAt);
		// The resume sends no second Preparing.
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
	}

	@Test
	public void nextAtLastTrackWrapsWithRepeatAllAndStopsWithOff()
	{
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 1, 50);
		// Under ALL_TRACKS, next from the last index (1) wraps to index 0 and keeps playing.
		send(service.getNextAction(), -1, 50);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals("One", service.getNowPlayingText());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send(service.getPlayAction(), 1, 50);
		// Under OFF, next at the last track keeps index 1, stops the player, and the position
		// reads -1.
		send(service.getNextAction(), -1, 50);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isStopped());
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void failingSourceBroadcastsErrorAndStops() throws Exception
	{
		// Makes setting this path as a data source throw an IOException, so track Two never
		// prepares.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/two.wav"), new IOException());
		send(service.getPlayAction(), 1, 50);
		assertTrue(service.isStopped());
		assertEquals("Unable to play Two", broadcasts(PKG + ".broadcast.ERROR").get(0)
				.getStringExtra(PKG + ".extra.ERROR_MESSAGE"));
		// Playing is never reached: Preparing is followed directly by Stopped.
		assertEquals(List.of("Preparing", "Stopped"), states());
	}

	@Test
	public void endOfTrackRepeatsOneTrackAndStopsAfterLastWithOff()
	{
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// 1100 ms covers 10 ms preparation plus the 1000 ms track, so the track ends once;
		// ONE_TRACK replays index 1, which gives two TRACK_CHANGED broadcasts.
		send(service.getPlayAction(), 1, 1100);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals(2, broadcasts(PKG + ".broadcast.TRACK_CHANGED").size());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// The next 1100 ms ends the repeated track; under OFF, the end of the last track stops
		// playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(service.isStopped());
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
	}

	@Test
	public void assetTrackPlaysFromThePlaylistFolder()
	{
		// An ASSET item's uri is resolved relative to the playlist folder.
		playlist.folder = "audio173908";
		playlist.items.set(0, new AudioItem("track1.wav", "Tone", "", AudioItem.Type.ASSET));
		send(service.getPlayAction(), 0, 50);
		assertTrue(service.isPlaying());
		assertTrue(broadcasts(PKG + ".broadcast.ERROR").isEmpty());
	}

	@Test
	public void seekBroadcastsThePosition()
	{
		send(service.getPlayAction(), 0, 50);
		service.seekTo(600);
		// idle runs the pending tasks without moving the clock, so the position is at least the
		// 600 ms asked for.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.getPosition() >= 600);
		assertEquals(600, broadcasts(PKG + ".broadcast.POSITION_CHANGED").get(0)
				.getIntExtra(PKG + ".extra.SEEK_POSITION", 0));
	}
}
