package com.mivorio.dev540217.app647124;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio173918Test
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
	public void doesTheJobsEveryScreenShares() throws Exception
	{
		new ScreenDriver<Audio173918>(Audio173918.class).provesCommonJobs("Low siren", "High siren", 2, 6);
	}
}
