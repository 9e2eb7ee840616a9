package com.E.L.I.lab.dev3939.andapps072;

/**
 * The app-wide settings singleton, made on first use after the application context is set.
 */
public class Settings2
{
	private Settings2()
	{
	}

	static final class Holder
	{
		/**
		 * The JVM creates the instance once, when Holder is first accessed.
		 */
		static final Settings2 INSTANCE = new Settings2();
	}
}
