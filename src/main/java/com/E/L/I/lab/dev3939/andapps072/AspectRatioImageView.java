/*
 * Measures an ImageView so that its box keeps the drawable's aspect ratio. The constructor reads
 * the aspectMatch flags, an optional ancestor id, and width and height ratios from XML. onMeasure
 * first caps the available content size at a fraction of that ancestor's size. It then derives the
 * free dimension from the drawable's intrinsic size and passes exact specs to ImageView. With no
 * drawable, or a non-positive intrinsic size on the side it divides by, the incoming specs pass
 * through unchanged.
 */
package com.E.L.I.lab.dev3939.andapps072;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * Resource id of an ancestor view whose size bounds this one; -1 when the attribute is absent,
	 * which turns the bound off.
	 */
	private final int parentId;
	private final boolean matchWidth;
	private final boolean matchHeight;
	/**
	 * Fractions of the ancestor's width and height allowed as the maximum; both default to 1, and
	 * when both are 1 the ancestor is never looked up.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context,
			AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context,
			AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView,
				defStyle, 0);

		// aspectMatch is a bit mask: bit 1 (MATCH_WIDTH) derives height from width, bit 2
		// (MATCH_HEIGHT) derives width from height, and 3 sets both, which fits the image inside
		// the available box.
		int value = a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0);
		this.matchWidth = (value & MATCH_WIDTH) == MATCH_WIDTH;
		value = a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0);
		this.matchHeight = (value & MATCH_HEIGHT) == MATCH_HEIGHT;
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		// Every value has been copied into final fields, so the TypedArray can be recycled now.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

		double measuredWidthSize = View.MeasureSpec.getSize(widthMeasureSpec)
				- paddingWidth;
		double measuredHeightSize = View.MeasureSpec.getSize(heightMeasureSpec)
				- paddingHeight;

		double maxWidth = -1;
		double maxHeight = -1;
		// The ancestor bound applies only when an id is set and at least one ratio differs from 1.
		if (parentId != -1
				&& ((widthRatio != 1) || (heightRatio != 1)))
		{
			View parent = getParent() instanceof View ? (View)getParent() : null;
			while (parent != null)
			{
				if (parent.getId() == parentId)
				{
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null)
					{
						// A fixed layout width is used directly; match_parent and wrap_content are
						// negative, so the ancestor's width from its last measure pass is used
						// instead. Example: width 400 px, widthRatio 0.5 and padding 20 give
						// maxWidth 180.
						if (params.width > 0)
						{
							maxWidth = (params.width
									* widthRatio)
											- paddingWidth;
						}
						else
						{
							maxWidth = ((parent.getMeasuredWidth()
									* widthRatio)
											- paddingWidth);
						}

						if (params.height > 0)
						{
							maxHeight = (params.height
									* heightRatio)
											- paddingHeight;
						}
						else
						{
							maxHeight = ((parent.getMeasuredHeight()
									* heightRatio)
											- paddingHeight);
						}
					}

					// The caps only ever shrink the available size, and a non-positive cap, such
					// as from a ratio of 0, is ignored.
					if (maxHeight > 0
							&& measuredHeightSize > maxHeight)
					{
						measuredHeightSize = maxHeight;
					}

					if (maxWidth > 0)
					{
						if (measuredWidthSize > maxWidth)
						{
							measuredWidthSize = maxWidth;
						}
					}

					// The walk stops at the nearest ancestor carrying the id.
					break;
				}
				// The walk ends at the window root, whose parent is not a View.
				ViewParent next = parent.getParent();
				parent = next instanceof View ? (View)next : null;
			}
		}
		Drawable d = getDrawable();
		if (d != null)
		{
			double iw;
			double ih;
			double scale;
			int resultWidthSize;
			int resultHeightSize;

			// keep aspect ratio
			if (matchWidth && matchHeight)
			{
				// fit inside bounds
				iw = d.getIntrinsicWidth();
				ih = d.getIntrinsicHeight();
				if ((iw > 0) && (ih > 0))
				{
					// The smaller scale makes both sides fit. Example: 300x200 of content for a
					// 100x100 image gives scale min(3, 2) = 2 and a 200x200 box plus padding;
					// adding 0.5 before the int cast rounds to nearest.
					scale = Math.min(Math.abs(
							measuredWidthSize
									/ iw),
							Math.abs(measuredHeightSize
									/ ih));
					resultWidthSize = (int)(iw * scale + 0.5) + paddingWidth;
					resultHeightSize = (int)(ih * scale + 0.5)
							+ paddingHeight;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									resultWidthSize,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									resultHeightSize,
									MeasureSpec.EXACTLY));
					return;
				}
			}
			// keep width aspect ratio
			else if (matchWidth)
			{
				iw = d.getIntrinsicWidth();
				ih = d.getIntrinsicHeight();
				if (iw > 0)
				{
					// Height follows width by the image ratio while the width spec goes on
					// unchanged. Example: 300 px of content width and a 400x200 image give 150
					// plus paddingHeight.
					resultHeightSize = (int)(measuredWidthSize * ih / iw + 0.5)
							+ paddingHeight;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									resultHeightSize,
									MeasureSpec.EXACTLY));
					return;
				}
			}
			// keep height aspect ratio
			else if (matchHeight)
			{
				iw = d.getIntrinsicWidth();
				ih = d.getIntrinsicHeight();
				if (ih > 0)
				{
					// Width follows height the same way, and the height spec is kept.
					resultWidthSize = (int)(iw * measuredHeightSize / ih + 0.5) + paddingWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							resultWidthSize,
							MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private static final int MATCH_WIDTH = 1;
	private static final int MATCH_HEIGHT = 1 << 1;
}
