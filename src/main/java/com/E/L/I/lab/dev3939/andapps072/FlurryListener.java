package com.E.L.I.lab.dev3939.andapps072;

import com.flurry.android.a;

/**
 * The listener the application hands to the analytics set-up.
 */
public class FlurryListener implements a.Listener
{
	/**
	 * Holds no state and overrides nothing.
	 */
	public FlurryListener()
	{
	}
}
