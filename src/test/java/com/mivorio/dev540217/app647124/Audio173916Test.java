package com.mivorio.dev540217.app647124;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio173916Test
{
	HttpServer server;
	ScreenDriver<Audio173916> driver;

	@Before
	public void setUp() throws Exception
	{
		server = TestServer.start();
		driver = new ScreenDriver<Audio173916>(Audio173916.class);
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
		driver.provesCommonJobs("Low whistle", "High whistle", 2, 6);
	}

	/** This screen's track info shows the genre tag where Audio173908's shows the year. */
	@Test
	public void trackInfoOfAnAssetShowsItsGenre() throws Exception
	{
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_GENRE, "Bells");
		Dialog dialog = ScreenDriver.trackInfo(driver.open().get(), 0);
		assertEquals("Bells", ScreenDriver.text(dialog, R.id.genre_text));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.genre_heading).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
	}
}
