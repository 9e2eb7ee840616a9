package com.E.L.I.lab.dev3939.andapps072;

import java.util.Locale;

/**
 * Formats a time in milliseconds for the time labels: m:ss, or h:mm:ss from an hour on.
 */
final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	static String format(int ms)
	{
		// Negative input shows as 0:00. For example, 3,725,000 ms is 3725 s, which prints as
		// 1:02:05.
		int seconds = Math.max(ms, 0) / 1000;
		if (seconds >= 3600)
		{
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
