/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message, using the
 * outer object as context.
 */
package com.E.L.I.lab.dev3939.andapps072;

import android.widget.Toast;

final class Audio317377$19 implements Runnable {
    final Audio317377 outer;
    
    Audio317377$19(final Audio317377 _finalOuter) {
        outer = _finalOuter;
    }
    
    @Override
    public final void run() {
    	outer.removeDialog(3);
    	Toast.makeText(outer, R.string.unable_to_get_track_info,
    			Toast.LENGTH_LONG).show();
    }
}
