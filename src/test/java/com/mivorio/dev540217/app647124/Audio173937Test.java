package com.mivorio.dev540217.app647124;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio173937 opened from the launcher, with its live stream and remote playlist on the test server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio173937Test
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
		new ScreenDriver<Audio173937>(Audio173937.class).provesCommonJobs("Low drum", "High drum", 2, 6);
	}
}
