package com.E.L.I.lab.dev3939.andapps072;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's layout before the screen's own onCreate
 * goes on, shows the title in the action bar with an Up arrow when a parent can be reached, and
 * declares the hooks the screens fill in.
 */
public abstract class AndromoActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getActionBar();
		if (isToolbarEnabled() && actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	/**
	 * Called by the screens after they have inflated their menu; the menu is shown.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			Intent parent = getParentActivityIntent();
			if (parent != null)
			{
				navigateUpTo(parent);
			}
			else
			{
				onBackPressed();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The object kept across a configuration change; none. */
	public Object onRetainCustomNonConfigurationInstance()
	{
		return null;
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return onRetainCustomNonConfigurationInstance();
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Told of the toolbar's colours; -1 is none. */
	protected void onToolbarSwatchReady(int backgroundColor, int controlColor)
	{
	}

	/**
	 * Tells whether an activity has a parent to go up to.
	 */
	public static class ParentChecker
	{
		public ParentChecker()
		{
		}

		public boolean isReachable(Activity activity, String navStyle)
		{
			return activity.getParentActivityIntent() != null;
		}
	}
}
