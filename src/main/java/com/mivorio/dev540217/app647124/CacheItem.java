package com.mivorio.dev540217.app647124;

/**
 * What the audio cache knows about one track: whether its file is cached, where the file is, the
 * saved playback position and the track's current state.
 */
public class CacheItem {

    /**
     * The states a cached track goes through: download states set by the cache service, and
     * playback states set by the screens.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public CacheState state = CacheState.NONE;
    public String path = "";
    public int progress;

    /** A new item for a track the cache has no entry for. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
