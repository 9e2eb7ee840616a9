/*
 * A preference fragment whose override of a does nothing.
 */
package com.E.L.I.lab.dev3939.andapps072;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{
	@Override
	public final void a()
	{
	}
}
