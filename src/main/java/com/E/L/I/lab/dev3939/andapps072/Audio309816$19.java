/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.E.L.I.lab.dev3939.andapps072;

import android.widget.Toast;

final class Audio309816$19 implements Runnable
{
	final Audio309816 audio;

	Audio309816$19(final Audio309816 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		Toast.makeText(this.audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
