// Stand-in for the Flurry analytics SDK (under its obfuscated names): it keeps the key and sends nothing.
package com.flurry.android;

import android.content.Context;

public final class a
{
	private static String version;
	private static String apiKey;

	/** The listener type handed to the set-up. */
	public interface Listener
	{
	}

	/** The set-up options. */
	public static final class a_2
	{
		public static Listener a;
		public boolean b;
		public int c;
		public boolean d;
		public long e;
		public boolean f;
		public boolean g;
		public boolean h;

		public a_2()
		{
		}
	}

	private a()
	{
	}

	public static void a(String v)
	{
		version = v;
	}

	public static void a(Listener listener, boolean b, int c, boolean d, long e, boolean f, boolean g,
			boolean h, Context context, String key)
	{
		apiKey = key;
	}
}
