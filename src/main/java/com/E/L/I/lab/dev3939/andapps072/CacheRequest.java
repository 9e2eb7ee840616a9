package com.E.L.I.lab.dev3939.andapps072;

/**
 * The audio cache's entries, one per track uri: whether it is downloaded, its state, the saved
 * playback position and the file that holds it.
 */
public interface CacheRequest
{
	/**
	 * Told of every change of an item's state.
	 */
	interface Listener
	{
		void onStatusChanged(String from, CacheItem.CacheState status);
	}

	/** Never null: CacheItem.empty() for an unknown uri. */
	CacheItem getItem(String uri);

	/** The absolute path of the folder that holds the audio files. */
	String getCacheFolder();

	void setListener(Listener listener);

	/**
	 * progress is a playback position in milliseconds, as CacheItem.progress keeps it.
	 */
	void setProgress(String from, int progress);

	void setProgressAndStatus(String from, int progress, CacheItem.CacheState status);

	/**
	 * AudioService reports PLAYING, STREAMING, PAUSED and STOPPED through this, keyed by track
	 * uri.
	 */
	void setStatus(String from, CacheItem.CacheState status);

	void setFilePath(String uri, String path);

	void setDownloaded(String uri, boolean value);

	boolean hasItem(String uri);

	boolean isDownloaded(String uri);

	CacheItem.CacheState getStatus(String uri);

	/** The stored file path, or "". */
	String getFilePath(String uri);

	/** The name of the item's file, or "". */
	String getTitle(String uri);

	/** A path in the cache folder that no file and no other entry uses yet. */
	String createFilePath(String uri);
}
