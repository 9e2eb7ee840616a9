// Stand-in for LeakCanary's watcher (under its obfuscated name): it watches nothing.
package com.squareup.a;

public final class a
{
	public static final a a = new a();

	private a()
	{
	}
}
