package com.mivorio.dev540217.app647124;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream server's SHOUTcast status page (/7.html on the host and port of the stream
 * uri given to execute) into a TrackResult. The page is one comma-separated line, often inside
 * HTML body tags: current listeners, stream status, peak listeners, max listeners, unique
 * listeners, bitrate, song title (which may itself hold commas).
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackResult>
{
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	// The status line is short; this much is enough to show what a wrong page was.
	private static final int MAX_PAGE = 65536;

	private final Callback callback;

	public MetadataFetchTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackResult doInBackground(String... uris)
	{
		Uri uri = Uri.parse(uris[0]);
		try
		{
			URL url = new URL("http", uri.getHost(), uri.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			try
			{
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				// SHOUTcast servers send the stream itself instead of the page to clients that do
				// not look like a browser.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					callback.onError(read(connection.getErrorStream()), -3);
					return TrackResult.empty();
				}
				String page = read(connection.getInputStream());
				TrackResult result = parse(page);
				if (result == null)
				{
					callback.onError(page, -1);
					return TrackResult.empty();
				}
				return result;
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			callback.onError(e.toString(), -2);
			return TrackResult.empty();
		}
	}

	@Override
	protected void onPostExecute(TrackResult result)
	{
		callback.onComplete(result);
	}

	/**
	 * The status line of page, or null when page is not one.
	 */
	static TrackResult parse(String page)
	{
		Matcher body = BODY.matcher(page);
		String line = body.find() ? body.group(1) : page;
		String[] fields = line.trim().split(",", 7);
		if (fields.length < 7)
			return null;
		int[] numbers = new int[6];
		try
		{
			for (int i = 0; i < numbers.length; ++i)
				numbers[i] = Integer.parseInt(fields[i].trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return new TrackResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
				fields[6]);
	}

	private static String read(InputStream in) throws IOException
	{
		if (in == null)
			return "";
		StringBuilder text = new StringBuilder();
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8))
		{
			char[] buffer = new char[4096];
			int count;
			while (text.length() < MAX_PAGE && (count = reader.read(buffer)) != -1)
				text.append(buffer, 0, count);
		}
		return text.toString();
	}
}
