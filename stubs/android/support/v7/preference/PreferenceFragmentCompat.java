// Stand-in for the support library's PreferenceFragmentCompat, on the framework's Fragment.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment
{
	/** Adds the fragment's preferences; called from onCreate. */
	public abstract void a();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		a();
	}
}
