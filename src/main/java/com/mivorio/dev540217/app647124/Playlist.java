package com.mivorio.dev540217.app647124;

import java.util.ArrayList;
import java.util.Collections;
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

	/**
	 * Moves the current index to the next item in play order. At the end ALL_TRACKS wraps to the
	 * first item and OFF returns false leaving the index. ONE_TRACK keeps the index on an
	 * AUTOMATIC advance; a MANUAL one moves on and wraps like ALL_TRACKS.
	 */
	public boolean next(AdvanceReason reason)
	{
		if (items.isEmpty())
			return false;
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.AUTOMATIC && isValidIndex(currentIndex))
			return true;
		int[] order = getPlayOrder();
		int position = positionOf(order, currentIndex) + 1;
		if (position >= order.length)
		{
			if (repeatMode == RepeatMode.OFF)
				return false;
			position = 0;
		}
		currentIndex = order[position];
		return true;
	}

	/**
	 * Moves the current index to the previous item in play order. At the start ALL_TRACKS and
	 * ONE_TRACK wrap to the last item and OFF returns false leaving the index.
	 */
	public boolean previous()
	{
		if (items.isEmpty())
			return false;
		int[] order = getPlayOrder();
		int position = positionOf(order, currentIndex) - 1;
		if (position < 0)
		{
			if (repeatMode == RepeatMode.OFF && isValidIndex(currentIndex))
				return false;
			position = order.length - 1;
		}
		currentIndex = order[position];
		return true;
	}

	/**
	 * Makes a new random play order holding every item once. The current item stays current and
	 * comes first in the new order.
	 */
	public void shuffle()
	{
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			if (i != currentIndex)
				order.add(i);
		Collections.shuffle(order);
		if (isValidIndex(currentIndex))
			order.add(0, currentIndex);
		playOrder = new int[order.size()];
		for (int i = 0; i < playOrder.length; i++)
			playOrder[i] = order.get(i);
	}

	/**
	 * True when the other playlist was made from the same source (the same playlist id).
	 */
	public boolean hasSameSource(Playlist other)
	{
		return other != null && id.equals(other.id);
	}

	/**
	 * The order tracks play in: the shuffle order in SHUFFLE mode when it covers every item,
	 * otherwise the list order.
	 */
	int[] getPlayOrder()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE && playOrder.length == items.size())
			return playOrder;
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		return order;
	}

	private static int positionOf(int[] order, int index)
	{
		for (int i = 0; i < order.length; i++)
			if (order[i] == index)
				return i;
		return -1;
	}
}
