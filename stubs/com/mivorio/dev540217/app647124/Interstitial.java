package com.mivorio.dev540217.app647124;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial: there is never an ad (state NONE), so show() runs
 * its pending action at once.
 */
public class Interstitial extends InterstitialHelperBase
{
	@Override
	protected int getState()
	{
		return AdState.NONE;
	}

	@Override
	protected boolean isLoaded()
	{
		return false;
	}

	@Override
	protected boolean canShow(Activity activity)
	{
		return false;
	}

	@Override
	protected boolean isReadyToShow(Activity activity)
	{
		return false;
	}

	@Override
	protected void load()
	{
	}
}
