/*
 * Keeps a map from remote audio URIs to local cached files and runs the work on it through other
 * services: FileDownloader fetches files, AudioCacheSaver writes the map to a file and
 * AudioCacheLoader reads one back. Requests arrive as start intents or as direct calls from bound
 * clients. Results come back as broadcasts to three receivers registered in onCreate, which update
 * the map and send this service's own broadcasts. Status changes inside the map are rebroadcast
 * and passed to an optional bound listener. Switching cache files is ordered through loadingFile,
 * savingFile and pendingFile: the current map is saved first, and the new file is loaded once that
 * save reports back.
 */
package com.mivorio.dev540217.app647124;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Also implements CacheLoadTask by forwarding each call to the current map, so bound clients can
 * treat the service like the map itself.
 */
public class AudioCacheService extends Service implements CacheLoadTask {

    /**
     * Start actions handled in onStartCommand. SAVE_CACHE and LOAD_CACHE read EXTRA_FILENAME,
     * DOWNLOAD reads FROM_URI, OVERWRITE and AUTOPLAY, and DELETE reads FROM_URI; SET_ITEM is
     * accepted but does nothing.
     */
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev540217.app647124.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev540217.app647124.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev540217.app647124.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev540217.app647124.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev540217.app647124.AudioCache.action.SET_ITEM";

    /**
     * Outcome broadcasts sent by this service; each one carries CATEGORY_DEFAULT.
     */
    public static final String ACTION_ALREADY_IN_CACHE = "com.mivorio.dev540217.app647124.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev540217.app647124.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev540217.app647124.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_ERROR = "com.mivorio.dev540217.app647124.AudioCache.broadcast.ERROR";
    public static final String ACTION_DELETED = "com.mivorio.dev540217.app647124.AudioCache.broadcast.DELETED";
    public static final String ACTION_LOADED = "com.mivorio.dev540217.app647124.AudioCache.broadcast.LOADED";
    public static final String ACTION_CANCELLED = "com.mivorio.dev540217.app647124.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_SAVED = "com.mivorio.dev540217.app647124.AudioCache.broadcast.SAVED";
    public static final String ACTION_STATUS_CHANGE = "com.mivorio.dev540217.app647124.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra keys used both in requests to the helper services and in the broadcasts read back from
     * them and sent on.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev540217.app647124.extra.FROM_URI";
    public static final String EXTRA_STATUS = "com.mivorio.dev540217.app647124.extra.STATUS";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev540217.app647124.extra.TO_PATH";
    public static final String EXTRA_FILE = "com.mivorio.dev540217.app647124.extra.FILE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev540217.app647124.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev540217.app647124.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev540217.app647124.extra.AUDIO_CACHE";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev540217.app647124.extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev540217.app647124.extra.OVERWRITE";

    /**
     * The map that every delegating method uses. It is replaced whole when a loaded map arrives
     * and set to null in onDestroy, after which the delegates return neutral defaults.
     */
    private CacheLoadTask cache = new AudioCacheMap();
    /**
     * Caller's listener; it is told of each status change after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private Listener callback;

    // Name of the loaded cache file, and of the one to load once the current cache has been saved.
    private String loadedFile = "";
    /**
     * Empty means no cache switch is waiting.
     */
    private String pendingFile = "";
    /**
     * Set when a load or save starts and cleared by any reply for that file; loadingFile and
     * savingFile name the file in flight, so replies for other names are ignored and a repeat
     * request for the same name is not started twice.
     */
    private boolean loading;
    private boolean saving;
    private String loadingFile;
    private String savingFile;

