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
public class Audio173917Test
{
	HttpServer server;
	ScreenDriver<Audio173917> driver;

	@Before
	public void setUp() throws Exception
	{
		server = TestServer.start();
		driver = new ScreenDriver<Audio173917>(Audio173917.class);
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
		driver.provesCommonJobs("Low hum", "High hum", 2, 6);
	}

	/** This screen's track info shows the composer tag where Audio173908's shows the year. */
	@Test
	public void trackInfoOfAnAssetShowsItsComposer() throws Exception
	{
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_COMPOSER, "Hummer");
		Dialog dialog = ScreenDriver.trackInfo(driver.open().get(), 0);
		assertEquals("Hummer", ScreenDriver.text(dialog, R.id.composer_text));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.composer_heading).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
	}
}
