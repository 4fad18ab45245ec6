package com.mivorio.dev540217.app647124;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio173908 opened from the launcher, with the playback service bound and the services it
 * starts run as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio173908Test
{
	final Application app = RuntimeEnvironment.getApplication();
	final List<String> serviceActions = new ArrayList<String>();
	HttpServer server;
	AudioService service;

	@Before
	public void setUp() throws Exception
	{
		server = TestServer.start();
		// The host's part: every data source plays a one-minute track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(null));
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		DataSource.reset();
	}

	/** Runs the services the app started, and what their broadcasts start in turn. */
	void runServices()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null)
		{
			serviceActions.add(next.getAction());
			if (next.getComponent().getClassName().equals(AudioService.class.getName()))
				service.onStartCommand(next, 0, 1);
			else if (next.getComponent().getClassName().equals(Audio173908_PlaylistManager.class.getName()))
				Robolectric.buildService(Audio173908_PlaylistManager.class, next).create().get().onHandleIntent(next);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	ActivityController<Audio173908> open()
	{
		Activity000 launcher = Robolectric.setupActivity(Activity000.class);
		Intent intent = LauncherTest.tap(launcher, 0);
		ActivityController<Audio173908> screen = Robolectric.buildActivity(Audio173908.class, intent).setup();
		runServices();
		layOut(screen.get());
		return screen;
	}

	static RecyclerView layOut(Audio173908 screen)
	{
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	static String rowTitle(Audio173908 screen, int index)
	{
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		return ((TextView)list.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.title)).getText().toString();
	}

	void click(Audio173908 screen, int id)
	{
		screen.findViewById(id).performClick();
		runServices();
	}

	void tapRow(Audio173908 screen, int index)
	{
		((RecyclerView)screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView.performClick();
		runServices();
	}

	static String text(Audio173908 screen, int id)
	{
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	/** Chooses Track info in a row's context menu and waits for the dialog. */
	static Dialog trackInfo(Audio173908 screen, int index) throws Exception
	{
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		for (int i = 0; i < 100 && !screen.showingTrackInfo; ++i)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(screen.showingTrackInfo);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void opensFromLauncherWithItsTracksListed()
	{
		Audio173908 screen = open().get();
		assertEquals(4, ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Tone A", rowTitle(screen, 0));
		assertEquals("Tone E", rowTitle(screen, 1));
		assertEquals("Local radio", rowTitle(screen, 2));
		assertEquals("Remote tone", rowTitle(screen, 3));
	}

	@Test
	public void tappingTheSecondRowPlaysIt()
	{
		Audio173908 screen = open().get();
		tapRow(screen, 1);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("Tone E", text(screen, R.id.track_title));
		RecyclerView list = layOut(screen);
		assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.state).getVisibility());
		assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.state).getVisibility());
	}

	@Test
	public void pauseNextAndPreviousControlPlayback()
	{
		Audio173908 screen = open().get();
		tapRow(screen, 0);
		click(screen, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(screen, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		click(screen, R.id.next);
		assertEquals("Tone E", text(screen, R.id.track_title));
		click(screen, R.id.next);
		assertEquals("Local radio", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		assertEquals("Tone E", text(screen, R.id.track_title));
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}

	@Test
	public void shuffleAndRepeatModesSurviveARestart()
	{
		ActivityController<Audio173908> first = open();
		click(first.get(), R.id.indicator_shuffle);
		click(first.get(), R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertTrue(shadowOf(first.get()).clickMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		first.pause().stop().destroy();

		Audio173908 again = open().get();
		Menu menu = shadowOf(again).getOptionsMenu();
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
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		Dialog dialog = trackInfo(open().get(), 0);
		assertEquals("Tone A", ((TextView)dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Tone Maker", ((TextView)dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("Tones", ((TextView)dialog.findViewById(R.id.album_text)).getText().toString());
		assertEquals("2026", ((TextView)dialog.findViewById(R.id.year_text)).getText().toString());
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsTheServerStatus() throws Exception
	{
		Dialog dialog = trackInfo(open().get(), 2);
		assertTrue(((TextView)dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Live Song"));
		String status = ((TextView)dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(status, status.contains("Listeners: 12") && status.contains("Bitrate: 128"));
	}

	@Test
	public void shareSendsWhatIsPlaying()
	{
		Audio173908 screen = open().get();
		tapRow(screen, 1);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Tone E", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void upReturnsToTheLauncher()
	{
		Audio173908 screen = open().get();
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertEquals(Activity000.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void thePlaylistIsSavedAndReloadedThroughItsManager()
	{
		ActivityController<Audio173908> first = open();
		first.pause().stop();
		runServices();
		assertTrue(app.getFileStreamPath("Audio173908_playlist.json").exists());
		first.destroy();

		serviceActions.clear();
		Audio173908 again = open().get();
		assertTrue(serviceActions.toString(), serviceActions.contains("com.mivorio.dev540217.app647124.Audio173908.PlaylistManager.action.LOAD"));
		assertFalse(serviceActions.toString(), serviceActions.contains("com.mivorio.dev540217.app647124.Audio173908.PlaylistManager.action.EXPAND"));
		assertEquals(4, ((RecyclerView)again.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Remote tone", rowTitle(again, 3));
	}
}