    private final Handler handler = new Handler();
    /**
     * Created and registered once in onCreate and unregistered in onDestroy; null means not
     * registered.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;


    @Override
    public void onCreate() {

        // The network answers and the cache folder both come from this context.
        NetworkState.init(this);
        // Assigns a static field on AudioCacheMap, pointing it at an "audio" folder inside the
        // app's private cache directory.
        AudioCacheMap.cacheFolder = new File(getCacheDir(), "audio").getPath();

        // Create a new cache if it doesn't already exist.
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap();

        // Send broadcasts when status is change through the cache.
        cache.setListener(new Listener() {
            // Broadcasts first and then calls the bound caller, so both see changes in the same
            // order.
            @Override
            public void onStatusChanged(String fileUri, CacheItem.CacheState status) {

                // Send broadcast.
                broadcastStatus(fileUri, status);

                // Notify caller.
                if (callback != null) callback.onStatusChanged(fileUri, status);
            }
        });


        // Downloader receiver
        if (downloaderReceiver == null) {
            // Under Android's matching rules every category of an intent must appear in the
            // filter, so adding CATEGORY_DEFAULT lets broadcasts that carry it still match.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app647124.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev540217.app647124.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) registerAppReceiver(downloaderReceiver, intentFilter);
        }

        // Saver receiver
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app647124.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                // A newly registered saver starts with no save in flight; the loader below is
                // reset the same way.
                saving = false;
                savingFile = "";
            }
        }

        // Loader receiver
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app647124.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev540217.app647124.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * On API 33 and later the receivers are registered as not exported, so other apps' broadcasts
     * are not delivered to them; older versions use the call without the flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    @SuppressWarnings("UnusedParameters")
    public int onStartCommand(Intent intent, int flags, int startId) {

        // getAction is used without a null check, so every start intent must carry an action;
        // START only makes sure the service is running.
        String action = intent.getAction();

        // Start service.
        if (action.equals("com.mivorio.dev540217.app647124.AudioCache.action.START")) {
            // Nothing to do.
        }

        // Save cache.
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to the default cache file name; the load branch
            // does the same.
            if (filename == null || filename.length() == 0) filename = "com.mivorio.dev540217.app647124_cache.dat";
            startSave(filename);
        }

        // Load cache.
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) filename = "com.mivorio.dev540217.app647124_cache.dat";
            startLoad(filename);
        }

        // Set item
        else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do.
        }

        // Download.
        else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // Both flags default to false when the extra is absent.
            download(fromUri, overwrite, autoPlay);
        }

        // Delete.
        else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }

        // Not sticky: if the process is killed, the system does not recreate the service to
        // deliver this intent again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder built around this instance, which gives them access to
        // its public methods.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {

        // Downloader receiver
        if (downloaderReceiver != null) {
            // Receivers are removed first, so replies from helper services arriving during
            // teardown no longer reach this state.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Saver receiver
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        // Loader receiver
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Save cache
        startSave(loadedFile);

        // Discard cache.
        if (cache != null) cache.setListener(null);
        // The final save above was started with the map in its intent before this line runs;
        // savingFile was cleared just before, so an earlier save still in flight does not block
        // it. From here on every delegating method returns its default and every setter does
        // nothing.
        cache = null;
    }


    // Receivers
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Only a reply whose filename equals loadingFile is handled; replies for any other name
         * are dropped without changing state.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Audio cache loaded.
            if ("com.mivorio.dev540217.app647124.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    loadedFile = filename;
                    // The loaded map replaces the current one, so the status listener is attached
                    // again below; without that, changes in the new map would not be broadcast.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    // A load that completes the waiting switch clears pendingFile, so no later
                    // save reply starts it again.
                    if (filename.equals(pendingFile)) pendingFile = "";
                    cache.setListener(new Listener() {
                        @Override
                        public void onStatusChanged(String fileUri, CacheItem.CacheState status) {
                            broadcastStatus(fileUri, status);
                            if (callback != null) callback.onStatusChanged(fileUri, status);
                        }
                    });
                    // LOADED is broadcast before the loading state is cleared.
                    broadcastLoaded(filename);
                    loading = false;
                    loadingFile = "";
                }
            }

            // Audio cache error
            else if ("com.mivorio.dev540217.app647124.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }

            // Audio cache cancelled
            else if ("com.mivorio.dev540217.app647124.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Every branch ignores URIs that are null, empty or not in the map, so a reply for an unknown
     * item changes nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Downloading
            if ("com.mivorio.dev540217.app647124.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri != null && fileUri.length() > 0 && cache.contains(fileUri)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    // Status becomes DOWNLOADING, and the target path from the reply is sent on
                    // with the DOWNLOADING broadcast.
                    cache.setStatus(fileUri, CacheItem.CacheState.DOWNLOADING);
                    broadcastDownloading(fileUri, path);
                }
            }

            // Download complete
            if ("com.mivorio.dev540217.app647124.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri != null && fileUri.length() > 0 && cache.contains(fileUri)) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);

                    // The item is flagged cached before its status becomes DOWNLOADED. AUTOPLAY is
                    // read from the downloader's reply, with false as the default, and sent on
                    // with DOWNLOADED.
                    cache.setCached(fileUri, true);
                    cache.setStatus(fileUri, CacheItem.CacheState.DOWNLOADED);

                    // Broadcast the completed message.
                    boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    broadcastDownloaded(fileUri, path, autoPlay);
                }
            }

            // Download cancelled
            else if ("com.mivorio.dev540217.app647124.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri != null && fileUri.length() > 0 && cache.contains(fileUri)) {
                    // A cancelled download only changes the item's status; this receiver sends no
                    // broadcast of its own.
                    cache.setStatus(fileUri, CacheItem.CacheState.CANCELLED);
                }
            }

            // Downloader error
            else if ("com.mivorio.dev540217.app647124.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileUri != null && fileUri.length() > 0 && cache.contains(fileUri)) {
                    cache.setStatus(fileUri, CacheItem.CacheState.ERROR);

                    // Get error message and broadcast it, otherwise throw general error message.
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // With a message, ERROR carries the URI and the message; otherwise the general
                    // ERROR has an empty file and no message.
                    if (errorMessage != null && errorMessage.length() > 0) broadcastError(fileUri, errorMessage);
                    else  broadcastError();
                }
            }
        }
    }

    /**
     * Every outcome (saved, error or cancelled) ends the save and then starts any waiting load, so
     * a cache switch still happens when the save fails. Example: with "a" loaded,
     * requestCache("b") sets pendingFile to "b" and saves "a"; any reply for "a" then calls
     * startLoad("b").
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Audio cache saved.
            if ("com.mivorio.dev540217.app647124.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastSaved(filename);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        // Cleared here even when startLoad skipped the request because "b" was
                        // already loading.
                        pendingFile = "";
                    }
                }
            }

            // Audio cache error
            else if ("com.mivorio.dev540217.app647124.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            // Audio cache cancelled
            else if ("com.mivorio.dev540217.app647124.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoad(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    // Broadcasts
    private void broadcastLoaded(String filename) {
        // LOADED, SAVED and CANCELLED carry only the cache filename.
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }
    /**
     * The status goes out as its enum name, so receivers can turn it back with CacheState.valueOf;
     * EXTRA_FILE holds the URI.
     */
    final void broadcastStatus(String fileUri, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fileUri);
        sendBroadcast(intent);
    }
    /**
     * ALREADY_IN_CACHE carries the same three extras as DOWNLOADED, so a receiver can treat either
     * one as a file ready at a path.
     */
    private void broadcastAlreadyInCache(String fileUri, String path, boolean autoPlay) {

        // Create intent
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, fileUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);

        sendBroadcast(intent);
    }
    private void broadcastDownloading(String fileUri, String path) {

        // Create intent
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, fileUri);
        intent.putExtra(EXTRA_TO_PATH, path);

        sendBroadcast(intent);
    }
    private void broadcastDownloaded(String fileUri, String path, boolean autoPlay) {

        // Create intent
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, fileUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);

        sendBroadcast(intent);
    }
    private void broadcastDeleted(String fileUri, String path) {

        // Create intent
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, fileUri);
        intent.putExtra(EXTRA_TO_PATH, path);

        sendBroadcast(intent);
    }
    /**
     * General error: EXTRA_FILE is empty and there is no message, as sent for failed loads and
     * saves.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");

        sendBroadcast(intent);
    }
    private void broadcastError(String file) {

        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, file);

        sendBroadcast(intent);
    }
    /**
     * Used for download failures and failed deletions, with both the URI and a readable message.
     */
    private void broadcastError(String file, String errorMessage) {

        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, file);

        sendBroadcast(intent);
    }


    // Public Methods.
    public final boolean download(final String fileUri, boolean overwrite, boolean autoPlay) {

        // Returns false for a null map (after onDestroy) or for a null or empty URI, without
        // changing anything.
        if (cache == null || fileUri == null || fileUri.length() <= 0) return false;


        // If the file is already cached don't bother re-downloading it, just make sure it is flagged.
        if (!overwrite && cache.isCached(fileUri)) {

            // Just because there is already an entry for it, doesn't mean it is actually on the card. Check.
            final String path = cache.getFilePath(fileUri);
            // An entry flagged as cached whose file is missing falls through to a new download
            // instead of being reported READY.
            File file = new File(path);
            if (file.exists()) {
                cache.setStatus(fileUri, CacheItem.CacheState.READY);

                // Broadcast that the file wasn't downloaded because it was already cached.
                broadcastAlreadyInCache(fileUri, path, autoPlay);
                // True here means no download was needed; the item is READY and ALREADY_IN_CACHE
                // has been sent.
                return true;
            }
        }

        // Download the file
        if (NetworkState.isAvailable()) {

            // Mark the item as queued for download
            cache.setStatus(fileUri, CacheItem.CacheState.QUEUED);

            // Create cache folder.
            File cacheFolder = new File(cache.getCacheFolder());
            //noinspection ResultOfMethodCallIgnored
            cacheFolder.mkdirs();

            // Set the path to the cached file.
            String path = cache.createPath(fileUri);
            // A path built from the URI is stored on the item before the downloader starts, so the
            // target sent on the next lines and later getFilePath calls agree.
            cache.setPath(fileUri, path);

            // Start the downloader.
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fileUri);
            intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fileUri));
            // The downloader is asked for audio, and text/html is listed as a type to refuse.
            intent.putExtra("com.mivorio.dev540217.app647124.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            // The downloader always gets OVERWRITE false; the caller's overwrite flag only decides
            // whether the cached shortcut above is skipped.
            intent.putExtra(EXTRA_OVERWRITE, false);
            ArrayList<String> unAcceptableMimeTypes = new ArrayList<String>();
            unAcceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev540217.app647124.extra.UNACCEPTABLE_MIME_TYPES", unAcceptableMimeTypes);
            startService(intent);

            return true;
        }
        // With no network the request is refused and the item's status is left as it was.
        return false;
    }
    public final void cancelDownload(String fileUri) {

        if (cache == null || fileUri == null || fileUri.length() <= 0) return;

        // Only a DOWNLOADING item gets a cancel request, and the downloader's CANCELLED reply then
        // sets the status; a QUEUED item and any other status are left alone.
        CacheItem.CacheState status = cache.getStatus(fileUri);
        if (status == CacheItem.CacheState.QUEUED) {
            // Nothing to do.
        } else if (status == CacheItem.CacheState.DOWNLOADING) {

            // Send a cancel intent
            Intent intent = new Intent("com.mivorio.dev540217.app647124.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fileUri);
            startService(intent);
        }
    }

    /** Delete a file from the cache.
     *
     * @param fileUri The uri of the file to be deleted.*/
    public final boolean deleteCachedFile(final String fileUri) {

        if (cache == null || fileUri == null || fileUri.length() <= 0) return false;
        // Deleting also needs a network and returns false without one, even though only a local
        // file is removed.
        if (!NetworkState.isAvailable()) return false;

        if (cache.isCached(fileUri)) {
            final String filePath = cache.getFilePath(fileUri);
            // A cached entry without a path counts as done; the item is left unchanged.
            if (filePath == null || filePath.length() <= 0) return true;

            // Only mark the file as not cached once the underlying file is actually gone.
            File file = new File(filePath);
            if (file.exists()) {

                // Run the asynch task to delete the file and retrieve the result.
                FileDeleter task = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // The result arrives later through this callback. Only on success is the
                        // item unflagged, set to READY and DELETED broadcast; on failure it stays
                        // cached and ERROR carries the path.
                        if (success) {
                            cache.setCached(fileUri, false);
                            cache.setStatus(fileUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fileUri, filePath);
                        } else {
                            broadcastError(fileUri, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                });
                task.execute(filePath);
            } else {
                // The file is already gone, so the item is unflagged and set to READY straight
                // away, with no DELETED broadcast.
                cache.setCached(fileUri, false);
                cache.setStatus(fileUri, CacheItem.CacheState.READY);
            }
            // True means the delete was accepted or finished, not that the file is already gone.
            return true;
        }
        return false;
    }

    /**
     * Interface delegates: with no map they return false, NONE, an empty string or
     * CacheItem.empty(), and the setters below do nothing.
     */
    @Override public boolean isCached(String fileUri) {
        return cache != null && cache.isCached(fileUri);
    }

    @Override public CacheItem.CacheState getStatus(String fileUri) {
        return cache != null ? cache.getStatus(fileUri) : CacheItem.CacheState.NONE;
    }

    @Override public String getFilePath(String fileUri) {
        return cache != null ? cache.getFilePath(fileUri) : "";
    }

    @Override public String getTempPath(String fileUri) {
        return cache != null ? cache.getTempPath(fileUri) : "";
    }

    @Override public String createPath(String fileUri) {
        return cache != null ? cache.createPath(fileUri) : "";
    }

    @Override public CacheItem getItem(String fileUri) {
        return cache != null ? cache.getItem(fileUri) : CacheItem.empty();
    }

    @Override public String getCacheFolder() {
        return cache != null ? cache.getCacheFolder() : "";
    }

    /**
     * Stores the caller's listener on the service; the map keeps the service's own listener, which
     * calls this one after each broadcast.
     */
    @Override public void setListener(Listener callback) {
        this.callback = callback;
    }

    @Override public boolean contains(String fileUri) {
        return cache != null && cache.contains(fileUri);
    }

    @Override public void setProgress(String fileUri, int progress) {
        if (cache != null) cache.setProgress(fileUri, progress);
    }

    @Override public void setProgressStatus(String fileUri, int progress, CacheItem.CacheState status) {
        if (cache != null) cache.setProgressStatus(fileUri, progress, status);
    }

    @Override public void setStatus(String fileUri, CacheItem.CacheState status) {
        if (cache != null) cache.setStatus(fileUri, status);
    }

    @Override public void setCached(String fileUri, boolean cached) {
        if (cache != null) cache.setCached(fileUri, cached);
    }

    @Override public void setPath(String fileUri, String path) {
        if (cache != null) cache.setPath(fileUri, path);
    }


    /** Start saving the current cache to a file.
     *
     * @param filename The name of the file to save to. */
    private void startSave(String filename) {
        // Skips an empty name, a missing map, or a second request for the save already in flight;
        // calling startSave("a") twice before any reply sends one request. The map is cast to
        // AudioCacheMap to be put in the intent.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
            intent.putExtra(EXTRA_FILENAME, filename);
            saving = true;
            savingFile = filename;
            startService(intent);
        }
    }

    /** Start loading a saved cache.
     *
     * @param filename The name of the file to load. */
    final void startLoad(String filename) {

        // Same guard as startSave: a name already loading is not requested again.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {

            // Start cache loader service.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loading = true;
            loadingFile = filename;
            startService(intent);

            // This task has now been done, reset it.
            if (filename.equals(pendingFile)) pendingFile = "";
        }
    }

    /** Ensure that the correct cache is being handled.
     *
     * @param filename The name of the cache file that should be loaded. */
    public final void requestCache(String filename) {
        // filename must not be null; an empty name does nothing. With no map loaded the file loads
        // at once; with a different map loaded the switch waits for the save; asking for the
        // loaded file clears any waiting switch.
        if (filename.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0) {

                // Just load it, the existing file map is blank.
                startLoad(filename);
            } else if (!filename.equals(loadedFile)) {

                // 1. Record the new file to be loaded.
                // 2. Save the current file map.
                // 3. Load selected file map.
                pendingFile = filename;
                // If a save of loadedFile is already in flight, startSave skips this one, and the
                // waiting load starts when that save replies.
                startSave(loadedFile);
            } else {

                // It's already the correct map so it shouldn't be pending.
                pendingFile = "";
            }
        }
    }
}
