/*
 * Checks Blinker on the main looper: start runs the task at once and then every 500 ms, so 1100 ms
 * gives three runs (at 0, 500 and 1000 ms), and stop ends the runs.
 */
package com.mivorio.dev540217.app647124;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BlinkerTest
{
	@Test
	public void runsAtOnceThenEveryHalfSecondUntilStopped()
	{
		AtomicInteger runs = new AtomicInteger();
		Blinker blinker = new Blinker(runs::incrementAndGet);
		blinker.start();
		// The second start must not add a second schedule, or the count would exceed three.
		blinker.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(3, runs.get());
		blinker.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(3, runs.get());
	}
}
