package com.E.L.I.lab.dev3939.andapps072;

/**
 * The outcome of a playlist manager's last load, expand or save, stored by name in preferences and
 * sent in its broadcasts.
 */
public enum PlaylistStatus
{
	/**
	 * Names are stored, so renaming a constant loses saved statuses.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
