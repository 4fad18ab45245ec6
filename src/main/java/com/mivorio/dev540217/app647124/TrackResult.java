package com.mivorio.dev540217.app647124;

/**
 * A live stream server's status as its SHOUTcast status page gives it. empty() is the one result
 * that stands for "no status"; callers compare with it by reference.
 */
public class TrackResult
{
	private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero when the stream is on the air. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	TrackResult(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static TrackResult empty()
	{
		return EMPTY;
	}

	/**
	 * The title the server is playing now; empty when it names none.
	 */
	public String getSongTitle()
	{
		return songTitle;
	}
}
