package com.mivorio.dev540217.app647124;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio173922 opened from the launcher does the jobs every screen shares.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio173922Test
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
	public void doesTheCommonJobs() throws Exception
	{
		new ScreenDriver<Audio173922>(Audio173922.class).provesCommonJobs("Low buzzer", "High buzzer", 2, 6);
	}
}
