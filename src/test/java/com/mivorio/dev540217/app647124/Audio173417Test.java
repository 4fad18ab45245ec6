package com.mivorio.dev540217.app647124;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio173417 opened from the launcher, with its live stream and remote playlist on the test server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio173417Test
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
		new ScreenDriver<Audio173417>(Audio173417.class).provesCommonJobs("Low chime", "High chime", 2, 6);
	}
}
