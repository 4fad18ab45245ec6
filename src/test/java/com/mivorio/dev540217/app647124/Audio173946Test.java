package com.mivorio.dev540217.app647124;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio173946 opened from the launcher and worked through the jobs every screen shares.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio173946Test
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
		new ScreenDriver<Audio173946>(Audio173946.class).provesCommonJobs("Low clang", "High clang", 2, 6);
	}
}
