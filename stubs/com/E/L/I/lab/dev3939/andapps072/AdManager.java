// Stand-in for the ad service: no ad SDK is used, so it shows no ads.
package com.E.L.I.lab.dev3939.andapps072;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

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

	/** Hides the ad container, so no empty strip is left. */
	static void attach(Activity activity, LinearLayout adContainer)
	{
		if (adContainer != null)
		{
			adContainer.setVisibility(View.GONE);
		}
	}

	static void refresh()
	{
	}
}
