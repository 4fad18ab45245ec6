package com.mivorio.dev540217.app647124;

import java.util.Locale;

/**
 * Formats playback times for the seek bar labels.
 */
public class TimeFormatter
{
	/**
	 * Milliseconds as minutes and two-digit seconds, e.g. 65000 gives "1:05".
	 */
	public static String formatTime(int milliseconds)
	{
		int seconds = milliseconds / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
