/*
 * Exercises the cache service by handing action intents straight to onStartCommand and reading the
 * broadcasts it sends. Each test pops a worker's start intent off Robolectric's queue, checks its
 * class, runs its onHandleIntent on the test thread and idles the main looper so results posted
 * there arrive. A local HttpServer serves the downloads: /missing.mp3 answers 404, paths ending in
 * .html come back as HTML, and anything else comes back as audio whose body is "audio of " plus
 * the path.
 */
package com.mivorio.dev540217.app647124;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The cache service's jobs through its intents, with files served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Common start of every action and broadcast name: actions are PREFIX + "action." + verb, and
     * broadcasts are PREFIX + "broadcast." + event.
     */
    private static final String PREFIX = "com.mivorio.dev540217.app647124.AudioCache.";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base reads the real port back once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.mp3")) {
                // Length -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = ("audio of " + path).getBytes("UTF-8");
                // Only the .html path is labelled as HTML, which is the type the content-type
                // check rejects.
                exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The exact length is declared before the body is written.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Created but never started by an intent; each command comes in through send.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Delivers one command directly, with flags 0 and start id 1; the extra's key is the shared
     * extra prefix plus the given name.
     */
    private void send(AudioCacheService target, String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, AudioCacheService.class);
        intent.putExtra("com.mivorio.dev540217.app647124.extra." + extra, value);
        target.onStartCommand(intent, 0, 1);
    }

    /**
     * Takes the next service start and fails unless it has the expected class, so the tests also
     * check the order of starts.
     */
    private Intent next(Class<?> cls) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    // The downloader, saver and loader are started with startService; the tests run them here.
    private void runDownloader() {
        // The worker is built with the very intent that was started, so it sees the same extras.
        Intent intent = next(FileDownloader.class);
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        // Runs what the worker posted to the main thread before the test looks at broadcasts.
        ShadowLooper.idleMainLooper();
    }

    /** The cache service's own broadcasts, by their last name part. */
    private List<String> broadcasts() {
        List<String> names = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // STATUS_CHANGE is left out so the lists hold only job outcomes; cutting at PREFIX
            // length plus 10 drops "broadcast.", which is 10 characters, so
            // "...broadcast.DOWNLOADED" gives "DOWNLOADED".
            if (intent.getAction().startsWith(PREFIX + "broadcast.") && !intent.getAction().endsWith("STATUS_CHANGE"))
                names.add(intent.getAction().substring(PREFIX.length() + 10));
        }
        return names;
    }

    private Intent last() {
        // Unfiltered, so a test that reads extras from it needs the event it wants to be the
        // latest broadcast of any kind.
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        return intents.get(intents.size() - 1);
    }

    /**
     * One full round trip: ask, run the downloader, settle. It returns the URI, which is also the
     * cache key.
     */
    private String download(String name) {
        String uri = base + name;
        send(service, "DOWNLOAD", "FROM_URI", uri);
        runDownloader();
        return uri;
    }

    @Test
    public void downloadSavesTheFileInTheCacheFolder() throws Exception {
        String uri = download("song.mp3");
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), broadcasts());
        // The stored file sits in an "audio" folder under the app's cache directory and holds
        // exactly the served body.
        File file = new File(service.getFilePath(uri));
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertEquals("audio of /song.mp3", new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        assertTrue(service.getItem(uri).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
    }

    @Test
    public void downloadingACachedFileAgainGivesAlreadyInCache() {
        String uri = download("song.mp3");
        // A second request for a cached URI is answered at once, and no worker is started.
        send(service, "DOWNLOAD", "FROM_URI", uri);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), broadcasts());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void notFoundGivesErrorWithItsMessage() {
        String uri = download("missing.mp3");
        assertEquals(List.of("DOWNLOADING", "ERROR"), broadcasts());
        // The message is the HTTP status and reason, and EXTRA_FILE names the URI that failed.
        assertEquals("404 Not Found", last().getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertEquals(uri, last().getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void htmlInsteadOfAudioIsAnErrorAndLeavesNoFile() {
        String uri = download("page.html");
        assertEquals(List.of("DOWNLOADING", "ERROR"), broadcasts());
        assertEquals("Unacceptable content-type.", last().getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        // The rejected download leaves the cache folder with no files.
        assertEquals(0, new File(service.getCacheFolder()).list().length);
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = download("song.mp3");
        File file = new File(service.getFilePath(uri));
        send(service, "DELETE", "FROM_URI", uri);
        // Deletion finishes asynchronously, so the test polls up to 100 times at 20 ms, about 2
        // seconds, idling the looper each time.
        for (int i = 0; i < 100 && !broadcasts().contains("DELETED"); ++i) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "DELETED"), broadcasts());
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void deleteNeedsANetwork() {
        String uri = download("song.mp3");
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, deleteCachedFile refuses and returns false, and the file stays.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(service.deleteCachedFile(uri));
        assertTrue(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void savedCacheLoadsInAFreshService() {
        String uri = download("song.mp3");
        String path = service.getFilePath(uri);
        send(service, "SAVE_CACHE", "FILENAME", "test_cache.dat");
        Intent save = next(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        ShadowLooper.idleMainLooper();
        // Third broadcast, after the download's DOWNLOADING and DOWNLOADED.
        assertEquals("SAVED", broadcasts().get(2));
        // The old service is destroyed before the fresh one is created and fed the saved file.
        service.onDestroy();

        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        // A fresh service knows nothing of the URI until the cache file is loaded.
        assertFalse(fresh.contains(uri));
        send(fresh, "LOAD_CACHE", "FILENAME", "test_cache.dat");
        Intent load = next(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        ShadowLooper.idleMainLooper();
        // Fourth in the app-wide list, which holds the broadcasts of both services.
        assertEquals("LOADED", broadcasts().get(3));
        assertTrue(fresh.getItem(uri).cached);
        // The loaded entry points at the same file path the first service stored.
        assertEquals(path, fresh.getFilePath(uri));
    }

    @Test
    public void requestingAnotherCacheSavesTheLoadedOneFirst() {
        service.requestCache("a.dat");
        Intent load = next(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        ShadowLooper.idleMainLooper();
        // With a.dat loaded, asking for b.dat first saves a.dat and starts nothing else until that
        // save has run; only then is b.dat's loader started.
        service.requestCache("b.dat");
        Intent save = next(AudioCacheSaver.class);
        assertEquals("a.dat", save.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(null, shadowOf(app).getNextStartedService());
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        ShadowLooper.idleMainLooper();
        assertEquals("b.dat", next(AudioCacheLoader.class).getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }
}
