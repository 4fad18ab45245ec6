package com.mivorio.dev540217.app647124;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio173933 opened from the launcher, with its stream and remote playlist on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio173933Test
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
	public void provesTheJobsEveryScreenHas() throws Exception
	{
		new ScreenDriver<Audio173933>(Audio173933.class).provesCommonJobs("Low click", "High click", 2, 6);
	}
}
