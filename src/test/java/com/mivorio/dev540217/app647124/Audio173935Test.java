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
 * Audio173935 opened from the launcher, with its stream and remote playlist on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio173935Test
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
		new ScreenDriver<Audio173935>(Audio173935.class).provesCommonJobs("Low chirp", "High chirp", 2, 6);
	}

	/** Its own tags step shows an asset's title and description; the tags stay hidden. */
	@Test
	public void trackInfoOfAnAssetShowsTitleAndDescriptionOnly() throws Exception
	{
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Beeper");
		Dialog dialog = ScreenDriver.trackInfo(new ScreenDriver<Audio173935>(Audio173935.class).open().get(), 1);
		assertEquals("High chirp", ScreenDriver.text(dialog, R.id.title_text));
		assertEquals("One second of 660 Hz", ScreenDriver.text(dialog, R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
	}
}
