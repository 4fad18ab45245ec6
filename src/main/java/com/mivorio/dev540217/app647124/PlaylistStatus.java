package com.mivorio.dev540217.app647124;

/**
 * What a playlist manager is doing or last did with the playlist. Managers keep it in shared
 * preferences under its name and send it in their ERROR and PLAYLIST_NOT_LOADED broadcasts.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
