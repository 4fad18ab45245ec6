package com.mivorio.dev540217.app647124;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a local audio file, given to execute as its path.
 */
public class FileTrackInfoTask extends TrackInfoTask<String, TrackInfo>
{
	private final TrackInfoCallback callback;

	public FileTrackInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... paths)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(paths[0]);
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e)
		{
			// The retriever throws IllegalArgumentException for a file it cannot open or read.
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		callback.onTrackInfo(trackInfo);
	}
}
