package com.mivorio.dev540217.app647124;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Opens one audio screen from the launcher with the playback service bound, runs the services it
 * starts as Android would run them, and works its list, buttons and track-info dialog. Shared by
 * every screen's test; the test starts its TestServer itself.
 */
class ScreenDriver<A extends Activity>
{
	final Application app = RuntimeEnvironment.getApplication();
	final List<String> serviceActions = new ArrayList<String>();
	final Class<A> screenClass;
	final AudioService service;
	/** The last request to expand the screen's list that its manager ran. */
	Intent expandRequest;

	ScreenDriver(Class<A> screenClass)
	{
		this(screenClass, Robolectric.buildService(AudioService.class).create().get());
		// The host's part: every data source plays a one-minute track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(null));
	}

	/** A driver for another screen bound to the same running service. */
	ScreenDriver(Class<A> screenClass, AudioService service)
	{
		this.screenClass = screenClass;
		this.service = service;
	}

	/** Runs the services the app started, and what their broadcasts start in turn. */
	@SuppressWarnings("unchecked")
	void runServices()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null)
		{
			serviceActions.add(next.getAction());
			if (next.getAction().endsWith(".action.EXPAND"))
				expandRequest = next;
			String name = next.getComponent().getClassName();
			if (name.equals(AudioService.class.getName()))
				service.onStartCommand(next, 0, 1);
			else if (name.endsWith("_PlaylistManager"))
			{
				try
				{
					Robolectric.buildIntentService((Class<IntentService>)Class.forName(name), next).create().handleIntent();
				}
				catch (ClassNotFoundException e)
				{
					throw new AssertionError(e);
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Taps the screen's entry in the launcher and opens what it starts. */
	ActivityController<A> open()
	{
		Activity000 launcher = Robolectric.setupActivity(Activity000.class);
		int position = java.util.Arrays.asList(Activity000.SCREEN_CLASSES).indexOf(screenClass);
		Intent intent = LauncherTest.tap(launcher, position);
		assertEquals(screenClass.getName(), intent.getComponent().getClassName());
		ActivityController<A> screen = Robolectric.buildActivity(screenClass, intent).setup();
		runServices();
		layOut(screen.get());
		return screen;
	}

	static RecyclerView layOut(Activity screen)
	{
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	static int rowCount(Activity screen)
	{
		return ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	static String rowTitle(Activity screen, int index)
	{
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		return ((TextView)list.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.title)).getText().toString();
	}

	void click(Activity screen, int id)
	{
		screen.findViewById(id).performClick();
		runServices();
	}

	void tapRow(Activity screen, int index)
	{
		layOut(screen).findViewHolderForAdapterPosition(index).itemView.performClick();
		runServices();
	}

	static String text(Activity screen, int id)
	{
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id)
	{
		return ((TextView)dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Chooses Track info (context menu group groupId) in a row's menu and waits for its dialog. A
	 * dialog still showing is cancelled first, as the user closes it, and removed: Robolectric
	 * prepares a managed dialog only when it creates it, Android on every show.
	 */
	static Dialog trackInfo(Activity screen, int index, int groupId) throws Exception
	{
		Dialog open = ShadowDialog.getLatestDialog();
		if (open != null && open.isShowing())
		{
			open.cancel();
			shadowOf(Looper.getMainLooper()).idle();
			if (shadowOf(screen).getLastShownDialogId() != null)
				screen.removeDialog(shadowOf(screen).getLastShownDialogId());
		}
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(groupId);
		screen.onContextItemSelected(item);
		for (int i = 0; i < 100; ++i)
		{
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null)
				return dialog;
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull("no track info dialog", null);
		return null;
	}

	static Dialog trackInfo(Activity screen, int index) throws Exception
	{
		return trackInfo(screen, index, 6);
	}

	/**
	 * The jobs every screen has, from the launcher: its rows listed, a tapped row playing, next,
	 * pause (the time blinking only while paused), play and previous with the playing row marked,
	 * the repeat indicator and menu, share, track info of the first row (an asset) and of the live
	 * stream row with the status of the server on 127.0.0.1, and its manager saving the playlist
	 * and loading it on the next start.
	 */
	void provesCommonJobs(String first, String second, int streamRow, int trackInfoGroupId) throws Exception
	{
		ActivityController<A> controller = open();
		A screen = controller.get();
		assertEquals(first, rowTitle(screen, 0));
		assertEquals(second, rowTitle(screen, 1));
		int rows = rowCount(screen);

		tapRow(screen, 0);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(first, text(screen, R.id.track_title));
		click(screen, R.id.next);
		assertEquals(second, text(screen, R.id.track_title));
		View time = screen.findViewById(R.id.time_current);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("the time stays shown while playing", View.VISIBLE, time.getVisibility());
		click(screen, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		int shown = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue("the time blinks while paused", shown != time.getVisibility());
		click(screen, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		click(screen, R.id.prev);
		assertEquals(first, text(screen, R.id.track_title));
		RecyclerView list = layOut(screen);
		assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.state).getVisibility());
		assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.state).getVisibility());

		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to " + first, share.getStringExtra(Intent.EXTRA_TEXT));
		click(screen, R.id.pause);

		assertEquals(first, text(trackInfo(screen, 0, trackInfoGroupId), R.id.title_text));
		String status = text(trackInfo(screen, streamRow, trackInfoGroupId), R.id.shoutcast_text);
		assertTrue(status, status.contains("Listeners: 12") && status.contains("Bitrate: 128"));

		controller.pause().stop();
		runServices();
		assertTrue(serviceActions.toString(), serviceActions.stream().anyMatch(a -> a.endsWith("PlaylistManager.action.SAVE")));
		controller.destroy();
		serviceActions.clear();
		A again = open().get();
		assertTrue(serviceActions.toString(), serviceActions.stream().anyMatch(a -> a.endsWith("PlaylistManager.action.LOAD")));
		assertTrue(serviceActions.toString(), serviceActions.stream().noneMatch(a -> a.endsWith("PlaylistManager.action.EXPAND")));
		assertEquals(rows, rowCount(again));
		provesStopsTurnsAndStrayBroadcasts(first, trackInfoGroupId);
	}

	/**
	 * What stops, turns and other apps do to a screen: broadcasts naming no state or status are
	 * ignored; a stop ends the paused time's blinking, and the next start blinks it again; turned
	 * while an asset's track info is fetched, the screen shows the dialog again before its list is
	 * back; its manager, asked to expand after a cancel, reports the cancel once; and a stop before
	 * the service connects still lets the binding go.
	 */
	@SuppressWarnings("unchecked")
	void provesStopsTurnsAndStrayBroadcasts(String first, int trackInfoGroupId) throws Exception
	{
		ActivityController<A> controller = open();
		A screen = controller.get();
		tapRow(screen, 0);
		app.sendBroadcast(new Intent("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED"));
		app.sendBroadcast(new Intent("com.mivorio.dev540217.app647124.broadcast.STATE_CHANGED")
				.putExtra("com.mivorio.dev540217.app647124.extra.STATE", "Rewinding"));
		app.sendBroadcast(new Intent("com.mivorio.dev540217.app647124." + screenClass.getSimpleName() + ".PlaylistManager.broadcast.ERROR")
				.putExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS", "LOST"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(first, text(screen, R.id.track_title));

		click(screen, R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		controller.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("no blinking while stopped", View.VISIBLE, time.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("no blinking while stopped", View.VISIBLE, time.getVisibility());
		controller.start();
		runServices();
		int shown = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue("the time blinks again after a restart", shown != time.getVisibility());

		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(trackInfoGroupId);
		screen.onContextItemSelected(item);
		int fetching = shadowOf(screen).getLastShownDialogId();
		controller.recreate();
		// Android's part: it shows the saved dialog again as the new screen restores its state.
		controller.get().showDialog(fetching);
		runServices();
		layOut(controller.get());
		assertEquals(first, rowTitle(controller.get(), 0));

		Intent cancel = new Intent(expandRequest.getAction().replace(".action.EXPAND", ".action.CANCEL"));
		IntentServiceController<IntentService> manager = Robolectric.buildIntentService(
				(Class<IntentService>)Class.forName(expandRequest.getComponent().getClassName()), expandRequest).create();
		manager.get().onStartCommand(cancel, 0, 2);
		int sent = shadowOf(app).getBroadcastIntents().size();
		manager.handleIntent();
		List<Intent> errors = new ArrayList<Intent>();
		for (Intent broadcast : shadowOf(app).getBroadcastIntents().subList(sent, shadowOf(app).getBroadcastIntents().size()))
			if (broadcast.getAction().endsWith(".broadcast.ERROR"))
				errors.add(broadcast);
		assertEquals(1, errors.size());
		assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra("com.mivorio.dev540217.app647124.PlaylistManager.extra.STATUS"));

		int unbound = shadowOf(app).getUnboundServiceConnections().size();
		Robolectric.buildActivity(screenClass).create().start().stop().destroy();
		assertTrue("a bind still connecting is released", shadowOf(app).getUnboundServiceConnections().size() > unbound);
	}
}
