package com.mivorio.dev540217.app647124;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current track, a shuffle order and repeat mode, and the
 * folder its asset tracks live in.
 */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum AdvanceReason { MANUAL, AUTOMATIC }

	/** Where a playlist comes from: AUTOMATIC lists are built from a screen's resource arrays. */
	public enum PlaylistSource { AUTOMATIC }

	public String id = "";
	public String name = "";
	/** Asset folder of the tracks; "" for the assets root. */
	public String folder = "";
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	/** The screen that shows this list. */
	public String activityClassName = "";
	/** Details about the list as a whole; an expansion carries them over and a save keeps them. */
	public String description = "";
	public String category = "";
	public String author = "";
	public String imageUrl = "";
	public String sourceUrl = "";
	public long createdAt;
	public long updatedAt;
	public int version;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public int currentIndex = -1;
	/** Positions of the items in play order. */
	public int[] playOrder = new int[0];
	final List<AudioItem> items = new ArrayList<AudioItem>();

	public int getCount()
	{
		return items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/**
	 * Moves the current index to the next item in play order. At the end ALL_TRACKS wraps to the
	 * first item and OFF returns false leaving the index. ONE_TRACK keeps the index on an
	 * AUTOMATIC advance; a MANUAL one moves on and wraps like ALL_TRACKS.
	 */
	public boolean next(AdvanceReason reason)
	{
		if (items.isEmpty())
			return false;
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.AUTOMATIC && isValidIndex(currentIndex))
			return true;
		int[] order = getPlayOrder();
		int position = positionOf(order, currentIndex) + 1;
		if (position >= order.length)
		{
			if (repeatMode == RepeatMode.OFF)
				return false;
			position = 0;
		}
		currentIndex = order[position];
		return true;
	}

	/**
	 * Moves the current index to the previous item in play order. At the start ALL_TRACKS and
	 * ONE_TRACK wrap to the last item and OFF returns false leaving the index.
	 */
	public boolean previous()
	{
		if (items.isEmpty())
			return false;
		int[] order = getPlayOrder();
		int position = positionOf(order, currentIndex) - 1;
		if (position < 0)
		{
			if (repeatMode == RepeatMode.OFF && isValidIndex(currentIndex))
				return false;
			position = order.length - 1;
		}
		currentIndex = order[position];
		return true;
	}

	/**
	 * Makes a new random play order holding every item once. The current item stays current and
	 * comes first in the new order.
	 */
	public void shuffle()
	{
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			if (i != currentIndex)
				order.add(i);
		Collections.shuffle(order);
		if (isValidIndex(currentIndex))
			order.add(0, currentIndex);
		playOrder = new int[order.size()];
		for (int i = 0; i < playOrder.length; i++)
			playOrder[i] = order.get(i);
	}

	/**
	 * True when the other playlist was made from the same source: same kind of source and same
	 * name (screens name their list by a path such as "Audio173908/playlist_..."). Items and order
	 * may differ.
	 */
	public boolean hasSameSource(Playlist other)
	{
		return other != null && source == other.source && name.equals(other.name);
	}

	/**
	 * True only when other is this very list object; an equal copy is another list.
	 */
	public boolean isEqualTo(Object other)
	{
		return this == other;
	}

	/**
	 * True when both lists hold the same play order.
	 */
	public boolean hasSameOrder(Playlist other)
	{
		return other != null && Arrays.equals(playOrder, other.playOrder);
	}

	public boolean isCurrentIndex(int index)
	{
		return isValidIndex(index) && index == currentIndex;
	}

	/**
	 * The uri of the item at index, or null for an index out of range.
	 */
	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Index of the first item that is the same track as item, or -1.
	 */
	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameTrack(item))
				return i;
		return -1;
	}

	/**
	 * Index of the first item with this uri, or -1.
	 */
	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	/**
	 * Screens call this before comparing their list with the service's list. Lists reach the
	 * screens whole (from the manager after its broadcast, or built on the main thread), so there
	 * is nothing left to settle and it does nothing.
	 */
	public static void sync()
	{
	}

	/**
	 * True when the track types array names a remote playlist (type "playlist"), which must be
	 * fetched and expanded before the list is complete. The types alone decide; the files array
	 * is the one the types belong to.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		for (String type : context.getResources().getStringArray(typesResId))
			if (AudioItem.Type.fromName(type) == AudioItem.Type.PLAYLIST)
				return true;
		return false;
	}

	/**
	 * The order tracks play in: the shuffle order in SHUFFLE mode when it covers every item,
	 * otherwise the list order.
	 */
	int[] getPlayOrder()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE && playOrder.length == items.size())
			return playOrder;
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		return order;
	}

	private static int positionOf(int[] order, int index)
	{
		for (int i = 0; i < order.length; i++)
			if (order[i] == index)
				return i;
		return -1;
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's files folder, with the time it was
	 * saved. The state is set to CANCELLED from another thread to stop a load.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved (System.currentTimeMillis of the save). */
		public long savedTimeMillis;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		/**
		 * A loader that saves the given playlist.
		 */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file; a missing file throws FileNotFoundException, an unreadable one
		 * IOException. A cancel during the read leaves the state CANCELLED and no playlist.
		 */
		public void load(Context context, String filename) throws IOException
		{
			if (state == LoaderState.CANCELLED)
				return;
			state = LoaderState.RUNNING;
			try
			{
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try
				{
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED)
						bytes.write(buffer, 0, n);
				}
				finally
				{
					in.close();
				}
				if (state == LoaderState.CANCELLED)
					return;
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				savedTimeMillis = json.getLong("savedTimeMillis");
				playlist = fromJson(json.getJSONObject("playlist"));
				state = LoaderState.DONE;
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException("Bad playlist file " + filename, e);
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/**
		 * Writes the playlist given to the constructor, stamped with the current time.
		 */
		public void save(Context context, String filename) throws IOException
		{
			state = LoaderState.RUNNING;
			try
			{
				savedTimeMillis = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("savedTimeMillis", savedTimeMillis);
				json.put("playlist", toJson(playlist));
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				finally
				{
					out.close();
				}
				state = LoaderState.DONE;
			}
			catch (JSONException e)
			{
				state = LoaderState.FAILED;
				throw new IOException("Cannot write playlist " + filename, e);
			}
			catch (IOException e)
			{
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/**
		 * The loaded playlist, or null when nothing was loaded.
		 */
		public Playlist createPlaylist(Context context)
		{
			return state == LoaderState.DONE ? playlist : null;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed()
		{
			return state == LoaderState.FAILED;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException
		{
			JSONObject json = new JSONObject();
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("folder", playlist.folder);
			json.put("source", playlist.source.name());
			json.put("activityClassName", playlist.activityClassName);
			json.put("description", playlist.description);
			json.put("category", playlist.category);
			json.put("author", playlist.author);
			json.put("imageUrl", playlist.imageUrl);
			json.put("sourceUrl", playlist.sourceUrl);
			json.put("createdAt", playlist.createdAt);
			json.put("updatedAt", playlist.updatedAt);
			json.put("version", playlist.version);
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("currentIndex", playlist.currentIndex);
			JSONArray order = new JSONArray();
			for (int position : playlist.playOrder)
				order.put(position);
			json.put("playOrder", order);
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				JSONObject track = new JSONObject();
				track.put("title", item.title);
				track.put("artist", item.artist);
				track.put("album", item.album);
				track.put("year", item.year);
				track.put("uri", item.uri);
				track.put("description", item.description);
				track.put("type", item.type.name());
				items.put(track);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			Playlist playlist = new Playlist();
			playlist.id = json.getString("id");
			playlist.name = json.getString("name");
			playlist.folder = json.getString("folder");
			playlist.source = PlaylistSource.valueOf(json.getString("source"));
			playlist.activityClassName = json.getString("activityClassName");
			playlist.description = json.optString("description");
			playlist.category = json.optString("category");
			playlist.author = json.optString("author");
			playlist.imageUrl = json.optString("imageUrl");
			playlist.sourceUrl = json.optString("sourceUrl");
			playlist.createdAt = json.optLong("createdAt");
			playlist.updatedAt = json.optLong("updatedAt");
			playlist.version = json.optInt("version");
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.currentIndex = json.getInt("currentIndex");
			JSONArray order = json.getJSONArray("playOrder");
			playlist.playOrder = new int[order.length()];
			for (int i = 0; i < playlist.playOrder.length; i++)
				playlist.playOrder[i] = order.getInt(i);
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++)
			{
				JSONObject track = items.getJSONObject(i);
				AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
						track.getString("description"), AudioItem.Type.valueOf(track.getString("type")));
				item.artist = track.getString("artist");
				item.album = track.getString("album");
				item.year = track.getString("year");
				playlist.items.add(item);
			}
			return playlist;
		}
	}

	/**
	 * Builds a playlist from a screen's track arrays (files, titles, descriptions and type names,
	 * see AudioItem.Type). A track of type "playlist" is a remote .m3u list: it is fetched over
	 * HTTP and replaced by the entries it lists, each a "stream" titled by its #EXTINF line (or
	 * by the playlist track's title) and carrying the playlist track's description. The modes,
	 * current index, play order and details set on the expander are carried into the built list.
	 */
	public static class PlaylistExpander
	{
		public String id = "";
		public String name = "";
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public String activityClassName = "";
		public String description = "";
		public String category = "";
		public String author = "";
		public String imageUrl = "";
		public String sourceUrl = "";
		public long createdAt;
		public long updatedAt;
		public int version;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public int currentIndex = -1;
		public int[] playOrder = new int[0];
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/**
		 * An expander for a screen; the screen sets name, source and modes afterwards.
		 */
		public PlaylistExpander(Context context)
		{
		}

		/**
		 * An expander rebuilding the list with this id and name.
		 */
		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * Expands the track arrays given by resource ids.
		 */
		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId)
		{
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/**
		 * Adds one item per track, fetching the entries of remote playlists. A failed fetch
		 * leaves the state FAILED (toPlaylist then gives null); a cancel stops at the next track.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			if (state == PlaylistLoader.LoaderState.CANCELLED)
				return this;
			state = PlaylistLoader.LoaderState.RUNNING;
			try
			{
				for (int i = 0; i < files.length && state != PlaylistLoader.LoaderState.CANCELLED; i++)
				{
					AudioItem.Type type = AudioItem.Type.fromName(types[i]);
					if (type == AudioItem.Type.PLAYLIST)
						items.addAll(fetchEntries(files[i], titles[i], descriptions[i]));
					else
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				}
				if (state != PlaylistLoader.LoaderState.CANCELLED)
					state = PlaylistLoader.LoaderState.DONE;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				state = PlaylistLoader.LoaderState.FAILED;
			}
			return this;
		}

		/**
		 * The list built so far, or null after a failed expansion. A play order that no longer
		 * covers every item is made anew in SHUFFLE mode, and a current index out of range is
		 * cleared.
		 */
		public Playlist toPlaylist()
		{
			if (state == PlaylistLoader.LoaderState.FAILED)
				return null;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.source = source;
			playlist.activityClassName = activityClassName;
			playlist.description = description;
			playlist.category = category;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.sourceUrl = sourceUrl;
			playlist.createdAt = createdAt;
			playlist.updatedAt = updatedAt;
			playlist.version = version;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
			playlist.playOrder = playOrder;
			if (shuffleMode == ShuffleMode.SHUFFLE && playOrder.length != items.size())
				playlist.shuffle();
			return playlist;
		}

		public void cancel()
		{
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		/**
		 * Reads a .m3u list: "#EXTINF:seconds,title" names the next entry, other lines starting
		 * with '#' and blank lines are skipped, every other line is an entry's uri.
		 */
		private List<AudioItem> fetchEntries(String url, String title, String description) throws IOException
		{
			List<AudioItem> entries = new ArrayList<AudioItem>();
			HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),
						StandardCharsets.UTF_8));
				String entryTitle = null;
				String line;
				while ((line = reader.readLine()) != null)
				{
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
						entryTitle = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						entries.add(new AudioItem(line, entryTitle != null ? entryTitle : title, description,
								AudioItem.Type.STREAM));
						entryTitle = null;
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
			return entries;
		}
	}
}
