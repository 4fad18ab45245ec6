package com.mivorio.dev540217.app647124;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio173932 opened from the launcher, with its live stream and remote playlist on the test server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio173932Test
{
	HttpServer server;

	@Before
	public void setUp() throws Exception
	{
		server = TestServer.start();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		DataSource.reset();
	}

	@Test
	public void doesTheJobsEveryScreenDoes() throws Exception
	{
		new ScreenDriver<Audio173932>(Audio173932.class).provesCommonJobs("Low harp", "High harp", 2, 6);
	}

	/** Its track info shows the track's address where the others show its description. */
	@Test
	public void trackInfoShowsTheAddressInsteadOfTheDescription() throws Exception
	{
		Dialog dialog = ScreenDriver.trackInfo(new ScreenDriver<Audio173932>(Audio173932.class).open().get(), 0);
		assertEquals("Low harp", ScreenDriver.text(dialog, R.id.title_text));
		assertEquals("audio173908/track1.wav", ScreenDriver.text(dialog, R.id.url_text));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.url_text).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.description_text).getVisibility());
	}
}
