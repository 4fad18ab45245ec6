/*
 * Runs file downloads on the IntentService worker thread, one queued intent at a time, and reports
 * each stage to other components as broadcasts. onHandleIntent reads the request extras and calls
 * downloadFile, which resolves the target path, holds a Wi-Fi lock and hands a
 * DownloadProgressListener to HttpDownloader. A cancel request arrives through onStartCommand on
 * the main thread or through onDestroy. It is passed to the running transfer through the volatile
 * cancelled flags on the service and on the current listener.
 */
package com.mivorio.dev540217.app647124;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written by the worker thread for each request and read on the main thread by onStartCommand
     * to match cancel requests, so it is volatile for visibility across threads.
     */
    private volatile String currentUri;
    /**
     * Set by a matching cancel action or by onDestroy; onHandleIntent checks it after downloadFile
     * returns to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Replaced at the start of each download so a cancel request reaches the listener of the
     * transfer now running.
     */
    DownloadProgressListener listener;

    /**
     * Passed to HttpDownloader.saveToFile; it turns progress callbacks into PROGRESS broadcasts
     * tagged with the source URI.
     */
    private final class DownloadProgressListener implements HttpDownloader.ProgressListener {
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String uri) {
            fromUri = uri;
        }

        @Override
        public final void addDownloadedBytes(long size) {
            // totalBytes is the running sum of every size reported here, and it is sent as
            // TOTAL_BYTES in each progress broadcast.
            totalBytes += size;
        }

        @Override
        public final boolean onProgress(long currentBytes) {
            // Once cancelled, no further progress broadcasts go out, and the return value hands
            // the cancel flag back to HttpDownloader.
            if (!cancelled)
                sendProgressBroadcast(fromUri, currentBytes, totalBytes);
            return cancelled;
        }
    }

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    /**
     * Every broadcast helper adds CATEGORY_DEFAULT and the FROM_URI extra, so receivers can tell
     * which download an event belongs to.
     */
    private void sendCancelledBroadcast(String fromUri) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev540217.app647124.FileDownloader.broadcast.CANCELLED");
        i.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", fromUri);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(i);
    }

    private void sendProgressBroadcast(String fromUri, long currentBytes, long totalBytes) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev540217.app647124.FileDownloader.broadcast.PROGRESS");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev540217.app647124.extra.PROGRESS_BYTES", currentBytes);
        i.putExtra("com.mivorio.dev540217.app647124.extra.TOTAL_BYTES", totalBytes);
        sendBroadcast(i);
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev540217.app647124.FileDownloader.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev540217.app647124.extra.TO_PATH", toPath);
        sendBroadcast(i);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, boolean autoplay) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev540217.app647124.FileDownloader.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev540217.app647124.extra.TO_PATH", toPath);
        i.putExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", autoplay);
        sendBroadcast(i);
    }

    private void sendErrorBroadcast(String fromUri, String message) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev540217.app647124.FileDownloader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev540217.app647124.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev540217.app647124.extra.ERROR_MESSAGE", message);
        sendBroadcast(i);
    }

    /**
     * Returns the target file, or null when an argument is null or an IOException occurred; the
     * IllegalArgumentException for an unguessable filename is not caught here and propagates.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (fromUri == null || toPath == null)
            return null;

        File target = new File(toPath);
        if (target.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null)
                target = new File(target, filename);
            else
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }

        // An existing file is returned as a success without any network access or DOWNLOADING
        // broadcast, so the caller still reports DOWNLOADED for it.
        if (!overwrite && target.exists()) {
            return target;
        }
        WifiManager.WifiLock wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch(UnsupportedOperationException e) {
                    e.printStackTrace(); //ignore
                }
            }

            sendDownloadingBroadcast(fromUri, target.getAbsolutePath());
            listener = new DownloadProgressListener(fromUri);
            DownloadProgressListener progressListener = listener;
            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    // Turning a rejected content type into an IOException sends it through the
                    // catch below, so it is reported as an ERROR broadcast with this message.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.saveToFile(connection, target, progressListener);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // A null result keeps onHandleIntent from sending DOWNLOADED.
            target = null;
            sendErrorBroadcast(fromUri, ioe.getMessage());
        } finally {
            // The isHeld check covers the case where acquire threw and the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return target;
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        currentUri = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev540217.app647124.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true, so an existing file is downloaded again unless the caller
        // asks otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev540217.app647124.extra.OVERWRITE", true);

        if (currentUri == null || toPath == null) {
            sendErrorBroadcast(currentUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File dlFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

        // Cancellation takes precedence, so a download that was cancelled never reports
        // DOWNLOADED, even when a file was returned.
        if (cancelled) {
            sendCancelledBroadcast(currentUri);
        } else if (dlFile != null) {
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev540217.app647124.extra.AUTOPLAY", false);
            sendDownloadedBroadcast(currentUri, dlFile.getAbsolutePath(), autoplay);
        }
    }

	@Override
	public void onDestroy() {
		// signal the running download to stop
		cancelled = true;
        // Also flags the listener, so its next onProgress returns true to the downloader.
        if (listener != null)
            listener.cancelled = true;
		super.onDestroy();
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel acts at
        // once instead of waiting behind the running download.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev540217.app647124.FileDownloader.action.CANCEL")) {
                String requestUri = intent.getStringExtra("com.mivorio.dev540217.app647124.extra.FROM_URI");
                if (requestUri == null || (requestUri.length() > 0 && requestUri.equals(currentUri))) {
                    //stop the download
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                    sendCancelledBroadcast(currentUri);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
