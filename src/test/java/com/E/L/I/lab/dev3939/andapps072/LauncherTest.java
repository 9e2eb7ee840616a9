/*
 * Resolves each launcher activity of the app through the package manager and starts it with a
 * launcher intent while the feed server and a Host run, checking that each shows at least one
 * playlist row and printing its title and rows.
 */
package com.E.L.I.lab.dev3939.andapps072;

import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Starts each of the app's launcher entries as the launcher does and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	@Test
	public void eachLauncherEntryShowsItsPlaylist() throws Exception
	{
		// The server binds the fixed port the feed uses; finally stops it so later tests can bind
		// it.
		HttpServer server = Host.serve();
		try
		{
			Host host = new Host();
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(host.app.getPackageName());
			List<ResolveInfo> entries = host.app.getPackageManager().queryIntentActivities(launch, 0);
			assertFalse(entries.isEmpty());
			for (ResolveInfo entry : entries)
			{
				// asSubclass throws ClassCastException if a launcher entry is not an
				// AndromoActivity subclass.
				Class<? extends AndromoActivity> type = Class.forName(entry.activityInfo.name)
						.asSubclass(AndromoActivity.class);
				// The launcher intent is copied and aimed at this entry's class, so the activity
				// sees the same action and category a launcher would send.
				AndromoActivity screen = Robolectric.buildActivity(type,
						new Intent(launch).setClassName(host.app, entry.activityInfo.name)).setup().get();
				host.run();
				List<String> titles = Audio313521Test.titles(screen);
				System.out.println(screen.getTitle() + ": " + String.join(", ", titles));
				assertFalse(titles.isEmpty());
			}
		}
		finally
		{
			server.stop(0);
		}
	}
}
