/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.E.L.I.lab.dev3939.andapps072;

import android.widget.Toast;

final class Audio314239$19 implements Runnable {
final Audio314239 activityObj;

		Audio314239$19(Audio314239 activity) {
		activityObj=activity;
		}
		
		@Override
		public final void run() {
			activityObj.removeDialog(3);
			Toast.makeText(activityObj, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}

		
	}
