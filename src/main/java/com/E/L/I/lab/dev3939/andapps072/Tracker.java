package com.E.L.I.lab.dev3939.andapps072;

/**
 * The app-wide analytics tracker singleton.
 */
public class Tracker
{
	private Tracker()
	{
	}

	/**
	 * INSTANCE is built on first use of Holder, and class initialization makes that thread-safe.
	 */
	static final class Holder
	{
		static final Tracker INSTANCE = new Tracker();
	}
}
