package com.E.L.I.lab.dev3939.andapps072;

import android.widget.Toast;

final class Audio314159$19
  implements Runnable
{
  final Audio314159 activity;

  Audio314159$19(Audio314159 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Closes dialog 3 and shows the failure message; 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
