/*
 * Copies six tags out of a retriever once, in the constructor, into final fields, so a TrackInfo
 * never changes after it is built and keeps no link to the retriever.
 */
package com.mivorio.dev540217.app647124;

import android.media.MediaMetadataRetriever;

/**
 * Tags of one audio file as MediaMetadataRetriever reads them; a tag the file lacks is null.
 */
public class TrackInfo
{
	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String genre;
	public final String composer;

	/**
	 * The caller must give the retriever its data source before this and releases it afterwards;
	 * the constructor only reads from it.
	 */
	TrackInfo(MediaMetadataRetriever retriever)
	{
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
		composer = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
	}
}
