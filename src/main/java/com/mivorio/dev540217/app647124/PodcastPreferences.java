package com.mivorio.dev540217.app647124;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Playback settings kept in the app's default shared preferences.
 */
public class PodcastPreferences
{
	private static final String PREF_PLAYER_TYPE = "player_type";

	/**
	 * The stored player type, STREAM when none is stored.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
		return PlayerType.valueOf(name);
	}
}
