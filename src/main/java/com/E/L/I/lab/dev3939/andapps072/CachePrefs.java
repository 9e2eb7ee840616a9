package com.E.L.I.lab.dev3939.andapps072;

import android.os.Environment;

/**
 * Whether the audio cache's storage can be read and written.
 */
final class CachePrefs
{
	private CachePrefs()
	{
	}

	/** External storage is readable, so cached files can be used. */
	static boolean isCachingEnabled()
	{
		String state = Environment.getExternalStorageState();
		// A read-only mount still allows playing cached files; isStorageAvailable needs it
		// writable.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** External storage is writable, so files can be downloaded and deleted. */
	static boolean isStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
