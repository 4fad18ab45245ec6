package com.mivorio.dev540217.app647124;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri: an asset name in the playlist's folder, a file path,
 * or an http link), what kind it is, and its tags.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kinds of track. The resource arrays name them by their lower-case names.
	 */
	public enum Type
	{
		ASSET, FILE, STREAM, LIVE_STREAM, PLAYLIST;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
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

	public boolean isAsset()
	{
		return type == Type.ASSET;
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
