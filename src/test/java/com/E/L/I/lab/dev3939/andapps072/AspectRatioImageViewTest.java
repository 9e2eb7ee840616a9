/*
 * Measures AspectRatioImageView under Robolectric with attributes built in code and a drawable of
 * 200 by 100, checking that the matched side follows the drawable's 2:1 ratio and how a named
 * ancestor limits the size. Each view is measured directly with chosen MeasureSpecs, with no
 * layout pass.
 */
package com.E.L.I.lab.dev3939.andapps072;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	/**
	 * Every test shares this drawable, so a measured width w should give a height of w / 2 unless
	 * something caps it.
	 */
	private static AspectRatioImageView view(Activity activity, AttributeSet attrs)
	{
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	@Test
	public void matchWidthTakesHeightFromTheDrawable()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMatch, "width").build();
		AspectRatioImageView view = view(activity, attrs);
		// Width is exact at 400 and height may reach 1000; matching the width gives 400 × 100 /
		// 200 = 200 for the height.
		view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());
	}

	@Test
	public void namedAncestorCapsTheSizeByItsRatio()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMatch, "width|height")
				.addAttribute(R.attr.parentId, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5").build();
		// The parent takes the content id that parentId names and is 300 by 300, so widthRatio 0.5
		// gives 0.5 × 300 = 150 for the width, and the 2:1 drawable then gives 75, both below the
		// 400 limits.
		FrameLayout parent = new FrameLayout(activity);
		parent.setId(android.R.id.content);
		parent.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
		AspectRatioImageView view = view(activity, attrs);
		parent.addView(view);
		view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST));
		assertEquals(150, view.getMeasuredWidth());
		assertEquals(75, view.getMeasuredHeight());
	}

	@Test
	public void anAncestorIdNotInTheWindowLeavesTheSizeUncapped()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspectMatch, "width")
				.addAttribute(R.attr.parentId, "@id/recycler")
				.addAttribute(R.attr.widthRatio, "0.5").build();
		// parentId names the recycler id, which is absent from this activity's window, so no cap
		// applies and the height is 400 / 2 = 200, as in the first test.
		AspectRatioImageView view = view(activity, attrs);
		activity.setContentView(view);
		view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
		assertEquals(200, view.getMeasuredHeight());
	}
}
