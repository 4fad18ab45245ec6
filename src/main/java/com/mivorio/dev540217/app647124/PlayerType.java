package com.mivorio.dev540217.app647124;

/**
 * How the screens' player plays its tracks; kept in the preferences.
 */
public enum PlayerType
{
	STREAM
}
