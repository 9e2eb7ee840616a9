package com.E.L.I.lab.dev3939.andapps072;

import android.widget.Toast;

final class Audio314247$19 implements Runnable {
    final /* synthetic */ Audio314247 this$0;

    Audio314247$19(Audio314247 audio314247) {
        this.this$0 = audio314247;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Passes the literal 1, which equals Toast.LENGTH_LONG. The progress dialog 3 is removed
        // first so it does not stay up.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
