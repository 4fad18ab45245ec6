package com.mivorio.dev540217.app647124;

import android.os.AsyncTask;

/**
 * Background task that gets the information the track-info dialog shows for one playlist item.
 * Its kinds are MetadataFetchTask (a live stream's server status) and AssetTrackInfoTask and
 * FileTrackInfoTask (the tags of a bundled or local file). A screen keeps the running one so it can
 * cancel it; a cancelled task calls nobody back.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/**
	 * Told what a MetadataFetchTask got. onError comes first, from the background thread, when the
	 * server gave no status line; onComplete then always follows on the main thread, with
	 * TrackResult.empty() after an error.
	 */
	public interface Callback
	{
		void onComplete(TrackResult result);

		/**
		 * Codes: -1 the page was not a status line, -3 the server answered with an error status
		 * (both with the page's text); -2 the server could not be reached (with the reason).
		 */
		void onError(String message, int code);
	}
}
