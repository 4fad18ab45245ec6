package com.mivorio.dev540217.app647124;

/**
 * Stand-in for the ad network's interstitial states.
 */
public class AdState
{
	public static final int NONE = 0;
	public static final int NOT_READY = 1;
	public static final int LOADED = 2;
	public static final int SHOWING = 3;
}
