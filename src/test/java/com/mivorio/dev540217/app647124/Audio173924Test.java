package com.mivorio.dev540217.app647124;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio173924Test
{
	HttpServer server;
	ScreenDriver<Audio173924> driver;

	@Before
	public void setUp() throws Exception
	{
		server = TestServer.start();
		driver = new ScreenDriver<Audio173924>(Audio173924.class);
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		DataSource.reset();
	}

	@Test
	public void provesTheCommonJobs() throws Exception
	{
		driver.provesCommonJobs("Low pulse", "High pulse", 2, 6);
	}
}
