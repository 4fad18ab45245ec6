/*
 * Drives the Audio173908 screen the way a user would, through row taps, button clicks and menu
 * items, and checks both the views and the AudioService the screen is bound to. setUp gives each
 * test a new ScreenDriver and takes its service, and a TestServer runs for the length of each test
 * so network lookups such as the live stream's status have something to reach. Tests that need a
 * second screen instance call open() again on the same driver, so the service object stays while
 * the activity is new.
 */
package com.mivorio.dev540217.app647124;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio173908 opened from the launcher, with the playback service bound and the services it
 * starts run as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio173908Test
{
	/**
	 * Used to read what the screen starts and writes: started activities and files in the app's
	 * file directory.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	HttpServer server;
	ScreenDriver<Audio173908> driver;
	AudioService service;

	@Before
	public void setUp() throws Exception
	{
		server = TestServer.start();
		// A new driver per test; service is the driver's playback service, which the assertions
		// read directly.
		driver = new ScreenDriver<Audio173908>(Audio173908.class);
		service = driver.service;
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		// Clears the asset mapping the track-info test installs, so it does not reach the next
		// test.
		DataSource.reset();
	}

	/**
	 * Each call opens a new activity instance on the same driver, which is how the restart and
	 * reload tests get a second screen.
	 */
	ActivityController<Audio173908> open()
	{
		return driver.open();
	}

	@Test
	public void opensFromLauncherWithItsTracksListed()
	{
		Audio173908 screen = open().get();
		// Four rows in a fixed order: two bundled tones, the live stream, then the remote track.
		assertEquals(4, ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Tone A", ScreenDriver.rowTitle(screen, 0));
		assertEquals("Tone E", ScreenDriver.rowTitle(screen, 1));
		assertEquals("Local radio", ScreenDriver.rowTitle(screen, 2));
		assertEquals("Remote tone", ScreenDriver.rowTitle(screen, 3));
	}

	@Test
	public void tappingTheSecondRowPlaysIt()
	{
		Audio173908 screen = open().get();
		driver.tapRow(screen, 1);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		// Play and pause swap: while playing, pause is shown and play is removed from the layout.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("Tone E", ScreenDriver.text(screen, R.id.track_title));
		// Laid out first, since findViewHolderForAdapterPosition finds only rows the list has laid
		// out.
		RecyclerView list = ScreenDriver.layOut(screen);
		// Only the playing row shows its state marker; the others are INVISIBLE, which keeps their
		// space.
		assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.state).getVisibility());
		assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.state).getVisibility());
	}

	@Test
	public void pauseNextAndPreviousControlPlayback()
	{
		Audio173908 screen = open().get();
		driver.tapRow(screen, 0);
		driver.click(screen, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		driver.click(screen, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		// From row 0, next goes to row 1 and then row 2, and prev goes back to row 1; playback
		// stays Playing across each change.
		driver.click(screen, R.id.next);
		assertEquals("Tone E", ScreenDriver.text(screen, R.id.track_title));
		driver.click(screen, R.id.next);
		assertEquals("Local radio", ScreenDriver.text(screen, R.id.track_title));
		driver.click(screen, R.id.prev);
		assertEquals("Tone E", ScreenDriver.text(screen, R.id.track_title));
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}

	@Test
	public void shuffleAndRepeatModesSurviveARestart()
	{
		ActivityController<Audio173908> first = open();
		// One click on each indicator: shuffle goes on and repeat goes to ONE_TRACK; the menu item
		// then sets ALL_TRACKS.
		driver.click(first.get(), R.id.indicator_shuffle);
		driver.click(first.get(), R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertTrue(shadowOf(first.get()).clickMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// Full teardown, so the checked items on the new screen must come from state kept outside
		// the destroyed activity.
		first.pause().stop().destroy();

		Audio173908 again = open().get();
		Menu menu = shadowOf(again).getOptionsMenu();
		// Called by hand so the menu's checked items are brought up to date before they are read.
		again.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception
	{
		// The host's part: the asset's tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// The transform maps every file descriptor to the key "asset", so the tags added here
		// answer for whichever asset the retriever opens.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		// Row 0: the title comes from the playlist item, the artist, album and year from the tags.
		Dialog dialog = ScreenDriver.trackInfo(open().get(), 0);
		assertEquals("Tone A", ((TextView)dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Tone Maker", ((TextView)dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Tones", ((TextView)dialog.findViewById(R.id.album_text)).getText().toString());
		assertEquals("2026", ((TextView)dialog.findViewById(R.id.year_text)).getText().toString());
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsTheServerStatus() throws Exception
	{
		// Row 2 is the live stream; its dialog shows the song the server names and the server's
		// listener count and bitrate.
		Dialog dialog = ScreenDriver.trackInfo(open().get(), 2);
		assertTrue(((TextView)dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Live Song"));
		String status = ((TextView)dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(status, status.contains("Listeners: 12") && status.contains("Bitrate: 128"));
	}

	@Test
	public void shareSendsWhatIsPlaying()
	{
		Audio173908 screen = open().get();
		driver.tapRow(screen, 1);
		// Sharing after row 1 plays sends ACTION_SEND whose text is "Listening to " followed by
		// the playing title.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Tone E", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void stopsTurnsAndStrayBroadcastsLeaveItWorking() throws Exception
	{
		// The checks shared with the other screens, run through the driver with this screen's
		// first row title.
		driver.provesStopsTurnsAndStrayBroadcasts("Tone A", 6);
	}

	@Test
	public void upReturnsToTheLauncher()
	{
		Audio173908 screen = open().get();
		// Up starts the launcher activity, found by class name, and finishes this screen.
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void thePlaylistIsSavedAndReloadedThroughItsManager()
	{
		ActivityController<Audio173908> first = open();
		// Pausing and stopping the screen leads to the save; runServices runs the started services
		// so the file is written before it is checked.
		first.pause().stop();
		driver.runServices();
		assertTrue(app.getFileStreamPath("Audio173908_playlist.json").exists());
		first.destroy();

		// Forgets the first screen's service actions, so the checks below see only those of the
		// reopened screen.
		driver.serviceActions.clear();
		Audio173908 again = open().get();
		// The reopened screen loads the saved list with LOAD and sends no EXPAND; the list still
		// has four rows, with the remote track last.
		assertTrue(driver.serviceActions.toString(), driver.serviceActions.contains("com.mivorio.dev540217.app647124.Audio173908.PlaylistManager.action.LOAD"));
		assertFalse(driver.serviceActions.toString(), driver.serviceActions.contains("com.mivorio.dev540217.app647124.Audio173908.PlaylistManager.action.EXPAND"));
		assertEquals(4, ((RecyclerView)again.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Remote tone", ScreenDriver.rowTitle(again, 3));
	}
}
