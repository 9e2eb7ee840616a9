/*
 * Failure path of a track-info request: it closes the loading dialog and shows a long toast with
 * the unable_to_get_track_info string.
 */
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
    this.activity.removeDialog(Audio314159.DIALOG_LOADING_TRACK_INFO);
    // Closes dialog 3 and shows the failure message.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
