/*
 * When run, removes dialog 3 from its Audio313547 owner and shows a long toast saying that track
 * info could not be obtained.
 */
package com.E.L.I.lab.dev3939.andapps072;

import android.widget.Toast;

final class TrackInfoErrorNotifier2 implements Runnable
{
    final Audio313547 owner;

    TrackInfoErrorNotifier2 (Audio313547 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog (3);
        Toast.makeText (owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
