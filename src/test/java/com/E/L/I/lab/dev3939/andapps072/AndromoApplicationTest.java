/*
 * Checks under Robolectric that the application the manifest starts is an AndromoApplication, and
 * that its static getAppContext returns that very instance rather than some other Context.
 */
package com.E.L.I.lab.dev3939.andapps072;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest
{
	@Test
	public void startsFromTheManifestAndKeepsItsContext()
	{
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof AndromoApplication);
		assertSame(app, AndromoApplication.getAppContext());
	}
}
