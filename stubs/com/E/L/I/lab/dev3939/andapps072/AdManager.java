// Stand-in for the ad service: no ad SDK is used, so it shows no ads.
package com.E.L.I.lab.dev3939.andapps072;

import android.content.Context;

/**
 * Ad set-up and placement; this stand-in shows nothing.
 */
final class AdManager
{
	private static Context context;

	private AdManager()
	{
	}

	static void init(Context c)
	{
		context = c;
	}
}
