/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.caldedex.bugisoffline;

import android.widget.Toast;

final class Audioplayer_1613787204_0f60130afb_TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_1613787204_0f60130afb outer;
	
	Audioplayer_1613787204_0f60130afb_TrackInfoErrorRunnable(Audioplayer_1613787204_0f60130afb par) {
		outer = par;
	}
	
	@Override public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
