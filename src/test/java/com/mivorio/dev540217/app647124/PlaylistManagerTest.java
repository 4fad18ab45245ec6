package com.mivorio.dev540217.app647124;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * Drives Audio173908_PlaylistManager with the intents Audio173908 sends, and the expander with a
 * remote .m3u served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	static final String ACTION = "com.mivorio.dev540217.app647124.Audio173908.PlaylistManager.action.";
	static final String BROADCAST = "com.mivorio.dev540217.app647124.Audio173908.PlaylistManager.broadcast.";
	/**
	 * Extras use a shorter prefix than actions and broadcasts, without the Audio173908 segment.
	 */
	static final String EXTRA = "com.mivorio.dev540217.app647124.PlaylistManager.extra.";
	static final String FILENAME = "Audio173908_playlist.json";

	final Application app = RuntimeEnvironment.getApplication();

	/** Sends one request through a fresh manager and returns the action of the last broadcast. */
	Intent send(String action, Intent extras)
	{
		Intent intent = new Intent(ACTION + action, null, app, Audio173908_PlaylistManager.class);
		if (extras != null)
			intent.putExtras(extras);
		Audio173908_PlaylistManager manager = Robolectric.buildService(Audio173908_PlaylistManager.class, intent).create().get();
		// Called directly, so the request is fully handled before the broadcasts are read.
		manager.onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// If no broadcast was sent at all, this get throws and the test fails.
		return sent.get(sent.size() - 1);
	}

	Intent expandScreenArrays()
	{
		// As Audio173908.expandPlaylist: an empty named list carrying the modes, then EXPAND.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.name = "Audio173908/playlist_647124_540217_173908";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		// The manager expands into this empty AUTOMATIC playlist, filling it from the four
		// resource arrays.
		Audio173908_PlaylistManager.setCurrentPlaylist(expander.toPlaylist());
		Intent extras = new Intent();
		extras.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio173908_track_files);
		extras.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio173908_track_titles);
		extras.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio173908_track_descriptions);
		extras.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio173908_track_types);
		extras.putExtra(EXTRA + "FILENAME", "");
		return send("EXPAND", extras);
	}

	Intent load(long maxAge)
	{
		Intent extras = new Intent();
		extras.putExtra(EXTRA + "FILENAME", FILENAME);
		// A saved file older than this many milliseconds is reported as STALE.
		extras.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return send("LOAD", extras);
	}

	static String uris(Playlist playlist)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < playlist.getCount(); i++)
			s.append(playlist.getItem(i).uri).append(' ').append(playlist.getItem(i).type).append(';');
		return s.toString();
	}

	HttpServer server;

	@Before
	public void startServer() throws Exception
	{
		server = TestServer.start();
	}

	@After
	public void stopServer()
	{
		// Stops with no delay, so the next test's server can take the same port.
		server.stop(0);
	}

	@Test
	public void expandGivesTheScreenTracksInOrderWithTheRemoteM3uEntries()
	{
		assertEquals(BROADCAST + "PLAYLIST_EXPANDED", expandScreenArrays().getAction());
		Playlist playlist = Audio173908_PlaylistManager.getCurrentPlaylist();
		// The two asset tracks come first, then the entries the remote .m3u lists, here a
		// LIVE_STREAM and a STREAM.
		assertEquals("audio173908/track1.wav ASSET;audio173908/track2.wav ASSET;"
				+ "http://127.0.0.1:18173/live LIVE_STREAM;http://127.0.0.1:18173/tone3 STREAM;", uris(playlist));
		assertEquals("Tone A", playlist.getItem(0).title);
		assertEquals("Remote tone", playlist.getItem(3).title);
		assertEquals(PlaylistStatus.EXPANDED, Audio173908_PlaylistManager.readStatus(app));
	}

	@Test
	public void remoteM3uThatCannotBeFetchedFailsTheExpansion()
	{
		// gone.m3u cannot be fetched, so toPlaylist returns null for the failed expansion.
		assertNull(new Playlist.PlaylistExpander("id", "name").expand(
				new String[] {"http://127.0.0.1:18173/gone.m3u"}, new String[] {"R"}, new String[] {"r"},
				new String[] {"playlist"}).toPlaylist());
	}

	@Test
	public void saveThenLoadGivesTheSameTracks()
	{
		expandScreenArrays();
		Playlist saved = Audio173908_PlaylistManager.getCurrentPlaylist();
		Intent extras = new Intent();
		extras.putExtra(EXTRA + "FILENAME", FILENAME);
		assertEquals(BROADCAST + "PLAYLIST_SAVED", send("SAVE", extras).getAction());
		// Clearing the current playlist makes sure the loaded tracks come from the file rather
		// than from memory.
		Audio173908_PlaylistManager.setCurrentPlaylist(null);

		// 86400000 ms is 24 hours, well above the age of a file saved a moment ago.
		assertEquals(BROADCAST + "PLAYLIST_LOADED", load(86400000L).getAction());
		Playlist loaded = Audio173908_PlaylistManager.getCurrentPlaylist();
		assertEquals(uris(saved), uris(loaded));
		assertEquals("One second of 660 Hz", loaded.getItem(1).description);
		assertTrue(loaded.hasSameSource(saved));
		assertEquals(PlaylistStatus.FRESH, Audio173908_PlaylistManager.readStatus(app));
	}

	@Test
	public void loadOfMissingFileIsNotLoaded()
	{
		Intent sent = load(86400000L);
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", sent.getAction());
		assertEquals("NOT_FOUND", sent.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void fileOlderThanMaxAgeIsStale() throws Exception
	{
		expandScreenArrays();
		Intent extras = new Intent();
		extras.putExtra(EXTRA + "FILENAME", FILENAME);
		send("SAVE", extras);
		Thread.sleep(20);
		// The 20 ms sleep makes the file older than the 5 ms limit.
		Intent sent = load(5L);
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", sent.getAction());
		assertEquals("STALE", sent.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void shuffleKeepsEveryItemOnceAndTheCurrentOne()
	{
		Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(
				new String[] {"0", "1", "2", "3", "4", "5", "6", "7"}, new String[8], new String[8],
				new String[] {"file", "file", "file", "file", "file", "file", "file", "file"}).toPlaylist();
		playlist.setCurrentIndex(5);
		// Shuffling reorders playOrder and moves the current index (5) to the front, without
		// changing which track is current.
		playlist.shuffle();
		int[] order = playlist.playOrder.clone();
		Arrays.sort(order);
		assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7}, order);
		assertEquals(5, playlist.getCurrentIndex());
		assertEquals(5, playlist.playOrder[0]);
	}

	@Test
	public void nextAtTheEndFollowsTheRepeatMode()
	{
		Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(new String[] {"a", "b"},
				new String[2], new String[2], new String[] {"file", "file"}).toPlaylist();
		playlist.setCurrentIndex(1);
		// Trace with two tracks at index 1: OFF plus AUTOMATIC at the end returns false and stays
		// at 1; ONE_TRACK plus AUTOMATIC replays index 1; a MANUAL next still advances and wraps
		// to 0; and under ALL_TRACKS, previous from 0 wraps to 1.
		assertFalse(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(1, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.previous());
		assertEquals(1, playlist.getCurrentIndex());
	}
}
