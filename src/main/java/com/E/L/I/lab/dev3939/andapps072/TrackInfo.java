package com.E.L.I.lab.dev3939.andapps072;

/**
 * A track's tags; an absent tag is "".
 */
final class TrackInfo
{
	final String artist;
	final String album;
	final String year;

	/**
	 * Stores each tag exactly as passed; nothing here turns null into "".
	 */
	TrackInfo(String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
