package com.mivorio.dev540217.app647124;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is (uri: an asset name in the playlist's folder, a file path,
 * or an http link), what kind it is, and its tags.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kinds of track. The resource arrays name them by their lower-case names: asset, file,
	 * stream, live_stream, playlist.
	 */
	public enum Type
	{
		ASSET, FILE, STREAM, LIVE_STREAM, PLAYLIST;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		/**
		 * The type a resource array names by its lower-case name, e.g. "live_stream".
		 */
		static Type fromName(String name)
		{
			return valueOf(name.trim().toUpperCase(Locale.ROOT));
		}
	}

	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";
	public String uri = "";
	public String description = "";
	public Type type = Type.ASSET;

	public AudioItem()
	{
	}

	public AudioItem(String uri, String title, String description, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	protected AudioItem(Parcel in)
	{
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		uri = in.readString();
		description = in.readString();
		type = Type.valueOf(in.readString());
	}

	/**
	 * A blank item (no uri, no tags) standing for "no track"; it is the same track as no other.
	 */
	public static AudioItem empty()
	{
		return new AudioItem();
	}

	/**
	 * Null-safe form of isSameTrack: false when either item is null.
	 */
	public static boolean isSameTrack(AudioItem a, AudioItem b)
	{
		return a != null && a.isSameTrack(b);
	}

	/**
	 * True when the other item is the same track: same uri, type and title. A blank item matches
	 * nothing.
	 */
	public boolean isSameTrack(AudioItem other)
	{
		return other != null && uri.length() > 0 && uri.equals(other.uri) && type == other.type
				&& title.equals(other.title);
	}

	/**
	 * True when the uri is an http or https link.
	 */
	public boolean hasWebLink()
	{
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	/**
	 * True for tracks fetched over the network (streams and live streams); callers leave live
	 * streams out themselves.
	 */
	public boolean isDownloadable()
	{
		return type == Type.STREAM || type == Type.LIVE_STREAM;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(uri);
		out.writeString(description);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
