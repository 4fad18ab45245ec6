/*
 * Runs MetadataFetchTask against a local HTTP server, and FileTrackInfoTask and AssetTrackInfoTask
 * against Robolectric's shadow metadata retriever. Each test then checks what the task hands its
 * callback. Recorder collects the callbacks, and await pumps the main looper until a final one
 * arrives.
 */
package com.mivorio.dev540217.app647124;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
	private HttpServer server;

	/** Records what a task calls back; done once its last call came. */
	static class Recorder implements TrackInfoTask.Callback, TrackInfoCallback
	{
		final List<String> errors = new ArrayList<String>();
		/**
		 * Read in a polling loop while the task runs, so it is volatile.
		 */
		volatile boolean done;
		TrackResult result;
		TrackInfo trackInfo;

		@Override
		public void onComplete(TrackResult result)
		{
			this.result = result;
			done = true;
		}

		@Override
		public void onError(String message, int code)
		{
			// onError does not end the wait, so the error tests rely on onComplete following it.
			// Entries read code:message, such as -3:<page>.
			errors.add(code + ":" + message);
		}

		@Override
		public void onTrackInfo(TrackInfo trackInfo)
		{
			this.trackInfo = trackInfo;
			done = true;
		}

		Recorder await() throws InterruptedException
		{
			// Polls for up to ten seconds, idling the main looper each round so callbacks posted
			// to it get delivered. The assert fails the test on timeout.
			long end = System.currentTimeMillis() + 10000;
			while (!done && System.currentTimeMillis() < end)
			{
				ShadowLooper.idleMainLooper();
				Thread.sleep(10);
			}
			assertTrue(done);
			return this;
		}
	}

	/** Fetches the status of a stream whose server answers /7.html with status and page. */
	private Recorder fetch(final int status, final String page) throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html has a handler, so the task must fetch the status from that path on the
		// stream's host.
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		Recorder recorder = new Recorder();
		new MetadataFetchTask(recorder).execute(
				"http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
		return recorder.await();
	}

	@After
	public void stopServer()
	{
		if (server != null)
			server.stop(0);
	}

	@Test
	public void statusLineGivesListenersBitrateAndSongTitle() throws Exception
	{
		Recorder r = fetch(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>12,1,40,100,9,128,Band - Song, live</body></html>");
		assertEquals(0, r.errors.size());
		assertEquals(12, r.result.currentListeners);
		assertEquals(1, r.result.online);
		assertEquals(40, r.result.peakListeners);
		assertEquals(100, r.result.maxListeners);
		assertEquals(9, r.result.uniqueListeners);
		assertEquals(128, r.result.bitrate);
		assertEquals("Band - Song, live", r.result.getSongTitle());
	}

	@Test
	public void pageWithoutStatusLineGoesToErrorHookWithItsText() throws Exception
	{
		String page = "<html><body>Welcome to the stream</body></html>";
		Recorder r = fetch(200, page);
		assertEquals("[-1:" + page + "]", r.errors.toString());
		// The shared empty result is still delivered, and is checked by identity.
		assertSame(TrackResult.empty(), r.result);
	}

	@Test
	public void errorStatusGivesCodeMinusThreeWithItsPage() throws Exception
	{
		Recorder r = fetch(404, "<html>no such page</html>");
		// A 404 gives code -3, with the page body as the message.
		assertEquals("[-3:<html>no such page</html>]", r.errors.toString());
		assertSame(TrackResult.empty(), r.result);
	}

	@Test
	public void taggedFileGivesArtistAlbumYear() throws Exception
	{
		String path = "/sdcard/Music/song.mp3";
		// The shadow answers by data source, so these tags reach only a retriever set to exactly
		// this path.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path),
				MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Recorder r = new Recorder();
		new FileTrackInfoTask(r).execute(path);
		TrackInfo info = r.await().trackInfo;
		assertEquals("Band", info.artist);
		assertEquals("First", info.album);
		assertEquals("1999", info.year);
	}

	@Test
	public void missingFileGivesNoTrackInfo() throws Exception
	{
		String path = "/sdcard/Music/missing.mp3";
		// What the platform retriever does for a file it cannot open.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
				new IllegalArgumentException("No such file"));
		Recorder r = new Recorder();
		new FileTrackInfoTask(r).execute(path);
		// The task still calls onTrackInfo, with null, since done is only set there.
		assertNull(r.await().trackInfo);
	}

	@Test
	public void assetDescriptorGivesItsTags() throws Exception
	{
		File file = File.createTempFile("asset", ".mp3");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(new byte[64]);
		}
		AssetFileDescriptor asset = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
		// Tags are keyed on the descriptor, offset 16 and length 32 together, so the task must
		// pass all three to the retriever.
		ShadowMediaMetadataRetriever.addMetadata(
				DataSource.toDataSource(asset.getFileDescriptor(), 16, 32),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bundled");
		Recorder r = new Recorder();
		new AssetTrackInfoTask(r).execute(asset);
		assertEquals("Bundled", r.await().trackInfo.artist);
	}
}
