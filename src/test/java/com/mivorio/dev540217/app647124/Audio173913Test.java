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
 * Audio173913 opened from the launcher, with its live stream and remote playlist on the test server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio173913Test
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
		new ScreenDriver<Audio173913>(Audio173913.class).provesCommonJobs("Low signal", "High signal", 2, 6);
	}

	/** Its track info shows a file's title tag beside the track's own title, and no year. */
	@Test
	public void trackInfoOfAnAssetShowsItsTitleTag() throws Exception
	{
		// The host's part: the asset's tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Signal Tag");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		Dialog dialog = ScreenDriver.trackInfo(new ScreenDriver<Audio173913>(Audio173913.class).open().get(), 0);
		assertEquals("Low signal", ScreenDriver.text(dialog, R.id.title_text));
		assertEquals("Signal Tag", ScreenDriver.text(dialog, R.id.tag_title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
	}
}
