// Stand-in for the support library's RecyclerView: a scrolling vertical list that shows a row for
// each of its adapter's items and makes them anew when the adapter's data changes.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView
{
	public static final int NO_POSITION = -1;

	private final LinearLayout rows;
	private Adapter adapter;

	public RecyclerView(Context context)
	{
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * The flag is ignored in this stub, unlike the library's RecyclerView, which records it for
	 * its layout passes.
	 */
	public void setHasFixedSize(boolean hasFixedSize)
	{
	}

	public void setLayoutManager(LinearLayoutManager layoutManager)
	{
		layoutManager.recyclerView = this;
	}

	public void setAdapter(Adapter adapter)
	{
		if (this.adapter != null)
		{
			this.adapter.recyclerView = null;
			if (isAttachedToWindow())
			{
				this.adapter.onDetachedFromRecyclerView(this);
			}
		}
		this.adapter = adapter;
		if (adapter != null)
		{
			adapter.recyclerView = this;
			if (isAttachedToWindow())
			{
				adapter.onAttachedToRecyclerView(this);
			}
		}
		showRows();
	}

	public Adapter getAdapter()
	{
		return adapter;
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (adapter != null)
		{
			adapter.onAttachedToRecyclerView(this);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		if (adapter != null)
		{
			adapter.onDetachedFromRecyclerView(this);
		}
		super.onDetachedFromWindow();
	}

	@SuppressWarnings("unchecked")
	void showRows()
	{
		// This stub makes and binds a holder for every item on each call, where the library's
		// RecyclerView binds only the rows in view and recycles holders.
		rows.removeAllViews();
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
		{
			ViewHolder holder = adapter.onCreateViewHolder(rows, adapter.getItemViewType(i));
			adapter.onBindViewHolder(holder, i);
			rows.addView(holder.itemView);
		}
	}

	void scrollToRow(int position)
	{
		if (position >= 0 && position < rows.getChildCount())
		{
			scrollTo(0, rows.getChildAt(position).getTop());
		}
	}

	int firstWholeRow()
	{
		for (int i = 0; i < rows.getChildCount(); i++)
		{
			if (rows.getChildAt(i).getTop() >= getScrollY())
			{
				return i;
			}
		}
		return NO_POSITION;
	}

	public abstract static class ViewHolder
	{
		public final View itemView;

		public ViewHolder(View itemView)
		{
			this.itemView = itemView;
		}
	}

	public abstract static class Adapter<VH extends ViewHolder>
	{
		RecyclerView recyclerView;

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position)
		{
			return 0;
		}

		public void onAttachedToRecyclerView(RecyclerView recyclerView)
		{
		}

		public void onDetachedFromRecyclerView(RecyclerView recyclerView)
		{
		}

		/**
		 * Here a change notice rebuilds every row at once, whereas the library's RecyclerView
		 * schedules a layout pass instead.
		 */
		public final void notifyDataSetChanged()
		{
			if (recyclerView != null)
			{
				recyclerView.showRows();
			}
		}
	}
}
