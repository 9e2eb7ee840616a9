package com.E.L.I.lab.dev3939.andapps072;

import android.content.Context;

/**
 * The app's name, for texts that fall back on it.
 */
final class AppInfo
{
	private AppInfo()
	{
	}

	/** The string id of the app's label, or 0. */
	static int getAppNameResId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	static String getAppName(Context context, int id)
	{
		return id != 0 ? context.getString(id)
				: context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
