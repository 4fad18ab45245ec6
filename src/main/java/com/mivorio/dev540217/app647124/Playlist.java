package com.mivorio.dev540217.app647124;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of AudioItems with a current track, a shuffle order and repeat mode, and the
 * folder its asset tracks live in.
 */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum AdvanceReason { MANUAL, AUTOMATIC }

	public String id = "";
	public String name = "";
	/** Asset folder of the tracks; "" for the assets root. */
	public String folder = "";
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public int currentIndex = -1;
	/** Positions of the items in play order. */
	public int[] playOrder = new int[0];
	final List<AudioItem> items = new ArrayList<AudioItem>();

	public int getCount()
	{
		return items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}
}
