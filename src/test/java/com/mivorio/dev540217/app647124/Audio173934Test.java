package com.mivorio.dev540217.app647124;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio173934 opened from the launcher, with its stream and remote playlist on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio173934Test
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
		new ScreenDriver<Audio173934>(Audio173934.class).provesCommonJobs("Low ding", "High ding", 2, 6);
	}
}
