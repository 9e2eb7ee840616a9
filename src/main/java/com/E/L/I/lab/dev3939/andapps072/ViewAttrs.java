package com.E.L.I.lab.dev3939.andapps072;

/**
 * The styleable attribute arrays that the app's custom views read.
 */
final class ViewAttrs
{
	static final class Styleable
	{
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
