package com.mivorio.dev540217.app647124;

/**
 * The audio cache as its users see it: entries keyed by the track's URI. AudioCacheMap holds the
 * entries; AudioCacheService passes the same calls on to its current map.
 */
public interface CacheLoadTask {

    /** Told each time the state of an entry changes. */
    interface Listener {
        void onStatusChanged(String fileUri, CacheItem.CacheState status);
    }

    boolean isCached(String fileUri);

    CacheItem.CacheState getStatus(String fileUri);

    String getFilePath(String fileUri);

    String getTempPath(String fileUri);

    /** The path in the cache folder that a download of the URI is saved to. */
    String createPath(String fileUri);

    CacheItem getItem(String fileUri);

    String getCacheFolder();

    void setListener(Listener callback);

    boolean contains(String fileUri);

    void setProgress(String fileUri, int progress);

    void setProgressStatus(String fileUri, int progress, CacheItem.CacheState status);

    void setStatus(String fileUri, CacheItem.CacheState status);

    void setCached(String fileUri, boolean cached);

    void setPath(String fileUri, String path);
}
