// Stand-in for the support library's LinearLayoutManager: it scrolls the RecyclerView stand-in.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager
{
	RecyclerView recyclerView;

	public LinearLayoutManager(Context context)
	{
	}

	public void scrollToPosition(int position)
	{
		if (recyclerView != null)
		{
			recyclerView.scrollToRow(position);
		}
	}

	/** The first row wholly in view, or -1. */
	public int findFirstCompletelyVisibleItemPosition()
	{
		return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.firstWholeRow();
	}
}
