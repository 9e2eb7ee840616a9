package com.E.L.I.lab.dev3939.andapps072;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings.
 */
final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/** The chosen player type; STREAM unless set. */
	static PlayerType getPlayerType(Context context)
	{
		// A stored name that matches no PlayerType constant makes valueOf throw
		// IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
