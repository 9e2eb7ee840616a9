// Stand-in for the support library's MultiDex: from API 21 the platform loads secondary dex files itself.
package android.support.multidex;

import android.content.Context;

public final class MultiDex
{
	private MultiDex()
	{
	}

	public static void install(Context context)
	{
	}
}
