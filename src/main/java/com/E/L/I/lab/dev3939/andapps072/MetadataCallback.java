package com.E.L.I.lab.dev3939.andapps072;

/**
 * Gets a track's tags on the UI thread; null when they could not be read.
 */
interface MetadataCallback
{
	/**
	 * Implementations must handle a null info.
	 */
	void onMetadata(TrackInfo info);
}
