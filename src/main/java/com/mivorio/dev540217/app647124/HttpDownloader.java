package com.mivorio.dev540217.app647124;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HTTP GET helpers for FileDownloader: open a connection, check its content type, and save
 * its body to a file while reporting progress.
 */
public final class HttpDownloader {

    /** Told the expected size and the progress of saveToFile; onProgress returns true to stop. */
    public interface ProgressListener {
        /** Adds to the expected total: saveToFile passes the response's length when it is known. */
        void addDownloadedBytes(long size);

        /** The bytes saved so far; returning true stops the download. */
        boolean onProgress(long currentBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Opens a GET connection and reads its response code. An error status (400 and over) throws an
     * IOException whose message is the status code and message.
     *
     * @param acceptHeader Accept header, or null for none.
     * @param userAgent User-Agent header, or null for the default.
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException(code + " " + connection.getResponseMessage());
        }
        return connection;
    }

    /** True when the response's MIME type (without parameters) is one of the given ones. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> unacceptableMimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) return false;
        String mimeType = contentType.split(";")[0].trim();
        for (String type : unacceptableMimeTypes) {
            if (type.equalsIgnoreCase(mimeType)) return true;
        }
        return false;
    }

    /**
     * Saves the body to a ".tmp" file beside the target and renames it to the target once all is
     * read, so a stopped or failed download never leaves a partial target.
     */
    public static void saveToFile(HttpURLConnection connection, File target, ProgressListener listener) throws IOException {
        File temp = new File(target.getPath() + ".tmp");
        long length = connection.getContentLength();
        if (length > 0 && listener != null) listener.addDownloadedBytes(length);
        InputStream in = connection.getInputStream();
        OutputStream out;
        try {
            out = new FileOutputStream(temp);
        } catch (IOException e) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
            connection.disconnect();
            throw e;
        }
        try {
            byte[] buffer = new byte[8192];
            long total = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
                if (listener != null && listener.onProgress(total)) return;
            }
            out.close();
            target.delete();
            if (!temp.renameTo(target)) throw new IOException("Unable to save " + target.getPath());
        } finally {
            out.close();
            in.close();
            connection.disconnect();
            temp.delete();
        }
    }
}
