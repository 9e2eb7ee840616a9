package com.E.L.I.lab.dev3939.andapps072;

/**
 * A SHOUTcast server's status: its listener counts, whether the stream is up, its bitrate and the
 * song playing.
 */
final class ShoutcastInfo
{
	/**
	 * With streamStatus 0 the empty instance reads as an offline stream.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	/**
	 * Each count comes as the server reported it; the empty instance holds 0 in all of them.
	 */
	final int currentListeners;
	/** Not 0 when the stream is online. */
	final int streamStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String description;

	ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String description)
	{
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.description = description;
	}

	/** The shared "no information" instance. */
	static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	/** The song title; never null. */
	String getDescription()
	{
		return description;
	}
}
