package com.E.L.I.lab.dev3939.andapps072;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme for the screens' controls.
 */
final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The colour a theme attribute holds. */
	static int resolveColor(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		// The fresh TypedValue holds 0 in data if the attribute does not resolve.
		return value.data;
	}

	/** The resource id a theme attribute holds, or 0 when it is not set. */
	static int resolveThemeAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** A context themed with the style. */
	static Context getThemeStyle(Context context, int styleResId)
	{
		return new ContextThemeWrapper(context, styleResId);
	}

	/** The themed context's primary text colour, the colour of active controls. */
	static int getTextColor(Context themed)
	{
		TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
		// White when the theme sets no primary text colour.
		int color = a.getColor(0, Color.WHITE);
		// Recycling returns the array to the pool so it is not held.
		a.recycle();
		return color;
	}

	/** The colour of inactive controls: the active colour at a third of its alpha. */
	static int getTintColor(Context themed, int activeColor)
	{
		// Division binds before the shift; for example, 0xFF202020 has alpha 255, a third is 85
		// (0x55), giving 0x55202020.
		return (activeColor & 0x00FFFFFF) | (Color.alpha(activeColor) / 3 << 24);
	}
}
