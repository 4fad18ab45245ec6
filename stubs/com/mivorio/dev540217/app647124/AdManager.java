package com.mivorio.dev540217.app647124;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's manager, which is not part of this build: it shows no ad and
 * leaves the ad layout empty.
 */
public class AdManager
{
	/**
	 * Leaves the ad layout empty and starts following playback for the interstitial.
	 */
	public static void setup(Activity activity, LinearLayout adLayout)
	{
		InterstitialHelperBase.registerReceiver(activity.getApplicationContext());
	}

	public static void onRestart()
	{
	}

	public static void requestDismissed()
	{
	}
}
