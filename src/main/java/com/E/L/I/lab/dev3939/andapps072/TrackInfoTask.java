package com.E.L.I.lab.dev3939.andapps072;

/**
 * A running lookup of a track's details, which the screen can cancel.
 */
interface TrackInfoTask
{
	/**
	 * Same signature as Future.cancel and AsyncTask.cancel, so their subclasses can implement it.
	 */
	boolean cancel(boolean mayInterruptIfRunning);
}
