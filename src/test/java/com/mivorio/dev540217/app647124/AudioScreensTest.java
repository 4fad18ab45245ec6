/*
 * Runs the same shared checks over many screens, each opened through its own ScreenDriver, and
 * then tests how some screens' track-info dialogs differ. A TestServer runs for every test and is
 * stopped after it. The dialog tests give an asset's tags to the metadata shadow through a
 * file-descriptor transform, open the screen, get the dialog for one row from the driver, and read
 * its views: some fields come from the playlist item, others from the tags, and some screens hide
 * a view the others show.
 */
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
 * Each screen opened from the launcher does the jobs every screen shares (see
 * ScreenDriver.provesCommonJobs), with its live stream and remote playlist on the test server;
 * then the track-info dialogs that differ from Audio173908's.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest
{
	HttpServer server;

	@Before
	public void setUp() throws Exception
	{
		// Started for each test and stopped with no delay in tearDown.
		server = TestServer.start();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		// Clears the asset mapping the dialog tests install, so a later test starts without it.
		DataSource.reset();
	}

	@Test
	public void audio173417DoesTheCommonJobs() throws Exception
	{
		// The two strings are the titles of the screen's first two rows; the two numbers are
		// passed on unchanged and are the same for every screen in this class.
		new ScreenDriver<Audio173417>(Audio173417.class).provesCommonJobs("Low chime", "High chime", 2, 6);
	}

	@Test
	public void audio173911DoesTheCommonJobs() throws Exception
	{
		// Each test builds its own driver; only the shared-list test hands one driver's service to
		// another.
		new ScreenDriver<Audio173911>(Audio173911.class).provesCommonJobs("Low bell", "High bell", 2, 6);
	}

	@Test
	public void audio173913DoesTheCommonJobs() throws Exception
	{
		// Audio173913 also has its own dialog test below, for its title tag.
		new ScreenDriver<Audio173913>(Audio173913.class).provesCommonJobs("Low signal", "High signal", 2, 6);
	}

	@Test
	public void audio173916DoesTheCommonJobs() throws Exception
	{
		// Audio173916 also has its own dialog test below, for the genre tag.
		new ScreenDriver<Audio173916>(Audio173916.class).provesCommonJobs("Low whistle", "High whistle", 2, 6);
	}

	@Test
	public void audio173917DoesTheCommonJobs() throws Exception
	{
		// Audio173917 also has its own dialog test below, for the composer tag.
		new ScreenDriver<Audio173917>(Audio173917.class).provesCommonJobs("Low hum", "High hum", 2, 6);
	}

	@Test
	public void audio173918DoesTheCommonJobs() throws Exception
	{
		new ScreenDriver<Audio173918>(Audio173918.class).provesCommonJobs("Low siren", "High siren", 2, 6);
	}

	@Test
	public void audio173919DoesTheCommonJobs() throws Exception
	{
		new ScreenDriver<Audio173919>(Audio173919.class).provesCommonJobs("Low ring", "High ring", 2, 6);
	}

	@Test
	public void audio173921DoesTheCommonJobs() throws Exception
	{
		new ScreenDriver<Audio173921>(Audio173921.class).provesCommonJobs("Low gong", "High gong", 2, 6);
	}

	@Test
	public void audio173922DoesTheCommonJobs() throws Exception
	{
		// Audio173922 is also the screen whose playback the shared-list test starts.
		new ScreenDriver<Audio173922>(Audio173922.class).provesCommonJobs("Low buzzer", "High buzzer", 2, 6);
	}

	@Test
	public void audio173924DoesTheCommonJobs() throws Exception
	{
		new ScreenDriver<Audio173924>(Audio173924.class).provesCommonJobs("Low pulse", "High pulse", 2, 6);
	}

	@Test
	public void audio173930DoesTheCommonJobs() throws Exception
	{
		new ScreenDriver<Audio173930>(Audio173930.class).provesCommonJobs("Low drone", "High drone", 2, 6);
	}

	@Test
	public void audio173931DoesTheCommonJobs() throws Exception
	{
		new ScreenDriver<Audio173931>(Audio173931.class).provesCommonJobs("Low beep", "High beep", 2, 6);
	}

	@Test
	public void audio173932DoesTheCommonJobs() throws Exception
	{
		// Audio173932's dialog is also checked below, for the address row.
		new ScreenDriver<Audio173932>(Audio173932.class).provesCommonJobs("Low harp", "High harp", 2, 6);
	}

	@Test
	public void audio173933DoesTheCommonJobs() throws Exception
	{
		new ScreenDriver<Audio173933>(Audio173933.class).provesCommonJobs("Low click", "High click", 2, 6);
	}

	@Test
	public void audio173934DoesTheCommonJobs() throws Exception
	{
		new ScreenDriver<Audio173934>(Audio173934.class).provesCommonJobs("Low ding", "High ding", 2, 6);
	}

	@Test
	public void audio173935DoesTheCommonJobs() throws Exception
	{
		// Audio173935's dialog is also checked below, for tags shown together with the
		// description.
		new ScreenDriver<Audio173935>(Audio173935.class).provesCommonJobs("Low chirp", "High chirp", 2, 6);
	}

	@Test
	public void audio173936DoesTheCommonJobs() throws Exception
	{
		new ScreenDriver<Audio173936>(Audio173936.class).provesCommonJobs("Low flute", "High flute", 2, 6);
	}

	@Test
	public void audio173937DoesTheCommonJobs() throws Exception
	{
		new ScreenDriver<Audio173937>(Audio173937.class).provesCommonJobs("Low drum", "High drum", 2, 6);
	}

	@Test
	public void audio173938DoesTheCommonJobs() throws Exception
	{
		new ScreenDriver<Audio173938>(Audio173938.class).provesCommonJobs("Low knock", "High knock", 2, 6);
	}

	@Test
	public void audio173939DoesTheCommonJobs() throws Exception
	{
		// Audio173939 also has its own genre test below.
		new ScreenDriver<Audio173939>(Audio173939.class).provesCommonJobs("Low horn", "High horn", 2, 6);
	}

	@Test
	public void audio173940DoesTheCommonJobs() throws Exception
	{
		new ScreenDriver<Audio173940>(Audio173940.class).provesCommonJobs("Low cymbal", "High cymbal", 2, 6);
	}

	@Test
	public void audio173941DoesTheCommonJobs() throws Exception
	{
		new ScreenDriver<Audio173941>(Audio173941.class).provesCommonJobs("Low trill", "High trill", 2, 6);
	}

	@Test
	public void audio173943DoesTheCommonJobs() throws Exception
	{
		new ScreenDriver<Audio173943>(Audio173943.class).provesCommonJobs("Low pipe", "High pipe", 2, 6);
	}

	@Test
	public void audio173944DoesTheCommonJobs() throws Exception
	{
		// Audio173944 is also the screen opened by the shared-list test while another list plays.
		new ScreenDriver<Audio173944>(Audio173944.class).provesCommonJobs("Low string", "High string", 2, 6);
	}

	@Test
	public void audio173945DoesTheCommonJobs() throws Exception
	{
		new ScreenDriver<Audio173945>(Audio173945.class).provesCommonJobs("Low organ", "High organ", 2, 6);
	}

	@Test
	public void audio173946DoesTheCommonJobs() throws Exception
	{
		new ScreenDriver<Audio173946>(Audio173946.class).provesCommonJobs("Low clang", "High clang", 2, 6);
	}

	@Test
	public void audio173947DoesTheCommonJobs() throws Exception
	{
		new ScreenDriver<Audio173947>(Audio173947.class).provesCommonJobs("Low sweep", "High sweep", 2, 6);
	}

	/** A screen opened while another screen's list plays shows its own list; the playback goes on. */
	@Test
	public void aScreenKeepsItsOwnListWhileAnotherPlays() throws Exception
	{
		// Audio173922 plays its row 1, High buzzer.
		ScreenDriver<Audio173922> playing = new ScreenDriver<Audio173922>(Audio173922.class);
		playing.tapRow(playing.open().get(), 1);
		// The second driver gets the first one's service, so both screens use the same playback.
		ScreenDriver<Audio173944> other = new ScreenDriver<Audio173944>(Audio173944.class, playing.service);
		Audio173944 screen = other.open().get();
		// The new screen lists its own rows, while the service still plays the first screen's row
		// 1 and keeps that screen's list.
		assertEquals("Low string", ScreenDriver.rowTitle(screen, 0));
		assertEquals("High buzzer", other.service.getCurrentItem().title);
		assertEquals("Low buzzer", other.service.getPlaylist().getItem(0).title);
	}

	/** Audio173913: its track info shows a file's title tag beside the track's own title, and no year. */
	@Test
	public void audio173913TrackInfoOfAnAssetShowsItsTitleTag() throws Exception
	{
		// The host's part: the asset's tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// A title tag and a year tag are both set: the title tag shows in its own view beside the
		// item's title, and the year is hidden even though it was read.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Signal Tag");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		Dialog dialog = ScreenDriver.trackInfo(new ScreenDriver<Audio173913>(Audio173913.class).open().get(), 0);
		assertEquals("Low signal", ScreenDriver.text(dialog, R.id.title_text));
		assertEquals("Signal Tag", ScreenDriver.text(dialog, R.id.tag_title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
	}

	/** Audio173916: its track info shows the genre tag where Audio173908's shows the year. */
	@Test
	public void audio173916TrackInfoOfAnAssetShowsItsGenre() throws Exception
	{
		// Only a genre tag is set; the genre row and its heading show and the year heading is
		// hidden.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_GENRE, "Bells");
		Dialog dialog = ScreenDriver.trackInfo(new ScreenDriver<Audio173916>(Audio173916.class).open().get(), 0);
		assertEquals("Bells", ScreenDriver.text(dialog, R.id.genre_text));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.genre_heading).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
	}

	/** Audio173917: its track info shows the composer tag where Audio173908's shows the year. */
	@Test
	public void audio173917TrackInfoOfAnAssetShowsItsComposer() throws Exception
	{
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// Only a composer tag is set; the composer row and its heading show and the year heading
		// is hidden.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_COMPOSER, "Hummer");
		Dialog dialog = ScreenDriver.trackInfo(new ScreenDriver<Audio173917>(Audio173917.class).open().get(), 0);
		assertEquals("Hummer", ScreenDriver.text(dialog, R.id.composer_text));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.composer_heading).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.year_heading).getVisibility());
	}

	/** Audio173932: its track info shows the track's address where the others show its description. */
	@Test
	public void audio173932TrackInfoShowsTheAddressInsteadOfTheDescription() throws Exception
	{
		// No tags are set: row 0's address shows in place of its description, here the asset path
		// audio173908/track1.wav.
		Dialog dialog = ScreenDriver.trackInfo(new ScreenDriver<Audio173932>(Audio173932.class).open().get(), 0);
		assertEquals("Low harp", ScreenDriver.text(dialog, R.id.title_text));
		assertEquals("audio173908/track1.wav", ScreenDriver.text(dialog, R.id.url_text));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.url_text).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.description_text).getVisibility());
	}

	/** Audio173935: its track info shows an asset's title and description with the tags it read. */
	@Test
	public void audio173935TrackInfoOfAnAssetShowsItsTags() throws Exception
	{
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Beeper");
		// Row 1: the title and description come from the item, the artist from the tag, which is
		// shown because it was read.
		Dialog dialog = ScreenDriver.trackInfo(new ScreenDriver<Audio173935>(Audio173935.class).open().get(), 1);
		assertEquals("High chirp", ScreenDriver.text(dialog, R.id.title_text));
		assertEquals("One second of 660 Hz", ScreenDriver.text(dialog, R.id.description_text));
		assertEquals("Beeper", ScreenDriver.text(dialog, R.id.artist_text));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.artist_text).getVisibility());
	}

	/** Audio173939: its track info shows a file's genre tag, and no year. */
	@Test
	public void audio173939TrackInfoOfAnAssetShowsItsGenre() throws Exception
	{
		// The host's part: the asset's tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_GENRE, "Brass");
		// The year is given to the retriever yet hidden, so its absence in the dialog does not
		// come from a missing tag.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		Dialog dialog = ScreenDriver.trackInfo(new ScreenDriver<Audio173939>(Audio173939.class).open().get(), 0);
		assertEquals("Low horn", ScreenDriver.text(dialog, R.id.title_text));
		assertEquals("Brass", ScreenDriver.text(dialog, R.id.genre_text));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.genre_heading).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.year_text).getVisibility());
	}
}
