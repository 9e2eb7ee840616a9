// Stand-in for the support library's MenuItemCompat (under its obfuscated method names).
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat
{
	private MenuItemCompat()
	{
	}

	/** Collapses the item's action view. */
	public static boolean a(MenuItem item)
	{
		return item.collapseActionView();
	}

	/** Expands the item's action view. */
	public static boolean b(MenuItem item)
	{
		return item.expandActionView();
	}
}
