package com.E.L.I.lab.dev3939.andapps072;

import android.widget.Toast;

final class Audio314247$19 implements Runnable {
    final Audio314247 activity;

    Audio314247$19(Audio314247 audio314247) {
        this.activity = audio314247;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The progress dialog 3 is removed first so it does not stay up.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
