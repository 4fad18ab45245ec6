/*
 * Checks that milliseconds become minutes and zero-padded seconds; 999 ms truncates to 0:00.
 */
package com.mivorio.dev540217.app647124;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest
{
	@Test
	public void formatsMinutesAndTwoDigitSeconds()
	{
		assertEquals("1:05", TimeFormatter.formatTime(65000));
		assertEquals("0:00", TimeFormatter.formatTime(999));
	}
}
