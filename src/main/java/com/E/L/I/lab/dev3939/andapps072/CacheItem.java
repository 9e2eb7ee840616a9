package com.E.L.I.lab.dev3939.andapps072;

/**
 * One entry of the audio cache; immutable, so it can be read on any thread.
 */
public final class CacheItem
{
	public enum CacheState
	{
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	/**
	 * The shared entry for unknown uris: not downloaded, state NONE, position 0.
	 */
	private static final CacheItem EMPTY = new CacheItem(false, CacheState.NONE, 0, "");

	public final boolean downloaded;
	public final CacheState state;
	/** The saved playback position in milliseconds. */
	public final int progress;
	public final String filePath;

	/**
	 * Package-private: only this package creates entries.
	 */
	CacheItem(boolean downloaded, CacheState state, int progress, String filePath)
	{
		this.downloaded = downloaded;
		this.state = state;
		this.progress = progress;
		this.filePath = filePath;
	}

	public static CacheItem empty()
	{
		return EMPTY;
	}
}
