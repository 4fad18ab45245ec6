package com.mivorio.dev540217.app647124;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio173944 opened from the launcher, with the playback service bound and its playlist manager
 * run as Android would run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio173944Test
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
		new ScreenDriver<Audio173944>(Audio173944.class).provesCommonJobs("Low string", "High string", 2, 6);
	}
}
