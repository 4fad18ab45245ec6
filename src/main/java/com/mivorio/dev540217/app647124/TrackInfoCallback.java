package com.mivorio.dev540217.app647124;

/**
 * Told on the main thread what an AssetTrackInfoTask or FileTrackInfoTask read from a file's tags;
 * trackInfo is null when the file could not be read.
 */
public interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo trackInfo);
}
