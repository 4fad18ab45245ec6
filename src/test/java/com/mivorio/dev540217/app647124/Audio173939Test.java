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

/**
 * Audio173939 opened from the launcher, with its live stream and remote playlist on the test server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio173939Test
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
		new ScreenDriver<Audio173939>(Audio173939.class).provesCommonJobs("Low horn", "High horn", 2, 6);
	}

	/** Its track info shows a file's genre tag, and no year. */
	@Test
	public void trackInfoOfAnAssetShowsItsGenre() throws Exception
	{
		// The host's part: the asset's tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_GENRE, "Brass");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		Dialog dialog = ScreenDriver.trackInfo(new ScreenDriver<Audio173939>(Audio173939.class).open().get(), 0);
		assertEquals("Low horn", ScreenDriver.text(dialog, R.id.title_text));
		assertEquals("Brass", ScreenDriver.text(dialog, R.id.genre_text));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.genre_heading).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
	}
}
