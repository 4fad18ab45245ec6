package com.mivorio.dev540217.app647124;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second between start and stop; the screens use
 * it to blink the current time while playback is paused.
 */
public class Blinker
{
	private static final int INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable;
	private final Runnable tick = new Runnable() {
		@Override
		public void run()
		{
			runnable.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public Blinker(Runnable runnable)
	{
		this.runnable = runnable;
	}

	/**
	 * Runs the runnable at once and then every interval; a second start does not double the rate.
	 */
	public void start()
	{
		handler.removeCallbacks(tick);
		handler.post(tick);
	}

	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
